/*
 * Tests chat between two accounts against the stub server, switching the logged-in account within
 * one process so a single test can play both sides. Messages are sent through the chat page's
 * input and send button, and progress is judged by polling MessageDBHelper. In these tests a
 * stored message's state reaches 3 once it is sent and 2 once sending fails. Receiving runs
 * through the ChatMsgTask singleton: the test registers listeners, calls startGetMsg, then reads
 * contacts and unread counts back from the database. Further tests cover resend, the resend
 * broadcast, official accounts, online-friend search, opening a chat from the main tab, and the
 * logged-out case.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.HttpRequest;
import com.garrenor.yuexinba.message.ChatMsgTask;
import com.garrenor.yuexinba.message.ContactItem;
import com.garrenor.yuexinba.message.MessageDBHelper;
import com.garrenor.yuexinba.message.MessageItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.StubServer;
import testsupport.App;
import testsupport.Backend;

/** Messages between accounts A (reader1) and B (reader2), the chat page, contacts, online friends. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private StubServer server;
	private Activity host;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
		App.reset();
		// host is a plain activity that SwitchPage launches from; each intent it starts is then
		// read back with App.started.
		host = App.host();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The controller of the chat page that is currently open, kept so closeChat can take it
	 * through pause, stop and destroy. Calling chat() twice without closeChat replaces it.
	 */
	private ActivityController<ChattingActivity> page;

	private ChattingActivity chat(String account, String nickname, String avatar) {
		// Under Robolectric the start is only recorded. Building the page from that recorded
		// intent means it gets exactly the extras the app passed.
		SwitchPage.gotoChat(host, account, nickname, avatar);
		page = Robolectric.buildActivity(ChattingActivity.class, App.started(ChattingActivity.class)).setup();
		return page.get();
	}

	private void closeChat() {
		page.pause().stop().destroy();
	}

	private static void send(ChattingActivity page, String text) {
		((EditText) page.findViewById(R.id.chatting_content_et)).setText(text);
		page.findViewById(R.id.chatting_send_btn).performClick();
	}

	/**
	 * True once exactly n messages are stored for the account and the last one in query order has
	 * state 3. With n = 2, this waits for the second send to finish.
	 */
	private static boolean allSent(String account, int n) {
		ArrayList<MessageItem> list = MessageDBHelper.getInstance().queryChatMsgs(account);
		return list.size() == n && list.get(n - 1).state == 3;
	}

	private static ContactItem contact(int i) {
		return MessageDBHelper.getInstance().queryContactList().get(i);
	}

	@Test
	public void messagesReachTheOtherAccountAndTheChatPageMarksThemRead() {
		App.login("reader1", "书虫小明");
		ChattingActivity a = chat("reader2", "小红", "8");
		send(a, "你好");
		Backend.waitFor(() -> allSent("reader2", 1)); // (each send is a thread of its own: keep their order)
		send(a, "在吗/smile01");
		Backend.waitFor(() -> allSent("reader2", 2));
		closeChat();

		// B 收到：联系人 A 在最前，未读 2，监听者听到，提示音响
		App.login("reader2", "小红");
		// Collects account:content pairs from the listener so the test can assert the order in
		// which messages were delivered.
		ArrayList<String> heard = new ArrayList<String>();
		ChatMsgTask.getInstance().registerOnReceivedNewMsgListster(new ChatMsgTask.OnReceivedNewMsgListener() {
			@Override
			public void onReceived(String account, MessageItem item) {
				heard.add(account + ":" + item.content);
			}

			@Override
			public void onReceivedComplete() {
			}
		});
		// Message tips are turned on and mes_voice is set as the sound path needs. The media info
		// provider gives the player a 100 ms clip, and the create listener marks that a player was
		// made.
		AppUtils.setMesTip(true);
		Config.mes_voice = 2;
		boolean[] played = new boolean[1];
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = true);
		// Starts at -1 so a real count of 0 can be told apart from no callback having fired yet.
		int[] unread = { -1 };
		ChatMsgTask.getInstance().setOnUnreadMsgCountListener(num -> unread[0] = num);
		ChatMsgTask.getInstance().startGetMsg();
		Backend.waitFor(() -> heard.size() == 2 && unread[0] == 2);
		assertEquals("[reader1:你好, reader1:在吗/smile01]", heard.toString());
		assertEquals("reader1", contact(0).account);
		assertEquals("书虫小明", contact(0).nickname);
		assertEquals(2, contact(0).unReadMesNum);
		assertTrue(played[0]);

		// B 打开和 A 的聊天：两条都在，未读归零；B 回复，A 收到
		ChattingActivity b = chat("reader1", "书虫小明", "3");
		ListView lv = b.findViewById(R.id.chat_lv);
		assertEquals(2, lv.getAdapter().getCount());
		// Opening the chat clears the unread count in the database at once, but the listener's 0
		// arrives later, which is why the next line waits.
		assertEquals(0, MessageDBHelper.getInstance().queryUnReadChatMesNum("reader1"));
		Backend.waitFor(() -> unread[0] == 0);
		assertEquals("书虫小明", App.text(b, R.id.chatting_to_name_tv));
		send(b, "收到");
		Backend.waitFor(() -> allSent("reader1", 3));
		closeChat();
		// Switches back to reader1 and polls again. The newest message, 收到, becomes contact 0's
		// last message, with exactly one unread.
		App.login("reader1", "书虫小明");
		ChatMsgTask.getInstance().startGetMsg();
		Backend.waitFor(() -> "收到".equals(contact(0).lastMsg));
		assertEquals(1, contact(0).unReadMesNum);

		// 删除联系人；清空聊天记录
		ChatMsgTask.getInstance().deletePersonContact("reader2", false);
		// Removing the contact also removes its stored messages, as the following assertion
		// checks.
		Backend.waitFor(() -> MessageDBHelper.getInstance().queryContactList().isEmpty());
		assertTrue(MessageDBHelper.getInstance().queryChatMsgs("reader2").isEmpty());
		App.login("reader2", "小红");
		// For reader2, clearing all chat messages leaves the contact list empty as well.
		MessageDBHelper.getInstance().delAllChatMsg();
		assertTrue(MessageDBHelper.getInstance().queryContactList().isEmpty());
	}

	@Test
	public void failedSendShowsResendAndResendDelivers() throws Exception {
		App.login("reader1", "书虫小明");
		ChattingActivity a = chat("reader2", "小红", "8");
		// The server is stopped before sending so the send fails, which drives the state to 2 and
		// shows the resend icon on that row.
		server.stop();
		send(a, "掉线了");
		Backend.waitFor(() -> MessageDBHelper.getInstance().queryChatMsgs("reader2").get(0).state == 2);
		ListView lv = a.findViewById(R.id.chat_lv);
		View resend = App.row(lv, 0).findViewById(R.id.chatting_state_iv);
		assertEquals(View.VISIBLE, resend.getVisibility());

		// Reassigned so that tearDown stops the new server and not the old one.
		server = Backend.start();
		resend.performClick();
		Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		// Chooses the second entry of the resend dialog. Delivery is then confirmed both locally,
		// by state 3, and on the server through get_msg.
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_menu2).performClick();
		Backend.waitFor(() -> allSent("reader2", 1));
		assertTrue(fetch("get_msg.php?account=reader2&since=0").contains("掉线了"));
	}

	@Test
	public void resendBroadcastGoesToThisAppOnly() {
		MessageItem item = new MessageItem();
		item.content = "重发";
		item.state = 2;
		ArrayList<ChatMsg> msgs = new ArrayList<ChatMsg>();
		msgs.add(new ChatMsg(item, "8"));
		ListView lv = new ListView(host);
		// The adapter is built directly around one failed message. Tapping its state icon sends a
		// broadcast, and the latest broadcast must name this app's package.
		new ChatMsgViewAdapter(host, lv, msgs, "reader2", "reader1").getView(0, null, lv)
				.findViewById(R.id.chatting_state_iv).performClick();
		List<Intent> sent = shadowOf(host.getApplication()).getBroadcastIntents();
		assertEquals(host.getPackageName(), sent.get(sent.size() - 1).getPackage());
	}

	private static String fetch(String cgi) {
		// A raw GET against the stub server; the second argument, 1, is passed through unchanged.
		return HttpRequest.getResultForHttpGet(Config.REQUEST_URL + cgi, 1);
	}

	@Test
	public void officialAccountChatShowsItsProfileAndStoresTheMessage() throws Exception {
		App.login("reader1", "书虫小明");
		// The nickname and avatar are null, so the page has to fetch the profile itself. It then
		// shows 吧哥, and the stored contact gets avatar 34.
		ChattingActivity a = chat("yuexinbage", null, null);
		Backend.waitFor(() -> "吧哥".equals(App.text(a, R.id.chatting_to_name_tv)));
		send(a, "吧哥好");
		Backend.waitFor(() -> allSent("yuexinbage", 1));
		assertEquals("34", contact(0).avatar);
		assertTrue(fetch("get_msg.php?account=yuexinbage&since=0").contains("吧哥好"));
	}

	@Test
	public void onlineFriendsListSearchAndOpenProfile() {
		App.login("reader2", "小红");
		// reader2 polls once so the server counts it as online. The test then switches to reader1
		// and waits until the server lists reader2.
		ChatMsgTask.getInstance().startGetMsg();
		App.login("reader1", "书虫小明");
		Backend.waitFor(() -> fetch("online_friends.php?account=reader1").contains("reader2"));
		SwitchPage.gotoOnLineFriend(host);
		OnLineFriend page = App.follow(OnLineFriend.class);
		ListView lv = page.findViewById(R.id.online_lv);
		Backend.waitFor(() -> lv.getAdapter().getCount() == 1);
		lv.performItemClick(null, 0, 0);
		assertEquals("reader2", App.started(Personinfo.class).getStringExtra("account"));

		((EditText) page.findViewById(R.id.search_edit)).setText("吧妹");
		page.findViewById(R.id.search_btn).performClick();
		Backend.waitFor(() -> lv.getAdapter().getCount() == 1
				&& "yuexinbamei".equals(((com.garrenor.data.UserInfo) lv.getAdapter().getItem(0)).getAccount()));
		((EditText) page.findViewById(R.id.search_edit)).setText("没有这个人");
		page.findViewById(R.id.search_btn).performClick();
		TextView empty = page.findViewById(R.id.emptyText);
		Backend.waitFor(() -> lv.getAdapter().getCount() == 0 && empty.getVisibility() == View.VISIBLE);
		assertEquals(page.getString(R.string.search_friend_empty), empty.getText().toString());
	}

	/** A message reader1 got from reader2, stored as the chat task stores it. */
	static void storeHello() {
		MessageItem msg = new MessageItem();
		msg.meAccount = "reader1";
		msg.account = "reader2";
		msg.content = "你好";
		// Stored under reader1, this makes reader2 a recent contact, and tapping that row must
		// open reader2's chat.
		MessageDBHelper.getInstance().insertMsg(msg);
	}

	@Test
	public void tapOnARecentContactRowOpensTheChat() {
		App.login("reader1", "书虫小明");
		storeHello();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The third bottom tab holds the recent-contact row. The tap goes through App.tap, and the
		// idle afterwards lets the start be recorded.
		main.findViewById(R.id.layout_bottom_tab3).performClick();
		Backend.until(() -> main.findViewById(R.id.tv_last_mes) != null);
		App.tap(main, main.findViewById(R.id.tv_last_mes));
		Backend.idle(500);
		assertEquals("reader2", App.started(ChattingActivity.class).getStringExtra("account"));
	}

	@Test
	public void loggedOutChatAsksForLogin() {
		// No login happens in this test, so the page finishes at once, starts Login and shows the
		// need-login tip.
		ChattingActivity a = chat("reader2", "小红", "8");
		assertTrue(a.isFinishing());
		App.started(Login.class);
		Backend.waitFor(() -> a.getString(R.string.chat_need_login).equals(App.tip()));
	}
}
