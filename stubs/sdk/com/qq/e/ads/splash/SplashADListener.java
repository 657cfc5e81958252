package com.qq.e.ads.splash;

/** Stand-in for the GDT ad SDK: the splash ad's listener. */
public interface SplashADListener {

	void onADPresent();

	void onADClicked();

	void onADDismissed();

	void onNoAD(int errorCode);
}
