/*
 * Robolectric tests that drive the feed activity against a stub server, which is started before
 * each test and stopped after it, with App state reset in between. The static helpers read the
 * feed back out of the pull-to-refresh list's wrapped adapter. They also bind single rows, tap a
 * row's popup and type into the shared emoticon input. likers and replies read the item
 * NewthingModel returns, so a test can compare what the screen shows with the state its requests
 * produced. Tests that need a user log in before opening the feed. All waiting goes through
 * Backend so background requests and the main looper both advance.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrenor.data.NewThingsItem;
import com.garrenor.data.NewthingModel;
import com.garrenor.data.UserInfo;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.DataCache;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.yuexinba.circle.CircleMsgManager;
import com.garrenor.yuexinba.circle.PersonTimeline;
import com.garrenor.yuexinba.login.LoginManager;
import com.garrenor.ui.NickNameSpan;
import com.garrenor.ui.PullToRefreshListView;
import com.garrenor.ui.UnRollListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import testsupport.App;
import testsupport.Backend;

/** The feed: loading and paging, like, comment and reply, delete, publish. */
@RunWith(RobolectricTestRunner.class)
public class NewThingsTest {
	/**
	 * Tests that stop the server to force a failure start a new one and store it here, so tearDown
	 * stops the instance that is still running.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
		App.reset();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	public static ListView list(Activity act) {
		// The wrapper holds the real ListView, so header and footer rows show up through a
		// HeaderViewListAdapter, which the helpers below unwrap.
		return ((PullToRefreshListView) act.findViewById(R.id.layout_list)).getRefreshableView();
	}

	public static List<NewThingsItem> items(Activity act) {
		HeaderViewListAdapter hva = (HeaderViewListAdapter) list(act).getAdapter();
		List<NewThingsItem> items = new ArrayList<NewThingsItem>();
		// The null check lets waitFor conditions poll before the adapter exists; they get an empty
		// list instead of an exception.
		for (int i = 0; hva != null && i < hva.getWrappedAdapter().getCount(); i++) {
			Object item = hva.getWrappedAdapter().getItem(i);
			// Null items are skipped, which drops the empty-feed row that
			// emptyFeedShowsTheEmptyRow reads directly from the adapter.
			if (item != null) {
				items.add((NewThingsItem) item);
			}
		}
		return items;
	}

	public static List<String> contents(Activity act) {
		List<String> contents = new ArrayList<String>();
		for (NewThingsItem item : items(act)) {
			contents.add(item.getContent());
		}
		return contents;
	}

	/**
	 * Returns -1 when the id is not in the feed; row() and items().get() do not guard against it,
	 * so callers pass ids they know are loaded.
	 */
	public static int indexOf(Activity act, String id) {
		List<NewThingsItem> items = items(act);
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getId().equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/** The row of a data item as the list binds it. */
	public static View row(Activity act, String id) {
		// A fresh view is bound with a null convertView instead of reading an on-screen child, so
		// a row can be reached even if the list has not laid it out. Clicks on it work only
		// because getView wires the listeners itself.
		HeaderViewListAdapter hva = (HeaderViewListAdapter) list(act).getAdapter();
		return hva.getWrappedAdapter().getView(indexOf(act, id), null, list(act));
	}

	/** Taps the row's reply icon, then like or write in the popup. */
	public static void popup(Activity act, String id, int button) {
		row(act, id).findViewById(R.id.reply).performClick();
		// Assumes the most recent popup window of the application is the one the reply icon just
		// opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(button).performClick();
		// Gives the like or write action time to run and start its request before the caller
		// asserts.
		Backend.idle(400);
	}

	public static void send(Activity act, String text) {
		// The input is shared by all rows; whichever post or reply was tapped last decides where
		// the text goes.
		View input = act.findViewById(R.id.emoticon_input_view);
		((EditText) input.findViewById(R.id.chatting_content_et)).setText(text);
		input.findViewById(R.id.chatting_send_btn).performClick();
	}

	public static List<String> likers(String id) {
		List<String> accounts = new ArrayList<String>();
		// A null liker list counts as no likers. The tests poll this with waitFor until a like
		// request has taken effect.
		for (UserInfo u : NewthingModel.getFeedInfo(id).likerList == null ? new ArrayList<UserInfo>()
				: NewthingModel.getFeedInfo(id).likerList) {
			accounts.add(u.getAccount());
		}
		return accounts;
	}

	public static List<String> replies(String id) {
		List<String> replies = new ArrayList<String>();
		// Unlike likers, the item itself must exist here. Each reply becomes
		// "sender>receiver:content" with an empty receiver for a plain comment. For example,
		// reader1 commenting "写得好" gives "reader1>:写得好", and answering yuexinbamei gives
		// "reader1>yuexinbamei:谢谢推荐".
		NewThingsItem item = NewthingModel.getFeedInfo(id);
		for (int i = 0; item.replyList != null && i < item.replyList.size(); i++) {
			NewThingsItem.ReplyItem r = item.replyList.get(i);
			replies.add(r.sender.getAccount() + ">" + (r.receiver == null ? "" : r.receiver.getAccount()) + ":" + r.content);
		}
		return replies;
	}

	static NewThings openFeed() {
		NewThings act = App.start(NewThings.class);
		// Twelve is the number of posts the stub server's feed starts with. Tests that add posts
		// first wait for their own count instead.
		Backend.waitFor(() -> contents(act).size() == 12);
		return act;
	}

	/** Posts n texts as an account: "第0条", "第1条", … */
	public static void post(String account, int n) {
		// Posts are sent in order, so the newest is 第(n-1)条. For example, n = 9 puts 第8条 at the
		// top of the feed.
		for (int i = 0; i < n; i++) {
			Map<String, String> post = new HashMap<String, String>();
			post.put("account", account);
			post.put("content", "第" + i + "条");
			HttpRequest.sendPOSTRequestStr(Config.REQUEST_URL + "post_newthing.php", post, 1);
		}
	}

	@Test
	public void cachedPageThenNewestThenNewerAndOlderPages() throws Exception {
		// The cache is seeded before the activity starts, so the first thing shown is this cached
		// item, before any page arrives from the network.
		DataCache.getInstance().put("new_thing_cache_key", "[{\"id\":\"5\",\"account\":\"reader1\",\"avatar\":\"1\","
				+ "\"avatar_url\":\"3\",\"nickname\":\"书虫小明\",\"content\":\"缓存里的一条\",\"from\":\"发表状态\"}]");
		post("reader2", 9);
		NewThings act = App.start(NewThings.class);
		Backend.waitFor(() -> contents(act).contains("缓存里的一条"));
		// The server now holds 12 + 9 = 21 posts, and the first network page replaces the cached
		// one with 20 of them, newest first.
		Backend.until(() -> contents(act).size() == 20);
		assertEquals("第8条", contents(act).get(0));

		// After one more post, the pull-down loads only the newer post: 21 rows, with 第0条 on top.
		post("reader2", 1);
		((PullToRefreshListView) act.findViewById(R.id.layout_list)).pullDownToRefresh();
		Backend.waitFor(() -> contents(act).size() == 21);
		assertEquals("第0条", contents(act).get(0));

		ListView list = list(act);
		// The footer is the last adapter row. The same view is re-read on each poll, while each
		// scroll to the end asks for an older page, until it reports no more data.
		View footer = App.row(list, list.getAdapter().getCount() - 1);
		Backend.waitFor(() -> {
			App.scrollToEnd(list);
			return act.getString(R.string.no_more_data).equals(App.text(footer, R.id.refresh_list_footer_text));
		});
		// All 22 posts are now loaded, and the oldest is the server's welcome post.
		assertEquals(22, contents(act).size());
		assertEquals("欢迎来到书吧新鲜事，说说你在读什么书吧/smile52", contents(act).get(21));
	}

	@Test
	public void pullingUpAtTheEndLeavesTheFeedFree() {
		NewThings act = openFeed();
		PullToRefreshListView pull = (PullToRefreshListView) act.findViewById(R.id.layout_list);
		// Puts the end of the list in view so the upward drag starts a pull-up rather than a
		// scroll.
		list(act).setSelection(list(act).getAdapter().getCount() - 2);
		Backend.idle(100);
		long t = SystemClock.uptimeMillis();
		// One down event, moves every 50 px from 350 to -200, then up, all with the same
		// timestamp. A scrollY of 0 after release means the wrapper is not left offset.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
		for (int y = 350; y >= -200; y -= 50) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, -200, 0));
		assertEquals(0, pull.getScrollY());
	}

	@Test
	public void likeAndUnlikeChangeLikersHereAndOnServer() {
		App.login("reader1", "书虫小明");
		NewThings act = openFeed();
		// The item is fetched once; isLiked is read on that object after each tap, so the flip
		// must happen on the shown item and not on a copy.
		NewThingsItem item = items(act).get(indexOf(act, "10"));
		popup(act, "10", R.id.like);
		// The local state flips at once, while the server's liker list is only awaited.
		assertTrue(item.isLiked());
		Backend.waitFor(() -> likers("10").contains("reader1"));
		popup(act, "10", R.id.like);
		assertFalse(item.isLiked());
		Backend.waitFor(() -> !likers("10").contains("reader1"));

		// Once logged out, a like tap must open Login and leave the likers unchanged.
		AppUtils.setLoginState(0);
		popup(act, "10", R.id.like);
		App.started(Login.class);
		assertFalse(likers("10").contains("reader1"));
	}

	@Test
	public void commentReplyResendAndDeleteOwnReplyOnly() throws Exception {
		App.login("reader1", "书虫小明");
		NewThings act = openFeed();
		popup(act, "10", R.id.write);
		send(act, "写得好");
		Backend.waitFor(() -> replies("10").contains("reader1>:写得好"));

		// 点吧妹的回复，回复她
		((UnRollListView) row(act, "6").findViewById(R.id.ll_comment)).getChildAt(0).performClick();
		View input = act.findViewById(R.id.emoticon_input_view);
		assertEquals("回复吧妹:", ((EditText) input.findViewById(R.id.chatting_content_et)).getHint().toString());
		send(act, "谢谢推荐");
		Backend.waitFor(() -> replies("6").contains("reader1>yuexinbamei:谢谢推荐"));
		// 回复里的昵称打开此人的时间线
		TextView reply = (TextView) ((UnRollListView) row(act, "6").findViewById(R.id.ll_comment)).getChildAt(0)
				.findViewById(R.id.content);
		((Spanned) reply.getText()).getSpans(0, reply.length(), NickNameSpan.class)[0].onClick(reply);
		assertEquals("yuexinbamei", App.started(PersonTimeline.class).getStringExtra(PersonTimeline.KEY_ACCOUNT));

		// 发送失败：出错图标，点它重发
		server.stop();
		popup(act, "10", R.id.write);
		send(act, "再说一句");
		// Index 1 of the reply list, because the comment sent at the start of the test sits at
		// index 0.
		NewThingsItem item = items(act).get(indexOf(act, "10"));
		// 3 is the state in which the row shows its error icon, and 2 the state after the resend
		// succeeds.
		Backend.waitFor(() -> item.replyList.get(1).state == 3);
		View failed = ((UnRollListView) row(act, "10").findViewById(R.id.ll_comment)).getChildAt(1);
		assertEquals(View.VISIBLE, failed.findViewById(R.id.error_iv).getVisibility());
		// The server must be back, and stored in the field, before the icon is clicked, or the
		// resend fails again.
		server = Backend.start();
		failed.findViewById(R.id.error_iv).performClick();
		Backend.waitFor(() -> item.replyList.get(1).state == 2);
		assertTrue(replies("10").contains("reader1>:再说一句"));

		// 长按自己的回复可删，别人的不行
		assertFalse(((UnRollListView) row(act, "6").findViewById(R.id.ll_comment)).getChildAt(0).performLongClick());
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(((UnRollListView) row(act, "3").findViewById(R.id.ll_comment)).getChildAt(0).performLongClick());
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		Backend.waitFor(() -> replies("3").isEmpty());
		assertTrue(items(act).get(indexOf(act, "3")).replyList.isEmpty());
	}

	@Test
	public void deleteOwnPostOnly() {
		App.login("reader1", "书虫小明");
		NewThings act = openFeed();
		// Post 10 is not reader1's, so its delete control stays hidden; post 11 is reader1's.
		assertEquals(View.INVISIBLE, row(act, "10").findViewById(R.id.del_tv).getVisibility());
		row(act, "11").findViewById(R.id.del_tv).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		// The row leaves the list at once, before the server confirms. The waits below check that
		// the server removed 11 and kept 10.
		assertEquals(-1, indexOf(act, "11"));
		Backend.waitFor(() -> NewthingModel.getFeedInfo("11") == null);
		assertTrue(NewthingModel.getFeedInfo("10") != null);
	}

	@Test
	public void publishTextAndPictureThenFeedShowsIt() throws Exception {
		App.login("reader1", "书虫小明");
		NewThings feed = openFeed();
		feed.findViewById(R.id.titlebar_btn_punlish).performClick();
		NewThingsPublish pub = App.follow(NewThingsPublish.class);
		// Publishing with no text must make no new post (the newest id stays 12), keep the page
		// open and show the tip.
		pub.findViewById(R.id.titlebar_btn_punlish).performClick();
		Backend.idle(0);
		assertEquals("12", server.feed.newestPost().get("id"));
		assertFalse(pub.isFinishing());
		assertTrue(App.tip().startsWith("亲，你还没写状态内容呢"));

		// 选图：相册把图写到给定的文件，涂鸦替身存图，再上传
		pub.findViewById(R.id.selectIv).performClick();
		Intent pick = shadowOf(pub).getNextStartedActivityForResult().intent;
		// The camera or gallery result is expected at the EXTRA_OUTPUT path. The file is written
		// there before RESULT_OK is delivered, because the page uploads whatever that file holds.
		File photo = new File(((android.net.Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		photo.getParentFile().mkdirs();
		Files.copy(new File("stubs/server/data/feed/pic1.png").toPath(), photo.toPath());
		shadowOf(pub).receiveResult(pick, Activity.RESULT_OK, new Intent());
		// The upload is done when the progress bar is hidden and the thumbnail is shown.
		Backend.waitFor(() -> pub.findViewById(R.id.upload_progressbar).getVisibility() == View.INVISIBLE
				&& pub.findViewById(R.id.thumbIv).getVisibility() == View.VISIBLE);
		((EditText) pub.findViewById(R.id.edit_content)).setText("晒一张图");
		pub.findViewById(R.id.titlebar_btn_punlish).performClick();
		Backend.waitFor(() -> "晒一张图".equals(server.feed.newestPost().get("content")));
		String img = (String) server.feed.newestPost().get("img_url");
		// The server stored an image URL under the upload folder. The feed must show that same URL
		// on its new top item and cache the bitmap.
		assertTrue(img, img.startsWith(server.fileUrl("feed/upload")));
		Backend.waitFor(() -> contents(feed).get(0).equals("晒一张图"));
		assertEquals(img, items(feed).get(0).imgUrl);
		Backend.waitFor(() -> ImageDownLoader.getInstance().getBitmapFromMemCache(img) != null);
	}

	@Test
	public void emptyFeedShowsTheEmptyRow() {
		// Each of the 12 posts is deleted through the server using its own account, read from
		// NewthingModel before the feed opens.
		for (int id = 1; id <= 12; id++) {
			NewThingsItem item = NewthingModel.getFeedInfo("" + id);
			HttpRequest.getResultForHttpGet(Config.REQUEST_URL + "newthing_del.php?id=" + id + "&account=" + item.getAccount(), 1);
		}
		NewThings act = App.start(NewThings.class);
		// 空的一页到了之后才预取下一页
		Backend.waitFor(() -> !"failed".equals(FsCache.hasValidCacheData(UrlBuilder.getNewThingsUrl("2147483647", "down"), 0)));
		// The wrapped adapter then holds exactly one null item, the empty row, which items() would
		// hide.
		HeaderViewListAdapter hva = (HeaderViewListAdapter) list(act).getAdapter();
		assertEquals(1, hva.getWrappedAdapter().getCount());
		assertNull(hva.getWrappedAdapter().getItem(0));
	}

	@Test
	public void refreshNoticeShowsNewCountAndFailure() throws Exception {
		NewThings act = openFeed();
		TextView notice = (TextView) act.findViewById(R.id.notify_view);
		PullToRefreshListView pull = (PullToRefreshListView) act.findViewById(R.id.layout_list);
		post("reader2", 2);
		pull.pullDownToRefresh();
		Backend.waitFor(() -> contents(act).size() == 14);
		// Two new posts since the last load give a notice counting 2 and 14 rows in total.
		assertEquals("2条新动态", notice.getText().toString());
		assertEquals(View.VISIBLE, notice.getVisibility());
		Backend.idle(1000);
		server.stop();
		// With the server down, a refresh replaces the notice with the failure text and keeps it
		// visible.
		pull.pullDownToRefresh();
		Backend.waitFor(() -> "刷新失败，请重试".equals(notice.getText().toString()));
		assertEquals(View.VISIBLE, notice.getVisibility());
		// Restarted so that tearDown has a running server to stop.
		server = Backend.start();
	}

	@Test
	public void destroyedFeedHearsNoMoreLoginsOrMessages() {
		App.login("reader1", "书虫小明");
		ActivityController<NewThings> c = Robolectric.buildActivity(NewThings.class).setup();
		NewThings act = c.get();
		Backend.waitFor(() -> contents(act).size() == 12);
		TextView nickname = (TextView) act.findViewById(R.id.tv_user_name);
		View tips = act.findViewById(R.id.layout_msg_tips);
		// The activity is fully destroyed before the events that it must no longer react to.
		c.pause().stop().destroy();
		// Made visible by hand, so that a listener still attached from the activity would have
		// something to hide.
		tips.setVisibility(View.VISIBLE);
		int[] unread = { -1 };
		// A listener of the test's own proves that the message event was dispatched. The idle that
		// follows lets any other listener run too.
		CircleMsgManager.OnMsgReceivedListener l = num -> unread[0] = num;
		CircleMsgManager.getInstance().register(l);
		CircleMsgManager.getInstance().setMsgReaded();
		LoginManager.getInstance().logout();
		Backend.waitFor(() -> unread[0] == 0);
		Backend.idle(100);
		// Removed from the shared manager so it does not outlive this test.
		CircleMsgManager.getInstance().unregister(l);
		// The tips stay visible and the nickname is unchanged, so the destroyed activity reacted
		// neither to the message event nor to the logout.
		assertEquals(View.VISIBLE, tips.getVisibility());
		assertEquals("书虫小明", nickname.getText().toString());
	}

}
