package com.garrenor.yuexinba;

import static com.garrenor.yuexinba.ShelfTest.downloaded;
import static com.garrenor.yuexinba.ShelfTest.runService;
import static com.garrenor.yuexinba.ShelfTest.until;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.garrenor.data.DataManager;
import com.garrenor.yuexinba.download.BookDownloadManager;
import com.garrenor.yuexinba.read.BookPage;
import com.garrenor.yuexinba.read.ReadActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import testsupport.Backend;

/** The reader on the server's books: a book in parts read across its parts, a chapter book across chapters. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerReadingTest {
	private StubServer server;
	private Activity host;
	private ReadActivity act;
	private final java.util.ArrayList<org.robolectric.android.controller.ActivityController<?>> opened = new java.util.ArrayList<org.robolectric.android.controller.ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		ShelfTest.freshDatabases();
		server = Backend.start();
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		for (org.robolectric.android.controller.ActivityController<?> c : opened) {
			c.pause().stop().destroy();
		}
		server.stop();
		ShelfTest.freshDatabases();
	}

	private String open(Intent intent) {
		opened.add(Robolectric.buildActivity(ReadActivity.class, intent.setClass(host, ReadActivity.class)).setup());
		act = (ReadActivity) opened.get(opened.size() - 1).get();
		return text();
	}

	/** The page shown once the reader has loaded it. */
	private String text() {
		until(() -> ReflectionHelpers.getField(act, "mbook") != null && !(Boolean) ReflectionHelpers.getField(act, "isLoading"));
		return ((BookPage) ReflectionHelpers.getField(act, "mbook")).getPageText();
	}

	private String turn(int keyCode, final String startsWith) {
		act.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		until(() -> text().startsWith(startsWith));
		return text();
	}

	@Test
	public void bookInPartsReadsAcrossParts() {
		BookDownloadManager.download(host, "1001");
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		runService();
		until(() -> downloaded("1001") == 1);
		Intent intent = new Intent().putExtra("route", 2).putExtra("bookid", "1001").putExtra("name", "山居笔记")
				.putExtra("position", 1);
		assertTrue(open(intent).startsWith("第1章 春风"));
		turn(KeyEvent.KEYCODE_VOLUME_DOWN, "第2章 夏雨");
		turn(KeyEvent.KEYCODE_VOLUME_DOWN, "第3章 冬雪");
		turn(KeyEvent.KEYCODE_VOLUME_UP, "第2章 夏雨");
		act.onBackPressed();
		until(() -> DBHelper.getInstance().queryShelfByName().get(0).getCurPos() == 2);
		until(() -> DataManager.getReadHistory().size() == 1);
	}

	@Test
	public void chapterBookReadsAcrossChaptersAndResumes() {
		BookDownloadManager.download(host, "sq2002");
		until(() -> downloaded("sq2002") == 1);
		ShelfItem row = DBHelper.getInstance().queryShelfByName().get(0);
		Intent intent = new Intent().putExtra("route", 5).putExtra("bookid", "sq2002").putExtra("name", row.getName())
				.putExtra("chapterid", row.getCurPos() + "");
		assertTrue(open(intent).startsWith("第1章 城墙"));
		turn(KeyEvent.KEYCODE_VOLUME_DOWN, "第2章 茶馆");
		turn(KeyEvent.KEYCODE_VOLUME_DOWN, "第3章 城门");
		turn(KeyEvent.KEYCODE_VOLUME_UP, "第2章 茶馆");
		act.onBackPressed();
		until(() -> DBHelper.getInstance().queryOnlineBookPro("sq2002") == 33);
		// from the shelf again: it opens where the reading stopped
		assertTrue(open(intent).startsWith("第2章 茶馆"));
		// from the chapter list screen (route 6)
		Intent list = new Intent(host, ChapterListActivity.class).putExtra("bookid", "sq2002").putExtra("name", row.getName());
		ChapterListActivity chapters = Robolectric.buildActivity(ChapterListActivity.class, list).setup().get();
		android.widget.ListView lv = (android.widget.ListView) chapters.findViewById(R.id.chapter_listview);
		until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
		lv.performItemClick(null, 2, 2);
		assertTrue(open(shadowOf(chapters).getNextStartedActivity()).startsWith("第3章 城门"));
	}
}
