/*
 * Robolectric tests that host ShelfView in a bare activity from App.host and seed the shelf table
 * through DBHelper. They check the history tiles, the book list, search, import from local files,
 * downloads, updates and delete against the stub server. App.reset runs before and after each
 * test, so rows and files do not leak between tests. Download and update flows queue a service
 * that runService executes. until and idle advance both the background work and the main looper,
 * while partsStored waits without running the looper.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.App.runService;
import static testsupport.App.started;
import static testsupport.App.text;
import static testsupport.App.tip;
import static testsupport.Backend.idle;
import static testsupport.Backend.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.garrenor.lib.FileUtils;
import com.garrenor.ui.FileSelectView;
import com.garrenor.ui.ScrollLayout;
import com.garrenor.yuexinba.download.BookDownloadManager;
import com.garrenor.yuexinba.read.ReadActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;
import testsupport.App;
import testsupport.Backend;

/** The shelf tab: history and list, import, search, downloads, updates, delete. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
	private StubServer server;
	private Activity act;

	@Before
	public void setUp() throws Exception {
		App.reset();
		server = Backend.start();
		act = App.host();
	}

	@After
	public void tearDown() {
		server.stop();
		App.reset();
	}

	/**
	 * Returns the book's downloaded flag, or -1 when the book has no shelf row; the tests see 1
	 * after a finished download and 0 after a failed one.
	 */
	public static int downloaded(String bookid) {
		for (ShelfItem item : DBHelper.getInstance().queryShelfByName()) {
			if (item.getBookid().equals(bookid)) {
				return item.getDownloaded();
			}
		}
		return -1;
	}

	private ShelfView openShelf() {
		ShelfView shelf = new ShelfView(act);
		act.setContentView(shelf.getView());
		// Lets the shelf's first queries and adapters load before a test looks at them.
		idle(600);
		return shelf;
	}

	/** The book list's own adapter (without the history header and the footer), once loaded. */
	private ListAdapter books(final int count) {
		final ListView lv = (ListView) act.findViewById(R.id.shelf_history_lv);
		// The adapter count includes the history header and the footer: books(4) waits for 6 rows.
		until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == count + 2);
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	static File txt(String name, String text) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(f);
		// Written as GBK, in the external storage root where FileSelect2 lists them.
		out.write(text.getBytes("GBK"));
		out.close();
		return f;
	}

	/**
	 * Every seeded row is marked downloaded, with ten parts and its bookid as cover. The external
	 * value is 1 for the local books here and 5 for the web favourites row.
	 */
	static void shelfRow(int external, String bookid, String name, String visit) {
		ContentValues values = new ContentValues();
		values.put("external", external);
		values.put("bookid", bookid);
		values.put("name", name);
		values.put("author", "");
		values.put("cover_url", bookid);
		values.put("cur_pos", 0);
		values.put("txtnum", 10);
		values.put("update_flag", 0);
		values.put("downloaded", 1);
		values.put("last_visit", visit);
		DBHelper.getInstance().insertShelf(values);
	}

	@Test
	public void historyPagesListAndTiles() {
		for (int i = 1; i <= 4; i++) {
			// The visit times run from the 1st to the 4th, and the favourites row is the newest,
			// on the 9th.
			shelfRow(1, "/sdcard/b" + i + ".txt", "书" + i, "2024-01-0" + i + " 10:00:00");
		}
		shelfRow(5, "fav0001", "网页收藏", "2024-01-09 10:00:00");
		openShelf();
		// The favourites row is not in the book list, which holds only the four books, starting
		// with 书1.
		ListAdapter list = books(4);
		assertEquals("书1", text(list.getView(0, null, null), R.id.book_name_tv));
		until(() -> ((ScrollLayout) act.findViewById(R.id.shelf_history_st)).getChildCount() == 2);
		ScrollLayout pages = (ScrollLayout) act.findViewById(R.id.shelf_history_st);
		GridView first = (GridView) pages.getChildAt(0);
		// Five tiles at three per page give two pages, of 3 and 2.
		assertEquals(3, first.getAdapter().getCount());
		assertEquals(2, ((GridView) pages.getChildAt(1)).getAdapter().getCount());
		assertEquals(View.GONE, act.findViewById(R.id.layout_shelf_empty).getVisibility());
		// newest first: the favourites tile opens the web favourites at once
		first.performItemClick(null, 0, 0);
		assertNotNull(App.next());
		// a local book opens in the reader after the open animation
		first.performItemClick(first.getAdapter().getView(1, null, first), 1, 1);
		idle(1000);
		Intent read = started(ReadActivity.class);
		assertEquals(1, read.getIntExtra("route", 0));
		assertEquals("/sdcard/b4.txt", read.getStringExtra("path"));
	}

	@Test
	public void tileTurnedToLocalBookKeepsEmptyCover() {
		shelfRow(1, "/sdcard/a.txt", "山居笔记", "2024-01-01 10:00:00");
		openShelf();
		ScrollLayout pages = (ScrollLayout) act.findViewById(R.id.shelf_history_st);
		until(() -> pages.getChildCount() == 1 && ((GridView) pages.getChildAt(0)).getChildCount() == 1);
		GridView grid = (GridView) pages.getChildAt(0);
		ShelfHistoryAdapter adapter = (ShelfHistoryAdapter) grid.getAdapter();
		// A unique cover path keeps the bitmap out of the memory cache, so the tile must really
		// start a download.
		String cover = "/sdcard/cover" + System.nanoTime() + ".jpg";
		adapter.getBookinfoList().add(new ShelfItem(0, 0, "1002", "渡口", "", cover, 0, 1, 0, 1, false));
		// the tile starts the cover's download, then is bound to the local book before it lands
		View tile = adapter.getView(1, grid.getChildAt(0), grid);
		adapter.getView(0, tile, grid);
		until(() -> com.garrenor.image.utils.ImageDownLoader.getInstance().getBitmapFromMemCache(cover) != null);
		idle(100);
		// The late cover must not land on the tile now showing the local book; it keeps the empty
		// default background.
		assertEquals(R.drawable.bg_book_default_empty, shadowOf(tile.findViewById(R.id.gird_item_iv).getBackground()).getCreatedFromResId());
	}

	@Test
	public void emptyShelfTiles() {
		shelfRow(5, "fav0001", "网页收藏", "2024-01-09 10:00:00");
		ShelfView shelf = openShelf();
		final View empty = act.findViewById(R.id.layout_shelf_empty);
		// A favourites row alone does not count as a book, so the empty layout shows.
		until(() -> empty.getVisibility() == View.VISIBLE);
		final boolean[] add = new boolean[1];
		shelf.setAddBookClickListener(() -> add[0] = true);
		act.findViewById(R.id.history_empty).performClick();
		assertTrue(add[0]);
		act.findViewById(R.id.layout_instruction).performClick();
		// The instruction opens the reader with route 4 after the open delay.
		idle(1300);
		assertEquals(4, started(ReadActivity.class).getIntExtra("route", 0));
	}

	@Test
	public void importTwoLocalBooksAndShowProgress() throws Exception {
		File one = txt("雨夜.txt", "第一章 雨夜\n雨下了一整夜。");
		txt("晴天.txt", "第一章 晴天\n天晴了。");
		FileSelect2 select = App.start(FileSelect2.class);
		LinearLayout root = (LinearLayout) select.findViewById(R.id.layout_root);
		FileSelectView files = (FileSelectView) root.getChildAt(root.getChildCount() - 1);
		int last = 0;
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			if (((File) files.getAdapter().getItem(i)).getName().endsWith(".txt")) {
				files.performItemClick(null, i, i);
				last = i;
			}
		}
		// Tapping the last text file a second time is refused with the already-on-shelf tip.
		files.performItemClick(null, last, last);
		assertTrue(tip().contains("已经在书架上了"));

		openShelf();
		ListAdapter list = books(2);
		assertEquals("晴天", text(list.getView(0, null, null), R.id.book_name_tv));
		View rain = list.getView(1, null, null);
		assertEquals("雨夜", text(rain, R.id.book_name_tv));
		// Local imports show 本地图书 in the author field.
		assertEquals("本地图书", text(rain, R.id.book_author_tv));
		ListView lv = (ListView) act.findViewById(R.id.shelf_history_lv);
		// Position 2 is list row 1, because the history header takes position 0.
		lv.performItemClick(rain, 2, 2);
		Intent read = started(ReadActivity.class);
		assertEquals(one.getPath(), read.getStringExtra("path"));
		// what the reader saves on the way back: half of the file read
		DBHelper.getInstance().setExternalBookProgress(read.getIntExtra("id", 0), (int) one.length() / 2);
		act.sendBroadcast(new Intent("com.shelf.action.update.broadcast"));
		idle(400);
		until(() -> text(books(2).getView(1, null, null), R.id.progress_tv).equals("50.0%"));
	}

	@Test
	public void searchByNameOrAuthor() {
		shelfRow(1, "/sdcard/a.txt", "山居笔记", "2024-01-01 10:00:00");
		shelfRow(1, "/sdcard/b.txt", "江湖夜雨", "2024-01-02 10:00:00");
		openShelf();
		books(2);
		act.findViewById(R.id.title_bar_search).performClick();
		final ListView result = (ListView) act.findViewById(R.id.shelf_search_lv);
		until(() -> result.getAdapter() != null);
		act.findViewById(R.id.page_search_btn).performClick();
		// Searching with an empty box only shows a tip.
		assertTrue(tip().startsWith("亲，你还没有输入搜索内容呢"));
		((EditText) act.findViewById(R.id.page_search_searchedit)).setText("夜");
		// Typing alone runs the search: only 江湖夜雨 contains 夜, giving one hit plus the footer.
		until(() -> result.getAdapter().getCount() == 2);// the hit and the footer
		assertEquals("江湖夜雨", ((ShelfItem) result.getAdapter().getItem(0)).getName());
		((EditText) act.findViewById(R.id.page_search_searchedit)).setText("海");
		act.findViewById(R.id.page_search_btn).performClick();
		until(() -> tip().equals("书架当前没有相关图书"));
		// a touch on 取消 reaches it: the results list lies below the search bar
		App.tap(act, act.findViewById(R.id.page_search_cancel));
		idle(100);
		assertEquals(View.VISIBLE, act.findViewById(R.id.shelf_titlebar).getVisibility());
	}

	@Test
	public void downloadBookInPartsWithProgressAndRetry() throws Exception {
		openShelf();
		// past the shelf's first queries, which mark a download left running as failed
		DBHelper.getInstance().queryShelfByHistory(true);
		DBHelper.getInstance().queryShelfByName();
		BookDownloadManager.download(act, "1002");
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		ListAdapter list = books(1);
		assertEquals(View.VISIBLE, list.getView(0, null, null).findViewById(R.id.layout_downloading).getVisibility());
		// one part of four done: the bar shows a quarter
		Intent loading = new Intent("com.shelf.action.loading.broadcast");
		loading.putExtra("bookid", "1002");
		loading.putExtra("total", 4);
		loading.putExtra("downloaded", 1);
		act.sendBroadcast(loading);
		idle(10);
		View row = list.getView(0, null, null);
		// One part of four gives a progress of 25 and a label of 25.0%.
		assertEquals(25, ((ProgressBar) row.findViewById(R.id.downloading_progressBar)).getProgress());
		assertEquals("25.0%", text(row, R.id.loading_tv));

		runService();
		until(() -> downloaded("1002") == 1 && tip().contains("下载成功"));
		String part2 = DBHelper.getInstance().getInternalBookTxtUrl("1002", 2, act);
		// The second stored part begins with its own chapter line, and the size recorded for it
		// matches the file on disk.
		assertEquals("第2章 渡口", new String(java.nio.file.Files.readAllBytes(new File(part2).toPath()), "GBK").split("\n")[0]);
		assertEquals(new File(part2).length(), DBHelper.getInstance().getBookTxtInfo("1002").get(1).size, 0);
		ListView lv = (ListView) act.findViewById(R.id.shelf_history_lv);
		// Position 1 is list row 0, the downloaded server book, which opens with route 2.
		lv.performItemClick(null, 1, 1);
		Intent read = started(ReadActivity.class);
		assertEquals(2, read.getIntExtra("route", 0));
		assertEquals("1002", read.getStringExtra("bookid"));

		// a part that fails to download: the book offers a retry
		server.files.remove("books/1001_2.txt");
		BookDownloadManager.download(act, "1001");
		runService();
		ListAdapter books = books(2);
		// the row too: a reload begun during the download may land after the tip
		until(() -> downloaded("1001") == 0 && tip().contains("下载失败") && ((ShelfItem) books.getItem(0)).getDownloaded() == 0);
		assertEquals("下载", text(books.getView(0, null, null), R.id.btn_update));
		// Three parts are published before the retry, so the retried download stores three parts.
		server.shelf.publish("1001", 3);
		lv.performItemClick(null, 1, 1);
		PopupWindow retry = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		retry.getContentView().findViewById(R.id.btn_ok).performClick();
		runService();
		until(() -> downloaded("1001") == 1);
		assertEquals(3, DBHelper.getInstance().getBookTxtInfo("1001").size());
	}

	private void downloadBook(String bookid) {
		BookDownloadManager.download(act, bookid);
		runService();
		until(() -> downloaded(bookid) == 1);
	}

	@Test
	public void updateCheckMarksBooksAndUpdateFetchesNewPart() {
		downloadBook("1002");
		BookDownloadManager.download(act, "sq2001");
		// The chapter book starts at 11 chapters, and publishing 12 must be picked up by the
		// shelf's update check.
		until(() -> DBHelper.getInstance().getBookTxtNum("sq2001") == 11);
		server.shelf.publish("1002", 3);
		server.shelf.publish("sq2001", 12);
		openShelf();
		// A long idle gives the shelf's update check time to run.
		idle(8000);
		until(() -> DBHelper.getInstance().getBookTxtNum("sq2001") == 12);
		ListAdapter list = books(2);
		until(() -> books(2).getView(1, null, null).findViewById(R.id.book_update_iv).getVisibility() == View.VISIBLE);
		// The chapter book in row 0 shows the chapter marker and, in its author field, the newest
		// chapter title; the server book in row 1 shows the update icon.
		assertEquals(View.VISIBLE, list.getView(0, null, null).findViewById(R.id.chapter_update).getVisibility());
		assertEquals("周航(第12章 回家)", text(list.getView(0, null, null), R.id.book_author_tv));
		books(2).getView(1, null, null).findViewById(R.id.btn_update).performClick();
		until(() -> DBHelper.getInstance().getBookTxtNum("1002") == 3 && tip().contains("更新成功"));
		assertEquals(3, DBHelper.getInstance().getBookTxtInfo("1002").size());
		assertTrue(new File(DBHelper.getInstance().getInternalBookTxtUrl("1002", 3, act)).exists());
		// After the update, 1002's update flag is cleared.
		assertEquals(0, DBHelper.getInstance().queryShelfByName().get(1).getUpdateFlag());
	}

	/** Waits, without running the main looper, until the book's first n parts are stored. */
	private static void partsStored(String bookid, int n) throws InterruptedException {
		// Gives up after 15 seconds. A part still counts as missing while its recorded size is 0.
		long end = System.currentTimeMillis() + 15000;
		while (DBHelper.getInstance().getBookTxtInfo(bookid).size() < n
				|| DBHelper.getInstance().getBookTxtInfo(bookid).stream().anyMatch(part -> part.size == 0)) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void updatesOfTwoBooksBothRecorded() throws Exception {
		server.shelf.publish("1001", 1);
		downloadBook("1001");
		downloadBook("1002");
		server.shelf.publish("1001", 3);
		server.shelf.publish("1002", 3);
		openShelf();
		ListAdapter list = books(2);
		// The row order is found from the data instead of being assumed.
		int row1002 = ((ShelfItem) list.getItem(0)).getBookid().equals("1002") ? 0 : 1;
		// 1002's one new part reports before the update of 1001 (two new parts) starts
		list.getView(row1002, null, null).findViewById(R.id.btn_update).performClick();
		partsStored("1002", 3);
		list.getView(1 - row1002, null, null).findViewById(R.id.btn_update).performClick();
		partsStored("1001", 3);
		until(() -> DBHelper.getInstance().getBookTxtNum("1001") == 3);
		// Both counts must stay at 3; the second update must not overwrite the first's record.
		assertEquals(3, DBHelper.getInstance().getBookTxtNum("1002"));
	}

	@Test
	public void deleteServerAndChapterBooks() throws Exception {
		downloadBook("1002");
		String part = DBHelper.getInstance().getInternalBookTxtUrl("1002", 1, act);
		DBHelper.getInstance().adddBookMark(new BookMarkItem(0, 0, "1002", 1, 10, "渡口", "2024-01-01 10:00:00"));
		BookDownloadManager.download(act, "sq2002");
		until(() -> downloaded("sq2002") == 1);
		ChapterItem chapter = com.garrenor.data.DataManager.getChapterInfo("sq2002", "1");
		chapter.setBookId("sq2002");
		java.util.ArrayList<ChapterItem> chapters = new java.util.ArrayList<ChapterItem>();
		chapters.add(chapter);
		DBHelper.getInstance().insertChapters(chapters, 1);
		// The chapter book gets one chapter row and its fetched content, so the delete below has
		// chapters and files to remove.
		assertTrue(com.garrenor.yuexinba.read.BookReadHelper.getChapterContent(chapter.getContentUrl(), "sq2002", "1", false, null));
		openShelf();
		books(2);
		// long-press the server book in the history: detail, comment, delete, cancel; then confirm
		ScrollLayout pages = (ScrollLayout) act.findViewById(R.id.shelf_history_st);
		until(() -> pages.getChildCount() == 1);
		GridView grid = (GridView) pages.getChildAt(0);
		int pos = ((ShelfItem) grid.getAdapter().getItem(0)).getBookid().equals("1002") ? 0 : 1;
		// The listener is called directly, with a null view and the position of book 1002.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, pos, pos);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除", text(menu.getWindow().getDecorView(), R.id.menu_tv3));
		menu.findViewById(R.id.layout_menu3).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.layout_menu1).performClick();
		// Deleting removes the shelf row, the part file and the part records, and the bookmarks
		// are checked next.
		until(() -> downloaded("1002") == -1 && !new File(part).exists()
				&& DBHelper.getInstance().getBookTxtInfo("1002").isEmpty());
		assertTrue(DBHelper.getInstance().queryBookMark("1002").isEmpty());
		// the chapter book from its row's delete button
		View row = books(1).getView(0, null, null);
		row.findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.layout_menu1).performClick();
		// The chapter book's delete clears its shelf row and its chapter rows, and leaves its text
		// folder empty.
		until(() -> downloaded("sq2002") == -1 && DBHelper3.getInstance().queryBookChapters("sq2002", 1).isEmpty()
				&& new File(FileUtils.getTxtDir() + "sq2002/").list().length == 0);
	}
}
