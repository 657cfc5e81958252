package com.garrenor.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garrenor.ad.MyAdManager;
import com.garrenor.lib.AppConfig;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.sixth.adwoad.AdListener;
import com.sixth.adwoad.AdwoAdView;
import com.sixth.adwoad.ErrorCode;

/**
 * 全屏广告：盖在页面上，没有广告或关闭后移除
 */
public class FullAdView {

	/** 安沃全屏广告，放在 root 上 */
	public static void showAdwoView(Activity activity, final FrameLayout root) {
		final AdwoAdView adView = new AdwoAdView(activity, MyAdManager.getAdwoID(), false, 0);
		adView.setListener(new AdListener() {
			@Override
			public void onReceiveAd(Object ad) {
			}

			@Override
			public void onFailedToReceiveAd(View view, ErrorCode error) {
				root.removeView(adView);
			}

			@Override
			public void onPresentScreen() {
			}

			@Override
			public void onDismissScreen() {
				root.removeView(adView);
			}
		});
		root.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** 广点通全屏广告：which 0 用 yue 的 id，1 用 tian 的 id */
	public static void showGDTAd(Activity activity, int which) {
		final ViewGroup content = activity.findViewById(android.R.id.content);
		final FrameLayout container = new FrameLayout(activity);
		content.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		String appId = AppConfig.getConfig(which == 0 ? AppConfig.SharedPreferencesKey.YUE_GDT_APPID
				: AppConfig.SharedPreferencesKey.TIAN_GDT_APPID, "");
		String posId = AppConfig.getConfig(which == 0 ? AppConfig.SharedPreferencesKey.YUE_GDT_FULL
				: AppConfig.SharedPreferencesKey.TIAN_GDT_FULL, "");
		new SplashAD(activity, container, appId, posId, new SplashADListener() {
			@Override
			public void onADPresent() {
			}

			@Override
			public void onADClicked() {
			}

			@Override
			public void onADDismissed() {
				content.removeView(container);
			}

			@Override
			public void onNoAD(int errorCode) {
				content.removeView(container);
			}
		});
	}
}
