/*
 * Turns a stored MessageItem into one chat row, fixing its direction, avatar and layout once at
 * construction.
 */
package com.garrenor.yuexinba;

import com.garrenor.lib.AppUtils;
import com.garrenor.yuexinba.message.MessageItem;

/**
 * 聊天页的一行。to_or_from 1 为自己发出（chatting_item_to），0 为对方发来
 */
public class ChatMsg {
	private long id;
	private String content;
	private String time;
	private int to_or_from;
	private int state;
	private int avatar;
	private String imgUrl;

	/** heAvatar：对方头像，以 http 开头为图片地址，否则为内置头像序号 */
	public ChatMsg(MessageItem item, String heAvatar) {
		id = item.id;
		content = item.content;
		time = item.time;
		state = item.state;
		// A from value of 1 means the other side sent the message, so it becomes 0 here; any other
		// value counts as one's own message and uses chatting_item_to with the user's own avatar.
		to_or_from = item.from == 1 ? 0 : 1;
		if (to_or_from == 1) {
			avatar = AppUtils.getAvatarType();
			imgUrl = AppUtils.getAvatarUrl();
		} else {
			// For a message from the other side, avatar is 0 when heAvatar is an http address and
			// 1 otherwise; the raw string is kept in imgUrl in both cases.
			avatar = AppUtils.isHttpUrl(heAvatar) ? 0 : 1;
			imgUrl = heAvatar;
		}
	}

	public int getLayoutID() {
		return to_or_from == 1 ? R.layout.chatting_item_to : R.layout.chatting_item_from;
	}

	public long getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public String getTime() {
		return time;
	}

	public int getTo_or_from() {
		return to_or_from;
	}

	public int getState() {
		return state;
	}

	public int getAvatar() {
		return avatar;
	}

	public String getImgUrl() {
		return imgUrl;
	}
}
