/*
 * Plain holder for one shelf book. Identity and reading fields are fixed by the constructor, while
 * updateFlag, downloaded, more and downloadProgress have setters and can change after the item is
 * built.
 */
package com.garrenor.yuexinba;

/**
 * 书架上的一本书(shelf表的一行)；downloadProgress是下载进度(0..1)
 */
public class ShelfItem {
	private int id;
	private int external;
	private String bookid;
	private String name;
	private String author;
	private String coverUrl;
	private int curPos;
	private int txtnum;
	private int updateFlag;
	private int downloaded;
	private boolean more;
	/**
	 * Not set by the constructor, so it starts at 0 until setDownloadProgress is called.
	 */
	private float downloadProgress;

	/**
	 * Takes every field except downloadProgress, in declaration order.
	 */
	public ShelfItem(int id, int external, String bookid, String name, String author,
			String coverUrl, int curPos, int txtnum, int updateFlag, int downloaded, boolean more) {
		this.id = id;
		this.external = external;
		this.bookid = bookid;
		this.name = name;
		this.author = author;
		this.coverUrl = coverUrl;
		this.curPos = curPos;
		this.txtnum = txtnum;
		this.updateFlag = updateFlag;
		this.downloaded = downloaded;
		this.more = more;
	}

	public int getId() {
		return id;
	}

	public int getExternal() {
		return external;
	}

	public String getBookid() {
		return bookid;
	}

	public String getName() {
		return name;
	}

	public String getAuthor() {
		return author;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public int getCurPos() {
		return curPos;
	}

	public int getTxtnum() {
		return txtnum;
	}

	public int getUpdateFlag() {
		return updateFlag;
	}

	public void setUpdateFlag(int updateFlag) {
		this.updateFlag = updateFlag;
	}

	public int getDownloaded() {
		return downloaded;
	}

	public void setDownloaded(int downloaded) {
		this.downloaded = downloaded;
	}

	public float getDownloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(float downloadProgress) {
		this.downloadProgress = downloadProgress;
	}

	public boolean isMore() {
		return more;
	}

	public void setMore(boolean more) {
		this.more = more;
	}
}
