/*
 * Adapter for the reading-background thumbnails taken from ReadSettingConfig.bg_thumbs, showing a
 * mark on the selected one.
 */
package com.garrenor.yuexinba.read;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrenor.ui.UnRollListAdapter;
import com.garrenor.yuexinba.R;

/**
 * 阅读背景的缩略图，选中的那个打上标记
 */
public class ReadBgThumbAdapter extends UnRollListAdapter {

	private Context context;
	/**
	 * Index into bg_thumbs of the selected background; setSelectId redraws the grid so the mark
	 * moves.
	 */
	private int selectId = 0;

	public ReadBgThumbAdapter(Context context) {
		this.context = context;
	}

	public void setSelectId(int id) {
		selectId = id;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return ReadSettingConfig.bg_thumbs.length;
	}

	@Override
	public Object getItem(int position) {
		return ReadSettingConfig.bg_thumbs[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Recycled views are reused as they are, so the image and mark are both reset below
			// for every position.
			convertView = LayoutInflater.from(context).inflate(R.layout.list_read_bg_thumb_item, parent, false);
		}
		((ImageView) convertView.findViewById(R.id.thumb_iv)).setImageResource(ReadSettingConfig.bg_thumbs[position]);
		// INVISIBLE rather than GONE keeps every item the same size whether or not it is selected.
		convertView.findViewById(R.id.select_iv).setVisibility(position == selectId ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
