/*
 * Lazily created singleton that builds one AdwoAdView, keeps it in focusView, and drops it when
 * the ad fails, so the next load call can try again.
 */
package com.garrenor.ad;

import android.content.Context;
import android.view.View;

import com.garrenor.lib.AppConfig;
import com.garrenor.lib.Mlog;
import com.sixth.adwoad.AdListener;
import com.sixth.adwoad.AdwoAdView;
import com.sixth.adwoad.ErrorCode;

/**
 * 书城的安沃焦点广告：配置打开时预先请求一条
 */
public class AdwoFocusAdManager {

	private static final String TAG = "AdwoFocusAdManager";
	private static AdwoFocusAdManager instance = null;
	private AdwoAdView focusView = null;

	public static synchronized AdwoFocusAdManager getInstance() {
		if (instance == null) {
			instance = new AdwoFocusAdManager();
		}
		return instance;
	}

	public void load(Context context) {
		// Skips when a view already exists or the remote setting is not 1; the default 0 leaves it
		// off.
		if (focusView != null
				|| AppConfig.getConfig(AppConfig.SharedPreferencesKey.APP_RECOMMEND_ADWO_FOCUS, 0) != 1) {
			return;
		}
		focusView = new AdwoAdView(context, MyAdManager.getAdwoID(), false, 0);
		focusView.setListener(new AdListener() {
			@Override
			public void onReceiveAd(Object ad) {
				Mlog.i(TAG, "focus ad received");
			}

			@Override
			public void onFailedToReceiveAd(View view, ErrorCode error) {
				Mlog.i(TAG, "no focus ad: " + error);
				// Clearing the field is what lets a later load call build a new view.
				focusView = null;
			}

			@Override
			public void onPresentScreen() {
			}

			@Override
			public void onDismissScreen() {
			}
		});
	}
}
