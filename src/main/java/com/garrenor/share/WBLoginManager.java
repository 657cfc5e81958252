package com.garrenor.share;

import android.app.Activity;
import android.text.TextUtils;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.MyToast;
import com.sina.weibo.sdk.auth.WeiboAuth;

/**
 * 微博登录：授权保存在 wb_uid/wb_token，启动时检查是否失效
 */
public class WBLoginManager {

	private static final String TAG = "WBLoginManager";
	private static WeiboAuth weiboAuth = new WeiboAuth();

	public static void checkToken() {
		String token = AppUtils.getValueFromPrefrences("wb_token", "");
		if (!TextUtils.isEmpty(token) && !weiboAuth.isTokenValid(token)) {
			AppUtils.setValueToPrefrences("wb_token", "");
			AppUtils.setValueToPrefrences("wb_uid", "");
		}
	}

	public static void login(final Activity activity) {
		weiboAuth.authorize(activity, new WeiboAuth.AuthListener() {
			@Override
			public void onComplete(String uid, String accessToken) {
				AppUtils.setValueToPrefrences("wb_uid", uid);
				AppUtils.setValueToPrefrences("wb_token", accessToken);
			}

			@Override
			public void onError(String message) {
				MyToast.showToast(message, 2000);
			}
		});
	}
}
