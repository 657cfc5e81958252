/*
 * Plain holder for one circle message row, filled field by field in
 * CircleMsgDBHelper.queryUnreadCommentMesList.
 */
package com.garrenor.yuexinba.circle;

import com.garrenor.data.NewThingsItem;

/**
 * 一条圈子消息：别人赞了或评论了我的新鲜事
 */
public class CircleMesItem {
	public String account;
	public String nickname;
	// http 地址，或 Config.avatar_icon 的下标
	public String avatar;
	public String time;
	// 1 赞，2 评论
	public int msgType;
	public String content;
	public NewThingsItem feedItem;
}
