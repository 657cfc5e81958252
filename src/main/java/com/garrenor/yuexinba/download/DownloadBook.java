/*
 * Carries one book's id and its volume tasks from BookDownloadManager to DownloadService. getItems
 * returns the live list, and DownloadService uses its size as the number of downloads to wait for.
 */
package com.garrenor.yuexinba.download;

import java.util.ArrayList;

/**
 * 一本要下载的书：它的各分卷，经 Config.downloadBook 交给 DownloadService
 */
public class DownloadBook {

	private String bookId;
	private ArrayList<DownloadBookItem> items = new ArrayList<DownloadBookItem>();

	public DownloadBook(String bookId) {
		this.bookId = bookId;
	}

	public String getBookId() {
		return bookId;
	}

	public void addItems(DownloadBookItem item) {
		items.add(item);
	}

	public ArrayList<DownloadBookItem> getItems() {
		return items;
	}
}
