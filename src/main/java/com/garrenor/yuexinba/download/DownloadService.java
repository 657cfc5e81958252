/*
 * Runs book downloads in the background and reports progress and results through shelf broadcasts.
 * A static counter tracks how many books are in flight. begin() raises it before a download
 * starts, and finish() lowers it exactly once per book. When the counter reaches zero the service
 * stops, and the whole process ends too if setClosed() was called. Volume books arrive through the
 * static Config.downloadBook, and single txt files arrive through intent extras.
 */
package com.garrenor.yuexinba.download;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;

import com.garrenor.lib.Config;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.Mlog;
import com.garrenor.lib.MyDownloadTxtFile;
import com.garrenor.yuexinba.DBHelper;

import java.io.File;

/**
 * 后台下载书：which=1 下载 Config.downloadBook 的各分卷；which=3 把 url 的 txt 下载为 filename，
 * addshelf 时作为本地书加到书架。进度、结果用书架的广播通知
 */
public class DownloadService extends Service {

	private static final String TAG = "DownloadService";

	/** 正在下载的书数 */
	private static int loading = 0;
	/** 主界面已退出：下载完后结束进程 */
	private static boolean closed = false;

	public static void setOpened() {
		closed = false;
	}

	public static void setClosed() {
		closed = true;
	}

	/**
	 * Shares the DownloadService.class lock with begin and finish, so the counter is read
	 * consistently.
	 */
	public static synchronized boolean getLoading() {
		return loading > 0;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return START_NOT_STICKY;
		}
		int which = intent.getIntExtra("which", 0);
		// Config.downloadBook is taken and cleared at once, so a repeated which=1 start without a
		// new handoff does nothing.
		if (which == 1 && Config.downloadBook != null) {
			DownloadBook book = Config.downloadBook;
			Config.downloadBook = null;
			downloadBook(book);
		} else if (which == 3) {
			downloadTxt(intent.getStringExtra("url"), intent.getStringExtra("title"),
					intent.getStringExtra("filename"), intent.getBooleanExtra("addshelf", false));
		}
		return START_NOT_STICKY;
	}

	private void downloadBook(final DownloadBook book) {
		final String bookid = book.getBookId();
		final int total = book.getItems().size();
		// Returning before begin() keeps the counter balanced, since no listener would ever call
		// finish for an empty book.
		if (total == 0) {
			return;
		}
		begin();
		final int[] count = new int[2];// 完成数、失败数
		for (final DownloadBookItem item : book.getItems()) {
			MyDownloadTxtFile file = new MyDownloadTxtFile(bookid, item.getTxtOrder(), item.getTxtUrl());
			file.setRetListener(new MyDownloadTxtFile.RetListener() {
				@Override
				public void downloadError() {
					step(false);
				}

				@Override
				public void downloaded(String id, int txt_order, int size) {
					DBHelper.getInstance().updateBookTxt(bookid, txt_order, size);
					step(true);
				}

				private void step(boolean ok) {
					boolean done;
					int downloaded;
					synchronized (count) {
						count[ok ? 0 : 1]++;
						downloaded = count[0];
						// Counts only change under the lock, so exactly one callback sees the sum
						// reach total. With 3 volumes and one failure the counts end at 2 and 1:
						// the book is done, but 2 != 3, so it is reported as failed.
						done = count[0] + count[1] == total;
						// 锁内发进度：进度按序到达且都在下载结果之前，书架不会把下完的书又标成下载中
						Intent intent = new Intent("com.shelf.action.loading.broadcast");
						intent.putExtra("bookid", bookid);
						intent.putExtra("total", total);
						intent.putExtra("downloaded", downloaded);
						sendBroadcast(intent);
					}
					if (done) {
						finish(bookid, downloaded == total);
					}
				}
			});
			file.start();
		}
	}

	private void downloadTxt(final String url, final String title, final String filename, final boolean addshelf) {
		// The current time in milliseconds serves as a temporary book id until a successful
		// download replaces it with the file path.
		final String bookid = String.valueOf(System.currentTimeMillis());
		if (addshelf) {
			// cover_url 一直是下载地址：失败后按它重新下载，吧友分享按它认出已加入书架的书
			BookDownloadManager.addShelf(this, BookDownloadManager.shelfRow(1, bookid, title, "", url, 0, 0, 2));
		}
		begin();
		MyDownloadTxtFile file = new MyDownloadTxtFile(bookid, 1, url);
		file.setRetListener(new MyDownloadTxtFile.RetListener() {
			@Override
			public void downloadError() {
				finish(bookid, false);
			}

			@Override
			public void downloaded(String id, int txt_order, int size) {
				File to = new File(FileUtils.getTxtDir() + filename);
				to.delete();
				// Moves the downloaded text from its URL-based path to the requested name; a
				// failed rename counts as a failed download.
				boolean ok = new File(FileUtils.getTxtPath(url)).renameTo(to);
				if (ok && addshelf) {
					// 下载好的就是本地书：bookid 改为文件路径，书架按它打开、删除
					ContentValues values = new ContentValues();
					values.put("bookid", to.getPath());
					values.put("txtnum", size);
					values.put("downloaded", 1);
					DBHelper.getInstance().updateShelf(bookid, values);
				}
				finish(bookid, ok);
			}
		});
		file.start();
	}

	private static synchronized void begin() {
		loading++;
	}

	private void finish(String bookid, boolean ok) {
		Mlog.i(TAG, "book " + bookid + (ok ? " downloaded" : " failed"));
		if (ok) {
			DBHelper.getInstance().setBookDownloaded(bookid);
		} else {
			DBHelper.getInstance().setBookDownloadError(bookid);
		}
		Intent intent = new Intent("com.shelf.action.download.broadcast");
		intent.putExtra("bookid", bookid);
		intent.putExtra("status", ok ? 1 : 0);
		sendBroadcast(intent);
		BookDownloadManager.sendUpdate(this);
		boolean last;
		// finish runs on downloader callbacks, so the decrement uses the same class lock as begin.
		synchronized (DownloadService.class) {
			loading--;
			last = loading == 0;
		}
		if (last) {
			stopSelf();
			if (closed) {
				// Ends the whole process once the last download is done after the main UI has
				// closed.
				System.exit(0);
			}
		}
	}
}
