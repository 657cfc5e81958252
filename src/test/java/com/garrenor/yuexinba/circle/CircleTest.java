/*
 * Robolectric tests of PersonTimeline, the circle message flow (CircleMsgManager, MsgListActivity,
 * MsgListAdapter) and FeedDetailActivity, run against a StubServer started per test. openTimeline
 * opens a timeline through SwitchPage and waits for the expected post count. NewThingsTest helpers
 * read items, rows, replies and likers, and post or send text. Several tests build MsgListAdapter
 * rows by hand and reuse one row for a second position. This checks that a recycled row drops the
 * first item's click and picture.
 */
package com.garrenor.yuexinba.circle;

import static com.garrenor.yuexinba.NewThingsTest.items;
import static com.garrenor.yuexinba.NewThingsTest.replies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrenor.data.NewThingsItem;
import com.garrenor.data.NewthingModel;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.Config;
import com.garrenor.lib.HttpRequest;
import com.garrenor.ui.NickNameSpan;
import com.garrenor.ui.PullToRefreshListView;
import com.garrenor.ui.UnRollListView;
import com.garrenor.yuexinba.NewThings;
import com.garrenor.yuexinba.NewThingsTest;
import com.garrenor.yuexinba.Personinfo;
import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.SwitchPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import testsupport.App;
import testsupport.Backend;

