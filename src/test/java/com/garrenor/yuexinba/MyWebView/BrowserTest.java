/*
 * Tests the in-app browser page, FavouriteActivity, against pages served by the stub server. Pages
 * are opened through SwitchPage and App.follow. WebView behaviour is driven through its
 * Robolectric shadow, by firing onPageFinished and setting canGoBack by hand. Favourites and
 * history are checked in DBHelper3, and the favourites shelf tile is checked in DBHelper under
 * fav0001. Downloads are read from the public Downloads directory.
 */
package com.garrenor.yuexinba.MyWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garrenor.data.ShelfManager;
import com.garrenor.yuexinba.DBHelper;
import com.garrenor.yuexinba.DBHelper3;
import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.ShelfItem;
import com.garrenor.yuexinba.SwitchPage;
import com.garrenor.yuexinba.read.ReadActivity;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import testsupport.App;
import testsupport.Backend;

/** The in-app browser, its favourites and history, the downloads list. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	private StubServer server;
	private Activity host;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
		App.reset();
		host = App.host();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private FavouriteActivity open(String url) {
		SwitchPage.gotoWebView(host, url);
		return App.follow(FavouriteActivity.class);
	}

	private static View menuItem(FavouriteActivity page, int id) {
		// Each call clicks the more button again and takes the newest popup, so a fresh menu is
		// fetched for every item.
		page.findViewById(R.id.webview_more_btn).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup.getContentView().findViewById(id);
	}

	@Test
	public void pageLoadsRefreshesGoesBackAndEntersHistory() {
		String url = server.fileUrl("web/index.html");
		FavouriteActivity page = open(url);
		WebView web = page.findViewById(R.id.myview);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// The shadow WebView does not load pages, so onPageFinished is fired by hand. That is the
		// step that records history, and its newest entry must be this URL.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals(url, DBHelper3.getInstance().queryUrls(DBHelper3.URL_HISTORY).get(0).get("url"));

		page.findViewById(R.id.webview_refresh).performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		// With canGoBack true, back navigates inside the page and the activity stays open. With
		// canGoBack false, back finishes the activity.
		shadowOf(web).setCanGoBack(true);
		page.findViewById(R.id.webview_back).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(page.isFinishing());
		shadowOf(web).setCanGoBack(false);
		page.findViewById(R.id.webview_back).performClick();
		assertTrue(page.isFinishing());

		SwitchPage.gotoWebView(host, "ftp://x");
		// A URL with the ftp scheme makes the page finish during create; App.next supplies the
		// intent that SwitchPage just started.
		assertTrue(Robolectric.buildActivity(FavouriteActivity.class, App.next()).create().get().isFinishing());
	}

	@Test
	public void favouriteAddOpenDeleteAndShelfTileRemoval() {
		String url = server.fileUrl("web/books.html");
		FavouriteActivity page = open(url);
		menuItem(page, R.id.layout_add_favourite).performClick();
		assertEquals(1, DBHelper.getInstance().isExistShelf("fav0001"));

		menuItem(page, R.id.layout_open_favourite).performClick();
		WebFavourite list = App.follow(WebFavourite.class);
		ListView lv = list.findViewById(R.id.listView);
		assertEquals(1, lv.getAdapter().getCount());
		lv.performItemClick(null, 0, 0);
		// Opening a favourite finishes the browser it was opened from and starts a new browser
		// with the favourite's URL.
		assertTrue(page.isFinishing());
		assertEquals(url, App.started(FavouriteActivity.class).getStringExtra("url"));

		SwitchPage.gotoWebFavourite(host, 0);
		list = App.follow(WebFavourite.class);
		lv = list.findViewById(R.id.listView);
		// A long press on row 0 followed by the dialog's second entry deletes the favourite, which
		// leaves the list empty and shows emptyText.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_menu2).performClick();
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals(View.VISIBLE, list.findViewById(R.id.emptyText).getVisibility());

		// 删除书架上的收藏格子，收藏和历史都清空
		DBHelper3.getInstance().addUrl(DBHelper3.URL_FAVOURITE, "t", url);
		DBHelper3.getInstance().addUrl(DBHelper3.URL_HISTORY, "t", url);
		// Deleting the fav0001 shelf tile clears both the favourites table and the history table.
		ShelfManager.deleteBook(host, new ShelfItem(1, 5, "fav0001", "网页收藏", "", "", 0, 0, 0, 1, false), null);
		assertTrue(DBHelper3.getInstance().queryUrls(DBHelper3.URL_FAVOURITE).isEmpty());
		assertTrue(DBHelper3.getInstance().queryUrls(DBHelper3.URL_HISTORY).isEmpty());
	}

	@Test
	public void downloadsOpenTxtInReaderOtherFilesInSystem() throws Exception {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		new FileWriter(new File(dir, "a.txt")).append("第一章").close();
		new FileWriter(new File(dir, "b.pdf")).append("%PDF").close();
		FavouriteActivity page = open(server.fileUrl("web/index.html"));
		menuItem(page, R.id.btn_scan_list).performClick();
		DownloadScan scan = App.follow(DownloadScan.class);
		// The file list is the third child of the root layout. Its first row is a.txt, which opens
		// in ReadActivity with route 7 and the file's path.
		ListView files = (ListView) ((android.view.ViewGroup) scan.findViewById(R.id.layout_root)).getChildAt(2);
		files.performItemClick(null, 0, 0);
		Intent read = App.started(ReadActivity.class);
		assertEquals(7, read.getIntExtra("route", 0));
		assertEquals(new File(dir, "a.txt").getPath(), read.getStringExtra("path"));
		// 其他文件交给系统按类型打开
		SwitchPage.gotoSysFileManager(scan, new File(dir, "b.pdf").getPath());
		Intent view = App.next();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
	}
}
