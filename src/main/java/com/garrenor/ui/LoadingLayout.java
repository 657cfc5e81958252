package com.garrenor.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrenor.yuexinba.R;

public class LoadingLayout extends FrameLayout {

	private final ImageView mHeaderImage;
	private final ProgressBar mHeaderProgress;

	private final Animation mRotateAnimation, mResetRotateAnimation;

	private final View mTimelayout;
	private final TextView mTimeText;

	@SuppressWarnings("deprecation")
	public LoadingLayout(Context context, final int mode, String releaseLabel,
			String pullLabel, String refreshingLabel) {
		super(context);
		View header = LayoutInflater.from(context).inflate(
				R.layout.pull_to_refresh_header, this, true);
		mHeaderImage = header
				.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgress = header
				.findViewById(R.id.pull_to_refresh_progress);
		mTimelayout = header.findViewById(R.id.refreshTime_layout);
		mTimeText = header.findViewById(R.id.update_lasttime);
		final Interpolator interpolator = new LinearInterpolator();
		mRotateAnimation = new RotateAnimation(0, -180,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mRotateAnimation.setInterpolator(interpolator);
		mRotateAnimation.setDuration(300);
		mRotateAnimation.setFillAfter(true);
		mResetRotateAnimation = new RotateAnimation(-180, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mResetRotateAnimation.setInterpolator(interpolator);
		mResetRotateAnimation.setDuration(300);
		mResetRotateAnimation.setFillAfter(true);
		switch (mode) {
		case PullToRefreshBase.FOOTER_LAYOUT_MODE:
			// this mode shows the reversed arrow and no update time
			mHeaderImage.setImageResource(R.drawable.find_new_thing_ic_reverse);
			mTimelayout.setVisibility(View.GONE);
			break;
		default:
			mHeaderImage.setImageResource(R.drawable.find_new_thing_ic);
			break;
		}
	}

	public void setInternalText(final String label) {
		mHeaderImage.setVisibility(View.GONE);
		mHeaderProgress.setVisibility(View.GONE);
	}

	public void setLastPage() {
		mHeaderImage.setVisibility(View.GONE);
		mHeaderProgress.setVisibility(View.GONE);
	}

	public void reset() {
		mHeaderImage.setVisibility(View.VISIBLE);
		mHeaderProgress.setVisibility(View.GONE);
	}

	public void resetFailed() {
		mHeaderImage.setVisibility(View.GONE);
		mHeaderProgress.setVisibility(View.GONE);
	}

	public void releaseToRefresh() {
		mHeaderImage.clearAnimation();
		mHeaderImage.startAnimation(mRotateAnimation);
	}

	public void refreshing() {
		mHeaderImage.clearAnimation();
		mHeaderImage.setVisibility(View.GONE);
		mHeaderProgress.setVisibility(View.VISIBLE);

	}

	public void setPullLabel(String pullLabel) {
	}

	public void setRefreshingLabel(String refreshingLabel) {
	}

	public void setReleaseLabel(String releaseLabel) {
	}

	public void setReleaseImg(int img) {
		mHeaderImage.setImageResource(img);
	}

	public void pullToRefresh() {
		mHeaderImage.clearAnimation();
		mHeaderImage.startAnimation(mResetRotateAnimation);
	}

	public void setTextColor(int color) {
	}

	public void setTextSize(float size) {
	}

	public void setUpdateTime(String time) {
		if (TextUtils.isEmpty(time)) {
			mTimelayout.setVisibility(View.GONE);
		} else {
			mTimelayout.setVisibility(View.VISIBLE);
			mTimeText.setText(time);
		}
	}

}