/** A person's timeline, circle messages, the feed detail they open. */
@RunWith(RobolectricTestRunner.class)
public class CircleTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
		// Runs after the server has started, so each test begins from App's reset state against
		// fresh data.
		App.reset();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Waits for exactly the given number of posts, so callers know the first page is in. The other
	 * arguments are passed as fixed values.
	 */
	private static PersonTimeline openTimeline(String account, int posts) {
		SwitchPage.goPersonTimeLine(App.host(), account, account, 1, "8", true);
		PersonTimeline tl = App.follow(PersonTimeline.class);
		Backend.waitFor(() -> items(tl).size() == posts);
		return tl;
	}

	@Test
	public void timelineShowsOnlyThatPersonAndNicknamesOpenPages() {
		App.login("reader1", "书虫小明");
		// The server starts with 4 posts by reader2.
		PersonTimeline tl = openTimeline("reader2", 4);
		for (NewThingsItem item : items(tl)) {
			assertEquals("reader2", item.getAccount());
		}
		// 点赞人的昵称打开他的时间线
		NewThingsItem first = items(tl).get(0);
		// formatLikerList fills likeUserListBuilder. Its first NickNameSpan is clicked directly
		// with a null view, as a tap on the first liker's name would.
		first.formatLikerList();
		first.likeUserListBuilder.getSpans(0, first.likeUserListBuilder.length(), NickNameSpan.class)[0].onClick(null);
		assertEquals("reader1", App.started(PersonTimeline.class).getStringExtra("account"));
		// 回复里的昵称走页面自己的回调：打开此人的资料页
		TextView reply = (TextView) ((UnRollListView) NewThingsTest.row(tl, "6").findViewById(R.id.ll_comment))
				.getChildAt(0).findViewById(R.id.content);
		((Spanned) reply.getText()).getSpans(0, reply.length(), NickNameSpan.class)[0].onClick(reply);
		App.started(Personinfo.class);
	}

	/** A timeline of more than a page loads the older posts when scrolled to the end. */
	@Test
	public void timelinePagesDownAtTheEnd() {
		// 17 more posts raise reader2 to 4+17 = 21, one more than the 20 openTimeline waits for.
		NewThingsTest.post("reader2", 17);
		PersonTimeline tl = openTimeline("reader2", 20);
		// The scroll sits inside the poll, so it repeats until the older page has arrived and the
		// list holds 21.
		Backend.waitFor(() -> {
			App.scrollToEnd(NewThingsTest.list(tl));
			return items(tl).size() == 21;
		});
	}

	@Test
	public void ownTimelineCommentAndDelete() {
		App.login("reader1", "书虫小明");
		PersonTimeline tl = openTimeline("reader1", 4);
		NewThingsTest.popup(tl, "8", R.id.write);
		NewThingsTest.send(tl, "自己评论自己");
		// Replies read sender>target:text, and an empty target means a comment on the post itself.
		Backend.waitFor(() -> replies("8").contains("reader1>:自己评论自己"));
		NewThingsTest.row(tl, "8").findViewById(R.id.del_tv).performClick();
		// Confirming removes the row at once (indexOf gives -1). The stored feed info goes only
		// after the server answers.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		assertEquals(-1, NewThingsTest.indexOf(tl, "8"));
		Backend.waitFor(() -> NewthingModel.getFeedInfo("8") == null);
	}

	@Test
	public void fromLineShowsAgainOnRecycledRow() {
		App.login("reader1", "书虫小明");
		PersonTimeline tl = openTimeline("reader1", 4);
		// Post 11 hides its from line. Reusing the same view for post 2 must show it again, so a
		// recycled row cannot keep GONE.
		View row = NewThingsTest.row(tl, "11");
		assertEquals(View.GONE, row.findViewById(R.id.from_tv).getVisibility());
		ListView list = NewThingsTest.list(tl);
		// The list wraps its adapter with the header views, so getView is called on the wrapped
		// adapter with the index indexOf gives.
		android.widget.HeaderViewListAdapter hva = (android.widget.HeaderViewListAdapter) list.getAdapter();
		hva.getWrappedAdapter().getView(NewThingsTest.indexOf(tl, "2"), row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.from_tv).getVisibility());
	}

	@Test
	public void circleMessagesOpenFeedDetailThenReadAndClear() {
		App.login("reader2", "小红");
		// As reader2, a like and a comment on reader1's post 11 give reader1 two circle messages.
		NewthingModel.addLike("11");
		Backend.waitFor(() -> NewThingsTest.likers("11").contains("reader2"));
		NewthingModel.postComment("11", null, "加油", null);
		Backend.waitFor(() -> replies("11").contains("reader2>:加油"));

		App.login("reader1", "书虫小明");
		// A one-element array lets the lambda store the count, and -1 means no callback has come
		// yet.
		int[] unread = { -1 };
		CircleMsgManager.getInstance().register(num -> unread[0] = num);
		CircleMsgManager.getInstance().requestData();
		Backend.waitFor(() -> unread[0] == 2);
		NewThings feed = App.start(NewThings.class);
		TextView msgNum = (TextView) feed.findViewById(R.id.tv_msg_num);
		Backend.waitFor(() -> "2条新消息".equals(msgNum.getText().toString()));
		feed.findViewById(R.id.layout_msg_tips).performClick();

		MsgListActivity msgs = App.follow(MsgListActivity.class);
		ListView list = (ListView) msgs.findViewById(R.id.listView);
		// Opening the list marks the messages read, so the unread count drops to 0.
		Backend.waitFor(() -> list.getAdapter() != null && unread[0] == 0);
		assertEquals(2, list.getAdapter().getCount());
		// The comment is listed first, ahead of the like.
		assertEquals("加油", ((CircleMesItem) list.getAdapter().getItem(0)).content);
		list.getAdapter().getView(0, null, list).performClick();

		FeedDetailActivity detail = App.follow(FeedDetailActivity.class);
		Backend.waitFor(() -> detail.findViewById(R.id.progressbar).getVisibility() == View.INVISIBLE);
		ListView detailList = ((com.garrenor.ui.PullToRefreshSimpleListView) detail.findViewById(R.id.listView))
				.getRefreshableView();
		NewThingsItem item = (NewThingsItem) detailList.getAdapter().getItem(detailList.getHeaderViewsCount());
		assertEquals("reader2", item.likerList.get(0).getAccount());
		assertEquals("加油", item.replyList.get(0).content);
		View input = detail.findViewById(R.id.emoticon_input_view);
		// A detail opened from a comment message replies to its sender, as the hint shows. After
		// sending, the box is emptied.
		assertEquals("回复：小红", ((EditText) input.findViewById(R.id.chatting_content_et)).getHint().toString());
		NewThingsTest.send(detail, "谢谢支持");
		Backend.waitFor(() -> replies("11").contains("reader1>reader2:谢谢支持"));
		assertEquals(0, ((EditText) input.findViewById(R.id.chatting_content_et)).length());

		// Clear empties the list and the circle_msg table, then finishes the page.
		msgs.findViewById(R.id.titlebar_clear).performClick();
		Backend.waitFor(msgs::isFinishing);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, DatabaseUtils.queryNumEntries(CircleMsgDBHelper.getInstance().getReadableDatabase(), "circle_msg"));
	}

	@Test
	public void recycledMessageRowWithoutFeedDropsOldClickAndPicture() {
		// Only item 0 has a feedItem. After the row is reused for item 1, it must have no click
		// listener and a hidden feed_content_iv.
		Activity act = App.host();
		ListView list = new ListView(act);
		MsgListAdapter adapter = new MsgListAdapter(act, list);
		ArrayList<CircleMesItem> items = new ArrayList<CircleMesItem>();
		for (int i = 0; i < 2; i++) {
			CircleMesItem m = new CircleMesItem();
			m.avatar = "3";
			m.msgType = 1;
			items.add(m);
		}
		items.get(0).feedItem = new NewThingsItem("11", "reader1", "1", "3", "书虫小明", "", "", "0", "", "0");
		items.get(0).feedItem.imgUrl = "http://127.0.0.1:1/a.png";
		adapter.setMsgList(items);
		View row = adapter.getView(0, null, list);
		assertTrue(row.hasOnClickListeners());
		adapter.getView(1, row, list);
		assertFalse(row.hasOnClickListeners());
		assertEquals(View.GONE, row.findViewById(R.id.feed_content_iv).getVisibility());
	}

	@Test
	public void timelineImagesLoadWithoutAScroll() {
		App.login("reader1", "书虫小明");
		Map<String, String> post = new HashMap<String, String>();
		post.put("account", "reader1");
		post.put("content", "新图");
		// Posts a fifth item with a picture straight to the server, so the timeline opens with 5
		// posts. The picture must reach the memory cache with no scroll event.
		post.put("img_url", server.fileUrl("feed/pic1.png"));
		HttpRequest.sendPOSTRequestStr(Config.REQUEST_URL + "post_newthing.php", post, 1);
		openTimeline("reader1", 5);
		Backend.waitFor(() -> ImageDownLoader.getInstance().getBitmapFromMemCache(server.fileUrl("feed/pic1.png")) != null);
	}

	@Test
	public void timelineRefreshShowsNewCount() {
		PersonTimeline tl = openTimeline("reader2", 4);
		NewThingsTest.post("reader2", 1);
		((PullToRefreshListView) tl.findViewById(R.id.layout_list)).pullDownToRefresh();
		Backend.waitFor(() -> items(tl).size() == 5);
		TextView notice = (TextView) tl.findViewById(R.id.notify_view);
		assertEquals("1条新动态", notice.getText().toString());
		assertEquals(View.VISIBLE, notice.getVisibility());
	}

	@Test
	public void detailSendAfterTappingReplyWithoutSenderCommentsOnFeed() {
		App.login("reader1", "书虫小明");
		SwitchPage.goFeedDetailActivity(App.host(), NewthingModel.getFeedInfo("10"), null);
		FeedDetailActivity detail = App.follow(FeedDetailActivity.class);
		Backend.waitFor(() -> detail.findViewById(R.id.progressbar).getVisibility() == View.INVISIBLE);
		ListView list = ((com.garrenor.ui.PullToRefreshSimpleListView) detail.findViewById(R.id.listView))
				.getRefreshableView();
		NewThingsItem item = (NewThingsItem) list.getAdapter().getItem(list.getHeaderViewsCount());
		// A reply with no sender. Tapping it leaves no reply target, so the send comments on post
		// 10 itself, which shows as an empty target.
		NewThingsItem.ReplyItem noSender = new NewThingsItem.ReplyItem();
		noSender.content = "无名";
		noSender.buildRichContent();
		item.addReplyItem(noSender);
		// The row is built afresh so it includes the added reply, which is its last child.
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		UnRollListView replies = (UnRollListView) row.findViewById(R.id.ll_comment);
		replies.getChildAt(replies.getChildCount() - 1).performClick();
		NewThingsTest.send(detail, "路过");
		Backend.waitFor(() -> replies("10").contains("reader1>:路过"));
	}

	/**
	 * Row 0 asks the server for pic1, then the same row is reused for item 1, whose picture is
	 * already cached. When pic1 arrives late it must not replace what the row shows.
	 */
	@Test
	public void lateFeedPictureSkipsRecycledMessageRow() {
		Activity act = App.host();
		ListView list = new ListView(act);
		MsgListAdapter adapter = new MsgListAdapter(act, list);
		ArrayList<CircleMesItem> items = new ArrayList<CircleMesItem>();
		String[] urls = { server.fileUrl("feed/pic1.png"), server.fileUrl("feed/cached.png") };
		for (String url : urls) {
			CircleMesItem m = new CircleMesItem();
			m.avatar = "3";
			m.msgType = 1;
			m.feedItem = new NewThingsItem("11", "reader1", "1", "3", "书虫小明", "", "", "0", "", "0");
			m.feedItem.imgUrl = url;
			items.add(m);
		}
		Bitmap cached = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		ImageDownLoader.getInstance().addBitmapToMemoryCache(urls[1], cached);
		adapter.setMsgList(items);
		View row = adapter.getView(0, null, list);
		adapter.getView(1, row, list);
		Backend.waitFor(() -> ImageDownLoader.getInstance().getBitmapFromMemCache(urls[0]) != null);
		// 200 ms more lets any late image callback run before the check.
		Backend.run(200);
		ImageView iv = (ImageView) row.findViewById(R.id.feed_content_iv);
		// Compared by identity: the ImageView must still hold the exact cached bitmap.
		assertTrue(cached == ((BitmapDrawable) iv.getDrawable()).getBitmap());
	}

}
