/*
 * Robolectric tests of the bookstore screens against the stub server's catalogue. They cover the
 * recommend, new-book, rank and category pages, a category's paged list, search with history, book
 * detail, the find-a-book board and the shared-book list. Page views are built on a host activity
 * and filled by initData, and activities are built from the intents the app starts. Every network
 * result is awaited with Backend.waitFor. tearDown clears ReadActivity's static add-to-shelf
 * listener, which opening the reader from a shared-book row sets, so it does not carry into the
 * next test.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.App.row;
import static testsupport.App.started;
import static testsupport.App.text;
import static testsupport.App.tip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.FileUtils;
import com.garrenor.ui.CustomGallery;
import com.garrenor.yuexinba.read.ReadActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.StubServer;
import testsupport.App;
import testsupport.Backend;

/** The bookstore: its four pages, a category's list, search, book detail, finding a book, shared books. */
@RunWith(RobolectricTestRunner.class)
public class BookstoreTest {
	/**
	 * The retry test replaces this with a new server, so tearDown stops whichever one is current.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
		App.reset();
	}

	@After
	public void tearDown() {
		ReadActivity.onAddShelfListener = null;
		server.stop();
	}

	/**
	 * Makes the view the content of a fresh host activity, so the activity's findViewById can
	 * reach the page's lists.
	 */
	static Activity host(View content) {
		Activity act = App.host();
		act.setContentView(content);
		return act;
	}

