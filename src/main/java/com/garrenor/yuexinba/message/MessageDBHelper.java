/*
 * Stores chat messages and recent contacts in one SQLite database, every row tagged with the
 * logged-in account that me() reads on each call, so switching accounts changes what every query
 * sees. getInstance builds the single helper once and keeps one writable handle that all the
 * synchronized methods share. insertMsg writes the msg row first and then upserts the contact row
 * with the new row id as its stamp, which is what queryContactList sorts on. Unread counts are
 * never stored; they are counted live from msg rows with from_he=1 and readed=0.
 */
package com.garrenor.yuexinba.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrenor.lib.AppUtils;
import com.garrenor.yuexinba.YueApplication;

import java.util.ArrayList;

/**
 * 聊天记录：消息表 msg 和最近联系人表 contact，都按当前登录账号（me_account）分开
 */
public class MessageDBHelper extends SQLiteOpenHelper {

	private static final String TAG = "MessageDBHelper";
	private static final String DB_NAME = "message.db";
	/**
	 * Shared helper and its open database; db is assigned only inside getInstance, so every other
	 * method relies on getInstance having run first.
	 */
	private static MessageDBHelper instance = null;
	private SQLiteDatabase db = null;

	private static final String CREATE_MSG = "create table msg(_id integer primary key autoincrement,"
			+ "me_account text,he_account text,from_he integer,content text,time text,state integer,readed integer)";
	private static final String CREATE_CONTACT = "create table contact(me_account text,account text,nickname text,"
			+ "avatar text,last_msg text,time text,stamp integer,primary key(me_account,account))";
	/**
	 * Correlated subquery that refers to the outer alias c, so it only works inside a query that
	 * names the contact table c.
	 */
	private static final String UNREAD = "(select count(*) from msg m where m.me_account=c.me_account"
			+ " and m.he_account=c.account and m.from_he=1 and m.readed=0)";

	/**
	 * The synchronized static method keeps two threads from building two helpers;
	 * getWritableDatabase runs onCreate the first time the file is missing.
	 */
	public static synchronized MessageDBHelper getInstance() {
		if (instance == null) {
			instance = new MessageDBHelper(YueApplication.getAppContext());
			instance.db = instance.getWritableDatabase();
		}
		return instance;
	}

	private MessageDBHelper(Context context) {
		// Version 1 with an empty onUpgrade, so edits to CREATE_MSG or CREATE_CONTACT only take
		// effect in a newly created database.
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_MSG);
		db.execSQL(CREATE_CONTACT);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static String me() {
		return AppUtils.getAccount();
	}

	/** 最近联系人，最新的在前 */
	public synchronized ArrayList<ContactItem> queryContactList() {
		ArrayList<ContactItem> list = new ArrayList<ContactItem>();
		// stamp holds the id of the contact's latest message, so ordering by it descending puts
		// the most recently messaged contact first; column 5 is the UNREAD count.
		Cursor c = db.rawQuery("select account,nickname,avatar,last_msg,time," + UNREAD
				+ " from contact c where me_account=? order by stamp desc", new String[] { me() });
		while (c.moveToNext()) {
			ContactItem item = new ContactItem();
			item.account = c.getString(0);
			item.nickname = c.getString(1);
			item.avatar = c.getString(2);
			item.lastMsg = c.getString(3);
			item.time = c.getString(4);
			item.unReadMesNum = c.getInt(5);
			list.add(item);
		}
		c.close();
		return list;
	}

	/** 某个联系人的未读数；account 为 null 时为全部未读数 */
	public synchronized int queryUnReadChatMesNum(String account) {
		String sql = "select count(*) from msg where me_account=? and from_he=1 and readed=0";
		// A null account drops the he_account filter, giving the unread total across all contacts
		// of the current account.
		Cursor c = account == null ? db.rawQuery(sql, new String[] { me() }) : db.rawQuery(sql + " and he_account=?",
				new String[] { me(), account });
		// count(*) always yields one row; the moveToFirst check only guards against a failed
		// cursor and falls back to 0.
		int num = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return num;
	}

	/** 存一条消息并更新联系人，返回它的 id */
	public synchronized long insertMsg(MessageItem item) {
		ContentValues v = new ContentValues();
		v.put("me_account", item.meAccount);
		v.put("he_account", item.account);
		v.put("from_he", item.from);
		v.put("content", item.content);
		v.put("time", item.time);
		v.put("state", item.state);
		v.put("readed", item.readed);
		// The new row id, or -1 if SQLite rejects the insert, is written back into the item and
		// reused below as the contact's stamp.
		item.id = db.insert("msg", null, v);
		ContentValues c = new ContentValues();
		c.put("me_account", item.meAccount);
		c.put("account", item.account);
		c.put("nickname", item.nickname);
		c.put("avatar", item.avatar);
		c.put("last_msg", item.content);
		c.put("time", item.time);
		c.put("stamp", item.id);
		// The primary key is (me_account, account), so REPLACE overwrites the whole contact row:
		// the nickname, avatar and last_msg always come from the newest message.
		db.insertWithOnConflict("contact", null, c, SQLiteDatabase.CONFLICT_REPLACE);
		return item.id;
	}

	public synchronized void updateMsgState(long id, int state) {
		setMsg("state", state, "_id=?", "" + id);
	}

	/**
	 * Shared single-column update on msg; where and args must match in count, and setLoadMsgError
	 * passes no args.
	 */
	private void setMsg(String column, int value, String where, String... args) {
		ContentValues v = new ContentValues();
		v.put(column, value);
		db.update("msg", v, where, args);
	}

	/** 和某人的聊天记录，旧的在前 */
	public synchronized ArrayList<MessageItem> queryChatMsgs(String account) {
		ArrayList<MessageItem> list = new ArrayList<MessageItem>();
		Cursor c = db.rawQuery("select _id,from_he,content,time,state,readed from msg where me_account=? and he_account=?"
				+ " order by _id", new String[] { me(), account });
		while (c.moveToNext()) {
			MessageItem item = new MessageItem();
			item.id = c.getLong(0);
			// meAccount comes from the current login rather than from the row, and nickname and
			// avatar stay unset because msg does not store them.
			item.meAccount = me();
			item.account = account;
			item.from = c.getInt(1);
			item.content = c.getString(2);
			item.time = c.getString(3);
			item.state = c.getInt(4);
			item.readed = c.getInt(5);
			list.add(item);
		}
		c.close();
		return list;
	}

	public synchronized void setReaded(String account) {
		// This also marks your own sent messages as read, which is harmless because UNREAD and
		// queryUnReadChatMesNum count only from_he=1.
		setMsg("readed", 1, "me_account=? and he_account=?", me(), account);
	}

	/** 删除联系人和与他的聊天记录 */
	public synchronized void deleteContact(String account) {
		// Messages go first, then the contact row, so the list loses the contact together with its
		// history.
		db.delete("msg", "me_account=? and he_account=?", new String[] { me(), account });
		db.delete("contact", "me_account=? and account=?", new String[] { me(), account });
	}

	/** 清空当前账号的全部聊天记录 */
	public synchronized void delAllChatMsg() {
		db.delete("msg", "me_account=?", new String[] { me() });
		db.delete("contact", "me_account=?", new String[] { me() });
	}

	/** 退出时还在发送中的消息记为发送失败 */
	public synchronized void setLoadMsgError() {
		// Moves every message in state 1 (sending) to state 2 (failed), with no me_account filter,
		// so it applies to all accounts in the database.
		setMsg("state", 2, "state=1");
	}
}
