package com.garrenor.lib;

import android.app.Activity;

import com.garrenor.ui.MyDialogs;

/**
 * 版本升级后的首次启动：提示已更新到的版本，这次启动就不再检查更新、弹广告和通知
 */
public class TextUpdateManager {

	private static final String KEY = "text_update_ver";

	/** 提示过返回 true；新装或版本没变返回 false */
	public static boolean update(Activity activity) {
		int last = AppUtils.getValueFromPrefrences(KEY, -1);
		int now = Config.getAppver();
		AppUtils.setValueToPrefrences(KEY, now);
		if (last < 0 || last == now) {
			return false;
		}
		MyDialogs.ShowTipDialog(activity, 1, "亲，阅心吧已经更新到" + Config.getVerName() + "版啦！/smile00", 0);
		return true;
	}
}