	@Test
	public void recommendPage() {
		Activity act = App.host();
		RecommendView page = new RecommendView(act);
		final boolean[] more = new boolean[1];
		page.setMoreListener(new RecommendView.MoreListener() {
			@Override
			public void more() {
				more[0] = true;
			}
		});
		act.setContentView(page.GetView());
		// initData starts the load; the list has more than one row once the data arrives.
		page.initData();
		final ListView lv = (ListView) act.findViewById(R.id.recommend_lv);
		Backend.waitFor(() -> lv.getAdapter().getCount() > 1);
		CustomGallery gallery = (CustomGallery) act.findViewById(R.id.gallery);
		// The stub serves three banner items.
		assertEquals(3, gallery.getAdapter().getCount());
		// the banner moves on after 4 s; its scroll reposts itself at the same instant, so the
		// clock is stepped by hand (idling through it would never end)
		long start = SystemClock.uptimeMillis();
		// Steps the clock 10 ms at a time and runs one queued task per step. It stops at the first
		// change of selection or after 1000 steps, which is 10 s of clock time.
		for (int i = 0; i < 1000 && gallery.getSelectedItemPosition() == 0; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(1, gallery.getSelectedItemPosition());
		// The banner must not have moved before 4000 ms of stepped time.
		assertTrue(SystemClock.uptimeMillis() - start >= 4000);
		// Gallery position 1 opens book "1002", and list row 1 opens "sq2001".
		gallery.performItemClick(null, 1, 1);
		assertEquals("1002", started(BookDetail.class).getStringExtra("bookid"));
		assertEquals("星海归途", text(row(lv, 1), R.id.item_list_book_bookname));
		lv.performItemClick(null, 1, 0);
		assertEquals("sq2001", started(BookDetail.class).getStringExtra("bookid"));
		act.findViewById(R.id.more_tv).performClick();
		assertTrue(more[0]);
		page.destroy();
	}

	@Test
	public void newBooksAndRankPages() {
		LastBookView last = new LastBookView(App.host());
		Activity act = host(last.GetView());
		last.initData();
		final ListView lastLv = (ListView) act.findViewById(R.id.last_lv);
		// The new-book page shows a full first page of 20 rows.
		Backend.waitFor(() -> lastLv.getAdapter().getCount() == 20);
		assertEquals("星海归途", text(row(lastLv, 0), R.id.item_list_book_bookname));

		RankView rank = new RankView(act);
		act.setContentView(rank.GetView());
		rank.initData();
		final ListView left = (ListView) act.findViewById(R.id.left_lv);
		Backend.waitFor(() -> left.getAdapter().getCount() == 20);
		View first = row(left, 0);
		TextView badge = (TextView) first.findViewById(R.id.item_list_book_top_number);
		// The first rank row shows a left drawable as its badge, while the fourth row shows the
		// number 4 as text.
		assertNotNull(badge.getCompoundDrawables()[0]);
		assertEquals("星海归途", text(first, R.id.item_list_book_bookname));
		View fourth = row(left, 3);
		assertEquals("4", text(fourth, R.id.item_list_book_top_number));
		// a recycled numbered row that becomes a badge row shows no old number
		View reused = left.getAdapter().getView(1, fourth, left);
		assertEquals("", text(reused, R.id.item_list_book_top_number));

		// ShowRight swaps the visible list: the right list loads four books, and the left list is
		// hidden.
		rank.ShowRight();
		final ListView right = (ListView) act.findViewById(R.id.right_lv);
		Backend.waitFor(() -> right.getAdapter().getCount() == 4);
		assertEquals(View.VISIBLE, right.getVisibility());
		assertEquals(View.GONE, left.getVisibility());
		assertEquals("sq2001", ((BookItem) right.getAdapter().getItem(0)).getId());
		right.performItemClick(null, 1, 1);
		assertEquals("1002", started(BookDetail.class).getStringExtra("bookid"));
	}

	@Test
	public void categoriesToCategoryList() {
		AllCategoryView all = new AllCategoryView(App.host());
		Activity act = host(all.GetView());
		all.initData();
		final ListView lv = (ListView) act.findViewById(R.id.all_category_lv);
		Backend.waitFor(() -> lv.getAdapter().getCount() > 0);
		// Scans every row for the category's name rather than trusting a position; the last match
		// wins.
		int pos = -1;
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (text(row(lv, i), R.id.category_name).equals(BIG)) {
				pos = i;
			}
		}
		// 40 books in pages of 20 fits the adapter counts 21 and 41 below, each one more than the
		// number of books loaded.
		assertTrue(text(row(lv, pos), R.id.category_item_content).startsWith("共40本"));
		lv.performItemClick(null, pos, pos);
		Intent intent = started(Category.class);
		assertEquals(BIG, intent.getStringExtra("category"));

		Category category = Robolectric.buildActivity(Category.class, intent).setup().get();
		final ListView books = (ListView) category.findViewById(R.id.left_lv);
		Backend.waitFor(() -> books.getAdapter() != null && books.getAdapter().getCount() == 21);
		// a scroll to the end loads the next page once the last load has fully ended
		Backend.waitFor(() -> {
			// The scroll is inside the condition, so it is repeated on every poll until the second
			// page has loaded and the footer reads "没有更多了".
			App.scrollToEnd(books);
			return "没有更多了".equals(text(category, R.id.refresh_list_footer_text));
		});
		assertEquals(41, books.getAdapter().getCount());
		books.performItemClick(null, 0, 0);
		assertNotNull(started(BookDetail.class).getStringExtra("bookid"));

		// the other tab lists the same category by downloads
		category.findViewById(R.id.right_button).performClick();
		// Tapping the right button moves the pager to page 1.
		assertEquals(1, ((ViewPager) category.findViewById(R.id.viewpager)).getCurrentItem());
		ListView hot = null;
		// Both tabs use the left_lv id, so the by-downloads list is found through the fragment
		// whose "type" argument is 1.
		for (Fragment f : category.getSupportFragmentManager().getFragments()) {
			if (f.getArguments().getInt("type") == 1) {
				hot = (ListView) f.getView().findViewById(R.id.left_lv);
			}
		}
		final ListView byDownloads = hot;
		Backend.waitFor(() -> byDownloads.getAdapter() != null && byDownloads.getAdapter().getCount() == 21);
		assertEquals("江湖夜雨", text(row(byDownloads, 0), R.id.item_list_book_bookname));
	}

