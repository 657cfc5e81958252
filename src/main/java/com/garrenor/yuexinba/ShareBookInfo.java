/*
 * Holds one shared book as strings from the server. Fields are fixed at construction except
 * shareUserInfo, which is public and assigned afterwards only when the item names a sharer;
 * otherwise it stays null.
 */
package com.garrenor.yuexinba;

import com.garrenor.data.UserInfo;

/**
 * 吧友分享的一本书；shareUserInfo 为分享者，可能为空
 */
public class ShareBookInfo {

	private String id;
	private String bookName;
	private String author;
	private String brief;
	private String coin;
	private String num;
	private String time;
	private String url;
	public UserInfo shareUserInfo;

	/**
	 * Arguments are stored as given, with no checks.
	 */
	public ShareBookInfo(String id, String bookName, String author, String brief,
			String coin, String num, String time, String url) {
		this.id = id;
		this.bookName = bookName;
		this.author = author;
		this.brief = brief;
		this.coin = coin;
		this.num = num;
		this.time = time;
		this.url = url;
	}

	public String getId() {
		return id;
	}

	public String getBookName() {
		return bookName;
	}

	public String getAuthor() {
		return author;
	}

	public String getBrief() {
		return brief;
	}

	public String getCoin() {
		return coin;
	}

	public String getNum() {
		return num;
	}

	public String getTime() {
		return time;
	}

	public String getUrl() {
		return url;
	}
}
