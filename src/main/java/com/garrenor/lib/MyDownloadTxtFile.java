/*
 * Downloads one txt volume of a book on a ThreadPoolUtils thread into its URL-hashed path. It
 * writes to a temporary file first and reports size or failure to the listener.
 */
package com.garrenor.lib;

import java.io.File;

/**
 * 在后台下载一本书的一个分卷 txt（原样保存字节）到 FileUtils.getTxtPath(url)，结果经 RetListener 在后台线程回报
 */
public class MyDownloadTxtFile {

	private static final String TAG = "MyDownloadTxtFile";

	public interface RetListener {
		void downloadError();

		void downloaded(String bookid, int txt_order, int size);
	}

	private String bookid;
	private int txt_order;
	private String url;
	private RetListener retListener;

	public MyDownloadTxtFile(String bookid, int txt_order, String url) {
		this.bookid = bookid;
		this.txt_order = txt_order;
		this.url = url;
	}

	public void setRetListener(RetListener retListener) {
		this.retListener = retListener;
	}

	public void start() {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				int size = download();
				// retListener is read when the download finishes, so it must be set by then. With
				// no listener, the result is dropped.
				if (retListener == null) {
					return;
				}
				if (size < 0) {
					retListener.downloadError();
				} else {
					retListener.downloaded(bookid, txt_order, size);
				}
			}
		});
	}

	/** 下载的字节数，失败为 -1；先写临时文件，完整了才换上 */
	private int download() {
		String path = FileUtils.getTxtPath(url);
		// Downloading to path+".tmp" means the real path only ever holds a complete file.
		File tmp = new File(path + ".tmp");
		// There are three attempts in all. A failed rename also leads to another download.
		for (int i = 0; i < 3; i++) {
			int size = HttpRequest.download(url, tmp);
			if (size >= 0) {
				File file = new File(path);
				// Any older copy of the volume is deleted first so the rename can take its place.
				file.delete();
				if (tmp.renameTo(file)) {
					return size;
				}
			}
		}
		tmp.delete();
		return -1;
	}
}
