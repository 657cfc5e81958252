/*
 * Keeps the chapter list of one book in its own SQLite file, named from the book path plus
 * "_chapter.db". getHelper hands out one helper per file name from a static map, and builds a new
 * one when none exists or when the cached one's handle has been cleared. insert empties the table,
 * writes the whole list in one transaction, then closes and clears the handle, so the next
 * getHelper call opens the file afresh. query reads the rows back in insertion order. A static map
 * of book ids lets insert write a given book id only once, because ids are never removed from it.
 */
package com.garrenor.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrenor.yuexinba.BookChapterItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ChapterSearchDBHelper extends SQLiteOpenHelper
{
    private static final String TBL_NAME = "chapter";
    private static final String CREATE_TBL =
            "create table chapter(_id integer primary key autoincrement," +
            "bookid text," +
            "txt_order integer," +
            "content text," +
            "pos integer," +
            "extra_info text)";
            
    /**
     * Opened in the constructor. closeDB sets it to null, and getHelper takes that as the sign to
     * build a replacement helper.
     */
    private SQLiteDatabase db = null;
    // Book ids whose chapters have already been inserted
    private static ConcurrentHashMap<String, Object> insertedBookIds = new ConcurrentHashMap<String, Object>();
    
    /**
     * Keyed by database file name, not by book id. The plain HashMap is guarded only by getHelper
     * being static synchronized.
     */
    private static HashMap<String, ChapterSearchDBHelper> helpers = new HashMap<String, ChapterSearchDBHelper>();
    /**
     * Per-instance monitor around every use of db in query, insert and closeDB.
     */
    private Object lock = new Object();

    public ChapterSearchDBHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        // Opening here runs onCreate when the file is new.
        db = getReadableDatabase();
    }
    
    public synchronized static ChapterSearchDBHelper getHelper(String book_path, Context context)
    {
        // For example, a book path "books/a.txt" gives the file name "books/a.txt_chapter.db".
        String dbName = book_path + "_chapter.db";
        ChapterSearchDBHelper helper = helpers.get(dbName);
        // A null db means insert has already closed this helper, so a new helper reopens the same
        // file.
        if (helper == null || helper.db == null)
        {
            helper = new ChapterSearchDBHelper(context, dbName, null, 1);
            helpers.put(dbName, helper);
        }
        
        return helper;
    }
    
    public void delete()
    {
        if (db != null)
        {
            try
            {
                // Rows are cleared first, then the file is removed by its path. Any exception is
                // swallowed.
                db.delete(TBL_NAME, null, null);
                String path = db.getPath();
                File file = new File(path);
                file.delete();
            }
            catch(Exception e)
            {
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // extra_info is part of the schema, but nothing in this class writes to it.
        db.execSQL(CREATE_TBL);
    }
    
    public ArrayList<BookChapterItem> query(String bookid)
    {
        synchronized (lock)
        {
            ArrayList<BookChapterItem> ret = new ArrayList<BookChapterItem>();
            try
            {
                if (db != null)
                {
                    // Reads every row whatever its bookid column holds. The bookid argument is
                    // only copied onto each item.
                    String sql = "select * from " + TBL_NAME +" order by _id";
                    Cursor cursor = db.rawQuery(sql, null);
                    // An empty table gives an empty list. After an exception, whatever was
                    // collected so far is returned.
                    if (cursor.getCount() > 0)
                    {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast())
                        {
                            BookChapterItem item = new BookChapterItem();
                            item.bookId = bookid;
                            item.content = cursor.getString(cursor.getColumnIndex("content"));
                            item.pos = cursor.getInt(cursor.getColumnIndex("pos"));
                            item.txtOrder = cursor.getInt(cursor.getColumnIndex("txt_order"));
                            ret.add(item);
                            cursor.moveToNext();
                        }
                        cursor.close();
                    }
                    else
                    {
                        cursor.close();
                    }
                }
            }
            catch (Exception e)
            {
            }
            
            return ret;
        }
    }
    
    public synchronized void insert(ArrayList<BookChapterItem> list, String bookId)
    {        
        // The id is recorded before writing, so the rows are never written again for that id, even
        // if this write fails.
        if (insertedBookIds.get(bookId) != null)
            return;
        
        insertedBookIds.put(bookId, new Object());
        synchronized (lock)
        {
            try
            {
                if (db != null)
                {
                    // Wipes rows from earlier books so the table holds only this list.
                    db.delete(TBL_NAME, null, null);
                    db.beginTransaction();
                    for (int i = 0, len = list.size(); i < len; i++)
                    {
                        BookChapterItem item = list.get(i);
                        ContentValues cv = new ContentValues();
                        cv.put("bookid", bookId);
                        cv.put("content", item.content);
                        cv.put("txt_order", item.txtOrder);
                        cv.put("pos", item.pos);
                        db.insert(TBL_NAME, null, cv);
                    }
                    // Marking the transaction successful before endTransaction is what commits the
                    // inserts.
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
                
            }
            catch (Exception e)
            {
            }
        }
        
        // Runs only on the write path. An early return above leaves db open.
        closeDB();
    }

    /**
     * getHelper always passes version 1, so this is not reached through it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Held under lock so closing cannot interleave with query or insert. db is nulled even if it
     * was already closed.
     */
    private void closeDB()
    {
        synchronized (lock)
        {
            if (db != null)
            {
                if (db.isOpen())
                {
                    db.close();
                }
                db = null;
            }
        }
    }
}
