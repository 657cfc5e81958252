/*
 * Keeps the app's reading data in one SQLite file: a shelf table of books, a book_txt table of the
 * text segments of each book, a book_mark table of bookmarks, and a mes table of messages. Callers
 * go through the getInstance singleton, which opens the writable database once into a static field
 * that every method here reads. Methods that take the static lock run their queries one at a time
 * and do nothing, or return a default, when that database could not be opened. Online-book and
 * chapter calls are handed on to the DBHelper2 and DBHelper3 singletons, whose handles are kept so
 * that close() can close them too.
 */
package com.garrenor.yuexinba;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.garrenor.data.BookDBItem;
import com.garrenor.data.UserInfo;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.Utils;
import com.garrenor.yuexinba.message.MessageItem;
import com.garrenor.yuexinba.read.BookReadHelper;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Shared by every instance. Most reads and writes hold it so only one statement sequence runs
	 * at a time; the online-book and chapter delegates do not take it.
	 */
	private static Object lock = new Object();
	private static final String DB_NAME = "yuexinba.db";
	private static DBHelper instance = null;
	/**
	 * Opened once in getInstance and set back to null in close(). While it is null, the guarded
	 * methods skip their SQL.
	 */
	private static SQLiteDatabase db = null;

	/**
	 * Per-instance flags that make the first shelf query after an instance is created reset rows
	 * still marked downloading (downloaded == 2). After close() and a new getInstance they start
	 * true again.
	 */
	private boolean isFirstQueryShelfByHistory = true;
	private boolean isFirstQueryShelfByName = true;
	
	/**
	 * Set each time a chapter or online-book call fetches the delegate, so close() can release it.
	 */
	private DBHelper3 helper3 = null;
	private DBHelper2 helper2 = null;

    /**
     * Class-level synchronization stops two threads from each building an instance. If
     * getWritableDatabase throws, the error is swallowed and db stays null, so the instance still
     * comes back and the guarded methods act as no-ops or return defaults.
     */
    public synchronized static DBHelper getInstance()
    {
        if (null == instance) {
            instance = new DBHelper(YueApplication.getAppContext());
            try
            {
                db = instance.getWritableDatabase();
            }
            catch (Exception e) { }
        }
        return instance;
    }
    
    public DBHelper(Context c) {
        // Schema version 3. Opening a database created with an older version runs onUpgrade.
        super(c, DB_NAME, null, 3);
    }

	@Override
	public void onCreate(SQLiteDatabase db) {	
		db.execSQL(CREATE_TBL3);
		db.execSQL(CREATE_TBL4);
		db.execSQL(CREATE_TBL5);
	}
	
	public void delAllMsg()
	{
		// Clears every row of mes, and any error is ignored.
		synchronized (lock) {
			if(db != null)
			{
				try{
					db.delete("mes", null, null);
				}catch(Throwable e){}
			}
		}
	}
	
	/**
	 * Takes the contact's avatar and nickname from the first message with to_from 2 for this
	 * account pair. Returns null when there is no such row or the query fails. It takes no lock
	 * itself; queryMsgList calls it while already holding lock.
	 */
	private UserInfo queryPersonInfo(String me_account,String he_account)
    {
		UserInfo user = null;
    	
    	try{
    		if(db != null)
    		{
    			Cursor cursor = db.rawQuery("select * from mes where me_account=? and he_account=? and to_from == 2 limit 0,1", 
    					new String[]{me_account,he_account});	
    			if(cursor != null && cursor.getCount()>0)
        		{
    				user = new UserInfo();
        			String avatar;
        	        String nickname;
        	        	        	        
    				cursor.moveToFirst();
    				if(!cursor.isAfterLast())
    				{
    					avatar=cursor.getString(cursor.getColumnIndex("avatar_url"));
    					nickname=cursor.getString(cursor.getColumnIndex("nickname"));
    					
    					user.setAvatar(avatar);
    					user.setNickname(nickname);	    					
    				}
        		}
    			if(cursor != null)
    				cursor.close();
            }
    	}catch(Throwable e){}
    	
    	return user;    	
    }
	
	/**
	 * Builds the message list in time order. Returns null when the table is empty, the database is
	 * missing, or any error occurs partway, and in that last case rows already read are dropped.
	 */
	public ArrayList<MessageItem> queryMsgList() {
		ArrayList<MessageItem> list = null;		
		Cursor cursor;
    	MessageItem item;
    	
    	String me_account;
    	String he_account;
    	int from;
        String avatar;
        String nickname;
        String content;
        String time;
        int state;
        
		synchronized (lock) {
			try{
	            if (db != null) {
    				cursor = db.rawQuery("select * from mes order by time",null);		        	
		        	if(cursor != null && cursor.getCount() > 0) {		        		
		        		list = new ArrayList<MessageItem>();	        		
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {							
							me_account=cursor.getString(cursor.getColumnIndex("me_account"));
				            he_account=cursor.getString(cursor.getColumnIndex("he_account"));    				
				            from=cursor.getInt(cursor.getColumnIndex("to_from"));
				            avatar=cursor.getString(cursor.getColumnIndex("avatar_url"));
				            nickname=cursor.getString(cursor.getColumnIndex("nickname"));	    				    				
				            content=cursor.getString(cursor.getColumnIndex("content"));
				            time=cursor.getString(cursor.getColumnIndex("time"));	    				
				            state=cursor.getInt(cursor.getColumnIndex("state"));
							
				            item = new MessageItem();
				            item.meAccount = me_account;
				            item.account = he_account;				    			
				            item.content = content;
				            // to_from 2 maps to from = 1; every other value maps to 0.
				            item.from = (from == 2?1:0);
				            item.nickname=nickname;
				            item.avatar=avatar;			            				    			
				    			
				    		// Rows with to_from 1 carry no usable contact details, so they borrow
				    		// them from a to_from 2 row of the same pair. If no such row exists,
				    		// the message is left out of the list.
				    		if(from == 1)
				    		{
				    			UserInfo user = queryPersonInfo(me_account,he_account);
				    			if(user != null)
				    			{
				    				item.nickname=user.getNickname();
					    	        item.avatar=user.getAvatar();
					    	        
					    	        item.time = time;
					    	        // Only state 1 counts as read; any other state gives readed 0.
					    	        item.readed = (state == 1?1:0);					    	        
					    	        
						    		list.add(item);//added							    			
				    			}
				    		}
				    		else
				    		{
				    			item.time = time;
				    	        item.readed = (state == 1?1:0);
				    	        
					    		list.add(item);//added					    			
				    		}
				    			
							cursor.moveToNext();			
						}
						cursor.close();			        	
		        	}	            	
	            }
			}catch(Throwable e){}
		}
		return list;
	}

	@Override
	public void close() {
		synchronized (lock) {
			if (helper2 != null) {
				helper2.close();
				helper2 = null;
			}
			if (helper3 != null) {
				helper3.close();
				helper3 = null;
			}
			if (db != null) {
				if (db.isOpen()) {
					db.close();
				}
				db = null;
				instance = null;
			}	
		}
	}
	
	
	//start===============shelf相关===============start
	private static final String TBL_NAME3 = "shelf";
	/**
	 * One row per book on the shelf. external tells the kind of book: 1 is a local file whose path
	 * is kept in cover_url, 5 is hidden by queryShelfByName, and 2 has last_chapter shown after
	 * the author. cur_pos holds the current segment order for internal books. downloaded is 0, 1
	 * or 2 (error, done, downloading), as set by the methods below.
	 */
	private static final String CREATE_TBL3 =
            "create table " + TBL_NAME3 + "("
			+ "_id" + " integer primary key autoincrement,"
			+ "external" + " integer,"
	    + "bookid" + " text,"
			+ "name" + " text,"
			+ "author" + " text,"
			+ "cover_url" + " text,"
			+ "last_chapter" + " text,"
			+ "cur_pos" + " integer,"
			+ "txtnum" + " integer,"
			+ "update_flag" + " integer,"
			+ "downloaded" + " integer,"
			+ "last_visit" + " Smalldatetime" + ")";
		
	public void insertShelf(ContentValues values)
	{
		synchronized (lock) {
			if(db != null)
				db.insert(TBL_NAME3, null, values);
		}
	}
	
	/**
	 * Returns shelf books, most recently visited first. isFast keeps only the three newest.
	 * Returns an empty list when the table is empty and null when the database is missing or the
	 * query throws.
	 */
	public ArrayList<ShelfItem> queryShelfByHistory(boolean isFast)
	{
		ArrayList<ShelfItem> list = null;
	
		synchronized (lock) {			
			try{
    			if(db != null){
    				ShelfItem item; 
    	    		Cursor cursor;
    	    		
    	    		int id;
    	    		int external;
    	    		String bookid;
    	    		String name;
    	    		String author;
    	    		String cover_url;
    	    		int cur_pos;
    	    		int txtnum;
    	    		int update_flag;
    	    		int downloaded;
    	    		
    	    		String query = "select * from " + TBL_NAME3 +
        	    					" order by last_visit desc";
    	    		if(isFast){
    	    			query += " limit 3";
    	    		}
    				cursor = db.rawQuery(query,null);
    				
    				if(cursor != null)
    				{
    					list = new ArrayList<ShelfItem>();
    					
						cursor.moveToFirst();
						while( !cursor.isAfterLast())
						{
							id = cursor.getInt(cursor.getColumnIndex("_id"));
							external = cursor.getInt(cursor.getColumnIndex("external"));
							bookid = cursor.getString(cursor.getColumnIndex("bookid"));
							name = cursor.getString(cursor.getColumnIndex("name"));
							author = cursor.getString(cursor.getColumnIndex("author"));
							cover_url = cursor.getString(cursor.getColumnIndex("cover_url"));
							cur_pos = cursor.getInt(cursor.getColumnIndex("cur_pos"));
							txtnum = cursor.getInt(cursor.getColumnIndex("txtnum"));
							update_flag = cursor.getInt(cursor.getColumnIndex("update_flag"));
							downloaded = cursor.getInt(cursor.getColumnIndex("downloaded"));
							
							// A book still marked downloading on the first query of this instance
							// is shown as 0 and saved back as 0 through setBookDownloadError.
							// Later queries leave the value as stored.
							if (isFirstQueryShelfByHistory && downloaded == 2)
							{
								downloaded = 0;
								DBHelper.getInstance().setBookDownloadError(bookid);
							}
							
							item = new ShelfItem(id,external,bookid,name,author,cover_url,cur_pos,txtnum,update_flag,downloaded,false);
							list.add(item);
							
							cursor.moveToNext();
						}
						cursor.close();	
    					
    				}
    				
    				isFirstQueryShelfByHistory = false;
    			}
			}catch(Exception e){}
		}
		
		return list;
	}
	
	/**
	 * Same row mapping as queryShelfByHistory, but sorted by name. It skips external 5 rows and
	 * adds the last chapter to the author text for external 2 rows.
	 */
	public ArrayList<ShelfItem> queryShelfByName()
	{
		ArrayList<ShelfItem> list = null;
	
		synchronized (lock) {
			try{
    			if(db != null){
    				ShelfItem item; 
    	    		Cursor cursor;
    	    		
    	    		int id;
    	    		int external;
    	    		String bookid;
    	    		String name;
    	    		String author;
    	    		String cover_url;
    	    		int cur_pos;
    	    		int txtnum;
    	    		int update_flag;
    	    		int downloaded;
    	    		
    	    		String query = "select * from " + TBL_NAME3 + " order by name";
    	    					
    				cursor = db.rawQuery(query,null);
    				
    				if(cursor != null)
    				{
    					list = new ArrayList<ShelfItem>();
    					
						cursor.moveToFirst();
						while( !cursor.isAfterLast())
						{
							id = cursor.getInt(cursor.getColumnIndex("_id"));
							external = cursor.getInt(cursor.getColumnIndex("external"));
							bookid = cursor.getString(cursor.getColumnIndex("bookid"));
							name = cursor.getString(cursor.getColumnIndex("name"));
							author = cursor.getString(cursor.getColumnIndex("author"));
							cover_url = cursor.getString(cursor.getColumnIndex("cover_url"));
							cur_pos = cursor.getInt(cursor.getColumnIndex("cur_pos"));
							update_flag = cursor.getInt(cursor.getColumnIndex("update_flag"));
							downloaded = cursor.getInt(cursor.getColumnIndex("downloaded"));
							txtnum = cursor.getInt(cursor.getColumnIndex("txtnum"));
							
							if (external != 5)
							{
								if(external == 2)
	                            {
									// getColumnIndex gives -1 when the table has no last_chapter
									// column, and in that case the author is left as it is.
									int index = cursor.getColumnIndex("last_chapter");
									if (index != -1)
									{//增加了last_chapter字段
										String last_chapter = cursor.getString(index);
										if (!Utils.isEmpty(last_chapter))
										{
											// For example, author "Wang" with last_chapter "Ch 12"
											// becomes "Wang(Ch 12)". An empty or null last_chapter
											// leaves the author unchanged.
											author = author + "(" + last_chapter + ")";
										}
									}
	                            }
								
								if (isFirstQueryShelfByName && downloaded == 2)
								{
									downloaded = 0;
									DBHelper.getInstance().setBookDownloadError(bookid);
								}
								
								item = new ShelfItem(id,external,bookid,name,author,cover_url,cur_pos,txtnum,update_flag,downloaded,false);
								list.add(item);
							}
							
							
							cursor.moveToNext();
						}
						cursor.close();							
    				}
    				
    				isFirstQueryShelfByName = false;
    			}
			}catch(Exception e){}
		}
		
		return list;
	}
	
	/**
	 * Read fraction for an internal book. The shelf's cur_pos gives the current segment order;
	 * segments before it count fully, and the current one counts up to its own cur_pos. allSize
	 * starts at 1 so an empty book divides by 1 rather than 0. Example: sizes 100, 200, 300 for
	 * orders 1 to 3, shelf cur_pos 2, and segment 2 at 50 give 150 / 601 ≈ 0.25. Any result under
	 * 0.1 is reported as 0.
	 */
	public float queryInReadProgress(String bookid)
	{
		synchronized (lock) {
			int allSize = 1;
			int readSize = 0;
			// If the book has no shelf row, order 1 is used as the current segment.
			int txtOrder = 1;
			int txt_order;
			int size;
			int pos;
			if(db != null){
				Cursor cursor = db.rawQuery("select * from " + TBL_NAME3 +
														" where bookid=?",
														new String[]{bookid});
				if(cursor != null)
				{
					cursor.moveToFirst();
					if( !cursor.isAfterLast())
					{
						txtOrder = cursor.getInt(cursor.getColumnIndex("cur_pos"));
					}
					cursor.close();
				}
				
				cursor = db.rawQuery("select * from " + TBL_NAME4 +
														" where bookid=?",
														new String[]{bookid});
				cursor.moveToFirst();
				while( !cursor.isAfterLast())
				{
					size = cursor.getInt(cursor.getColumnIndex("size"));
					allSize += size;
					txt_order = cursor.getInt(cursor.getColumnIndex("txt_order"));
					pos = cursor.getInt(cursor.getColumnIndex("cur_pos"));
					if (txt_order < txtOrder)
					{
						readSize += size;
					}
					else if (txt_order == txtOrder)
					{
						readSize += pos;
					}
					cursor.moveToNext();
				}
				cursor.close();	
			}
			float progress = readSize * 1.0f / allSize; 
			if (progress < 0.1)
			{
				progress = 0;
			}
			return progress;
		}
	}
	
	public boolean isExistBook(String bookid)
	{
		synchronized (lock) {
			if(db != null){
				Cursor c = db.rawQuery("select * from " + TBL_NAME3 +
														" where bookid=?",new String[]{bookid});
				if(c.getCount()>0)
				{
					c.close();
					return true;
				}
				else
				{
					c.close();
					return false;
				}	
			}
			return false;
		}
	}
	
	/**
	 * Three-way result: 1 when a shelf row has this bookid, 0 when none does, and -1 when the
	 * database is missing or the query throws.
	 */
	public int isExistShelf(String bookid)
	{
		synchronized (lock) {
			try{
    			if(db != null){
    				Cursor c = db.rawQuery("select * from " + TBL_NAME3 +
							" where bookid=?",new String[]{bookid});
    				if(c.getCount()>0)
    				{
						c.close();
						return 1;
    				}
    				else
    				{
						c.close();
						return 0;
    				}	
    			}	
			}catch(Throwable e){}
			
			return -1;
		}
	}
	
	/**
	 * Local books are matched by file path (cover_url) among external 1 rows, not by bookid.
	 */
	public boolean isExistLocalBook(String path)
	{
		synchronized (lock) {
			if(db != null){
				Cursor c = db.rawQuery("select * from " + TBL_NAME3 +
														" where external=1" +
														" and cover_url=?",
														new String[]{path});
				if(c.getCount()>0)
				{
					c.close();
					return true;
				}
				else
				{
					c.close();
					return false;
				}	
			}
			return false;
		}
	}

	/**
	 * The last chapter id is taken to be the book's txtnum count.
	 */
	public int getLastChapterId(String bookid) {
		return getBookTxtNum(bookid);
	}

	/**
	 * Returns txtnum from the first matching shelf row, or 0 when there is no row or no database.
	 */
	public int getBookTxtNum(String bookid) {
		int res = 0;
		synchronized (lock) {
			if(db != null){
				Cursor c = db.rawQuery("select * from " + TBL_NAME3 +
						" where bookid=?",new String[]{bookid});
				if (c != null){
					if(c.getCount()>0)
					{
						if (c.moveToFirst())
						{
							res = c.getInt(c.getColumnIndex("txtnum"));
						}		
					}	
					c.close();
				}
				 
			}
		}
		return res;
	}
	
	/**
	 * Matches the row by _id. The update is repeated until one call reports exactly one row
	 * changed, or until six calls have run (trynum 0 to 5); 0 or several matches lead to all six
	 * calls.
	 */
	public void setExternalBookLastVisit(int id, String time)
	{
		synchronized (lock) {
			if(db != null){
				ContentValues values = new ContentValues();
				values.put("last_visit", time);
				int num = 0;
				int trynum = 0;
				do {
					if (num == 1)
					{
						return;
					}
					else
					{
						num = db.update(TBL_NAME3,
								values,
								"_id=?",
								new String[]{id + ""});
					}
				}while(++trynum <= 5);
			}
		}
	}
	
	public void setInternalBookLastVisit(String bookid, String time)
	{
		synchronized (lock) {
			try{
    			if(db != null){
					ContentValues values = new ContentValues();
					values.put("last_visit", time);
					db.update(TBL_NAME3,
							values,
							"bookid=?",
							new String[]{bookid});
    			}
			}catch(Exception e){}
		}
	}
	
	/**
	 * Records the position for a shelf row found by its _id, not by bookid.
	 */
	public void setExternalBookProgress(int id, int pos)
	{
		synchronized (lock) {
			if(db != null){
				ContentValues values = new ContentValues();
				values.put("cur_pos", pos);
				db.update(TBL_NAME3,
						values,
						"_id=?",
						new String[]{id + ""});
			}
		}
	}
	
	public void setInternalBookPos(String bookid, int pos)
	{
		synchronized (lock) {
			try{
    			if(db != null){
					ContentValues values = new ContentValues();
					values.put("cur_pos", pos);
					db.update(TBL_NAME3,
							values,
							"bookid=?",
							new String[]{bookid});
    			}
			}catch(Exception e){}
		}
	}
	
	/**
	 * Marks one segment as fully read by copying its own size into cur_pos in SQL. Only disk I/O
	 * errors are caught; other SQL errors reach the caller.
	 */
	public void setInternalBookReadFull(String bookid, int txt_order)
	{
		synchronized (lock) {
			try{
    			if(db != null){
    				String query = "UPDATE " + TBL_NAME4 +
    						" SET cur_pos=size" +
							     " WHERE bookid=?" +
							     " and txt_order=?";
					db.execSQL(query, new Object[]{bookid, txt_order});
    			}
			}catch(SQLiteDiskIOException e){}
		}
	}
	
	/**
	 * Saves the reading position inside one segment, in the book_txt table. The shelf's cur_pos
	 * (the segment order) is set separately through setInternalBookPos.
	 */
	public void setInternalBookProgress(String bookid, int txt_order, int pos)
	{
		synchronized (lock) {
			try{
    			if(db != null){
					ContentValues values = new ContentValues();
					values.put("cur_pos", pos);
					db.update(TBL_NAME4,
							values,
							"bookid=? and txt_order=?",
							new String[]{bookid,txt_order + ""});
    			}
			}catch(Exception e){}
		}
	}

	/**
	 * Writes the same txtnum column as setLastChapterNum and updateBookSize, but ignores errors.
	 */
	public void updateBookTxtNum(String bookid, int max)
	{
		synchronized (lock) {
			try{
    			if(db != null){
					ContentValues values = new ContentValues();
					values.put("txtnum", max);
					db.update(TBL_NAME3,
							values,
							"bookid=?",
							new String[]{bookid});
    			}
			}catch(Exception e){}
		}
	}
	
	/**
	 * Writes cover_url like updateBookpath, but ignores errors; updateBookpath lets them reach the
	 * caller.
	 */
	public void updateBookPath(String bookid, String path)
	{
		synchronized (lock) {
			try{
    			if(db != null){
					ContentValues values = new ContentValues();
					values.put("cover_url", path);
					db.update(TBL_NAME3,
							values,
							"bookid=?",
							new String[]{bookid});
    			}
			}catch(Exception e){}
		}
	}
	
	public void updateShelf(String bookid, ContentValues values)
	{
		synchronized (lock) {
			try{
    			if(db != null){
					db.update(TBL_NAME3,
							values,
							"bookid=?",
							new String[]{bookid});
    			}
			}catch(Exception e){}
		}
	}
	
	/**
	 * Sets update_flag to 1. cancelBookUpdateFlag sets it back to 0.
	 */
	public void setBookUpdateFlag(String bookid)
	{
		synchronized (lock) {
			if (bookid != null)
			{
				if(db != null){
					ContentValues values = new ContentValues();
					values.put("update_flag", 1);
					db.update(TBL_NAME3,
							values,
							"bookid=?",
							new String[]{bookid});
				}
			}
		}
	}
	
	public void setLastChapterName(String bookid, String chapterName)
	{
		synchronized (lock) {
			if (bookid != null)
			{
				if(db != null){
					ContentValues values = new ContentValues();
					values.put("last_chapter", chapterName);
					db.update(TBL_NAME3,
							values,
							"bookid=?",
							new String[]{bookid});
				}
			}
		}
	}
	
	public void setLastChapterNum(String bookid, int chapterNum)
	{
		synchronized (lock) {
			if (bookid != null)
			{
				if(db != null){
					ContentValues values = new ContentValues();
					values.put("txtnum", chapterNum);
					db.update(TBL_NAME3,
							values,
							"bookid=?",
							new String[]{bookid});
				}
			}
		}
	}
	
	public void updateBookpath(String bookid, String path)
	{
		synchronized (lock) {
			if(db != null){
				ContentValues values = new ContentValues();
				values.put("cover_url", path);
				db.update(TBL_NAME3,
						values,
						"bookid=?",
						new String[]{bookid});
			}
		}
	}
	
	public void updateBookSize(String bookid, int size)
	{
		synchronized (lock) {
			if(db != null){
				ContentValues values = new ContentValues();
				values.put("txtnum", size);
				db.update(TBL_NAME3,
						values,
						"bookid=?",
						new String[]{bookid});
			}
		}
	}
	
	public void cancelBookUpdateFlag(String bookid)
	{
		synchronized (lock) {
			if(db != null){
				try{
					ContentValues values = new ContentValues();
					values.put("update_flag", 0);
					db.update(TBL_NAME3,
							values,
							"bookid=?",
							new String[]{bookid});	
				}catch(Exception ev){}
			}
		}
	}
	
	/**
	 * downloaded 2 means a download is in progress. The first shelf query of an instance turns any
	 * leftover 2 into 0. Updates are repeated up to six times as in setExternalBookLastVisit.
	 */
	public void setBookDownloading(String bookid)
	{
		synchronized (lock) {
			if(db != null){
				ContentValues values = new ContentValues();
				values.put("downloaded",2);
				int num = 0;
				int trynum = 0;
				do {
					if (num == 1)
					{
						return;
					}
					else
					{
						num = db.update(TBL_NAME3,
								values,
								"bookid=?",
								new String[]{bookid});
					}
				}while(++trynum <= 5);
			}
		}
	}
	
	/**
	 * downloaded 1 means the download is done. Updates are repeated up to six times until exactly
	 * one row changes.
	 */
	public void setBookDownloaded(String bookid)
	{
		synchronized (lock) {
			if(db != null){
				ContentValues values = new ContentValues();
				values.put("downloaded",1);
				int num = 0;
				int trynum = 0;
				do {
					if (num == 1)
					{
						return;
					}
					else
					{
						num = db.update(TBL_NAME3,
								values,
								"bookid=?",
								new String[]{bookid});
					}
				}while(++trynum <= 5);
			}
		}
	}
	
	/**
	 * Sets downloaded to 0. It takes no lock of its own, and both shelf queries call it while they
	 * already hold lock.
	 */
	public void setBookDownloadError(String bookid)
	{
		if(db != null){
			ContentValues values = new ContentValues();
			values.put("downloaded",0);
			db.update(TBL_NAME3,
					values,
					"bookid=?",
					new String[]{bookid});
		}
	}
	
	/**
	 * Writes an empty bookid into the matching rows, so later lookups by the old bookid no longer
	 * find them. Updates are repeated up to six times as in the other retry loops.
	 */
	public void setBookIdNull(String bookid)
	{
		synchronized (lock) {
			if(db != null){
				ContentValues values = new ContentValues();
				values.put("bookid","");
				int num = 0;
				int trynum = 0;
				do {
					if (num == 1)
					{
						return;
					}
					else
					{
						num = db.update(TBL_NAME3,
								values,
								"bookid=?",
								new String[]{bookid});
					}
				}while(++trynum <= 5);
			}
		}
	}
	
	/**
	 * Returns the name from the first matching shelf row, or "" when there is none or the query
	 * fails. It takes no lock.
	 */
	public String getBookNameById(String bookid)
	{
		String retName = "";
		
		try{
			if(db != null){
				Cursor  cursor = db.rawQuery("select name from " + TBL_NAME3 +
        											" where bookid=?",new String[]{bookid});
        		if(cursor.getCount()>0)
        		{
					cursor.moveToFirst();
					if( !cursor.isAfterLast())  
					{  
						retName = cursor.getString(cursor.getColumnIndex("name"));
					}  
					cursor.close();	
        		}
			}
		}catch(Exception e){}
		
		return retName;
	}
	
	/**
	 * Returns true only when at least one shelf row was deleted. The book's segments and bookmarks
	 * stay until deleteBookTxt or delBookMarkAll is called.
	 */
	public boolean deleteBook(String bookid)
	{
		synchronized (lock) {
			if(db != null){
				try{
					int num = db.delete(TBL_NAME3,"bookid=?",new String[]{bookid});
					if(num<=0)
						return false;
					else {
						return true;
					}
				}catch(Throwable e){}
			}
			return false;
		}
	}
	
	public boolean deleteBookTxt(String bookid)
	{
		synchronized (lock) {
			if(db != null){
				try{
					int num = db.delete(TBL_NAME4,"bookid=?",new String[]{bookid});
					if(num<=0)
						return false;
					else {
						return true;
					}
				}catch(Throwable e){}
			}
			return false;
		}
	}
	
	/**
	 * Deletes local (external 1) rows by file path and returns false on no match or on error.
	 */
	public boolean deleteLocalBook(String path)
	{
		synchronized (lock) {
			if(db != null){
				try{
					int num = db.delete(TBL_NAME3,"external=1 and cover_url=?",new String[]{path});
					if(num<=0)
						return false;
					else {
						return true;
					}
				}catch(Throwable e){}
			}
			return false;
		}
	}
	
	/**
	 * Deletes only when both bookid and path match. Unlike the one-argument form, this lets SQL
	 * errors reach the caller.
	 */
	public boolean deleteLocalBook(String bookid, String path)
	{
		synchronized (lock) {
			if(db != null){
				int num = db.delete(TBL_NAME3,"external=1 and bookid=? and cover_url=?",new String[]{bookid, path});
				if(num > 0)
					return true;
				else
					return false;
			}
			return false;
		}
	}

	/**
	 * Sum of size over every segment of the book. Returns 0 when it has no segments or there is no
	 * database.
	 */
	public int getInternalBookSize(String bookid)
	{
		synchronized(lock)
		{
			if(db != null){
				int size = 0;
				Cursor cursor = db.rawQuery("select * from " + TBL_NAME4 +
														" where bookid=?",
														new String[]{bookid});
				if (cursor.getCount() == 0)
				{
					return 0;
				}
				cursor.moveToFirst();
				while( !cursor.isAfterLast())
				{
					size += cursor.getInt(cursor.getColumnIndex("size"));
					cursor.moveToNext();
				}
				cursor.close();	
				return size;
			}
			return 0;
		}
	}
	
	/**
	 * Sum of the sizes of the segments before txt_order, giving the start offset of that segment.
	 * Order 1 returns 0 without a query. For example, sizes 100, 200, 300 and txt_order 3 give
	 * 300.
	 */
	public int getInternalBookPreSize(String bookid, int txt_order)
	{
		synchronized(lock)
		{
			if (txt_order == 1)
			{
				return 0;
			}
			if(db != null){
				int size = 0;
				Cursor cursor = db.rawQuery("select * from " + TBL_NAME4 +
														" where bookid=?" +
														" and txt_order<?",
														new String[]{bookid, txt_order + ""});
				if (cursor.getCount() == 0)
				{
					return 0;
				}
				cursor.moveToFirst();
				while( !cursor.isAfterLast())
				{
					size += cursor.getInt(cursor.getColumnIndex("size"));
					cursor.moveToNext();
				}
				cursor.close();	
				return size;
			}
			return 0;
		}
	}
	
	/**
	 * Turns the segment's stored txt_url into a file path through FileUtils.getTxtPath. Order 0,
	 * or no matching segment, returns "".
	 */
	public String getInternalBookTxtUrl(String bookid, int txt_order, Context context)
	{
		String path = "";
		
		synchronized(lock)
		{
			if (txt_order == 0)
			{
				return "";
			}
			
			if(db != null){
				String txtUrl = "";
				Cursor cursor = db.rawQuery("select * from " + TBL_NAME4 +
														" where bookid=?" +
														" and txt_order=?",
														new String[]{bookid ,txt_order + ""});
				if (cursor.getCount() == 0)
				{
					cursor.close();
					return "";
				}
				cursor.moveToFirst();
				if( !cursor.isAfterLast())
				{
					txtUrl = cursor.getString(cursor.getColumnIndex("txt_url"));
				}
				path = FileUtils.getTxtPath(txtUrl);		
				cursor.close();
			}
		}
		
		return path;
	}
	//end===============shelf相关===============end

	
	
	//start===============book_txt相关===============start
	private static final String TBL_NAME4 = "book_txt";
	/**
	 * One row per text segment of a book. txt_order orders the segments, size is the segment
	 * length used by the progress and offset sums, cur_pos is the read position inside the
	 * segment, and downloaded is 1 once stored by updateBookTxt.
	 */
	private static final String CREATE_TBL4 =
            "create table " + TBL_NAME4 + "("
			+ "_id" + " integer primary key autoincrement,"
			+ "bookid" + " text,"
	    	+ "txt_order" + " integer,"
			+ "txt_url" + " text,"
			+ "downloaded" + " integer,"
			+ "cur_pos" + " integer,"
			+ "size" + " integer" + ")";	
		
	public void insertBookTxt(ContentValues values)
	{
		synchronized (lock) {
			if(db != null)
				db.insert(TBL_NAME4, null, values);
		}
	}
	
	/**
	 * Returns every segment of the book whatever its downloaded value, or null without a database.
	 * The caller owns the cursor and must close it, and it is read after lock is released.
	 */
	public Cursor queryBookTxtUnDownload(String bookid)
	{
		synchronized (lock) {
			Cursor cursor;
			if (db != null){
				cursor = db.rawQuery("select * from " + TBL_NAME4 +
														" where bookid=?",
														new String[]{bookid});
			}
			else {
				cursor = null;
			}
			
			return cursor;
		}
	}
	
	/**
	 * Like queryBookTxtUnDownload but only segments with downloaded 1. The caller must close the
	 * cursor.
	 */
	public Cursor queryBookTxtDownload(String bookid)
	{
		synchronized (lock) {
			Cursor cursor;
			if (db != null){
				cursor = db.rawQuery("select * from " + TBL_NAME4 +
														" where bookid=?" +
														" and downloaded=1",
														new String[]{bookid});
			}
			else {
				cursor = null;
			}
			
			return cursor;
		}
	}
	
	/**
	 * Lists segments in txt_order with running start offsets: sizes 100, 200, 50 give startPos 0,
	 * 100, 300. An empty bookid or a missing database gives an empty list, never null.
	 */
	public ArrayList<BookDBItem> getBookTxtInfo(String bookid)
	{
		ArrayList<BookDBItem> list = new ArrayList<BookDBItem>();
		
		if (!TextUtils.isEmpty(bookid))
		{
			synchronized (lock) {
				if (db != null){
					Cursor cursor = db.rawQuery("select * from " + TBL_NAME4 +
															" where bookid=?" +
															" order by txt_order",
															new String[]{bookid});
					if (cursor != null){
						float startPos = 0.0f;
						
						cursor.moveToFirst();
						while( !cursor.isAfterLast()) {
							BookDBItem item = new BookDBItem();
							
							item.txtOrder = cursor.getInt(cursor.getColumnIndex("txt_order"));
							item.size = cursor.getInt(cursor.getColumnIndex("size"));
							item.startPos = startPos;
							startPos += item.size;
							String txt_url = cursor.getString(cursor.getColumnIndex("txt_url"));
							item.path = FileUtils.getTxtPath(txt_url);
							list.add(item);
							cursor.moveToNext();
						}
						cursor.close();
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * Always returns an item when the query runs, even with no matching row. In that case only
	 * txtOrder is set, and position and path keep their defaults. Returns null only without a
	 * database.
	 */
	public BookDBItem getBookTxtInfo(String bookid, int txtOrder)
	{
		BookDBItem item = null;
		
		synchronized (lock) {
			if(db != null){
				Cursor cursor = db.rawQuery("select * from " + TBL_NAME4 +
														" where bookid=?" +
														" and txt_order=?",
														new String[]{bookid ,txtOrder + ""});
				if (cursor != null)
				{
					item = new BookDBItem();
					item.txtOrder = txtOrder;
					cursor.moveToFirst();
					if( !cursor.isAfterLast())
					{
						item.position = cursor.getInt(cursor.getColumnIndex("cur_pos"));
						String txt_url = cursor.getString(cursor.getColumnIndex("txt_url"));
						item.path = FileUtils.getTxtPath(txt_url);
					}
				}
				
				cursor.close();
			}
		}
		
		return item;
	}
	
	/**
	 * Marks a segment downloaded with its final size. The update is repeated up to six times until
	 * exactly one row changes.
	 */
	public void updateBookTxt(String bookid, int txt_order, int size)
	{
		synchronized (lock) {
			if(db != null)
			{
				ContentValues values = new ContentValues();
				values.put("downloaded",1);
				values.put("size",size);
				int num = 0;
				int trynum = 0;
				do {
					if (num == 1)
					{
						return;
					}
					else
					{
						num = db.update(TBL_NAME4,
								values,
								"bookid=? and txt_order=?",
								new String[]{bookid,txt_order + ""});
					}
				}while(++trynum <= 5);
			}	
		}
	}
	
	
	/**
	 * Removes all segments of the book, with the same effect as deleteBookTxt but returning
	 * nothing.
	 */
	public void delBookTxt(String bookid)
	{
		synchronized (lock) {
			if(db != null){
				db.delete(TBL_NAME4,"bookid=?",new String[]{bookid});
			}
		}
	}
	public void delBookTxtOrder(String bookid, int txt_order)
	{
		synchronized (lock) {
			if(db != null){
				db.delete(TBL_NAME4,"bookid=? and txt_order=?",new String[]{bookid,txt_order + ""});
			}
		}
	}
	//end===============book_txt相关===============end

	
	//start===============book_mark相关===============start
	private static final String TBL_NAME5 = "book_mark";
	/**
	 * One row per bookmark. external, txt_order and mark_pos locate the mark, content holds its
	 * text, and add_time is stored as given by the item.
	 */
	private static final String CREATE_TBL5 =
            "create table " + TBL_NAME5 + "("
			+ "_id" + " integer primary key autoincrement,"
			+ "external" + " integer,"
	    	+ "bookid" + " text,"
			+ "txt_order" + " integer,"
			+ "mark_pos" + " integer,"
			+ "content" + " text,"
			+ "add_time" + " Smalldatetime" + ")";	
		
	/**
	 * Returns the new mark's _id, or -1 when the insert fails. The lock block uses db without
	 * checking it for null, unlike most methods here.
	 */
	public int adddBookMark(BookMarkItem item)
	{
		int ret = -1;
		
      ContentValues values = new ContentValues();
	   values.put("external",item.getExternal());
      values.put("bookid",item.getBookid());
      values.put("txt_order",item.getTxtOrder());
	   values.put("mark_pos",item.getMarkPos());
	   values.put("content",item.getContent());
	   values.put("add_time",item.getAddTime());
	   
		synchronized (lock) {
			Cursor cursor = db.rawQuery("select * from " + TBL_NAME5 +
													" where bookid=?" +
													" and content=?",
													new String[]{item.getBookid(), item.getContent()});
			// A mark with the same bookid and content replaces the older one instead of adding a
			// duplicate.
			if (cursor != null && cursor.getCount() > 0)
			{//delete the item of equal content
				db.delete(TBL_NAME5, "bookid=? and content=?", new String[]{item.getBookid(), item.getContent()});
			}
			if (cursor != null)
				cursor.close();
			
			if(db.insert(TBL_NAME5, null, values) > 0)
			{//add mark successful and query ret value
				// The id is read back as the highest _id in the table. Holding lock keeps other
				// inserts made through these methods from slipping in between.
				cursor = db.rawQuery("select * from " + TBL_NAME5 +
														" order by _id desc limit 0 ,1",null);
				if (cursor.getCount() >0)
			    {
			        if (cursor.moveToFirst())
			        {
			        	ret = cursor.getInt(cursor.getColumnIndex("_id"));
			        }     
			    }
				cursor.close();
			}
		}
		
		return ret;
	}
	
	/**
	 * Marks of one book in _id order, which is insertion order. Returns an empty list when there
	 * are none and null when there is no database.
	 */
	public ArrayList<BookMarkItem> queryBookMark(String bookId)
	{
		ArrayList<BookMarkItem> list = null;
		
		int id;
		int external;
		String bookid;
		int txt_order;
		int mark_pos;
		String content;
		String add_time;
		
		synchronized (lock) {
			if(db != null){
				Cursor cursor = db.rawQuery("select * from " + TBL_NAME5 +
						" where bookid=?" +
						" order by _id",
						new String[]{bookId});
				BookMarkItem item;
				
				list = new ArrayList<BookMarkItem> ();
				if (cursor != null)
				{
					cursor.moveToFirst();
					while( !cursor.isAfterLast())
					{
						id = cursor.getInt(cursor.getColumnIndex("_id"));
						external = cursor.getInt(cursor.getColumnIndex("external"));
						bookid = cursor.getString(cursor.getColumnIndex("bookid"));
						txt_order = cursor.getInt(cursor.getColumnIndex("txt_order"));
						mark_pos = cursor.getInt(cursor.getColumnIndex("mark_pos"));
						content = cursor.getString(cursor.getColumnIndex("content"));
						add_time = cursor.getString(cursor.getColumnIndex("add_time"));
						item = new BookMarkItem(id,external,bookid,txt_order,
								mark_pos,content,add_time);
						list.add(item);
						cursor.moveToNext();
					}
					cursor.close();		
				}
			}
		}
		
		return list;
	}
	
	public void delBookMarkAll(String bookid)
	{
		synchronized (lock) {
			if(db != null){
				db.delete(TBL_NAME5, "bookid=?", new String[]{bookid});
			}
		}
	}
	
	/**
	 * Deletes a single mark by its _id, passed as a string.
	 */
	public void delBookMarkItem(String id)
	{
		synchronized (lock) {
			if(db != null){
				db.delete(TBL_NAME5, "_id=?", new String[]{id});
			}
		}	
	}
	//end===============book_mark相关===============end
	
	
	//start===============online_book相关===============start
	//合集、线上
	public OnlineBookItem existOnlineBook(String bookid)
	{
		// Returned as it is when DBHelper2 has no instance; otherwise the delegate's result
		// replaces it, whatever that is.
		OnlineBookItem item = new OnlineBookItem();
		
		helper2 = DBHelper2.getInstance();
		if (helper2 != null)
		{
			item = helper2.existOnlineBook(bookid);
		}
		
		return item;
	}
	
	public void updateOnlineBook(String bookid, int txt_order, int txt_file, int cur_pos)
	{
		helper2 = DBHelper2.getInstance();
		if (helper2 != null)
		{
			helper2.updateOnlineBook(bookid, txt_order, txt_file, cur_pos);
		}
	}
	
	public void delOnlineReadItem(String bookid)
	{
		helper2 = DBHelper2.getInstance();
		if (helper2 != null)
		{
			helper2.delOnlineReadItem(bookid);
		}
	}
	
	/**
	 * Returns 0 when no DBHelper2 instance is available.
	 */
	public int queryOnlineBookPro(String bookid)
	{
		helper2 = DBHelper2.getInstance();
		int pro = 0;
		if (helper2 != null)
		{
			pro = helper2.queryOnlineBookPro(bookid);
		}
		
		return pro;
	}
	//end=================online_book相关===============end
	
	
	//start===============chapter相关===============start
	public ChapterItem existChapterItem(String bookId, String chapterId)
	{
		helper3 = DBHelper3.getInstance();
		ChapterItem item = null;
		if (helper3 != null)
		{
			item = helper3.existChapterItem(bookId, chapterId);
		}
		
		return item;
	}
	
	public ChapterItem existChapterPro(String bookId, String pro)
	{
		helper3 = DBHelper3.getInstance();
		ChapterItem item = null;
		if (helper3 != null)
		{
			item = helper3.existChapterPro(bookId, pro);
		}
		
		return item;
	}
	
	public void insertChapters(ArrayList<ChapterItem> list, int last_page)
	{
		// Calls the delegate straight away. Unlike the other chapter methods, it neither checks it
		// for null nor stores it in helper3.
		DBHelper3.getInstance().insertChapters(list, last_page);
	}
	
	public void delChapter(String bookid) {
		helper3 = DBHelper3.getInstance();
		if (helper3 != null)
		{
			helper3.delChapter(bookid);
		}
	}
	
	/**
	 * Synchronized on this helper rather than on lock, so it does not wait for the table methods
	 * above.
	 */
	public synchronized void setChapterStatus(String bookId, String chapterId, int status)
	{
		helper3 = DBHelper3.getInstance();
		if (helper3 != null)
		{
			helper3.setChapterStatus(bookId, chapterId, status);
		}
	}
	
	/**
	 * True only when every chapter DBHelper3 returns for the page has status 1 and a content file
	 * found by BookReadHelper.chapterContentExist. An empty page gives true; no helper or a null
	 * list gives false. The first failing chapter ends the check.
	 */
	public synchronized boolean isBookChaptersSuc(String bookId, int pageId, int pageSize)
	{
		helper3 = DBHelper3.getInstance();
		if (helper3 != null)
		{
			ArrayList<ChapterItem> list = helper3.queryBookChapters(bookId, pageId);
			if (list != null)
			{
				int count = list.size();
				for (int i = 0; i < count; ++i) {		
					ChapterItem item = list.get(i);
					if (item.getStatus() != 1){//下载不成功
						return false;
					}
					String outFile = BookReadHelper.chapterContentExist(bookId, item.getCurId());
					if (TextUtils.isEmpty(outFile))
					{//下载不成功
						return false;
					}
				}
			
				return true;
			}
		}
		return false;
	}
	//end===============chapter相关===============end
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only databases created before version 3 get the last_chapter column that CREATE_TBL3
		// already holds. Version 3 files need no change.
		if (oldVersion < 3)
		{
			String query = "ALTER TABLE " + TBL_NAME3 + " ADD last_chapter text";
			db.execSQL(query);
		}
	}
}
