/*
 * A mutable record of one chapter of a server-side chaptered book, filled field by field through
 * setters; DBHelper3 builds it this way from its chapter rows. preId and nextId link to the
 * neighbouring chapters, with "0" meaning there is none. percent holds the number as a string, and
 * status 1 marks chapter content as downloaded.
 */
package com.garrenor.yuexinba;

/**
 * 服务器章节书的一个章节；相邻章节id为"0"表示没有
 */
public class ChapterItem {
	private String bookId;
	private String chapterName;
	private String contentUrl;
	private String curId;
	private String nextId;
	private String preId;
	private String percent;
	private int status;

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	public String getCurId() {
		return curId;
	}

	public void setCurId(String curId) {
		this.curId = curId;
	}

	public String getNextId() {
		return nextId;
	}

	public void setNextId(String nextId) {
		this.nextId = nextId;
	}

	public String getPreId() {
		return preId;
	}

	public void setPreId(String preId) {
		this.preId = preId;
	}

	public String getPercent() {
		return percent;
	}

	public void setPercent(String percent) {
		this.percent = percent;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
