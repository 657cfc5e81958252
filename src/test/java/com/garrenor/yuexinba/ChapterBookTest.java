/*
 * Tests the chapter-book screens and BookDataManager against a stub server that is started fresh
 * for each test. Each test either launches an activity through Robolectric and polls its views
 * with until, or calls BookDataManager directly with a Result listener and polls that listener's
 * fields until a reply or a failure arrives. Chapter text comes back as a file path, and the test
 * decodes that file as GBK before matching against it. The offline-cache test stops the server
 * partway through, so every read after that point has to come from the cache it filled.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.App.row;
import static testsupport.App.started;
import static testsupport.App.text;
import static testsupport.Backend.until;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.garrenor.data.DataManager;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.yuexinba.read.BookDataManager;
import com.garrenor.yuexinba.read.ChapterListPosManager;
import com.garrenor.yuexinba.read.ReadActivity;
import com.garrenor.yuexinba.read.ReadChapterListActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import testsupport.App;
import testsupport.Backend;

/** Chapter books: the chapter list, chapter text and info, offline cache; reading history; online pages. */
@RunWith(RobolectricTestRunner.class)
public class ChapterBookTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		// App.reset runs both before and after each test, so every test begins and ends from the
		// same app state whatever order the tests run in.
		App.reset();
		server = Backend.start();
	}

	@After
	public void tearDown() {
		server.stop();
		App.reset();
	}

	/** What BookDataManager hands its listener: the chapter, or the file of its text. */
	static class Result implements BookDataManager.OnSQResultListener, BookDataManager.OnResultListener {
		/**
		 * The callbacks write these fields and the helpers poll them, so a waiter stops when
		 * chapter or path becomes non-null, or when failed or empty becomes true.
		 */
		ChapterItem chapter;
		String path;
		boolean failed, empty;

		/**
		 * A no-op, because the tests only check the final outcome and never the loading state.
		 */
		public void loading() {
		}

		public void onSuccess(ChapterItem ci) {
			chapter = ci;
		}

		public void onFailed() {
			failed = true;
		}

		/**
		 * An update overwrites chapter in the same way onSuccess does, so a later update replaces
		 * whatever value a waiter has already seen.
		 */
		public void onUpdate(ChapterItem ci) {
			chapter = ci;
		}

		public void onSuccess(String filePath) {
			path = filePath;
		}

		/**
		 * The book info and the error code are dropped, because the tests only check failed.
		 */
		public void onFailed(String bookInfo, int error) {
			failed = true;
		}

		public void onEmpty() {
			empty = true;
		}

		/**
		 * Requires path to be set first, since new File(null) throws. Decoding as GBK lets the
		 * assertions compare Chinese text with what was written.
		 */
		String read() throws Exception {
			return new String(Files.readAllBytes(new File(path).toPath()), "GBK");
		}
	}

	/**
	 * Returns on success or on failure, so a caller that reads r.chapter right away is assuming
	 * the lookup succeeded.
	 */
	static Result chapter(String bookid, String chapterId) {
		Result r = new Result();
		BookDataManager.getChapterItem(bookid, chapterId, r);
		until(() -> r.chapter != null || r.failed);
		return r;
	}

	/**
	 * Takes the chapter id and the content URL from a ChapterItem, so chapter() has to run first
	 * to obtain one.
	 */
	static Result content(String bookid, ChapterItem ci) {
		Result r = new Result();
		BookDataManager.getChapterContent(bookid, ci.getCurId(), ci.getContentUrl(), r);
		until(() -> r.path != null || r.failed);
		return r;
	}

	@Test
	public void chapterListPagesAndOpensChapter() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChapterListActivity.class);
		intent.putExtra("bookid", "sq2001");
		intent.putExtra("name", "星海归途");
		Activity list = Robolectric.buildActivity(ChapterListActivity.class, intent).setup().get();
		ListView lv = list.findViewById(R.id.chapter_listview);
		// Ten rows on page 1 and one row on page 2 means the stub book has 11 chapters at 10 per
		// page.
		until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 10);
		assertEquals("1/2", text(list, R.id.page_index_tv));
		assertFalse(list.findViewById(R.id.chapter_pre_btn).isEnabled());
		list.findViewById(R.id.chapter_next_btn).performClick();
		until(() -> "2/2".equals(text(list, R.id.page_index_tv)));
		assertEquals(1, lv.getAdapter().getCount());
		assertFalse(list.findViewById(R.id.chapter_next_btn).isEnabled());
		SeekBar bar = list.findViewById(R.id.seekbar_chapter_page);
		// setProgress alone does not jump to another page. The shadow exposes the listener so
		// onStopTrackingTouch can be fired by hand, and after that the index returns to 1/2.
		bar.setProgress(0);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		until(() -> "1/2".equals(text(list, R.id.page_index_tv)));
		// Position 4 is the fifth row, so the intent must carry chapter 5, its successor 6, and
		// route 6.
		lv.performItemClick(null, 4, 4);
		Intent read = started(ReadActivity.class);
		assertEquals(6, read.getIntExtra("route", 0));
		assertEquals("5", read.getStringExtra("curChapterId"));
		assertEquals("6", read.getStringExtra("nextChapterId"));
		assertEquals("第5章 日志", read.getStringExtra("chapterName"));
	}

	/** The reader's chapter tab opens at the page it was left on. */
	@Test
	public void chapterTabReopensAtSavedPage() {
		// The page is stored before the activity is built, so the tab has to read it during
		// creation to open on 2/2.
		ChapterListPosManager.setPage("sq2001", 2);
		Activity tabs = chapterTab("sq2001");
		until(() -> tabs.findViewById(R.id.page_index_tv) != null && "2/2".equals(text(tabs, R.id.page_index_tv)));
		assertEquals(1, ((ListView) tabs.findViewById(R.id.chapter_listview)).getAdapter().getCount());
	}

	private static Activity chapterTab(String bookid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadChapterListActivity.class);
		intent.putExtra("book_id", bookid);
		intent.putExtra("book_title", "书");
		return Robolectric.buildActivity(ReadChapterListActivity.class, intent).setup().get();
	}

	/** The first open of a book's chapter tab shows its first chapter at the top. */
	@Test
	public void chapterTabFirstOpensAtTheFirstRow() {
		// Clearing both static maps by reflection removes any page or scroll position saved by
		// earlier tests.
		ReflectionHelpers.setStaticField(ChapterListPosManager.class, "pageMap", null);
		ReflectionHelpers.setStaticField(ChapterListPosManager.class, "posMap", null);
		Activity tabs = chapterTab("sq2001");
		until(() -> tabs.findViewById(R.id.chapter_listview) != null && "1/2".equals(text(tabs, R.id.page_index_tv)));
		ListView lv = tabs.findViewById(R.id.chapter_listview);
		// Idling for a second lets any delayed scroll happen before the test checks that the list
		// still starts at row 0.
		Backend.idle(1000);
		assertEquals(0, lv.getFirstVisiblePosition());
	}

	/** A first reply without its chapters offers a retry instead of loading on. */
	@Test
	public void chapterTabOffersRetryWhenTheFirstReplyLacksChapters() {
		// Seeds the file cache for page 1's URL with a reply that has errCode 0 and a total but no
		// chapters, so the tab reads this reply instead of asking the server.
		FsCache.getInstance().put(UrlBuilder.makeGetChaptersUrl("sq2002", 1), "{\"errCode\":0,\"allTotal\":1}");
		Activity tabs = chapterTab("sq2002");
		until(() -> tabs.findViewById(R.id.empty_show) != null && tabs.findViewById(R.id.empty_show).getVisibility() == View.VISIBLE);
		// Once the retry view shows, the loading layout must be gone, which proves nothing else is
		// still loading.
		assertEquals(View.GONE, tabs.findViewById(R.id.layout_loading).getVisibility());
	}

	@Test
	public void chapterTextById() throws Exception {
		Result five = chapter("sq2001", "5");
		assertEquals("6", five.chapter.getNextId());
		// The expected text contains < and &, so the check also covers those characters reaching
		// the file unchanged.
		assertTrue(content("sq2001", five.chapter).read().contains("航速<0.3光速 & 燃料充足"));
	}

	@Test
	public void offlineCacheReadsWithoutServer() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OffLineCache.class);
		intent.putExtra("bookid", "sq2002");
		intent.putExtra("name", "古城旧事");
		Activity cache = Robolectric.buildActivity(OffLineCache.class, intent).setup().get();
		GridView grid = cache.findViewById(R.id.cache_grid);
		until(() -> grid.getAdapter().getCount() == 1);
		// Selects every chapter and then starts caching. The wait ends when the single grid cell's
		// state label shows the cached text.
		cache.findViewById(R.id.cache_all_btn).performClick();
		cache.findViewById(R.id.btn_cache).performClick();
		until(() -> "已缓存".equals(text(grid.getAdapter().getView(0, null, grid), R.id.state)));
		// With the server down, both the chapter lookup and the content must be served from the
		// offline cache.
		server.stop();
		Result two = chapter("sq2002", "2");
		assertTrue(content("sq2002", two.chapter).read().startsWith("第2章 茶馆"));
	}

	@Test
	public void readingHistoryNewestFirstAndOnlinePages() throws Exception {
		// Each save is awaited before the next, so 1001 is older than sq2002. Newest first then
		// puts sq2002 (古城旧事) in row 0 and 1001 in row 1.
		DataManager.asycSaveHistory("1001");
		until(() -> DataManager.getReadHistory().size() == 1);
		DataManager.asycSaveHistory("sq2002");
		until(() -> DataManager.getReadHistory().size() == 2);
		Activity history = App.start(ReadHistoryActivity.class);
		ListView lv = history.findViewById(R.id.content_lv);
		until(() -> lv.getAdapter().getCount() == 2);
		assertEquals("古城旧事", text(row(lv, 0), R.id.item_list_book_name));
		assertEquals("刚刚", text(row(lv, 1), R.id.item_list_read_time));
		// Row 0 (sq2002) opens with route 5 and row 1 (1001) opens with route 3.
		lv.performItemClick(null, 0, 0);
		assertEquals(5, started(ReadActivity.class).getIntExtra("route", 0));
		lv.performItemClick(null, 1, 1);
		Intent online = started(ReadActivity.class);
		assertEquals(3, online.getIntExtra("route", 0));
		// route 3 reads the book page by page from the server, then finds its end
		Result page = new Result();
		// Page 2 of 1001 yields a file that ends with a known sentence, while page 3 fires onEmpty
		// instead of delivering a path.
		BookDataManager.getOnLineData("1001", 1, 2, page);
		until(() -> page.path != null);
		assertTrue(page.read().endsWith("声音比平时轻了很多。"));
		Result end = new Result();
		BookDataManager.getOnLineData("1001", 1, 3, end);
		until(() -> end.empty);
	}
}
