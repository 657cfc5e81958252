package com.garrenor.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.garrenor.ad.MyAdManager;
import com.garrenor.lib.Config;

public class MyAdView extends FrameLayout {
	private Context mContext = null;

	private boolean clickRewarded = false;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			int which = data.getInt("which");
			try {
				if (which == 10) {
					setVisibility(View.GONE);
				} else if (which == 7) {
					MyGDTView myGDTView = new MyGDTView((Activity) mContext);
					myGDTView
							.setAdListener(new MyGDTView.AdListener() {

								@Override
								public void onReceiveAd() {

								}

								@Override
								public void onFailedToReceiveAd() {

								}

								@Override
								public void onClickAd() {
									clickAd();

								}
							});
					addView(myGDTView, layoutParams);
					MyAdwoView adwoview = new MyAdwoView(
							(Activity) mContext, MyAdManager.getAdwoID());
					adwoview.setAdListener(new MyAdwoView.AdwoViewListener() {

						@Override
						public void onReceiveAd() {

						}

						@Override
						public void onFailedToReceiveAd() {

						}

						@Override
						public void onClickAd() {
							clickAd();

						}
					});
					addView(adwoview, layoutParams);

				} else if (which == 6) {

					MyAdwoView adwoview = new MyAdwoView(
							(Activity) mContext, MyAdManager.getAdwoID());
					adwoview.setAdListener(new MyAdwoView.AdwoViewListener() {

						@Override
						public void onReceiveAd() {

						}

						@Override
						public void onFailedToReceiveAd() {

						}

						@Override
						public void onClickAd() {
							clickAd();

						}
					});
					addView(adwoview, layoutParams);

					MyGDTView myGDTView = new MyGDTView((Activity) mContext);
					myGDTView
							.setAdListener(new MyGDTView.AdListener() {

								@Override
								public void onReceiveAd() {

								}

								@Override
								public void onFailedToReceiveAd() {

								}

								@Override
								public void onClickAd() {
									clickAd();

								}
							});
					addView(myGDTView, layoutParams);

				} else if (which == 4) {
					MyAdwoView adwoview = new MyAdwoView(
							(Activity) mContext, MyAdManager.getAdwoID());
					adwoview.setAdListener(new MyAdwoView.AdwoViewListener() {

						@Override
						public void onReceiveAd() {

						}

						@Override
						public void onFailedToReceiveAd() {

						}

						@Override
						public void onClickAd() {
							clickAd();

						}
					});
					addView(adwoview, layoutParams);
				} else if (which == 5) {
					MyGDTView myGDTView = new MyGDTView((Activity) mContext);
					myGDTView
							.setAdListener(new MyGDTView.AdListener() {

								@Override
								public void onReceiveAd() {

								}

								@Override
								public void onFailedToReceiveAd() {

								}

								@Override
								public void onClickAd() {
									clickAd();

								}
							});
					addView(myGDTView, layoutParams);
				}
			} catch (Throwable e) {
			}
		}
	};
	private Handler rewardHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!clickRewarded) {
				clickRewarded = true;
				Config.add_goldcion(mContext);
			}
		}
	};
	private FrameLayout.LayoutParams layoutParams;

	public MyAdView(Context context, final String spaceid) {
		super(context);
		mContext = context;
		layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		MyAdManager adManager = MyAdManager.getInstance();
		adManager.setAdResultListener(new MyAdManager.AdResultListener() {
			@Override
			public void onSuccess(String spaceId, int which) {
				if (spaceId.equals(spaceid)) {
					Bundle data = new Bundle();
					data.putInt("which", which);
					Message msg = new Message();
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}

			@Override
			public void onFailed(String spaceId, int error) {
				if (spaceId.equals(spaceid)) {
					// fall back to the Adwo banner
					Bundle data = new Bundle();
					data.putInt("which", 4);
					Message msg = new Message();
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}
		});
		adManager.requestAdWhich(spaceid);

	}

	private void clickAd() {
		rewardHandler.sendEmptyMessage(0);

	}

	public void reset() {
		clickRewarded = false;
	}
}
