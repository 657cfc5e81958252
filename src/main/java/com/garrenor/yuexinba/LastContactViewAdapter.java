/*
 * Adapter that renders each ContactItem of the given list as a recent-contact row. It reuses
 * recycled rows and fills every field on each bind.
 */
package com.garrenor.yuexinba;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.common.emoticon.EmoticonTextView;
import com.garrenor.image.utils.ImageViewHelper;
import com.garrenor.lib.AppUtils;
import com.garrenor.yuexinba.message.ContactItem;

import java.util.ArrayList;

/**
 * 最近联系人：头像、昵称、最后一条消息、时间、未读数
 */
public class LastContactViewAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Shared with the caller, so changes the caller makes show once the adapter is notified.
	 */
	private final ArrayList<ContactItem> list;

	public LastContactViewAdapter(Context context, ListView listView, ArrayList<ContactItem> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_last_contact, parent, false);
		}
		ContactItem item = list.get(position);
		// The avatar source type is chosen by whether avatar is an http URL; both cases pass the
		// same avatar value.
		ImageViewHelper.setAvatar(AppUtils.isHttpUrl(item.avatar) ? "0" : "1",
				convertView.findViewById(R.id.talker_photo), item.avatar);
		((TextView) convertView.findViewById(R.id.name_tv)).setText(item.nickname);
		((EmoticonTextView) convertView.findViewById(R.id.tv_last_mes)).setText(item.lastMsg);
		((TextView) convertView.findViewById(R.id.tv_time)).setText(AppUtils.ShowTime(item.time));
		TextView num_tv = convertView.findViewById(R.id.tv_mes_num);
		// Caps the shown count at 99, so 150 unread shows as "99". It is set on every bind so a
		// recycled row never keeps another contact's number.
		num_tv.setText("" + Math.min(item.unReadMesNum, 99));
		// Hidden when the count is zero or less, so contacts with nothing unread show no badge.
		num_tv.setVisibility(item.unReadMesNum > 0 ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
