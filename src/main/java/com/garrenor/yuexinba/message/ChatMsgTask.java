/*
 * Polls the server for chat messages sent to the logged-in account, stores them through
 * MessageDBHelper and tells listeners on the main thread. It also sends messages and tracks their
 * delivery state. The single instance starts polling when created and again on every login, and
 * stops on logout. Each poll schedules the next one before fetching, with a shorter interval while
 * a chat screen is open, and at most one fetch runs at a time. fetching, again and the listeners
 * are used from main-thread callbacks, while network and database work runs on the thread pool.
 */
package com.garrenor.yuexinba.message;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.Mlog;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.yuexinba.YueApplication;
import com.garrenor.yuexinba.login.LoginManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 聊天消息：登录后定时向服务器取发给自己的新消息（聊天页打开时更快），存库、通知监听者、播放提示音；发送消息
 */
public class ChatMsgTask {

	private static final String TAG = "ChatMsgTask";
	private static ChatMsgTask instance = null;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<OnReceivedNewMsgListener> listeners = new ArrayList<OnReceivedNewMsgListener>();
	private OnUnreadMsgCountListener unreadListener;
	/** 正在聊天的账号，null 表示聊天页没打开 */
	private String chattingAccount;
	private boolean fetching = false;
	/** 取消息时又要求取一次，取完马上再取 */
	private boolean again = false;

	public interface OnReceivedNewMsgListener {
		void onReceived(String account, MessageItem item);

		/** 一批新消息收完，或发出的消息状态变了 */
		void onReceivedComplete();
	}

	public interface OnUnreadMsgCountListener {
		void onCount(int num);
	}

	public static synchronized ChatMsgTask getInstance() {
		if (instance == null) {
			instance = new ChatMsgTask();
		}
		return instance;
	}

	private ChatMsgTask() {
		LoginManager.getInstance().registerOnLoginStateChangeListster(new LoginManager.OnLoginStateChangeListster() {
			@Override
			public void onLogin() {
				startGetMsg();
			}

			@Override
			public void onLogout() {
				// Only the pending poll is dropped; a fetch already running still delivers its
				// result.
				handler.removeCallbacks(pollRunnable);
			}
		});
		startGetMsg();
	}

