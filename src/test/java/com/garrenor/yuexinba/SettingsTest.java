/*
 * Robolectric tests that open Main, switch to the fourth bottom tab and click its settings rows.
 * They check the page each row starts, the values AppUtils and Config keep, the text the rows show
 * and what the stub server received. openSettings keeps the activity controller so a test can
 * pause and resume Main. After every click, click runs 100 ms of Backend so the row's work can
 * finish. window and ok read back whatever popup or dialog was added last. Each test starts its
 * own server, and tearDown stops it.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.App.started;
import static testsupport.App.text;
import static testsupport.App.tipped;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrenor.ad.MyAdManager;
import com.garrenor.lib.ApkDownloadManager;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.FileUtils;
import com.garrenor.yuexinba.message.MessageDBHelper;
import com.garrenor.yuexinba.read.ReadActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import testsupport.App;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private StubServer server;
	/**
	 * Both set by openSettings, which every test that uses click must call first.
	 */
	private Main main;
	private org.robolectric.android.controller.ActivityController<Main> controller;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void openSettings() {
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		// The fourth bottom tab holds the settings rows that click() targets on Main itself.
		main.findViewById(R.id.layout_bottom_tab4).performClick();
		Backend.run(100);
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		Backend.run(100);
	}

	/** The window opened last (a popup or dialog). */
	private static View window() {
		List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
		// The last window added is taken as the popup or dialog just opened; with no window open,
		// get(-1) throws.
		return views.get(views.size() - 1);
	}

	/** The popup's OK, shown whole: its label and padding fit in it. */
	private static View ok() {
		TextView ok = (TextView) window().findViewById(R.id.ok);
		// For example, a 40 px text layout with 10 px of padding above and below needs a button at
		// least 60 px tall, or the label is clipped.
		assertTrue(ok.getHeight() >= ok.getLayout().getHeight() + ok.getTotalPaddingTop() + ok.getTotalPaddingBottom());
		return ok;
	}

	@Test
	public void profileHistoryAndInstructionRowsOpenTheirPages() {
		openSettings();
		// With nobody logged in, the profile row opens Login; after the login below, it opens
		// EditPersonInfo with the account.
		click(R.id.layout_perinfo);
		started(Login.class);
		click(R.id.layout_history);
		started(ReadHistoryActivity.class);
		click(R.id.layout_direction);
		assertEquals(4, started(ReadActivity.class).getIntExtra("route", 0));
		App.login("reader1", "书虫小明");
		android.widget.ImageView avatar = (android.widget.ImageView) main.findViewById(R.id.avatar_iv);
		android.graphics.drawable.Drawable before = avatar.getDrawable();
		controller.pause().resume(); // the avatar follows on return
		// Comparing by reference: resuming must set a new drawable for the logged-in user.
		assertFalse(before == avatar.getDrawable());
		click(R.id.layout_perinfo);
		assertEquals("reader1", started(EditPersonInfo.class).getStringExtra("account"));
	}

	/** Main hears the login page's broadcast and announces the login once; a logout reports the account that left. */
	@Test
	public void loginAnnouncedOnceAndLogoutReportsTheAccount() {
		// Reset before listening, so that the list only records the login this test makes.
		App.reset();
		List<String> heard = new ArrayList<String>();
		App.listenToLogins(heard);
		openSettings();
		Backend.until(() -> main.findViewById(R.id.last_contact_lv) != null); // Main's delayed start
		click(R.id.layout_perinfo);
		Login login = App.follow(Login.class);
		((EditText) login.findViewById(R.id.login_account)).setText("reader1");
		((EditText) login.findViewById(R.id.login_password)).setText("pass1");
		login.findViewById(R.id.login_custom).performClick();
		Backend.waitFor(() -> server.start.online.contains("reader1"));
		// Exactly one login is recorded, although Main and the login page both take part in it.
		assertEquals("[login]", heard.toString());
		click(R.id.layout_perinfo);
		App.follow(EditPersonInfo.class).findViewById(R.id.btn_login_out).performClick();
		// The second menu entry of the dialog confirms the logout, after which the server no
		// longer lists reader1 as online.
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_menu2).performClick();
		Backend.waitFor(() -> !server.start.online.contains("reader1"));
	}

	@Test
	public void messageSoundIsPreviewedChosenAndShown() {
		List<ShadowMediaPlayer> played = new ArrayList<ShadowMediaPlayer>();
		// Every sound source gets a 500 ms duration so that the preview player can reach STARTED;
		// the create listener records every player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
		openSettings();
		click(R.id.layout_mes_voice);
		View popup = window();
		ListView list = popup.findViewById(R.id.dialog_content_lv);
		// Tapping entry 3 only previews it. The saved sound stays 1 until OK, and then both the
		// preference and Config.mes_voice become 3.
		list.performItemClick(null, 3, 3);
		Backend.run(100);
		assertEquals(1, played.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, played.get(0).getState());
		assertEquals(1, AppUtils.getMesSound()); // not saved before OK
		popup.findViewById(R.id.btn_ok).performClick();
		assertEquals(3, AppUtils.getMesSound());
		assertEquals(3, Config.mes_voice);
		assertEquals(main.getResources().getStringArray(R.array.mes_voice)[3], text(main, R.id.message_voice_tv));
	}

	/** Each choice is saved and shown; OK without a tap keeps what was saved (the pending choice starts from it). */
	@Test
	public void launchStyleAndTipChoicesAreSavedAndShown() {
		// Both tips start off, so that the OK-without-tap rounds below have a known value to keep.
		AppUtils.setHealthTip(false);
		AppUtils.setMesTip(false);
		openSettings();
		click(R.id.layout_launch_stype);
		// The female option stores launch style 1, which the row shows as launch_jindian.
		window().findViewById(R.id.layout_female).performClick();
		ok().performClick();
		assertEquals(1, AppUtils.getLaunchSplashStyle());
		assertEquals(main.getString(R.string.launch_jindian), text(main, R.id.launch_style_tv));
		for (int row : new int[] { R.id.layout_helath_tip, R.id.layout_mes_tip }) {
			click(row);
			ok().performClick();
		}
		assertFalse(AppUtils.getHealthTip());
		assertFalse(AppUtils.getMesTip());
		click(R.id.layout_helath_tip);
		// The male option switches the tip on, in the preference, in Config and in the row; the
		// message tip row stays off.
		window().findViewById(R.id.layout_male).performClick();
		ok().performClick();
		assertTrue(AppUtils.getHealthTip());
		assertTrue(Config.health_tip);
		assertEquals(main.getString(R.string.on), text(main, R.id.health_tip_tv));
		assertEquals(main.getString(R.string.off), text(main, R.id.mes_tip_tv));
		// the next start follows the classic launch style
		assertEquals(View.VISIBLE, App.start(Main.class).findViewById(R.id.flash).getVisibility());
	}

	@Test
	public void aboutShowsTheVersionAndFeedbackIsSentToTheServer() {
		openSettings();
		click(R.id.layout_about);
		About about = App.follow(About.class);
		// The About page's version text includes Config's version name.
		assertTrue(text(about, R.id.current_version_tv).contains(Config.getVerName()));
		click(R.id.layout_feedback);
		Feedback feedback = App.follow(Feedback.class);
		// An empty message is refused with the hint tip. With text, the page finishes and the
		// server records the content.
		feedback.findViewById(R.id.send_mes_btn).performClick();
		Backend.run(100);
		assertTrue(tipped(feedback.getString(R.string.hint_feedback)));
		((EditText) feedback.findViewById(R.id.feedbackmessage)).setText("希望多些武侠书");
		feedback.findViewById(R.id.send_mes_btn).performClick();
		Backend.waitFor(() -> feedback.isFinishing());
		assertEquals("希望多些武侠书", server.settings.feedbacks().get(0).get("content"));
	}

	@Test
	public void shareOpensTheChooserWithTheShareText() {
		openSettings();
		click(R.id.layout_share);
		Intent chooser = App.next();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the share intent, whose text starts with share_content and ends with
		// the ad share URL.
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.startsWith(main.getString(R.string.share_content)));
		assertTrue(text.endsWith(MyAdManager.getAdShareUrl()));
	}

	@Test
	public void versionRowOffersTheNewerVersionAndDownloadsIt() {
		openSettings();
		// The stub server's default version is newer than the app's, so the row announces an
		// update once the check returns.
		Backend.waitFor(() -> text(main, R.id.current_version_tv).equals("有新版本"));
		click(R.id.layout_version_update);
		Backend.run(100);
		Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		Backend.run(100);
		DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
		// OK in the update dialog enqueues one system download, for the server's apk URL.
		assertEquals(1, shadowOf(dm).getRequestCount());
		assertEquals(server.fileUrl("yuexinba.apk"), shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
	}

	/** A finished update whose file was deleted since is downloaded again. */
	@Test
	public void finishedUpdateWhoseFileIsGoneIsDownloadedAgain() throws Exception {
		// a fresh manager, as in a new process: an earlier test's poll died with its looper
		ReflectionHelpers.setStaticField(ApkDownloadManager.class, "_instance", null);
		// Nothing ever writes the file at path, so when the first request is marked successful the
		// update counts as finished with its file gone.
		DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
		String url = server.baseUrl() + "again.apk";
		String path = FileUtils.getCommonRootDir() + "again.apk";
		ApkDownloadManager.getInstance().start(url, "新版本", path);
		shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		Backend.run(1100); // the next poll sees it finished
		ApkDownloadManager.getInstance().start(url, "新版本", path);
		// The second start must enqueue a new request rather than treat the update as done.
		assertEquals(2, shadowOf(dm).getRequestCount());
	}

	@Test
	public void versionRowSaysLatestOrThatTheCheckFailed() {
		// Equal version codes make the check report that the app is current. After the server
		// stops, the same row reports that the check failed.
		server.settings.versionCode = Config.getAppver();
		openSettings();
		click(R.id.layout_version_update);
		Backend.waitFor(() -> tipped(main.getString(R.string.update_check_last)));
		server.stop();
		click(R.id.layout_version_update);
		Backend.waitFor(() -> tipped(main.getString(R.string.update_check_failed)));
	}

	@Test
	public void clearCacheKeepsShelfBooksAndClearChatAsksFirst() throws Exception {
		// Two book folders; only sq0002 gets a shelf row, so clearing the cache must delete
		// sq0001's text and keep sq0002's.
		File gone = new File(FileUtils.getTxtDir() + "sq0001/1.txt");
		File kept = new File(FileUtils.getTxtDir() + "sq0002/1.txt");
		gone.getParentFile().mkdirs();
		kept.getParentFile().mkdirs();
		java.nio.file.Files.write(gone.toPath(), new byte[1]);
		java.nio.file.Files.write(kept.toPath(), new byte[1]);
		android.content.ContentValues row = new android.content.ContentValues();
		row.put("bookid", "sq0002");
		DBHelper.getInstance().insertShelf(row);
		openSettings();
		click(R.id.layout_clear_cache);
		Backend.waitFor(() -> text(main, R.id.cache_extra_tv).equals("清除成功"));
		assertFalse(gone.exists());
		assertTrue(kept.exists());

		// a cleared chat reloads the friends page's contacts: Main builds that page in its delayed start
		Backend.until(() -> main.findViewById(R.id.last_contact_lv) != null);
		click(R.id.layout_clear_chat_log);
		// Without a login, the row only shows a tip.
		assertTrue(tipped("没有登录"));
		App.login("reader1", "书虫小明");
		ChatTest.storeHello();
		click(R.id.layout_clear_chat_log);
		// After login the row asks first: the stored messages survive until OK is pressed in the
		// dialog it opens.
		assertFalse(MessageDBHelper.getInstance().queryChatMsgs("reader2").isEmpty());
		window().findViewById(R.id.btn_ok).performClick();
		Backend.waitFor(() -> MessageDBHelper.getInstance().queryChatMsgs("reader2").isEmpty());
	}
}
