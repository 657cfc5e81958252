/*
 * Lists eight fixed background drawables as cells and marks the one at the stored selected index
 * with a selection icon pinned to the cell's top right corner. Each call to getView builds a fresh
 * RelativeLayout instead of reusing convertView. setPosition changes the marked index and asks the
 * attached view to redraw.
 */
package com.garrenor.yuexinba;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ThemeImageAdapter extends BaseAdapter {
	
	private Context mContext;
	/**
	 * Index of the cell that gets the selection icon; getView compares it to its index.
	 */
	private int position;
	private Integer[] mImageIds = {
	        R.drawable.readbg_001,
            R.drawable.readbg_01,
	        R.drawable.readbg_02,
	        R.drawable.readbg_03,
	        R.drawable.readbg_04,
	        R.drawable.readbg_05,
	        R.drawable.readbg_06,
	        R.drawable.readbg_07
	};
	
	public ThemeImageAdapter(Context c, int current_position) {
		mContext = c;
		position = current_position;
	}

	@Override
	public int getCount() {
		return mImageIds.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int index, View convertview, ViewGroup parent) {
		
		RelativeLayout layout;
		layout = new RelativeLayout(mContext.getApplicationContext());
		try {
			layout.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.WRAP_CONTENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			layout.setBackgroundResource(mImageIds[index]);
		} catch (OutOfMemoryError e) {
			System.gc();
		}
		
		if(position == index) {
			ImageView select_iv = new ImageView(mContext.getApplicationContext());
			select_iv.setBackgroundResource(R.drawable.ic_select_bg);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layout.addView(select_iv, params);
		}
		
		return layout;
	}
	
	public void setPosition(int select_position) {
		position = select_position;
		// Makes the attached view rebuild its cells so the icon moves.
		this.notifyDataSetChanged();
	}

}