	public void registerOnReceivedNewMsgListster(OnReceivedNewMsgListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterOnReceivedNewMsgListster(OnReceivedNewMsgListener listener) {
		listeners.remove(listener);
	}

	public void setOnUnreadMsgCountListener(OnUnreadMsgCountListener listener) {
		unreadListener = listener;
	}

	/** 聊天页打开时设为对方账号（取消息变快，他的消息直接算已读），关闭时设 null */
	public void setChattingAccount(String account) {
		chattingAccount = account;
		// Restarts polling at once so the new interval takes effect immediately.
		startGetMsg();
	}

	private final Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			startGetMsg();
		}
	};

	/** 现在就取一次新消息，之后按间隔继续；未登录时停止 */
	public void startGetMsg() {
		// Removing first keeps a single pending poll however often this is called; returning while
		// logged out therefore ends the polling chain.
		handler.removeCallbacks(pollRunnable);
		if (!AppUtils.isLogined()) {
			return;
		}
		// Defaults are 30000 ms normally and 3000 ms while chatting, unless AppConfig holds other
		// values.
		int interval = chattingAccount == null ? AppConfig.getConfig(
				AppConfig.SharedPreferencesKey.getMsgNormalModeInternal, 30000) : AppConfig.getConfig(
				AppConfig.SharedPreferencesKey.getMsgFastModeInternal, 3000);
		handler.postDelayed(pollRunnable, interval);
		if (fetching) {
			// A call during a fetch is not lost: the fetch completion sees again and runs one more
			// fetch straight away.
			again = true;
			return;
		}
		fetching = true;
		final String me = AppUtils.getAccount();
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				final ArrayList<MessageItem> list = fetch(me);
				handler.post(new Runnable() {
					@Override
					public void run() {
						fetching = false;
						received(list);
						if (again) {
							again = false;
							startGetMsg();
						}
					}
				});
			}
		});
	}

	/** 取 since 之后发给 me 的消息并存库 */
	private ArrayList<MessageItem> fetch(String me) {
		ArrayList<MessageItem> list = new ArrayList<MessageItem>();
		String key = "last_msg_id_" + me;
		// since is the id of the last stored message, 0 before the first, so each message is
		// fetched once per account.
		String result = HttpRequest.getResultForHttpGet(Config.REQUEST_URL + "get_msg.php?account=" + me + "&since="
				+ AppUtils.getValueFromPrefrences(key, 0L), 1, false);
		try {
			JSONObject json = new JSONObject(result);
			if (json.getInt("errCode") != 0) {
				return list;
			}
			JSONArray data = json.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject j = data.getJSONObject(i);
				MessageItem item = new MessageItem();
				item.meAccount = me;
				item.account = j.getString("from");
				item.nickname = j.optString("nickname");
				item.avatar = j.optString("avatar");
				item.content = j.getString("content");
				item.time = j.optString("time");
				item.from = 1;
				item.state = 3;
				// Messages from the open chat are stored as read, so they never add to the unread
				// count; state 3 is the same value send writes for an accepted message.
				item.readed = item.account.equals(chattingAccount) ? 1 : 0;
				MessageDBHelper.getInstance().insertMsg(item);
				// The resume id moves after each stored message, so a parse failure later in the
				// batch keeps the earlier ones and the next poll starts after them.
				AppUtils.setValueToPrefrences(key, j.getLong("id"));
				list.add(item);
			}
		} catch (Exception e) {
			Mlog.e(TAG, "fetch " + e);
		}
		return list;
	}

	private void received(ArrayList<MessageItem> list) {
		if (list.isEmpty()) {
			return;
		}
		for (MessageItem item : list) {
			for (OnReceivedNewMsgListener l : new ArrayList<OnReceivedNewMsgListener>(listeners)) {
				l.onReceived(item.account, item);
			}
		}
		notifyComplete();
		refreskUnreadMsgCount();
		// mes_voice 0 turns the sound off; otherwise it is a 1-based index, so 2 plays
		// mes_voice_ids[1].
		if (AppUtils.getMesTip() && Config.mes_voice > 0) {
			playSound();
		}
	}

	private void notifyComplete() {
		for (OnReceivedNewMsgListener l : new ArrayList<OnReceivedNewMsgListener>(listeners)) {
			l.onReceivedComplete();
		}
	}

	private void playSound() {
		try {
			// MediaPlayer.create returns null when the sound cannot be prepared; the resulting
			// exception is caught and only logged.
			MediaPlayer player = MediaPlayer.create(YueApplication.getAppContext(),
					Config.mes_voice_ids[Config.mes_voice - 1]);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		} catch (Exception e) {
			Mlog.e(TAG, "playSound " + e);
		}
	}

	/** 算出全部未读数交给监听者 */
	public void refreskUnreadMsgCount() {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				// null asks for unread messages over all contacts; when logged out the count is 0
				// without touching the database.
				final int num = AppUtils.isLogined() ? MessageDBHelper.getInstance().queryUnReadChatMesNum(null) : 0;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (unreadListener != null) {
							unreadListener.onCount(num);
						}
					}
				});
			}
		});
	}

	/** 删除联系人和聊天记录；notify 为 true 时通知监听者刷新 */
	public void deletePersonContact(final String account, final boolean notify) {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				MessageDBHelper.getInstance().deleteContact(account);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (notify) {
							notifyComplete();
						}
						refreskUnreadMsgCount();
					}
				});
			}
		});
	}

	/** 发消息给 account（nickname、avatar 是对方的，存进联系人） */
	public void sendMsg(String account, String nickname, String avatar, String content) {
		MessageItem item = new MessageItem();
		item.meAccount = AppUtils.getAccount();
		item.account = account;
		item.nickname = nickname;
		item.avatar = avatar;
		item.content = content;
		item.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		item.from = 0;
		// Outgoing messages are always read and start in state 1, until send stores 3 for an
		// accepted message or 2 otherwise.
		item.readed = 1;
		item.state = 1;
		MessageDBHelper.getInstance().insertMsg(item);
		// item.id is read only after insertMsg has stored the row, and send later updates that
		// row's state.
		send(item.id, account, content);
	}

	/** 重发一条失败的消息 */
	public void resendMsg(long id, String account, String content) {
		MessageDBHelper.getInstance().updateMsgState(id, 1);
		send(id, account, content);
	}

	private void send(final long id, final String account, final String content) {
		// Notifies first so screens show the message in its sending state before the request.
		notifyComplete();
		final String me = AppUtils.getAccount();
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("from", me);
				params.put("to", account);
				params.put("content", content);
				String result = HttpRequest.sendPOSTRequestStr(Config.REQUEST_URL + "send_msg.php", params, 1, false);
				int state = 2;
				try {
					// A response that cannot be parsed leaves state 2, the same as a non-zero
					// errCode.
					state = new JSONObject(result).getInt("errCode") == 0 ? 3 : 2;
				} catch (Exception e) {
				}
				MessageDBHelper.getInstance().updateMsgState(id, state);
				handler.post(new Runnable() {
					@Override
					public void run() {
						notifyComplete();
					}
				});
			}
		});
	}
}
