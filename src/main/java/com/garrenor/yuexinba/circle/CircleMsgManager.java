/*
 * Pulls likes and comments on the user's feeds from the server into CircleMsgDBHelper and reports
 * unread counts. Every database or network step runs on the thread pool. Every callback is posted
 * to the main looper through handler, so listeners are always called on the main thread.
 * requestData notifies all registered listeners, while queryUnreadNum and queryLastFeed answer
 * only the listener passed in.
 */
package com.garrenor.yuexinba.circle;

import android.os.Handler;
import android.os.Looper;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.Mlog;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 圈子消息：从服务器取回别人对我的新鲜事的赞和评论，存入 CircleMsgDBHelper，并把未读数告诉监听者（主线程）
 */
public class CircleMsgManager {
	private static final String TAG = "CircleMsgManager";
	private static CircleMsgManager instance;
	private final ArrayList<OnMsgReceivedListener> listeners = new ArrayList<OnMsgReceivedListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface OnMsgReceivedListener {
		void onReceived(int totalUnReadNum);
	}

	public interface OnQueryLastFeedListener {
		void onResult(int msgNum, CircleMesItem item);
	}

	public static synchronized CircleMsgManager getInstance() {
		if (instance == null) {
			instance = new CircleMsgManager();
		}
		return instance;
	}

	public void register(OnMsgReceivedListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregister(OnMsgReceivedListener listener) {
		listeners.remove(listener);
	}

	/** 取上次之后的新消息（上次取到的 id 按账号存在设置里） */
	public void requestData() {
		if (!AppUtils.isLogined()) {
			return;
		}
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				// The resume point is kept per account, so switching accounts never skips another
				// account's messages.
				String key = "circle_msg_since_" + AppUtils.getAccount();
				String result = HttpRequest.getResultForHttpGet(
						UrlBuilder.getCircleMsgUrl(AppUtils.getValueFromPrefrences(key, "0")), 2);
				try {
					JSONObject json = new JSONObject(result);
					JSONArray data = json.optJSONArray("data");
					// errCode is rechecked on each pass and defaults to 1, so a response without
					// errCode or data inserts nothing. The since value advances after each stored
					// message, so a failure midway keeps what was already saved.
					for (int i = 0; json.optInt("errCode", 1) == 0 && data != null && i < data.length(); i++) {
						CircleMsgDBHelper.getInstance().insertMsg(data.getJSONObject(i));
						AppUtils.setValueToPrefrences(key, data.getJSONObject(i).optString("id"));
					}
				} catch (Exception e) {
					Mlog.e(TAG, "requestData " + e);
				}
				// Runs even after a failed request, so listeners always get the current unread
				// count from the database.
				notifyUnread(CircleMsgDBHelper.getInstance().queryUnreadCommentMesList().size());
			}
		});
	}

	public void queryUnreadNum(final OnMsgReceivedListener listener) {
		queryLastFeed(new OnQueryLastFeedListener() {
			@Override
			public void onResult(int msgNum, CircleMesItem item) {
				listener.onReceived(msgNum);
			}
		});
	}

	/** 未读数和最新的一条未读消息 */
	public void queryLastFeed(final OnQueryLastFeedListener listener) {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				final ArrayList<CircleMesItem> list = CircleMsgDBHelper.getInstance().queryUnreadCommentMesList();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The list is newest first, so index 0 is the latest unread message; an
						// empty list gives 0 and null.
						listener.onResult(list.size(), list.isEmpty() ? null : list.get(0));
					}
				});
			}
		});
	}

	public void setMsgReaded() {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				CircleMsgDBHelper.getInstance().setAllReaded();
				notifyUnread(0);
			}
		});
	}

	private void notifyUnread(final int num) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Iterates a copy so a listener can unregister itself from inside onReceived.
				for (OnMsgReceivedListener listener : new ArrayList<OnMsgReceivedListener>(listeners)) {
					listener.onReceived(num);
				}
			}
		});
	}
}
