/*
 * Keeps the login listeners and fans out login and logout events. The list is guarded by this
 * object's lock, but notifications iterate a copy taken under it. Callbacks therefore run unlocked
 * and may register or unregister listeners. logout stores state 0 before notifying, so listeners
 * that check AppUtils.isLogined() already see the user as logged out.
 */
package com.garrenor.yuexinba.login;

import com.garrenor.data.UserInfo;
import com.garrenor.lib.AppUtils;
import com.garrenor.yuexinba.YueApplication;

import java.util.ArrayList;

/**
 * 登录状态：登录后 notifyLogin 通知监听者，退出时置为未登录（账号留着，以便报告退出）并通知
 */
public class LoginManager {

	private static final String TAG = "LoginManager";
	private static LoginManager instance = null;
	private final ArrayList<OnLoginStateChangeListster> listeners = new ArrayList<OnLoginStateChangeListster>();

	public interface OnLoginStateChangeListster {
		void onLogin();

		void onLogout();
	}

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public synchronized void registerOnLoginStateChangeListster(OnLoginStateChangeListster listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void unregisterOnLoginStateChangeListster(OnLoginStateChangeListster listener) {
		listeners.remove(listener);
	}

	public void notifyLogin() {
		for (OnLoginStateChangeListster l : copy()) {
			l.onLogin();
		}
	}

	public void logout() {
		AppUtils.setLoginState(0);
		for (OnLoginStateChangeListster l : copy()) {
			l.onLogout();
		}
	}

	private synchronized ArrayList<OnLoginStateChangeListster> copy() {
		return new ArrayList<OnLoginStateChangeListster>(listeners);
	}

	/** 把服务器上的资料存到本地 */
	public static void saveProfile(UserInfo user) {
		AppUtils.setAccount(user.getAccount());
		AppUtils.setNickName(user.getNickname());
		// Avatar "0" gives type 0 and anything else, null included, gives type 1. Likewise sexy
		// "2" gives 2 and every other value gives 1.
		AppUtils.setAvatarType("0".equals(user.getAvatar()) ? 0 : 1);
		AppUtils.setAvatarUrl(user.getAvatar_url());
		AppUtils.setSexy(YueApplication.getAppContext(), "2".equals(user.getSexy()) ? 2 : 1);
		AppUtils.setMotto(user.getMotto());
		AppUtils.setFavAuthor(user.getFavAuthor());
		AppUtils.setFavNovel(user.getFavNovel());
	}
}
