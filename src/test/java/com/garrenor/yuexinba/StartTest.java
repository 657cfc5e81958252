/*
 * Robolectric tests of app start and Main's top-level behaviour. Each test gets a fresh StubServer
 * from Backend.start and stops it afterwards. Time moves only through Backend.run and
 * Backend.waitFor, so scheduled work and server replies happen in a fixed order. App helpers start
 * or follow activities and read texts and toasts. Some state lives in static fields and
 * preferences, so tests that change it reset it themselves.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.App.next;
import static testsupport.App.started;
import static testsupport.App.text;
import static testsupport.App.tipped;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fima.glowpadview.GlowPadView;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.FileUtils;
import com.garrenor.yuexinba.download.DownloadService;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import testsupport.App;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Created in setUp and stopped in tearDown, so every test starts from the data Backend.start
	 * sets up.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void splashLeadsToMainOnFirstAndLaterLaunches() {
		SplashActivity splash = App.start(SplashActivity.class);
		// After 1200 ms the splash has not handed over yet (next() is null), and after 200 ms more
		// it has. The hand-over therefore falls between 1200 and 1400 ms.
		Backend.run(1200);
		assertNull(next());
		Backend.run(200);
		Main main = App.follow(Main.class);
		assertEquals(View.VISIBLE, main.findViewById(R.id.frame_shujia).getVisibility());
		// Main fetches the splash picture a second after it opens; the next launch shows it
		Backend.run(1100);
		// The picture arrives on the backend's timing rather than at a fixed tick, so the test
		// polls until the file exists.
		Backend.waitFor(() -> FileUtils.isFileExist(AppUtils.getFlashScreenPath()));
		splash = App.start(SplashActivity.class);
		assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_iv).getVisibility());
		assertEquals("读一本好书，就是和许多高尚的人谈话。", text(splash, R.id.flash_tv));
		splash.findViewById(R.id.skipBtn).performClick();
		started(Main.class);
		// the picture was seen: the splash ad is asked, has none, and Main follows
		splash = App.start(SplashActivity.class);
		assertEquals(View.GONE, splash.findViewById(R.id.splash_iv).getVisibility());
		Backend.run(100);
		started(Main.class);
		// Reads 1 after the single ad request that found no ad.
		assertEquals(1, AppUtils.getValueFromPrefrences("splash_ad_continue_fail", 0));
	}

	/** Before any page registers, or after all are gone, there is no top page. */
	@Test
	public void noTopPageWhileNoneIsRegistered() {
		// activityList is static, so activities from earlier tests could still be in it. Clearing
		// it makes the empty case certain.
		YueApplication.activityList.clear();
		assertNull(YueApplication.getTopActivity());
	}

	@Test
	public void bottomTabsSwitchAndTheShelfAddTileOpensTheBookstore() {
		Main main = App.start(Main.class);
		Backend.run(200);
		// tabs and frames pair by index. The click order 1, 2, 3, 0 visits every tab and ends back
		// on the shelf, and after each click only the matching frame may be visible.
		int[] tabs = { R.id.layout_bottom_tab1, R.id.layout_bottom_tab2, R.id.layout_bottom_tab3, R.id.layout_bottom_tab4 };
		int[] frames = { R.id.frame_shujia, R.id.frame_shucheng, R.id.frame_shuyou, R.id.frame_set };
		for (int tab : new int[] { 1, 2, 3, 0 }) {
			main.findViewById(tabs[tab]).performClick();
			Backend.run(200);
			for (int i = 0; i < 4; i++) {
				assertEquals(i == tab, main.findViewById(frames[i]).getVisibility() == View.VISIBLE);
			}
		}
		// The pager is taken as the third child of layout_bookstore, so a reordered layout breaks
		// this cast.
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) ((ViewGroup) main
				.findViewById(R.id.layout_bookstore)).getChildAt(2);
		assertEquals(4, pager.getAdapter().getCount());
		main.findViewById(R.id.layout_bookstore_tab3).performClick();
		assertEquals(2, pager.getCurrentItem());
		// Clicking the shelf's add tile must switch Main to the bookstore frame.
		main.findViewById(R.id.history_empty).performClick();
		Backend.run(200);
		assertEquals(View.VISIBLE, main.findViewById(R.id.frame_shucheng).getVisibility());
	}

	@Test
	public void friendsTabShowsOfficialAccountsNewPostsAndTheLoginPlaceholder() {
		Main main = App.start(Main.class);
		Backend.run(2200);
		// Polls both the account name and the new-post marker, so the test does not depend on
		// which reply lands first.
		Backend.waitFor(() -> text(main, R.id.tv_bage_name2).equals("吧哥(吧哥)")
				&& main.findViewById(R.id.new_thing_tip_iv).getVisibility() == View.VISIBLE);
		assertEquals("有问题找吧哥", text(main, R.id.tv_bage_motto2));
		assertTrue(text(main, R.id.new_thing_tips_tv).contains((String) server.feed.newestPost().get("content")));
		assertEquals(View.VISIBLE, main.findViewById(R.id.msg_tips_iv).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_un_contact).getVisibility());
		assertEquals(main.getString(R.string.login_to_find_surprise), text(main, R.id.un_contact_tips));
		main.findViewById(R.id.layout_new_thing).performClick();
		started(NewThings.class);
		// Opening NewThings hides the new-post marker on Main.
		assertEquals(View.GONE, main.findViewById(R.id.new_thing_tip_iv).getVisibility());
		main.findViewById(R.id.layout_friend).performClick();
		started(OnLineFriend.class);
		main.findViewById(R.id.layout_bage2).performClick();
		started(Login.class);
	}

	@Test
	public void officialAccountsAreCachedWithTheirAvatarTypeForTheNextStart() {
		// Avatar 0 differs from the default of 1 used in the poll, so the wait ends only once the
		// server value has been cached.
		server.accounts.get("yuexinbage").put("avatar", "0");
		App.start(Main.class);
		Backend.run(1100);
		Backend.waitFor(() -> AppUtils.getValueFromPrefrences("bage_avatar", 1) == 0);
		// next start with the server out of reach: the cached values stand
		AppUtils.setValueToPrefrences("server_url", "http://127.0.0.1:1/interface/");
		Config.setCgiPrefix();
		// Undoes in memory what the first start set, so the later assertion passes only if the
		// values are read back from the cache.
		Config.bage_avatar = 1;
		Config.bage_name = null;
		AppUtils.setAccount("reader1"); // (logged out) so Main doesn't reload Config from the prefs itself
		App.start(Main.class);
		Backend.run(1100);
		Backend.waitFor(() -> Config.bage_name != null);
		assertEquals(0, Config.bage_avatar);
	}

	@Test
	public void loginReportGivesTheDailyPointsAndAnUnknownAccountIsLoggedOut() {
		App.login("reader1", "书虫小明");
		Main main = App.start(Main.class);
		Backend.run(1100);
		// Formatted like the stored preday value, so the wait ends once the login report is
		// recorded for this date.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		Backend.waitFor(() -> today.equals(AppUtils.getValueFromPrefrences("preday", "")));
		Backend.run(100);
		// The server keeps points as a string, hence the comparison with "22".
		assertEquals("22", server.accounts.get("reader1").get("points"));
		assertTrue(tipped("增加2个积分"));
		Backend.waitFor(() -> "楚留香传奇".equals(AppUtils.getFavNovel())); // the profile is copied from the server
		// Switches to an account the server does not know, then rebroadcasts the login action. The
		// placeholder text returning and isLogined being false show that Main logged it out.
		AppUtils.setAccount("nobody");
		main.sendBroadcast(new Intent("com.action.logined.broadcast"));
		Backend.run(100);
		Backend.waitFor(() -> text(main, R.id.un_contact_tips).equals(main.getString(R.string.login_to_find_surprise)));
		assertFalse(AppUtils.isLogined());
	}

	@Test
	public void laterStartOffersTheUpdateAndShowsANewNotificationOnce() {
		// Marks the app as launched before, so this run counts as a later start.
		AppUtils.setAppLaunched(RuntimeEnvironment.getApplication());
		App.start(Main.class);
		Backend.run(11000);
		// 11000 ms lets the delayed dialogs appear. Each must be showing exactly once, and the
		// update dialog is matched by the server's feature text.
		Backend.waitFor(() -> dialogsShowing(server.settings.feature) == 1 && dialogsShowing("本周推荐") == 1);
		assertEquals(2, AppUtils.getNotificationID());
		// A second Main start must not add another recommendation dialog, so the count stays at 1.
		App.start(Main.class);
		Backend.run(11000);
		assertEquals(1, dialogsShowing("本周推荐"));
	}

	/**
	 * getShownDialogs also returns dialogs already dismissed, hence the isShowing check. Dialogs
	 * without a content_tv are skipped.
	 */
	private static int dialogsShowing(String text) {
		int n = 0;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			View v = d.getWindow().getDecorView().findViewById(R.id.content_tv);
			if (d.isShowing() && v != null && ((android.widget.TextView) v).getText().toString().contains(text)) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void shelfBookOpensAndClosesWithTheAnimation() {
		Main main = App.start(Main.class);
		Backend.run(200);
		// The open broadcast carries the book's margins, and the container is visible 100 ms
		// later.
		main.sendBroadcast(new Intent("com.shelf.action.page.open_close").putExtra("open", true)
				.putExtra("leftMargin", 20).putExtra("topMargin", 60));
		Backend.run(100);
		assertEquals(View.VISIBLE, main.findViewById(R.id.bookshelf_container).getVisibility());
		main.sendBroadcast(new Intent("com.shelf.action.page.open_close").putExtra("open", false));
		// 900 ms lets the closing animation finish, which leaves the container INVISIBLE rather
		// than GONE.
		Backend.run(900);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.bookshelf_container).getVisibility());
		// The last broadcast the application sent must be the shelf update.
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
		assertEquals("com.shelf.action.update.broadcast", update.getAction());
	}

	@Test
	public void backTwiceLeavesWithoutEndingTheProcessWhileADownloadRuns() throws Exception {
		Main main = App.start(Main.class);
		// The first back only shows the exit tip, and Main keeps running.
		main.onBackPressed();
		Backend.run(100);
		assertTrue(tipped(main.getString(R.string.exit_tips)));
		assertFalse(main.isFinishing());
		// Private static fields reached by reflection. The finally block resets them, so later
		// tests see no download in progress.
		Field loading = DownloadService.class.getDeclaredField("loading");
		Field closed = DownloadService.class.getDeclaredField("closed");
		loading.setAccessible(true);
		closed.setAccessible(true);
		loading.setInt(null, 1); // a running download keeps the process (no System.exit in a test)
		try {
			main.onBackPressed();
			assertTrue(main.isFinishing());
			// closed turning true shows the service was told to close after Main finished.
			Backend.waitFor(() -> {
				try {
					return closed.getBoolean(null);
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
			});
		} finally {
			loading.setInt(null, 0);
			closed.setBoolean(null, false);
		}
	}

	@Test
	public void classicLaunchOpensByTheGlowPadAndBackThenAsksFirst() {
		// Style 1 gives Main the classic flash overlay with a glow pad.
		AppUtils.setLaunchSplashStyle(1);
		Main main = App.start(Main.class);
		assertEquals(1, YueApplication.launchSplashStyle);
		ViewGroup flash = (ViewGroup) main.findViewById(R.id.flash);
		assertEquals(View.VISIBLE, flash.getVisibility());
		// The glow pad is the last child of the flash layout.
		GlowPadView pad = (GlowPadView) flash.getChildAt(flash.getChildCount() - 1);
		// A down and an up at the same point 10 ms apart make a tap. 1400 ms later the overlay is
		// gone.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
		Backend.run(1400);
		assertEquals(View.GONE, flash.getVisibility());
		Backend.run(1100);
		// Back then shows a dialog instead of finishing Main.
		main.onBackPressed();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(main.isFinishing());
	}
}
