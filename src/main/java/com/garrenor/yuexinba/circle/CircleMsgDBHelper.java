/*
 * Stores circle messages in a single-table SQLite database, one row per message. Rows are scoped
 * to whichever account AppUtils.getAccount() returns at call time, so every query, update and
 * delete sees only the current account's rows. One instance built on the application context is
 * shared, and its public methods are synchronized on it, so inserts from the fetch thread and
 * reads from query threads do not interleave. CircleMsgManager writes through insertMsg and reads
 * the unread list back as CircleMesItem objects.
 */
package com.garrenor.yuexinba.circle;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrenor.data.DataManager;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Mlog;
import com.garrenor.yuexinba.YueApplication;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 圈子消息表：每条属于收到它的账号（owner），readed 为 0 表示未读；feed 存新鲜事的 JSON
 */
public class CircleMsgDBHelper extends SQLiteOpenHelper {
	private static final String TAG = "CircleMsgDBHelper";
	private static final String TABLE = "circle_msg";
	private static CircleMsgDBHelper instance;

	private CircleMsgDBHelper() {
		// Version 1 with an empty onUpgrade: raising the version alone leaves the existing table
		// unchanged.
		super(YueApplication.getAppContext(), "circle_msg.db", null, 1);
	}

	public static synchronized CircleMsgDBHelper getInstance() {
		if (instance == null) {
			instance = new CircleMsgDBHelper();
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, owner TEXT, account TEXT,"
				+ " nickname TEXT, avatar TEXT, time TEXT, msg_type INTEGER, content TEXT, feed TEXT,"
				+ " readed INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** 服务器的一条消息：{account, nickname, avatar, time, msgType, content, feed} */
	public synchronized void insertMsg(JSONObject msg) {
		ContentValues values = new ContentValues();
		values.put("owner", AppUtils.getAccount());
		// Missing keys become "" and a missing msgType becomes 0, so a row is always inserted,
		// even from a partial message.
		values.put("account", msg.optString("account"));
		values.put("nickname", msg.optString("nickname"));
		values.put("avatar", msg.optString("avatar"));
		values.put("time", msg.optString("time"));
		values.put("msg_type", msg.optInt("msgType"));
		values.put("content", msg.optString("content"));
		JSONObject feed = msg.optJSONObject("feed");
		// A message without a feed object stores SQL NULL, which the query side checks before
		// parsing.
		values.put("feed", feed == null ? null : feed.toString());
		getWritableDatabase().insert(TABLE, null, values);
	}

	/** 当前账号的未读消息，新的在前 */
	public synchronized ArrayList<CircleMesItem> queryUnreadCommentMesList() {
		ArrayList<CircleMesItem> list = new ArrayList<CircleMesItem>();
		Cursor c = getReadableDatabase().query(TABLE, null, "owner=? AND readed=0",
				new String[] { AppUtils.getAccount() }, null, null, "_id DESC");
		try {
			while (c.moveToNext()) {
				CircleMesItem item = new CircleMesItem();
				item.account = c.getString(c.getColumnIndex("account"));
				item.nickname = c.getString(c.getColumnIndex("nickname"));
				item.avatar = c.getString(c.getColumnIndex("avatar"));
				item.time = c.getString(c.getColumnIndex("time"));
				item.msgType = c.getInt(c.getColumnIndex("msg_type"));
				item.content = c.getString(c.getColumnIndex("content"));
				String feed = c.getString(c.getColumnIndex("feed"));
				if (feed != null) {
					item.feedItem = DataManager.parseFeedItem(new JSONObject(feed));
				}
				list.add(item);
			}
		} catch (Exception e) {
			Mlog.e(TAG, "queryUnreadCommentMesList " + e);
		} finally {
			c.close();
		}
		return list;
	}

	public synchronized void setAllReaded() {
		ContentValues values = new ContentValues();
		values.put("readed", 1);
		// Marks every row of the account, including rows that are already read.
		getWritableDatabase().update(TABLE, values, "owner=?", new String[] { AppUtils.getAccount() });
	}

	public synchronized void deleteAllMsg() {
		getWritableDatabase().delete(TABLE, "owner=?", new String[] { AppUtils.getAccount() });
	}
}
