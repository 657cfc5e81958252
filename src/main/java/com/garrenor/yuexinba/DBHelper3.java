/*
 * A singleton over a third database with two tables: web_url for web bookmarks and history, and
 * chapter for cached chapter lists of online books, stored per page. getInstance opens one
 * writable database into the static db field. Every table method takes the static lock and does
 * nothing, or returns an empty result, while db is null. close sets both db and instance to null,
 * so the next getInstance opens the database again.
 */
package com.garrenor.yuexinba;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 第三个数据库：网页收藏/历史，在线书的章节
 */
public class DBHelper3 extends SQLiteOpenHelper {

	private static final String TAG = "DBHelper3";
	private static final String DB_NAME = "yuexinba3.db";
	/**
	 * Guards the static db across all table methods and close.
	 */
	private static Object lock = new Object();
	private static DBHelper3 instance = null;
	private static SQLiteDatabase db = null;

	public synchronized static DBHelper3 getInstance() {
		if (null == instance) {
			instance = new DBHelper3(YueApplication.getAppContext());
			try {
				// A failed open is swallowed and leaves db null, so every method after that
				// quietly does nothing.
				db = instance.getWritableDatabase();
			} catch (Exception e) {
			}
		}
		return instance;
	}

	public DBHelper3(Context c) {
		super(c, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TBL_URL);
		db.execSQL(CREATE_TBL_CHAPTER);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void close() {
		synchronized (lock) {
			if (db != null) {
				if (db.isOpen()) {
					db.close();
				}
				db = null;
				// The singleton is reset only when a database was open; with db already null,
				// close changes nothing.
				instance = null;
			}
		}
	}

	//start===============网页收藏/历史===============start
	public static final int URL_FAVOURITE = 0;
	public static final int URL_HISTORY = 1;
	private static final String TBL_URL = "web_url";
	private static final String CREATE_TBL_URL = "create table " + TBL_URL + "("
			+ "_id integer primary key autoincrement," + "type integer," + "title text," + "url text,"
			+ "time integer)";

	/**
	 * 收藏或记入历史；同一网址只留最新一条
	 */
	public void addUrl(int type, String title, String url) {
		synchronized (lock) {
			if (db != null) {
				try {
					// An earlier row with the same type and url is deleted first, so adding it
					// again moves it to the top with the new title and time.
					db.delete(TBL_URL, "type=? and url=?", new String[] { "" + type, url });
					ContentValues values = new ContentValues();
					values.put("type", type);
					values.put("title", title);
					values.put("url", url);
					values.put("time", System.currentTimeMillis());
					db.insert(TBL_URL, null, values);
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * 最新的在前，每行有 "_id"、"title"、"url"
	 */
	public ArrayList<HashMap<String, Object>> queryUrls(int type) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		synchronized (lock) {
			if (db != null) {
				try {
					Cursor cursor = db.rawQuery("select _id,title,url from " + TBL_URL
							+ " where type=? order by time desc, _id desc", new String[] { "" + type });
					while (cursor.moveToNext()) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						// _id is stored as a Long, matching the long taken by delUrl.
						map.put("_id", cursor.getLong(0));
						map.put("title", cursor.getString(1));
						map.put("url", cursor.getString(2));
						list.add(map);
					}
					cursor.close();
				} catch (Throwable e) {
				}
			}
		}
		return list;
	}

	public void delUrl(long id) {
		synchronized (lock) {
			if (db != null) {
				db.delete(TBL_URL, "_id=?", new String[] { "" + id });
			}
		}
	}

	public void delFavouriteAllUrl() {
		delAllUrl(URL_FAVOURITE);
	}

	public void delHistoryAllUrl() {
		delAllUrl(URL_HISTORY);
	}

	private void delAllUrl(int type) {
		synchronized (lock) {
			if (db != null) {
				db.delete(TBL_URL, "type=?", new String[] { "" + type });
			}
		}
	}
	//end=================网页收藏/历史===============end

	//start===============章节===============start
	private static final String TBL_CHAPTER = "chapter";
	private static final String CREATE_TBL_CHAPTER = "create table " + TBL_CHAPTER + "("
			+ "_id integer primary key autoincrement," + "bookid text," + "chapter_id text," + "pre_id text,"
			+ "next_id text," + "name text," + "content_url text," + "percent real," + "page integer,"
			+ "status integer)";

	public ChapterItem existChapterItem(String bookId, String chapterId) {
		ArrayList<ChapterItem> list = queryChapters("bookid=? and chapter_id=?", new String[] { bookId, chapterId });
		return list.size() > 0 ? list.get(0) : null;
	}

	/** 进度 pro（百分数）所在的章节：章节进度不超过 pro 的最后一章 */
	public ChapterItem existChapterPro(String bookId, String pro) {
		try {
			// The parse only rejects progress that is not numeric; the original string is still
			// what gets bound to the query.
			Float.parseFloat(pro);
		} catch (Exception e) {
			return null;
		}
		// Picks the highest chapter percent not above pro. For example, with chapters at 30 and
		// 40, a pro of "37.5" returns the chapter at 30; with no chapter at or below it, the
		// result is null.
		ArrayList<ChapterItem> list = queryChapters("bookid=? and percent<=? order by percent desc limit 1",
				new String[] { bookId, pro });
		return list.size() > 0 ? list.get(0) : null;
	}

	/** 存一页章节目录（page 为页码）；已有的章节保留下载状态 */
	public void insertChapters(ArrayList<ChapterItem> list, int page) {
		synchronized (lock) {
			if (db == null) {
				return;
			}
			for (ChapterItem item : list) {
				ContentValues values = new ContentValues();
				values.put("pre_id", item.getPreId());
				values.put("next_id", item.getNextId());
				values.put("name", item.getChapterName());
				values.put("content_url", item.getContentUrl());
				values.put("percent", item.getPercent());
				values.put("page", page);
				// A chapter is matched on bookid plus chapter_id. An update rewrites its links,
				// name, url, percent and page, but leaves status alone.
				String[] args = new String[] { item.getBookId(), item.getCurId() };
				if (db.update(TBL_CHAPTER, values, "bookid=? and chapter_id=?", args) == 0) {
					values.put("bookid", item.getBookId());
					values.put("chapter_id", item.getCurId());
					// status is written only when a chapter is first inserted, so a downloaded
					// flag survives when the same page is fetched again.
					values.put("status", item.getStatus());
					db.insert(TBL_CHAPTER, null, values);
				}
			}
		}
	}

	public void delChapter(String bookId) {
		synchronized (lock) {
			if (db != null) {
				db.delete(TBL_CHAPTER, "bookid=?", new String[] { bookId });
			}
		}
	}

	/** status 1 表示章节内容已下载 */
	public void setChapterStatus(String bookId, String chapterId, int status) {
		synchronized (lock) {
			if (db != null) {
				ContentValues values = new ContentValues();
				values.put("status", status);
				db.update(TBL_CHAPTER, values, "bookid=? and chapter_id=?", new String[] { bookId, chapterId });
			}
		}
	}

	/** 存下的某页章节目录 */
	public ArrayList<ChapterItem> queryBookChapters(String bookId, int pageId) {
		// Rows come back ordered by percent, then by insertion order within an equal percent.
		return queryChapters("bookid=? and page=? order by percent, _id", new String[] { bookId, "" + pageId });
	}

	private ArrayList<ChapterItem> queryChapters(String where, String[] args) {
		ArrayList<ChapterItem> list = new ArrayList<ChapterItem>();
		synchronized (lock) {
			if (db != null) {
				// The column order here fixes the indices read below. page is not selected, so it
				// never reaches ChapterItem.
				Cursor cursor = db.rawQuery("select bookid,chapter_id,pre_id,next_id,name,content_url,percent,status from "
						+ TBL_CHAPTER + " where " + where, args);
				while (cursor.moveToNext()) {
					ChapterItem item = new ChapterItem();
					item.setBookId(cursor.getString(0));
					item.setCurId(cursor.getString(1));
					item.setPreId(cursor.getString(2));
					item.setNextId(cursor.getString(3));
					item.setChapterName(cursor.getString(4));
					item.setContentUrl(cursor.getString(5));
					// percent is read back from the real column as a string.
					item.setPercent(cursor.getString(6));
					item.setStatus(cursor.getInt(7));
					list.add(item);
				}
				cursor.close();
			}
		}
		return list;
	}
	//end=================章节===============end
}
