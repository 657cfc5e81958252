/*
 * Holds one volume's order and URL: BookDownloadManager sets txtOrder and txtUrl, and
 * DownloadService reads them to build each MyDownloadTxtFile.
 */
package com.garrenor.yuexinba.download;

/**
 * 一本书的一个分卷 txt 的下载任务
 */
public class DownloadBookItem {

	private String bookId;
	private int txtOrder;
	private String txtUrl;
	private int downloaded_size;
	private int status;

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public int getTxtOrder() {
		return txtOrder;
	}

	public void setTxtOrder(int txtOrder) {
		this.txtOrder = txtOrder;
	}

	public String getTxtUrl() {
		return txtUrl;
	}

	public void setTxtUrl(String txtUrl) {
		this.txtUrl = txtUrl;
	}

	public void setDownloaded_size(int downloaded_size) {
		this.downloaded_size = downloaded_size;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
