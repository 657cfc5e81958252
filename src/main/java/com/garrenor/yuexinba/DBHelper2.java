/*
 * A singleton SQLite helper for one table that stores each book's online reading position, keyed
 * by bookid. updateOnlineBook keeps at most one row per book by trying an update first and
 * inserting only when nothing matched. Reads return defaults when a book has no row. Every method
 * synchronizes on the instance, and close also drops the singleton, so the next getInstance builds
 * a new helper.
 */
package com.garrenor.yuexinba;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 在线阅读位置(online_book)：txt_order是分卷或章节id，txt_file是页码或章节书的进度百分比
 */
public class DBHelper2 extends SQLiteOpenHelper {
	private static final String DB_NAME = "yuexinba2.db";
	private static final String TBL_NAME = "online_book";
	private static DBHelper2 instance = null;

	public synchronized static DBHelper2 getInstance() {
		if (instance == null) {
			instance = new DBHelper2();
		}
		return instance;
	}

	private DBHelper2() {
		// The schema is version 1 and onUpgrade is empty, so any change to the schema needs a
		// higher version number together with upgrade code.
		super(YueApplication.getAppContext(), DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TBL_NAME + "(_id integer primary key autoincrement,"
				+ "bookid text,txt_order integer,txt_file integer,cur_pos integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public synchronized void close() {
		super.close();
		instance = null;
	}

	public synchronized OnlineBookItem existOnlineBook(String bookid) {
		// When bookid has no row, a default-constructed item is returned, never null.
		OnlineBookItem item = new OnlineBookItem();
		Cursor c = getReadableDatabase().rawQuery("select * from " + TBL_NAME + " where bookid=?",
				new String[] { bookid });
		if (c.moveToFirst()) {
			item = new OnlineBookItem(c.getInt(c.getColumnIndex("txt_order")),
					c.getInt(c.getColumnIndex("txt_file")), c.getInt(c.getColumnIndex("cur_pos")));
		}
		c.close();
		return item;
	}

	public synchronized void updateOnlineBook(String bookid, int txt_order, int txt_file, int cur_pos) {
		ContentValues values = new ContentValues();
		values.put("txt_order", txt_order);
		values.put("txt_file", txt_file);
		values.put("cur_pos", cur_pos);
		SQLiteDatabase db = getWritableDatabase();
		// update returns the number of rows changed; 0 means this is the book's first save, so
		// bookid is added to the values and a row is inserted.
		if (db.update(TBL_NAME, values, "bookid=?", new String[] { bookid }) == 0) {
			values.put("bookid", bookid);
			db.insert(TBL_NAME, null, values);
		}
	}

	public synchronized void delOnlineReadItem(String bookid) {
		getWritableDatabase().delete(TBL_NAME, "bookid=?", new String[] { bookid });
	}

	public synchronized int queryOnlineBookPro(String bookid) {
		Cursor c = getReadableDatabase().rawQuery("select txt_file from " + TBL_NAME + " where bookid=?",
				new String[] { bookid });
		// Returns the stored txt_file value, or 0 when the book has no row.
		int pro = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return pro;
	}
}
