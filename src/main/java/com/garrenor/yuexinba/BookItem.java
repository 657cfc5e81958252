/*
 * A plain holder for one book row, as shown in a list, ranking, search result or recommendation.
 * All seven fields are set once in the constructor and only read back through getters, so nothing
 * here checks a null or empty value or converts the raw strings such as finish.
 */
package com.garrenor.yuexinba;

/**
 * 书城里的一本书：列表、排行、搜索结果和相关推荐的一行
 */
public class BookItem {

	private String id;
	private String cover_url;
	private String name;
	private String author;
	private String finish;
	private String brief;
	private String last_chapter;

	public BookItem(String id, String cover_url, String name, String author,
			String finish, String brief, String last_chapter) {
		this.id = id;
		this.cover_url = cover_url;
		this.name = name;
		this.author = author;
		this.finish = finish;
		this.brief = brief;
		this.last_chapter = last_chapter;
	}

	public String getId() {
		return id;
	}

	public String getCover_url() {
		return cover_url;
	}

	public String getName() {
		return name;
	}

	public String getAuthor() {
		return author;
	}

	public String getFinish() {
		return finish;
	}

	public String getBrief() {
		return brief;
	}

	public String getLast_chapter() {
		return last_chapter;
	}
}
