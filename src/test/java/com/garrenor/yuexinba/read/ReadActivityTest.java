/*
 * Drives ReadActivity end to end under Robolectric with native graphics. Each book is written to
 * app storage or downloaded from a stub server, then opened through an intent route. Pages are
 * turned by synthetic taps, volume keys, seek bar listeners and panel buttons. The BookPage and
 * private fields are read by reflection. App is reset around each test, every started controller
 * is torn down, and a started server is stopped. Loading, saving and animation finish after the
 * call that starts them, so helpers idle the looper or poll with Backend.until and waitFor.
 */
package com.garrenor.yuexinba.read;

import static com.garrenor.yuexinba.ShelfTest.downloaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Backend.idle;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrenor.data.ChapterSearchDBHelper;
import com.garrenor.data.DataManager;
import com.garrenor.lib.FileUtils;
import com.garrenor.ui.NumberPickerButton;
import com.garrenor.yuexinba.BookChapterItem;
import com.garrenor.yuexinba.BookMarkItem;
import com.garrenor.yuexinba.ChapterListActivity;
import com.garrenor.yuexinba.DBHelper;
import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.ShelfItem;
import com.garrenor.yuexinba.download.BookDownloadManager;
import com.garrenor.yuexinba.message.ChatMsgTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import stubserver.StubServer;
import testsupport.App;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadActivityTest {

	/**
	 * start() records every controller here so tearDown can pause, stop and destroy it; tests that
	 * restart the reader remove and destroy the first one themselves.
	 */
	private final ArrayList<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
	/**
	 * The ReadActivity from the latest open(); page(), touch(), click() and the other helpers all
	 * act on it.
	 */
	private ReadActivity act;
	/**
	 * Set only by tests that call Backend.start(); tearDown stops it when non-null.
	 */
	private StubServer server;

	@Before
	public void setUp() {
		App.reset();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : controllers) {
			c.pause().stop().destroy();
		}
		App.reset();
		if (server != null) {
			server.stop();
		}
	}

	/** 第N章 headings, each followed by short lines */
	private static String text(int chapters) {
		StringBuilder sb = new StringBuilder();
		for (int c = 1; c <= chapters; c++) {
			// Headings are "第c章 标题c" and body lines "第c章第l行。", so text(5) ends with "第5章第20行。\n",
			// which the progress test expects on the last page.
			sb.append("第").append(c).append("章 标题").append(c).append('\n');
			for (int l = 1; l <= 20; l++) {
				sb.append("第").append(c).append("章第").append(l).append("行。\n");
			}
		}
		return sb.toString();
	}

	private static File file(String path, String text, String charset) throws Exception {
		// Relative paths resolve under the app's files dir; absolute paths are used unchanged.
		File f = new File(path.startsWith("/") ? path : RuntimeEnvironment.getApplication().getFilesDir() + "/" + path);
		// Nested paths need their folders created before Files.write.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(charset));
		return f;
	}

	/**
	 * Adds an external, downloaded shelf row keyed by the file path with position 0. Its id is
	 * read back as the first row from queryShelfByName, so with several rows the result follows
	 * that query's order.
	 */
	private static int shelfRow(File f) {
		ContentValues v = new ContentValues();
		v.put("external", 1);
		v.put("bookid", f.getPath());
		v.put("name", f.getName());
		v.put("cover_url", f.getPath());
		v.put("cur_pos", 0);
		v.put("downloaded", 1);
		DBHelper.getInstance().insertShelf(v);
		return DBHelper.getInstance().queryShelfByName().get(0).getId();
	}

	/**
	 * Route 1 opens a shelf file; position is the byte offset the reader starts at.
	 */
	private static Intent local(File f, int id, int position) {
		return new Intent().putExtra("route", 1).putExtra("id", id).putExtra("path", f.getPath())
				.putExtra("name", "书").putExtra("position", position);
	}

	private <T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
		// setup() runs the activity through create, start and resume before the controller is kept
		// for teardown.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(c);
		idle(1000);
		return c.get();
	}

	/**
	 * Replaces act, but earlier controllers stay listed for teardown. The wait covers the BookPage
	 * being created and the loading flag clearing.
	 */
	private ReadActivity open(Intent intent) {
		act = start(ReadActivity.class, intent);
		Backend.until(() -> page() != null && !(Boolean) ReflectionHelpers.getField(act, "isLoading"));
		return act;
	}

	/** A volume key, then the page once it starts so. */
	private void turn(int keyCode, String startsWith) {
		// onKeyDown is called directly. Crossing into another part or chapter reloads content, so
		// the wait holds until loading ends and the new page begins as expected.
		act.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		Backend.until(() -> !(Boolean) ReflectionHelpers.getField(act, "isLoading") && page().getPageText().startsWith(startsWith));
	}

	private BookPage page() {
		return ReflectionHelpers.getField(act, "mbook");
	}

	private int begin() {
		return page().getM_mbBufBegin();
	}

	private int lines() {
		// Counts newline-separated lines on the current page; a larger font or line spacing gives
		// fewer.
		return page().getPageText().split("\n").length;
	}

	/** a tap at a fraction of the screen */
	private void touch(float fx, float fy) {
		View v = act.findViewById(R.id.bookpageview);
		float x = fx * v.getResources().getDisplayMetrics().widthPixels;
		float y = fy * v.getResources().getDisplayMetrics().heightPixels;
		long t = SystemClock.uptimeMillis();
		// The UP event is sent only if the view took the DOWN. The 2000 ms idle lets a turn
		// animation finish before offsets are read.
		if (v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		}
		idle(2000);
	}

	private void click(int id) {
		act.findViewById(id).performClick();
		idle(1000);
	}

	private void settings() {
		// A centre tap shows the menu; bottom_menu3 then shows the panel whose set_menu buttons
		// the tests press.
		touch(0.5f, 0.5f);
		click(R.id.bottom_menu3);
	}

	private int pixel() {
		// Samples the middle of the bitmap's second pixel row. Tests read its red and green
		// channels to see day, night and background changes, such as red above 200 before night
		// mode and below 60 after.
		Bitmap cur = ReflectionHelpers.getField(act, "mCurPageBitmap");
		return cur.getPixel(cur.getWidth() / 2, 1);
	}

	private ListView fragmentList(ReadChapterListActivity list, Class<? extends Fragment> cls) {
		// Returns the chapter_listview of the first fragment of the given class; throws
		// AssertionError when none is attached.
		for (Fragment f : list.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return (ListView) f.getView().findViewById(R.id.chapter_listview);
			}
		}
		throw new AssertionError(cls + " not shown");
	}

	@Test
	public void viewIntentOpensTheFileAndTouchTurnsPagesInEachStyle() throws Exception {
		File f = file("novel.txt", text(3), "GBK");
		open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
		assertEquals("novel", ReflectionHelpers.getField(act, "bookName"));
		assertTrue(page().getPageText().startsWith("第1章 标题1\n第1章第1行。\n"));
		// Row s holds the forward tap point for animation style s, and row s of back holds the
		// return tap; style 2 uses the bottom and top of the screen instead of the sides.
		float[][] next = { { 0.9f, 0.1f }, { 0.9f, 0.5f }, { 0.5f, 0.95f }, { 0.9f, 0.5f } };
		float[][] back = { { 0.1f, 0.5f }, { 0.1f, 0.5f }, { 0.5f, 0.1f }, { 0.1f, 0.5f } };
		// For each style, two forward taps and two back taps must return to offset 0, proving each
		// style turns both ways.
		for (int s = 0; s < 4; s++) {
			ReadSettingConfig.setPortraitAnimationType(s);
			touch(next[s][0], next[s][1]);
			int second = begin();
			assertTrue("style " + s, second > 0);
			touch(next[s][0], next[s][1]);
			assertTrue("style " + s, begin() > second);
			touch(back[s][0], back[s][1]);
			assertEquals("style " + s, second, begin());
			touch(back[s][0], back[s][1]);
			assertEquals("style " + s, 0, begin());
		}
		// Going back from the first page keeps offset 0 and shows the first-page tip.
		touch(0.1f, 0.5f);
		assertEquals("已是第一页", App.tip());
		assertEquals(0, begin());

		// Route 7 with a path opens the same file again, this time under a new activity.
		open(new Intent().putExtra("route", 7).putExtra("path", f.getPath()).putExtra("name", "下载的书"));
		assertTrue(page().getPageText().startsWith("第1章 标题1"));
	}

	@Test
	public void aMissingShelfFileOffersRemovalAndCloses() throws Exception {
		File f = file("gone.txt", text(1), "GBK");
		int id = shelfRow(f);
		f.delete();
		// The shelf row still points at the deleted file, so opening it must show the removal
		// dialog; confirming finishes the reader and empties the shelf.
		open(local(f, id, 0));
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		dlg.findViewById(R.id.btn_ok).performClick();
		idle(1000);
		assertTrue(act.isFinishing());
		assertTrue(DBHelper.getInstance().queryShelfByName().isEmpty());
	}

	@Test
	public void instructionsComeFromTheServer() throws Exception {
		server = Backend.start();
		// Route 4 takes its text from the stub server, so the first page shows the server's first
		// heading.
		open(new Intent().putExtra("route", 4).putExtra("name", "使用说明"));
		assertTrue(page().getPageText().startsWith("第1章 打开和翻页\n"));
	}

	@Test
	public void backSavesThePositionAndReopeningResumesThere() throws Exception {
		File f = file("resume.txt", text(3), "GBK");
		int id = shelfRow(f);
		ReadSettingConfig.setPortraitAnimationType(3);
		open(local(f, id, 0));
		touch(0.9f, 0.5f);
		touch(0.9f, 0.5f);
		final int pos = begin();
		act.onBackPressed();
		// The saved position is written after back is pressed, so the test polls the shelf row
		// until cur_pos matches the page start.
		Backend.waitFor(() -> DBHelper.getInstance().queryShelfByName().get(0).getCurPos() == pos);
		assertTrue(act.isFinishing());
		// Reopening with the saved offset as position must show the same page.
		open(local(f, id, pos));
		assertEquals(pos, begin());
	}

	@Test
	public void settingsPanelChangesShowOnThePageAndSurviveARestart() throws Exception {
		File f = file("settings.txt", text(3), "GBK");
		open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
		int lines = lines();
		assertTrue(Color.red(pixel()) > 200);
		settings();
		// Night mode must darken the sampled pixel.
		click(R.id.set_menu_night);
		assertTrue(ReadSettingConfig.isNightMode());
		assertTrue(Color.red(pixel()) < 60);
		// Ten steps up in text size must give fewer lines per page.
		for (int i = 0; i < 10; i++) {
			click(R.id.btn_txt_size_big);
		}
		int bigger = lines();
		assertTrue(bigger < lines);
		((ViewGroup) act.findViewById(R.id.read_bg_list)).getChildAt(2).performClick();
		idle(1000);
		assertFalse(ReadSettingConfig.isNightMode());
		assertTrue(Color.green(pixel()) > Color.red(pixel()));
		// -1 is WindowManager's brightness override none, so the window follows the system level
		// until light_system is pressed.
		assertEquals(-1f, act.getWindow().getAttributes().screenBrightness, 0.01f);
		click(R.id.light_system);
		SeekBar light = act.findViewById(R.id.seek_bar_light);
		// After light_system the window brightness is the bar's progress over 100; progress 30
		// gives 0.3.
		assertEquals(light.getProgress() / 100f, act.getWindow().getAttributes().screenBrightness, 0.001f);
		shadowOf(light).getOnSeekBarChangeListener().onProgressChanged(light, 30, true);
		assertEquals(0.3f, act.getWindow().getAttributes().screenBrightness, 0.01f);
		click(R.id.set_menu_orientation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());

		// Destroying and reopening checks that orientation, text size, background and brightness
		// were all stored, not just held in the activity.
		controllers.remove(0).pause().stop().destroy();
		open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
		assertEquals(bigger, lines());
		assertTrue(Color.green(pixel()) > Color.red(pixel()));
		assertEquals(0.3f, act.getWindow().getAttributes().screenBrightness, 0.01f);
		settings();
		// The standard size must bring back the first page's line count from before any change.
		click(R.id.txt_size_stand);
		assertEquals(lines, lines());
	}

	@Test
	public void turningToLandscapeLaysThePageOutAtTheNewSize() throws Exception {
		ReadSettingConfig.setPortraitAnimationType(3);
		open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file("turn.txt", text(3), "GBK"))));
		touch(0.9f, 0.5f);
		int at = begin();
		int lines = lines();
		settings();
		click(R.id.set_menu_orientation);
		// The qualifier change plus configurationChange() reproduce a rotation; the page bitmap
		// must be redrawn at the new height.
		RuntimeEnvironment.setQualifiers("+land");
		controllers.get(0).configurationChange();
		idle(1000);
		Bitmap cur = ReflectionHelpers.getField(act, "mCurPageBitmap");
		assertEquals(act.getResources().getDisplayMetrics().heightPixels, cur.getHeight());
		// The reader keeps the same start offset after rotation, while the shorter page holds
		// fewer lines.
		assertEquals(at, begin());
		assertTrue(lines() < lines);
	}

	@Test
	public void moreSettingsChangeLineSpacePageStyleVolumeKeysAndScreenOn() throws Exception {
		File f = file("more.txt", text(2), "GBK");
		open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
		settings();
		click(R.id.set_menu_more_set);
		// App.next() gives the intent that set_menu_more_set started, so the settings screen runs
		// beside the reader and its clicks reach the open book.
		MoreSettingActivity more = start(MoreSettingActivity.class, App.next());
		int lines = lines();
		more.findViewById(R.id.line_size_max).performClick();
		assertTrue(lines() < lines);
		// This option sets animation type 2, where a bottom tap turns forward and a top tap turns
		// back.
		more.findViewById(R.id.potrart_page_up_down).performClick();
		assertEquals(2, ReadSettingConfig.getAnimationType());
		touch(0.5f, 0.95f);
		assertTrue(begin() > 0);
		touch(0.5f, 0.1f);
		assertEquals(0, begin());

		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
		// With volume keys off, a volume down press must leave the page unchanged.
		more.findViewById(R.id.key_page_off).performClick();
		act.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down);
		idle(1000);
		assertEquals(0, begin());
		more.findViewById(R.id.key_page_on).performClick();
		int last = -1;
		// Presses volume down until the offset stops moving; onKeyDown must report the key as
		// handled each time, and the last press shows the last-page tip.
		while (last != begin()) {
			last = begin();
			assertTrue(act.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down));
			idle(1000);
		}
		assertTrue(last > 0);
		assertEquals("已经是最后一页", App.tip());

		// This option must set FLAG_KEEP_SCREEN_ON on the reader's window.
		more.findViewById(R.id.keep_one_minute_max).performClick();
		assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		more.findViewById(R.id.landscape_reverse).performClick();
		assertEquals(1, ReadSettingConfig.getLandscapeState());
		// A second settings screen built from an empty intent must show the stored choices as
		// selected.
		more = start(MoreSettingActivity.class, new Intent());
		assertTrue(more.findViewById(R.id.line_size_max).isSelected());
		assertTrue(more.findViewById(R.id.potrart_page_up_down).isSelected());
		assertTrue(more.findViewById(R.id.keep_one_minute_max).isSelected());
	}

	@Test
	public void progressPanelJumpsToAPercentAndStepsByATenth() throws Exception {
		File f = file("progress.txt", text(5), "GBK");
		open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
		int full = lines();
		touch(0.5f, 0.5f);
		click(R.id.bottom_menu2);
		SeekBar bar = act.findViewById(R.id.progress_seekbar);
		// Jumping to 50 shows a progress just below or at 50, while the label shows the requested
		// 50.0%.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
		float shown = page().getShowProgress();
		assertTrue(shown > 48 && shown <= 50);
		assertEquals("50.0%", App.text(act, R.id.progress_tv));
		int at = begin();
		View plus = act.findViewById(R.id.progress_increase);
		long t = SystemClock.uptimeMillis();
		// Holding the plus button for 1950 ms before release makes it step several times, so the
		// label must rise by more than a whole point and the page must move forward.
		plus.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle(1950);
		plus.dispatchTouchEvent(MotionEvent.obtain(t, t + 1950, MotionEvent.ACTION_UP, 1, 1, 0));
		String tv = App.text(act, R.id.progress_tv);
		assertTrue(tv, Float.parseFloat(tv.replace("%", "")) > shown + 1);
		assertTrue(begin() > at);
		// At 100 the last page is shown; for this text it holds as many lines as the first page
		// and ends with the final body line.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 100, true);
		assertEquals(full, lines());
		assertTrue(page().getPageText().endsWith("第5章第20行。\n"));
	}

	@Test
	public void dragIntoAnotherPartOpensThatPartAtTheDraggedOffset() throws Exception {
		// Indexed by part number 1 and 2; slot 0 is unused.
		int[] sizes = new int[3];
		for (int n = 1; n <= 2; n++) {
			String url = "http://books/b1_" + n + ".txt";
			// Each part is written at the path FileUtils.getTxtPath gives for its URL, and its
			// byte size is stored in the row.
			sizes[n] = (int) file(FileUtils.getTxtPath(url), text(4), "GBK").length();
			ContentValues v = new ContentValues();
			v.put("bookid", "b1");
			v.put("txt_order", n);
			v.put("txt_url", url);
			v.put("downloaded", 1);
			v.put("cur_pos", 0);
			v.put("size", sizes[n]);
			DBHelper.getInstance().insertBookTxt(v);
		}
		open(new Intent().putExtra("route", 2).putExtra("bookid", "b1").putExtra("name", "分卷书").putExtra("position", 1));
		touch(0.5f, 0.5f);
		click(R.id.bottom_menu2);
		SeekBar bar = act.findViewById(R.id.progress_seekbar);
		// 75 percent of the combined size of both parts falls inside part 2, so the reader must
		// switch txt_order to 2.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 75, true);
		assertEquals(2, (int) ReflectionHelpers.getField(act, "txt_order"));
		// The target is the combined offset minus part 1's size; with two 1000-byte parts, 2000 *
		// 3 / 4 - 1000 = 500. Integer division truncates, and the page start may differ by under
		// 30 bytes.
		int expected = (sizes[1] + sizes[2]) * 3 / 4 - sizes[1];
		assertTrue(begin() + " vs " + expected, Math.abs(begin() - expected) < 30);
		assertEquals(75, page().getShowProgress(), 1);
	}

	@Test
	public void bookmarksAreAddedListedOpenedAndDeleted() throws Exception {
		File f = file("marks.txt", text(3), "GBK");
		int id = shelfRow(f);
		ReadSettingConfig.setPortraitAnimationType(3);
		open(local(f, id, 0));
		touch(0.9f, 0.5f);
		final int pos = begin();
		touch(0.5f, 0.5f);
		// The mark is stored after the click, so the test polls for it; it must hold the page
		// start and begin with the page's first line.
		click(R.id.add_mark);
		Backend.waitFor(() -> DBHelper.getInstance().queryBookMark(f.getPath()).size() == 1);
		BookMarkItem mark = DBHelper.getInstance().queryBookMark(f.getPath()).get(0);
		assertEquals(pos, mark.getMarkPos());
		assertTrue(mark.getContent().startsWith(page().getPageText().split("\n")[0]));
		touch(0.1f, 0.5f);
		assertEquals(0, begin());

		touch(0.5f, 0.5f);
		click(R.id.bottom_menu1);
		ReadChapterListActivity list = start(ReadChapterListActivity.class, App.next());
		// right_button shows the bookmark fragment, whose list is filled after the activity
		// starts, so its adapter is polled.
		list.findViewById(R.id.right_button).performClick();
		idle(1000);
		ListView marks = fragmentList(list, BookMarkFragment.class);
		Backend.waitFor(() -> marks.getAdapter() != null && marks.getAdapter().getCount() == 1);
		// Clicking the mark closes the list and moves the reader back to the marked offset.
		shadowOf(marks).performItemClick(0);
		idle(1000);
		assertTrue(list.isFinishing());
		assertEquals(pos, begin());

		touch(0.5f, 0.5f);
		click(R.id.add_mark);
		// Once the panel's curBookMark is set, pressing add_mark again must remove the stored
		// mark.
		Backend.waitFor(() -> ReflectionHelpers.getField(act.findViewById(R.id.read_setting_view), "curBookMark") != null);
		touch(0.5f, 0.5f);
		click(R.id.add_mark);
		Backend.waitFor(() -> DBHelper.getInstance().queryBookMark(f.getPath()).isEmpty());
	}

	@Test
	public void chapterListFindsHeadingsOfAUtf8BookAndOpensOne() throws Exception {
		String text = "序\n第一回 开篇\n正文一。\n　第2节 再叙\n正文二。\n第３章 终了\n正文三。\n";
		File f = file("utf8.txt", text, "UTF-8");
		int id = shelfRow(f);
		open(local(f, id, 0));
		// The file is UTF-8 but the reader is not told so; only after switch_charset must the text
		// read correctly.
		assertFalse(page().getPageText().startsWith("序\n第一回"));
		touch(0.5f, 0.5f);
		click(R.id.switch_charset);
		assertTrue(page().getPageText().startsWith("序\n第一回 开篇\n"));

		click(R.id.bottom_menu1);
		ReadChapterListActivity list = start(ReadChapterListActivity.class, App.next());
		// Three headings must be found, including one after a full-width space and one with a
		// full-width digit, while the opening "序" line is not one.
		ListView chapters = fragmentList(list, ChapterSearchFragment.class);
		Backend.waitFor(() -> chapters.getAdapter() != null);
		assertEquals(3, chapters.getAdapter().getCount());
		// The list entry has no leading full-width space, but the page opened from it still starts
		// with that space.
		assertEquals("第2节 再叙", chapters.getAdapter().getItem(1));
		shadowOf(chapters).performItemClick(1);
		idle(1000);
		assertTrue(page().getPageText().startsWith("　第2节 再叙\n"));

		// A book with no heading gives an empty chapter list and shows empty_tv.
		File plain = file("plain.txt", "没有章节的书。\n只有正文。\n", "GBK");
		open(local(plain, shelfRow(plain), 0));
		touch(0.5f, 0.5f);
		click(R.id.bottom_menu1);
		list = start(ReadChapterListActivity.class, App.next());
		ListView none = fragmentList(list, ChapterSearchFragment.class);
		Backend.waitFor(() -> none.getAdapter() != null);
		assertEquals(0, none.getAdapter().getCount());
		assertEquals(View.VISIBLE, ((View) none.getParent()).findViewById(R.id.empty_tv).getVisibility());
	}

	@Test
	public void readAloudTurnsPagesAndPausesResumesAndStops() throws Exception {
		File f = file("speak.txt", text(3), "GBK");
		open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
		ReadSettingView panel = act.findViewById(R.id.read_setting_view);
		settings();
		click(R.id.set_menu_speak);
		assertTrue(panel.isSpeaking());
		// 30 seconds of speech must move past the first page; a centre tap then pauses it, so 30
		// more seconds leave the offset unchanged.
		idle(30000);
		int second = begin();
		assertTrue(second > 0);
		touch(0.5f, 0.5f);
		idle(30000);
		assertEquals(second, begin());
		SeekBar speed = act.findViewById(R.id.speech_seekbar);
		// Speed changes go through both listener calls, as a finished drag would.
		shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 100, true);
		shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
		ViewGroup voices = act.findViewById(R.id.speak_list);
		// The voice row ends with a "设置" entry; child 1 selects the voice named xiaofeng.
		assertEquals("设置", ((TextView) voices.getChildAt(voices.getChildCount() - 1)).getText());
		voices.getChildAt(1).performClick();
		assertEquals("xiaofeng", ReadSettingConfig.getSpeechVoice());
		// A second centre tap resumes speech, which must then move past the paused page.
		touch(0.5f, 0.5f);
		idle(15000);
		assertTrue(begin() > second);
		touch(0.5f, 0.5f);
		// After stop_speech, a minute of idling must not turn the page.
		click(R.id.stop_speech);
		assertFalse(panel.isSpeaking());
		int stopped = begin();
		idle(60000);
		assertEquals(stopped, begin());
	}

	@Test
	public void autoReadMovesTheLineTurnsPagesAndPausesAndStops() throws Exception {
		File f = file("auto.txt", text(3), "GBK");
		ReadSettingConfig.setAutoSpeed(100);
		open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
		// One page lasts maxWordNum * 1000 / speed ms; 500 words at speed 100 gives 5000 ms.
		long pageMs = page().getMaxWordNum() * 1000L / 100;
		touch(0.1f, 0.5f);
		settings();
		assertEquals(1, ((TextView) act.findViewById(R.id.set_menu_auto_read)).getLineCount());
		act.findViewById(R.id.set_menu_auto_read).performClick();
		View line = act.findViewById(R.id.auto_read_view);
		assertEquals(View.VISIBLE, line.getVisibility());
		idle(pageMs / 2);
		int progress = ReflectionHelpers.getField(line, "mProgress");
		// Progress runs 0 to 1000 per page, so half a page must sit between 300 and 700.
		assertTrue(progress + " of page " + pageMs, progress > 300 && progress < 700);
		idle(pageMs);
		int second = begin();
		assertTrue(second > 0);
		// A centre tap pauses auto reading and shows its settings row, so two page times pass with
		// no turn.
		touch(0.5f, 0.5f);
		assertEquals(View.VISIBLE, act.findViewById(R.id.layout_auto_read_set).getVisibility());
		idle(2 * pageMs);
		assertEquals(second, begin());
		// The speed stays 100 after increase, and one decrease shows 99.
		click(R.id.auto_read_increase);
		assertEquals(100, ReadSettingConfig.getAutoSpeed());
		click(R.id.auto_read_decrease);
		assertEquals("99", App.text(act, R.id.auto_read_speed_tv));
		// Stopping hides the moving line and no turn follows.
		click(R.id.stop_auto_read);
		assertEquals(View.GONE, line.getVisibility());
		idle(2 * pageMs);
		assertEquals(second, begin());
	}

	@Test
	public void autoReadRunsALongPageToItsEndAfterTheSkip() {
		// Clearing the static instance makes getInstance() build a new manager, free of state from
		// earlier tests.
		ReflectionHelpers.setStaticField(AutoReadManager.class, "instance", null);
		AutoReadManager auto = AutoReadManager.getInstance();
		// seen[0] tracks the lowest progress reported, from 1000 down, and seen[1] the latest.
		final int[] seen = { 1000, -1 };
		final boolean[] turned = { false };
		auto.setOnProgressListener(new AutoReadManager.OnProgressListener() {
			public void onProgress(int progress) {
				seen[0] = Math.min(seen[0], progress);
				seen[1] = progress;
			}

			public void onTurnPage() {
				turned[0] = true;
			}
		});
		auto.setMaxNum(3000);
		// With a skip of 0.25, a page starts at 250 of 1000, so no report may fall below 250 and
		// the last before the turn must reach 990.
		auto.setSkip(0.25f);
		auto.setSpeed(100);
		auto.start();
		idle(30000);
		auto.stop();
		assertTrue(turned[0]);
		assertTrue("lowest " + seen[0], seen[0] >= 250);
		assertTrue("last " + seen[1], seen[1] >= 990);
	}

	/** The progress steppers save what they show, within 0..100. */
	@Test
	public void progressSteppersKeepTheirTenthsAndStayInRange() throws Exception {
		open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file("steps.txt", text(5), "GBK"))));
		touch(0.5f, 0.5f);
		click(R.id.bottom_menu2);
		ReadSettingView panel = act.findViewById(R.id.read_setting_view);
		NumberPickerButton.OnChangedListener minus = ReflectionHelpers.getField(act.findViewById(R.id.progress_decrease), "onChangedListener");
		NumberPickerButton.OnChangedListener plus = ReflectionHelpers.getField(act.findViewById(R.id.progress_increase), "onChangedListener");
		// Stepping down from 0 must stay at 0.
		minus.onStart();
		minus.onChange();
		minus.onStop();
		assertEquals(0f, (float) ReflectionHelpers.getField(panel, "progress"), 0.001f);
		plus.onStart();
		// progress is set between onStart and onChange; two steps from 49.95 give 50.15, a tenth
		// each.
		ReflectionHelpers.setField(panel, "progress", 49.95f);
		plus.onChange();
		plus.onChange();
		assertEquals(50.15f, (float) ReflectionHelpers.getField(panel, "progress"), 0.001f);
		// Two steps from 99.95 must stop at 100.
		ReflectionHelpers.setField(panel, "progress", 99.95f);
		plus.onChange();
		plus.onChange();
		plus.onStop();
		assertEquals(100f, (float) ReflectionHelpers.getField(panel, "progress"), 0.001f);
	}

	@Test
	public void closingTheReaderDropsItsNewMessageListener() throws Exception {
		open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file("msg.txt", text(1), "GBK"))));
		// The panel's new-message listener must be registered with ChatMsgTask while the reader is
		// open and gone after destroy.
		Object mine = ReflectionHelpers.getField(act.findViewById(R.id.read_setting_view), "onReceivedNewMsgListener");
		ArrayList<?> listeners = ReflectionHelpers.getField(ChatMsgTask.getInstance(), "listeners");
		assertTrue(listeners.contains(mine));
		controllers.remove(0).pause().stop().destroy();
		assertFalse(listeners.contains(mine));
	}

	@Test
	public void chapterHelperTakesASecondBookAfterItClosed() {
		ChapterSearchDBHelper helper = ChapterSearchDBHelper.getHelper("two.txt", RuntimeEnvironment.getApplication());
		BookChapterItem item = new BookChapterItem();
		item.content = "第1章";
		ArrayList<BookChapterItem> list = new ArrayList<BookChapterItem>();
		list.add(item);
		// The same chapter list goes under two keys; getHelper is then called again for the same
		// file, and the first key must still return exactly one row.
		helper.insert(list, "two-a");
		helper.insert(list, "two-b");
		assertEquals(1, ChapterSearchDBHelper.getHelper("two.txt", RuntimeEnvironment.getApplication()).query("two-a").size());
	}

	@Test
	public void aServerBookInPartsReadsAcrossParts() throws Exception {
		server = Backend.start();
		BookDownloadManager.download(App.host(), "1001");
		// runService runs the queued download so the book is marked downloaded before it opens.
		App.runService();
		Backend.until(() -> downloaded("1001") == 1);
		open(new Intent().putExtra("route", 2).putExtra("bookid", "1001").putExtra("name", "山居笔记").putExtra("position", 1));
		assertTrue(page().getPageText().startsWith("第1章 春风"));
		// Each turn crosses into a new chapter heading, going forward twice and back once across
		// parts.
		turn(KeyEvent.KEYCODE_VOLUME_DOWN, "第2章 夏雨");
		turn(KeyEvent.KEYCODE_VOLUME_DOWN, "第3章 冬雪");
		turn(KeyEvent.KEYCODE_VOLUME_UP, "第2章 夏雨");
		act.onBackPressed();
		// Leaving on chapter 2 must store cur_pos 2 and add one reading-history entry.
		Backend.until(() -> DBHelper.getInstance().queryShelfByName().get(0).getCurPos() == 2);
		Backend.until(() -> DataManager.getReadHistory().size() == 1);
	}

	@Test
	public void aChapterBookReadsAcrossChaptersAndResumes() throws Exception {
		server = Backend.start();
		BookDownloadManager.download(App.host(), "sq2002");
		Backend.until(() -> downloaded("sq2002") == 1);
		ShelfItem row = DBHelper.getInstance().queryShelfByName().get(0);
		// chapterid comes from the shelf row's cur_pos, read before any reading, so the second
		// open uses the same intent.
		Intent intent = new Intent().putExtra("route", 5).putExtra("bookid", "sq2002").putExtra("name", row.getName())
				.putExtra("chapterid", row.getCurPos() + "");
		open(intent);
		assertTrue(page().getPageText().startsWith("第1章 城墙"));
		turn(KeyEvent.KEYCODE_VOLUME_DOWN, "第2章 茶馆");
		turn(KeyEvent.KEYCODE_VOLUME_DOWN, "第3章 城门");
		turn(KeyEvent.KEYCODE_VOLUME_UP, "第2章 茶馆");
		act.onBackPressed();
		// The test polls until the stored online progress for sq2002 is 33 before reopening.
		Backend.until(() -> DBHelper.getInstance().queryOnlineBookPro("sq2002") == 33);
		// from the shelf again: it opens where the reading stopped
		open(intent);
		assertTrue(page().getPageText().startsWith("第2章 茶馆"));
	}
}
