/*
 * Adds a server book to the shelf table and starts its download. download() fetches the book info
 * on a pool thread and writes or updates the shelf row. For volume books it also replaces the
 * per-volume rows, then on the main thread hands a DownloadBook to DownloadService through the
 * static Config.downloadBook and asks the shelf to refresh. Any failure marks the book as a
 * download error and sends the download broadcast with status 0. shelfRow and sendUpdate are
 * shared with DownloadService.
 */
package com.garrenor.yuexinba.download;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.Mlog;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.yuexinba.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 把服务器上的书加到书架：分卷的书（external 0）取到各分卷地址后交给 DownloadService 下载；
 * 按章节读的 sq 书（external 2）只加书架记录
 */
public class BookDownloadManager {

	private static final String TAG = "BookDownloadManager";

	/** 书架上的一行：update_flag 0，last_visit 为现在 */
	public static ContentValues shelfRow(int external, String bookid, String name, String author, String coverUrl,
			int curPos, long txtnum, int downloaded) {
		ContentValues values = new ContentValues();
		values.put("external", external);
		values.put("bookid", bookid);
		values.put("name", name);
		values.put("author", author);
		values.put("cover_url", coverUrl);
		values.put("cur_pos", curPos);
		values.put("txtnum", txtnum);
		values.put("update_flag", 0);
		values.put("downloaded", downloaded);
		// Stored as local time text with a 24-hour clock and seconds.
		values.put("last_visit", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		return values;
	}

	/** 加到书架并通知书架刷新 */
	public static void addShelf(Context context, ContentValues values) {
		DBHelper.getInstance().insertShelf(values);
		sendUpdate(context);
	}

	public static void sendUpdate(Context context) {
		Intent intent = new Intent("com.shelf.action.update.broadcast");
		intent.putExtra("which", 0);
		// Both the success path here and DownloadService.finish send this to make the shelf
		// reload.
		context.sendBroadcast(intent);
	}

	public static void download(Activity activity, final String bookid) {
		final Context context = activity.getApplicationContext();
		final Handler handler = new Handler(Looper.getMainLooper());
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				DBHelper db = DBHelper.getInstance();
				try {
					JSONObject obj = new JSONObject(HttpRequest.getResultForHttpGet(UrlBuilder.makeBookDownloadUrl(bookid), 3));
					if (obj.getInt("errCode") != 0) {
						// Turns a server-side error into the catch path, so the shelf row is
						// marked as an error and the failure broadcast goes out.
						throw new Exception("errCode " + obj.getInt("errCode"));
					}
					boolean sq = AppUtils.isSqBookId(bookid);
					// Read for every book, so even an sq response without data fails the whole
					// request.
					JSONArray parts = obj.getJSONArray("data");
					// Any result other than 1 inserts a new row. sq books are stored with
					// downloaded 1 and other books with 2, the same value downloadTxt gives a row
					// whose file has not arrived yet.
					if (db.isExistShelf(bookid) != 1) {
						// cur_pos 1：分卷书为当前卷序号，sq 书为当前章节 id
						ContentValues values = shelfRow(sq ? 2 : 0, bookid, obj.getString("name"),
								obj.getString("author"), obj.getString("cover_url"), 1, obj.getInt("txtnum"), sq ? 1 : 2);
						values.put("last_chapter", obj.getString("last_chapter"));
						db.insertShelf(values);
					} else if (!sq) {
						// An existing volume book is switched back to downloading; an existing sq
						// book is left as it is.
						db.setBookDownloading(bookid);
					}
					final DownloadBook book = new DownloadBook(bookid);
					if (!sq) {
						// Old volume rows are dropped first, so a repeated download does not
						// duplicate txt_order entries and every volume restarts at downloaded 0.
						db.deleteBookTxt(bookid);
						for (int i = 0; i < parts.length(); i++) {
							JSONObject part = parts.getJSONObject(i);
							DownloadBookItem item = new DownloadBookItem();
							item.setTxtOrder(part.getInt("txt_order"));
							item.setTxtUrl(part.getString("url"));
							book.addItems(item);
							ContentValues values = new ContentValues();
							values.put("bookid", bookid);
							values.put("txt_order", item.getTxtOrder());
							values.put("txt_url", item.getTxtUrl());
							values.put("downloaded", 0);
							values.put("cur_pos", 0);
							values.put("size", 0);
							db.insertBookTxt(values);
						}
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							// sq books add no items, so only volume books start the service; the
							// shelf is refreshed either way.
							if (book.getItems().size() > 0) {
								// Static handoff that DownloadService.onStartCommand reads and
								// clears.
								Config.downloadBook = book;
								Intent intent = new Intent(context, DownloadService.class);
								intent.putExtra("which", 1);
								context.startService(intent);
							}
							sendUpdate(context);
						}
					});
				} catch (Exception e) {
					Mlog.e(TAG, "download " + bookid + " " + e);
					db.setBookDownloadError(bookid);
					Intent intent = new Intent("com.shelf.action.download.broadcast");
					intent.putExtra("bookid", bookid);
					intent.putExtra("status", 0);
					context.sendBroadcast(intent);
				}
			}
		});
	}
}
