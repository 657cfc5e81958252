/*
 * Keeps QQ login results in preferences and drops them when the SDK session is no longer valid.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.text.TextUtils;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.MyToast;
import com.tencent.tauth.Tencent;

/**
 * QQ 登录：授权保存在 qq_openid/qq_token，启动时检查是否失效
 */
public class QQLoginManager {

	private static final String TAG = "QQLoginManager";
	private static Tencent tencent = new Tencent();

	/**
	 * Acts only when a token is stored but the shared Tencent session is invalid; then both token
	 * and openid are cleared.
	 */
	public static void check() {
		if (!TextUtils.isEmpty(AppUtils.getValueFromPrefrences("qq_token", "")) && !tencent.isSessionValid()) {
			AppUtils.setValueToPrefrences("qq_token", "");
			AppUtils.setValueToPrefrences("qq_openid", "");
		}
	}

	public static void login(final Activity activity) {
		tencent.login(activity, new Tencent.LoginListener() {
			@Override
			public void onComplete(String openId, String accessToken) {
				AppUtils.setValueToPrefrences("qq_openid", openId);
				AppUtils.setValueToPrefrences("qq_token", accessToken);
			}

			@Override
			public void onError(String message) {
				MyToast.showToast(message, 2000);
			}
		});
	}
}
