package com.sixth.adwoad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for the Adwo ad SDK's banner: ad services are not rebuilt, so it never fills an ad; it
 * reports "no ad" to the listener set by then, on the main thread after it is made.
 */
public class AdwoAdView extends FrameLayout {

	private AdListener listener;

	public AdwoAdView(Context context, String pid, boolean testMode, int refreshSeconds) {
		super(context);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onFailedToReceiveAd(AdwoAdView.this, ErrorCode.NO_AD);
				}
			}
		});
	}

	public void setBannerMatchScreenWidth(boolean match) {
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}
}
