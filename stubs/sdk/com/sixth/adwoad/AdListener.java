package com.sixth.adwoad;

import android.view.View;

/** Stand-in for the Adwo ad SDK: the banner's listener. */
public interface AdListener {

	void onReceiveAd(Object ad);

	void onFailedToReceiveAd(View view, ErrorCode error);

	void onPresentScreen();

	void onDismissScreen();
}
