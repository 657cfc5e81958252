/*
 * Robolectric tests of account flows against the stub server: logging in through the login page,
 * rejected input, registering, viewing a profile, editing one's own profile and logging out. Each
 * test resets app state, takes a fresh host activity and registers heard for login-state events,
 * so nothing carries over between tests. Pages are reached as the app reaches them, by calling a
 * SwitchPage method and building the activity that call started. Server answers are awaited with
 * Backend.waitFor because the requests finish asynchronously.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.App.started;
import static testsupport.App.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.garrenor.lib.AppUtils;
import com.garrenor.yuexinba.circle.PersonTimeline;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import testsupport.App;
import testsupport.Backend;

/** Log in and out, register, a user's profile page, editing one's own profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	private StubServer server;
	private Activity host;
	/**
	 * Collects login-state events. It stays empty after failed logins and reads [logout] after a
	 * logout.
	 */
	private final ArrayList<String> heard = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
		App.reset();
		host = App.host();
		App.listenToLogins(heard);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Starts the login page from the host and builds the activity that the call started.
	 */
	private Login loginPage() {
		SwitchPage.goLoginActivity(host);
		return App.follow(Login.class);
	}

	/**
	 * Fills both fields before tapping, so the page sees the values exactly as given, empty
	 * strings included.
	 */
	private static void submit(Login page, int button, String account, String password) {
		((EditText) page.findViewById(R.id.login_account)).setText(account);
		((EditText) page.findViewById(R.id.login_password)).setText(password);
		page.findViewById(button).performClick();
	}

	/**
	 * Resolves the string resource once, then waits until the latest tip is exactly that text.
	 */
	private static void waitToast(int resId) {
		String text = RuntimeEnvironment.getApplication().getString(resId);
		Backend.waitFor(() -> text.equals(App.tip()));
	}

	@Test
	public void loginStoresProfileAndBroadcasts() {
		Login page = loginPage();
		// reader1 with pass1 logs in, and the page finishes once the profile is stored. The avatar
		// is kept as the server's plain value "3".
		submit(page, R.id.login_custom, "reader1", "pass1");
		Backend.waitFor(() -> page.isFinishing());
		assertTrue(AppUtils.isLogined());
		assertEquals("reader1", AppUtils.getAccount());
		assertEquals("书虫小明", AppUtils.getNickName());
		assertEquals("3", AppUtils.getAvatarUrl());
		assertEquals("楚留香传奇", AppUtils.getFavNovel());
		// The first broadcast the app sends is the login broadcast.
		assertEquals("com.action.logined.broadcast",
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void badInputKeepsThePageLoggedOut() {
		Login page = loginPage();
		submit(page, R.id.login_custom, "reader1", "wrong");
		// Wrong password, unknown account, empty account and empty password each give a different
		// tip, so each wait can only pass on the new message.
		waitToast(R.string.login_failed2);
		submit(page, R.id.login_custom, "nobody", "x");
		waitToast(R.string.login_failed1);
		submit(page, R.id.login_custom, "", "pass1");
		waitToast(R.string.account_not_input);
		submit(page, R.id.login_custom, "reader1", "");
		waitToast(R.string.password_not_input);
		assertFalse(AppUtils.isLogined());
		assertFalse(page.isFinishing());
		assertTrue(heard.isEmpty());
	}

	@Test
	public void registerThenLogin() {
		Login page = loginPage();
		submit(page, R.id.login_register, "newbie", "pw");
		waitToast(R.string.register_suc);
		// A second registration of the same name is refused, and the first password is the one
		// that logs in.
		submit(page, R.id.login_register, "newbie", "pw2");
		waitToast(R.string.register_taken);
		submit(page, R.id.login_custom, "newbie", "pw");
		Backend.waitFor(() -> AppUtils.isLogined());
		assertEquals("newbie", AppUtils.getAccount());
	}

	/**
	 * Opens a profile and waits for the motto to fill in, which shows the server's answer has been
	 * applied.
	 */
	private Personinfo profile(String account, boolean showChat) {
		SwitchPage.gotoPersonInfo(host, account, "", showChat);
		Personinfo page = App.follow(Personinfo.class);
		Backend.waitFor(() -> text(page, R.id.motto_content_tv).length() > 0);
		return page;
	}

	@Test
	public void profilePageShowsTheServersDataAndLinks() {
		App.login("reader1", "书虫小明");
		Personinfo page = profile("reader2", true);
		assertEquals("小红", text(page, R.id.nickname_tv));
		assertEquals("一日不读书", text(page, R.id.motto_content_tv));
		assertEquals("女", text(page, R.id.sexy_tv));
		assertEquals("三毛", text(page, R.id.favourit_author_content_tv));
		// The message button starts a chat with the viewed account, and the last-feed row opens
		// that user's timeline.
		page.findViewById(R.id.send_mes_btn).performClick();
		assertEquals("reader2", started(ChattingActivity.class).getStringExtra("account"));
		page.findViewById(R.id.layout_last_feed).performClick();
		started(PersonTimeline.class);
		// 自己的资料页、从聊天页来的资料页不显示“发消息”
		Personinfo own = profile("reader1", true);
		// Opening the next profile finishes the earlier page, and one's own profile hides the
		// message button even when showChat is true.
		assertTrue(page.isFinishing());
		assertEquals(android.view.View.GONE, own.findViewById(R.id.send_mes_btn).getVisibility());
	}

	@Test
	public void editProfileSavesEverywhereAndLogoutClears() {
		App.login("reader1", "书虫小明");
		// The same intent is reused later to build a second editor after logging in again.
		Intent intent = new Intent(host, EditPersonInfo.class).putExtra("account", "reader1").putExtra("fromSet", true);
		EditPersonInfo edit = Robolectric.buildActivity(EditPersonInfo.class, intent).setup().get();
		Backend.waitFor(() -> "书虫小明".equals(text(edit, R.id.nickname_tv)));
		edit.findViewById(R.id.layout_nickname).performClick();
		// The nickname row opens an AlertDialog whose custom view is the EditText itself.
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dlg).getView()).setText("新名字");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// 选系统头像 5
		edit.findViewById(R.id.layout_avatar).performClick();
		// Item 0 of the avatar menu starts SystemAvatar for a result. The test builds that
		// activity from the same intent, taps grid position 5 and hands its result code and intent
		// back to the editor, as the platform would.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		SystemAvatar avatars = Robolectric.buildActivity(SystemAvatar.class, pick).setup().get();
		GridView grid = avatars.findViewById(R.id.grid);
		grid.performItemClick(null, 5, 5);
		shadowOf(edit).receiveResult(pick, shadowOf(avatars).getResultCode(), shadowOf(avatars).getResultIntent());
		// Saving sends every field: the server then holds the new nickname, avatar "5" and the
		// unchanged favourite author, and the local profile matches.
		edit.findViewById(R.id.titlebar_btn_save).performClick();
		Backend.waitFor(() -> edit.isFinishing());
		assertEquals("新名字", server.accounts.get("reader1").get("nickname"));
		assertEquals("5", server.accounts.get("reader1").get("avatar_url"));
		assertEquals("古龙", server.accounts.get("reader1").get("fav_author"));
		assertEquals("新名字", AppUtils.getNickName());
		assertEquals("5", AppUtils.getAvatarUrl());
		// Viewing reader1 as reader2 shows the new nickname coming from the server.
		App.login("reader2", "小红");
		assertEquals("新名字", text(profile("reader1", true), R.id.nickname_tv));

		App.login("reader1", "新名字");
		EditPersonInfo edit2 = Robolectric.buildActivity(EditPersonInfo.class, intent).setup().get();
		edit2.findViewById(R.id.btn_login_out).performClick();
		// The logout button opens a confirm dialog whose second row confirms it; the logout then
		// shows up in heard.
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_menu2).performClick();
		assertFalse(AppUtils.isLogined());
		assertEquals("[logout]", heard.toString());
	}
}
