/*
 * Shows six colour swatches, with a check image in the top-right corner of the one whose index
 * matches the stored position; setPosition moves that mark and redraws the swatches.
 */
package com.garrenor.yuexinba;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ColorImageAdapter extends BaseAdapter {
	private Context mContext;
	private int position = 0;
	private Integer[] mImageIds = {
			R.drawable.black,
			R.drawable.grey,
			R.drawable.red,
			R.drawable.blue,
			R.drawable.green,
			R.drawable.yello
	};
	
	public ColorImageAdapter(Context c,int position) {
		mContext = c;
		this.position = position;
	}
	
	public int getCount() {
		return mImageIds.length;
	}
	
	public Object getItem(int position) {
		return position;
	}
	
	public long getItemId(int position) {
		return position;
	}
	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout layout = new RelativeLayout(mContext);	
		layout.setLayoutParams(new AbsListView.LayoutParams(
				 ViewGroup.LayoutParams.WRAP_CONTENT,
				 ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setBackgroundResource(mImageIds[position]);
		if(this.position == position){
			ImageView select_iv = new ImageView(mContext);
			select_iv.setBackgroundResource(R.drawable.ic_select_bg);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layout.addView(select_iv,params);
		}
		return layout;
	}
	public void setPosition(int position){
		this.position = position;
		// notifyDataSetChanged makes the view redraw, so the check mark moves to the new index.
		notifyDataSetChanged();
	}
}