	/** A category tab whose view is made anew lists its first page again. */
	@Test
	public void categoryListFillsAgainWhenItsViewIsRemade() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Category.class).putExtra("category", BIG);
		Category category = Robolectric.buildActivity(Category.class, intent).setup().get();
		// Detaching and re-attaching with commitNow remakes the fragment's view at once. The new
		// list must get an adapter holding the full first page again.
		Fragment f = category.getSupportFragmentManager().getFragments().get(0);
		Backend.waitFor(() -> ((ListView) f.getView().findViewById(R.id.left_lv)).getAdapter() != null);
		category.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
		category.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
		final ListView books = (ListView) f.getView().findViewById(R.id.left_lv);
		Backend.waitFor(() -> books.getAdapter() != null && books.getAdapter().getCount() == 21);
	}

	/** A category whose list fails to load offers a retry, which loads it once the server answers. */
	@Test
	public void categoryListRetriesAfterFailure() throws Exception {
		// Stopping the server first makes the first load fail, which shows the empty panel with
		// its retry link.
		server.stop();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Category.class);
		intent.putExtra("title", "武侠");
		intent.putExtra("category", "武侠");
		Category category = Robolectric.buildActivity(Category.class, intent).setup().get();
		final View wait = category.findViewById(R.id.layout_left_wait);
		Backend.waitFor(() -> wait.findViewById(R.id.empty_show).getVisibility() == View.VISIBLE);
		// A fresh server is started before retry is tapped, and the wait panel hides once books
		// load.
		server = Backend.start();
		wait.findViewById(R.id.retry_tv).performClick();
		final ListView books = (ListView) category.findViewById(R.id.left_lv);
		Backend.waitFor(() -> books.getAdapter() != null && books.getAdapter().getCount() > 1);
		assertEquals(View.GONE, wait.getVisibility());
	}

	@Test
	public void search() {
		BookSearch act = App.start(BookSearch.class);
		EditText edit = (EditText) act.findViewById(R.id.page_search_searchedit);
		// Searching with an empty box only shows a tip.
		act.findViewById(R.id.page_search_btn).performClick();
		assertEquals("亲，你还没有输入搜索内容呢/smile00", tip());

		edit.setText(WORD);
		act.findViewById(R.id.page_search_btn).performClick();
		final ListView lv = (ListView) act.findViewById(R.id.search_listview);
		Backend.waitFor(() -> act.findViewById(R.id.layout_search_result).getVisibility() == View.VISIBLE);
		assertTrue(lv.getAdapter().getCount() > 0);
		// In the first result, the book name carries exactly one colour span, and it covers the
		// search word.
		Spanned name = (Spanned) ((TextView) row(lv, 0).findViewById(R.id.item_list_book_bookname)).getText();
		ForegroundColorSpan[] red = name.getSpans(0, name.length(), ForegroundColorSpan.class);
		assertEquals(1, red.length);
		assertEquals(WORD, name.subSequence(name.getSpanStart(red[0]), name.getSpanEnd(red[0])).toString());
		lv.performItemClick(null, 0, 0);
		assertNotNull(started(BookDetail.class).getStringExtra("bookid"));

		edit.setText("没有这本书");
		act.findViewById(R.id.page_search_btn).performClick();
		Backend.waitFor(() -> act.findViewById(R.id.search_no_result).getVisibility() == View.VISIBLE);

		// earlier searches are listed, newest first, and can be cleared
		act.findViewById(R.id.page_search_delete).performClick();
		// History lists the newest word first; search_delete then clears it and hides the panel.
		ListView history = (ListView) act.findViewById(R.id.search_word_history_lv);
		assertEquals("没有这本书", history.getAdapter().getItem(0));
		assertEquals(WORD, history.getAdapter().getItem(1));
		act.findViewById(R.id.search_delete).performClick();
		assertEquals(View.GONE, act.findViewById(R.id.layout_search_word_history).getVisibility());
	}

	/**
	 * Builds the detail page and waits for its loading panel to hide, which is when the book data
	 * is shown.
	 */
	static BookDetail detail(Intent intent) {
		final BookDetail act = Robolectric.buildActivity(BookDetail.class, intent).setup().get();
		Backend.waitFor(() -> act.findViewById(R.id.layout_wait).getVisibility() == View.GONE);
		return act;
	}

	static Intent detailIntent(String bookid) {
		return new Intent(RuntimeEnvironment.getApplication(), BookDetail.class).putExtra("bookid", bookid);
	}

	@Test
	public void detailOfChapterBook() {
		BookDetail act = detail(detailIntent("sq2001"));
		assertEquals("星海归途", text(act, R.id.book_name));
		assertEquals("状态：连载", text(act, R.id.book_state));
		act.findViewById(R.id.book_online_read).performClick();
		Intent chapters = started(ChapterListActivity.class);
		assertEquals("sq2001", chapters.getStringExtra("bookid"));
		// Adding the book stores it in the database and disables the add button.
		act.findViewById(R.id.btn_add).performClick();
		Backend.waitFor(() -> DBHelper.getInstance().isExistBook("sq2001"));
		assertFalse(act.findViewById(R.id.btn_add).isEnabled());
	}

	@Test
	public void addingABookWithoutTextTipsTheFailure() {
		// Adding book 3028 fails with a tip naming the book, and the button stays enabled so it
		// can be tried again.
		BookDetail act = detail(detailIntent("3028"));
		act.findViewById(R.id.btn_add).performClick();
		Backend.waitFor(() -> tip().contains("《关山月明》下载失败了"));
		assertTrue(act.findViewById(R.id.btn_add).isEnabled());
	}

	@Test
	public void detailOfBookInPartsReadsAfterDownload() {
		BookDetail act = detail(detailIntent("1001"));
		act.findViewById(R.id.book_online_read).performClick();
		// Runs the queued download service; the read page then starts with route 2 for this book.
		App.runService();
		Backend.waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
		Intent read = started(ReadActivity.class);
		assertEquals(2, read.getIntExtra("route", 0));
		assertEquals("1001", read.getStringExtra("bookid"));
	}

	/** A feed post's book link opens the detail by name, and the book's comments show there. */
	@Test
	public void detailFromFeedLinkWithComments() throws Exception {
		App.login("reader1", "书虫小明");
		// The custom-scheme link must resolve to BookDetail through the manifest. setClass then
		// builds it directly with the same data, and the book is looked up by its name.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("yue_book_detail://x.x.com/detail?type=2&bookname=山居笔记"));
		view.addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(BookDetail.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		BookDetail act = detail(view.setClass(RuntimeEnvironment.getApplication(), BookDetail.class));
		assertEquals("山居笔记", text(act, R.id.book_name));

		act.findViewById(R.id.btn_comment).performClick();
		Intent write = started(WriteBookComment.class);
		assertEquals("1001", write.getStringExtra("bookid"));
		assertEquals("山居笔记", write.getStringExtra("name"));
		WriteBookComment writer = Robolectric.buildActivity(WriteBookComment.class, write).setup().get();
		((EditText) writer.findViewById(R.id.edit_content)).setText("山里的日子真好");
		// Publishing from the writer adds the comment to the detail page that is still open.
		writer.findViewById(R.id.titlebar_btn_punlish).performClick();
		final ViewGroup comments = (ViewGroup) act.findViewById(R.id.comment_lv);
		Backend.waitFor(() -> comments.getChildCount() > 0);
		assertEquals("山里的日子真好", text(comments.getChildAt(0), R.id.content_tv));
	}

	@Test
	public void findBook() {
		FindBook act = App.start(FindBook.class);
		final ListView lv = (ListView) act.findViewById(R.id.content_lv);
		// The board starts with three rows and posting adds a fourth. The 江湖夜雨 row reads 已上架,
		// while row 2 still reads 寻找中.
		Backend.waitFor(() -> lv.getAdapter().getCount() == 3);
		act.findViewById(R.id.btn_leave).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dlg.findViewById(R.id.bookname)).setText("江湖夜雨");
		((EditText) dlg.findViewById(R.id.content_et)).setText("求这本");
		dlg.findViewById(R.id.btn_ok).performClick();
		Backend.waitFor(() -> lv.getAdapter().getCount() == 4);
		View first = row(lv, 1);
		assertEquals("《江湖夜雨》", text(first, R.id.bookname));
		assertEquals("已上架", text(first, R.id.state));
		assertEquals("寻找中", text(row(lv, 2), R.id.state));
	}

	static ListView shareList(ShareBookList act) {
		// Waits for the stub's two shared books before returning the list.
		final ListView lv = (ListView) act.findViewById(R.id.share_list_lv);
		Backend.waitFor(() -> lv.getAdapter().getCount() == 2);
		return lv;
	}

	@Test
	public void sharedBookReadOnlineAndAddForPoints() {
		App.login("reader1", "书虫小明");
		ShareBookList act = App.start(ShareBookList.class);
		ListView lv = shareList(act);
		View row = row(lv, 1);
		// Row 1 costs 10 points, and reading online opens the reader with route 8 and the file's
		// URL.
		assertEquals("积分值：10", text(row, R.id.coin_tv));
		row.findViewById(R.id.online_read_btn).performClick();
		Intent read = started(ReadActivity.class);
		assertEquals(8, read.getIntExtra("route", 0));
		assertEquals(server.fileUrl("share/share1.txt"), read.getStringExtra("url"));

		// the reader's "add to shelf" (past the last page) runs this row's add
		ReadActivity.onAddShelfListener.onAddClick();
		// The listener set by opening the reader is this row's add. It charges the points, leaving
		// reader1 with 10, starts the download service with which 3 and the same URL, and disables
		// the button.
		Backend.waitFor(() -> tip().contains("剩余积分为：10"));
		assertEquals("10", server.accounts.get("reader1").get("points"));
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(3, service.getIntExtra("which", 0));
		assertEquals(server.fileUrl("share/share1.txt"), service.getStringExtra("url"));
		assertFalse(row.findViewById(R.id.book_add_shelf).isEnabled());
		// once downloaded, the row still shows the book on the shelf
		App.runService();
		// After the service has run and the file has been downloaded once, a freshly bound row
		// still shows the add button disabled.
		Backend.until(() -> ShelfTest.downloaded(FileUtils.getTxtDir() + "寻书记.txt") == 1);
		assertFalse(row(lv, 1).findViewById(R.id.book_add_shelf).isEnabled());
	}

	@Test
	public void sharedBookAddedFromReaderAfterRowRebinds() {
		App.login("reader1", "书虫小明");
		ListView lv = shareList(App.start(ShareBookList.class));
		View row = row(lv, 1);
		row.findViewById(R.id.online_read_btn).performClick();
		// while the reader is open the row is recycled for the other book
		lv.getAdapter().getView(0, row, lv);
		// Rebinding the row to book 0 must not redirect the reader's add. The tip still names
		// 《寻书记》, and the recycled view, now showing the other book, stays enabled.
		ReadActivity.onAddShelfListener.onAddClick();
		Backend.waitFor(() -> tip().contains("添加到书架"));
		assertTrue(tip().startsWith("《寻书记》添加到书架成功"));
		assertTrue(row.findViewById(R.id.book_add_shelf).isEnabled());
	}

	@Test
	public void sharedBookNeedsLoginAndPoints() {
		// When logged out, adding asks the user to log in, and the dialog's OK opens Login. As
		// reader2 the add then fails, and no download service is started.
		AppUtils.setLoginState(0);
		ShareBookList act = App.start(ShareBookList.class);
		ListView lv = shareList(act);
		row(lv, 0).findViewById(R.id.book_add_shelf).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok).performClick();
		started(Login.class);

		App.login("reader2", "小红");
		row(lv, 0).findViewById(R.id.book_add_shelf).performClick();
		Backend.waitFor(() -> tip().contains("添加到书架失败"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/**
	 * The category and search word used across the tests above.
	 */
	static final String BIG = "武侠";
	static final String WORD = "剑";
}
