/*
 * One chat message as stored in and read from the msg table by MessageDBHelper, also carrying the
 * nickname and avatar used for the contact row.
 */
package com.garrenor.yuexinba.message;

/**
 * 一条聊天消息。from 1 为对方发来，0 为自己发出；avatar 以 http 开头为图片地址，否则为内置头像序号
 */
public class MessageItem {
	/** 本地库里的 id */
	public long id;
	public String meAccount;
	public String account;
	public String nickname;
	public String avatar;
	public String content;
	public String time;
	public int from;
	/**
	 * 1 once read; only messages with from equal to 1 are counted as unread.
	 */
	public int readed;
	/** 自己发出的：1 发送中，2 失败，3 已发出 */
	public int state;
}
