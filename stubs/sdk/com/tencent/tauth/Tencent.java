package com.tencent.tauth;

import android.app.Activity;

/**
 * Stand-in for the QQ sign-in SDK, whose service is not rebuilt: it never signs in. login() tells
 * the listener it failed, and no session is ever valid.
 */
public class Tencent {

	public interface LoginListener {
		void onComplete(String openId, String accessToken);

		void onError(String message);
	}

	public boolean isSessionValid() {
		return false;
	}

	public void login(Activity activity, LoginListener listener) {
		listener.onError("QQ登录服务不可用");
	}
}
