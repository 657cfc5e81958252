/*
 * Plain holder for one recent-contact row, filled by MessageDBHelper.queryContactList.
 */
package com.garrenor.yuexinba.message;

/**
 * 最近联系人：最后一条消息和未读数
 */
public class ContactItem {
	public String account;
	public String nickname;
	public String avatar;
	public String lastMsg;
	public String time;
	public int unReadMesNum;
}
