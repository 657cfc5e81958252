/*
 * Builds and fills the chat row for a message shown with the chatting_item_to layout, where the
 * avatar and its profile link are the logged-in account's own. inflateDetailView must run first:
 * it inflates the layout, caches its child views in a holder and tags the holder with the view
 * type, which fillDataToView checks before filling.
 */
package com.garrenor.yuexinba.message;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.garrenor.lib.AppUtils;
import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.SwitchPage;

public class NormalMsgToItemViewController extends NormalMsgItemViewController {

	public NormalMsgToItemViewController(Context context, Handler uiHandler) {
		super(context , uiHandler);
	}
	
	@Override
	public void inflateDetailView(int viewType , LayoutInflater inflater) {
		// Inflated with a null parent, so no layout params come from a container here.
		view = inflater.inflate(R.layout.chatting_item_to, null);
		NormalMsgholder holder = new NormalMsgholder();
		fillholder(holder, view);
		holder.viewType = viewType;
		viewHolder = holder;
	}

	@Override
	public void fillDataToView(int viewType ,ChatItemViewController.ItemViewHolder viewHolder, MessageItem data , int position , 
			View.OnClickListener onItemDeleteListener, ChatMsgViewAdapter.OnReSendMessage onReSendMessage) {
		// A holder built for another view type, or a null message, leaves the row untouched
		// instead of reaching a wrong cast.
		if(viewHolder.viewType!=viewType||data==null){
			return;
		}
		NormalMsgholder holder = (NormalMsgholder)viewHolder;
		fillView(holder, data, position,onItemDeleteListener, onReSendMessage);
		holder.userAvatar.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The cast needs the controller to have been built with an Activity context; it
				// opens the current account's profile with its nickname and avatar.
				SwitchPage.gotoPersonInfo((Activity)context, AppUtils.getAccount(), AppUtils.getNickName(), AppUtils.getAvatarUrl(), false);
			}
		});
		// The avatar comes from the current account, not from the message data.
		fillAvatarView(holder.userAvatar, AppUtils.getAvatarUrl());
	}
}
