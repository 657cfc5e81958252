/*
 * Shows the conversation with one account and sends text through the ChatMsgTask singleton. Rows
 * are never appended directly. Instead, reload() rebuilds msgList from MessageDBHelper, marks the
 * conversation read and refreshes the unread count. reload runs on resume, after a batch of
 * incoming messages, and after the profile loads. While the page is resumed, its account is
 * registered with ChatMsgTask as the one being viewed, and it is cleared on pause. The message
 * listener and the resend receiver live from onCreate to onDestroy.
 */
package com.garrenor.yuexinba;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.garrenor.data.DataManager;
import com.garrenor.data.UserInfo;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.DialogUtils;
import com.garrenor.lib.MyToast;
import com.garrenor.lib.ThreadPoolUtils;
import com.common.emoticon.EmoticonInputView;
import com.garrenor.yuexinba.message.ChatMsgTask;
import com.garrenor.yuexinba.message.MessageDBHelper;
import com.garrenor.yuexinba.message.MessageItem;

import java.util.ArrayList;

/**
 * 聊天页（activity_chatting）：和一个账号的聊天记录、表情、发送、失败重发；进来即算已读
 */
public class ChattingActivity extends SlideActivity {

	private static final String TAG = "ChattingActivity";
	private String account;
	private String nickname;
	private String avatar;
	private TextView name_tv;
	private ListView chat_lv;
	/**
	 * msgList is shared by reference with the adapter; reload clears and refills it in place.
	 */
	private final ArrayList<ChatMsg> msgList = new ArrayList<ChatMsg>();
	private ChatMsgViewAdapter adapter;
	private final Handler handler = new Handler();

	private final ChatMsgTask.OnReceivedNewMsgListener listener = new ChatMsgTask.OnReceivedNewMsgListener() {
		@Override
		public void onReceived(String from, MessageItem item) {
			// Only messages from the open conversation update the other side's avatar, which the
			// next reload uses when building rows.
			if (from.equals(account)) {
				avatar = item.avatar;
			}
		}

		@Override
		public void onReceivedComplete() {
			// The list is rebuilt once per completed batch rather than once per message.
			reload();
		}
	};

	/** ChatMsgViewAdapter 点失败图标时发来的重发请求 */
	private final BroadcastReceiver resendReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// pos is a row index into msgList. A missing extra gives -1, and it is ignored along
			// with any index past the current list.
			int pos = intent.getIntExtra("pos", -1);
			if (pos < 0 || pos >= msgList.size()) {
				return;
			}
			final ChatMsg msg = msgList.get(pos);
			DialogUtils.showConfirmDlg(ChattingActivity.this, null, getString(R.string.resend_tip),
					getString(R.string.cancel), null, getString(R.string.ok), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The resend reuses the row's stored id and content, addressed to this
							// page's account.
							ChatMsgTask.getInstance().resendMsg(msg.getId(), account, msg.getContent());
						}
					});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Finishing before setContentView leaves account null, which is why onResume and onDestroy
		// check it before using ChatMsgTask or unregistering the receiver.
		if (!AppUtils.isLogined()) {
			MyToast.showToast(R.string.chat_need_login, 1000);
			SwitchPage.goLoginActivity(this);
			finish();
			return;
		}
		setContentView(R.layout.activity_chatting);
		initTitleBack();
		account = getIntent().getStringExtra("account");
		nickname = getIntent().getStringExtra("nickname");
		avatar = getIntent().getStringExtra("avatar");
		name_tv = findViewById(R.id.chatting_to_name_tv);
		name_tv.setText(nickname);
		chat_lv = findViewById(R.id.chat_lv);
		adapter = new ChatMsgViewAdapter(this, chat_lv, msgList, account, AppUtils.getAccount());
		chat_lv.setAdapter(adapter);
		EmoticonInputView input = findViewById(R.id.emoticon_input_view);
		input.setOnInputViewClickListener(new EmoticonInputView.OnInputViewClickListener() {
			@Override
			public void onSendBtnClick(String chatContent) {
				ChatMsgTask.getInstance().sendMsg(account, nickname, avatar, chatContent);
			}

			@Override
			public void onImageBtnClick() {
			}
		});
		// 旧式聊天只发文字
		input.setPicViewVisible(false);
		ChatMsgTask.getInstance().registerOnReceivedNewMsgListster(listener);
		IntentFilter filter = new IntentFilter("com.chat.action.resend.broadcast");
		// From API level 33 the receiver is registered as not exported, so only broadcasts from
		// this app reach it; older levels have no such flag.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(resendReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(resendReceiver, filter);
		}
		// The profile is fetched when the nickname is empty or the avatar extra is absent; an
		// empty avatar string does not trigger a fetch.
		if (TextUtils.isEmpty(nickname) || avatar == null) {
			loadProfile();
		}
	}

	/** 没带昵称或头像时从服务器取对方资料 */
	private void loadProfile() {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				final UserInfo user = DataManager.getUserInfo(account);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A null user leaves the values from the intent in place, and a finishing
						// page is not touched.
						if (user != null && !isFinishing()) {
							nickname = user.getNickname();
							avatar = user.getAvatar_url();
							name_tv.setText(nickname);
							reload();
						}
					}
				});
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (account != null) {
			// Marks this account as the one being viewed while the page is in the foreground;
			// onPause sets it back to null.
			ChatMsgTask.getInstance().setChattingAccount(account);
			reload();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		ChatMsgTask.getInstance().setChattingAccount(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (account != null) {
			ChatMsgTask.getInstance().unRegisterOnReceivedNewMsgListster(listener);
			unregisterReceiver(resendReceiver);
		}
	}

	/** 从库里重新读聊天记录，标为已读 */
	private void reload() {
		// The conversation is marked read before the query, so both the rows and the refreshed
		// unread count reflect the open page.
		MessageDBHelper.getInstance().setReaded(account);
		msgList.clear();
		for (MessageItem item : MessageDBHelper.getInstance().queryChatMsgs(account)) {
			msgList.add(new ChatMsg(item, avatar));
		}
		adapter.notifyDataSetChanged();
		// Scrolls to the newest row; with an empty list this passes -1.
		chat_lv.setSelection(msgList.size() - 1);
		ChatMsgTask.getInstance().refreskUnreadMsgCount();
	}
}
