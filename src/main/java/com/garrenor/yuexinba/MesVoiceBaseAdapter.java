/*
 * Shows a list of MesVoiceItem rows, each with its name and a selected or unselected icon. The
 * list is held by reference, so changes made by the caller appear after the adapter is refreshed.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MesVoiceBaseAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<MesVoiceItem> items;

	public MesVoiceBaseAdapter(ArrayList<MesVoiceItem> items,
			Context context) {
		this.items = items;
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row's id is just its position, so ids change when items are inserted or removed.
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MesVoiceItem item = items.get(position);
		// The context must be an Activity; any other Context fails this cast.
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		// A fresh row is inflated on every call and convertView is not reused. With a null parent,
		// the layout root's own layout params are not applied.
		convertView = inflater
				.inflate(R.layout.item_list_mes_voice, null);
		TextView item_name_tv = convertView
				.findViewById(R.id.item_name_tv);
		item_name_tv.setText(item.getName());

		ImageView item_selected_iv = convertView
				.findViewById(R.id.item_selected_iv);
		if (item.isSelected()) {
			item_selected_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
		} else {
			item_selected_iv.setBackgroundResource(R.drawable.ic_privacy_normal);

		}
		return convertView;
	}

}
