package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

/**
 * Stand-in for the GDT ad SDK's full-screen (splash) ad: ad services are not rebuilt, so it never
 * fills an ad and reports "no ad" to its listener on the main thread.
 */
public class SplashAD {

	/** The code the stand-in reports with onNoAD: no ad to show. */
	public static final int NO_AD = 501;

	public SplashAD(Activity activity, ViewGroup container, String appId, String posId,
			final SplashADListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onNoAD(NO_AD);
			}
		});
	}
}
