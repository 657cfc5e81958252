package com.sina.weibo.sdk.auth;

import android.app.Activity;

/**
 * Stand-in for the Weibo sign-in SDK, whose service is not rebuilt: it never signs in. authorize()
 * tells the listener it failed, and no token is ever valid.
 */
public class WeiboAuth {

	public interface AuthListener {
		void onComplete(String uid, String accessToken);

		void onError(String message);
	}

	public boolean isTokenValid(String accessToken) {
		return false;
	}

	public void authorize(Activity activity, AuthListener listener) {
		listener.onError("微博登录服务不可用");
	}
}
