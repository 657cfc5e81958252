/*
 * A ViewFlipper that plays slide animations on showNext and showPrevious and, when built with
 * isfling, turns horizontal flings into listener callbacks. It does not flip by itself on a fling:
 * the FlipListener is told to go to the next or previous view and is expected to call showNext or
 * showPrevious. The last-view check uses the viewCount set by the caller, not the child count.
 */
package com.garrenor.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.garrenor.yuexinba.R;

public class MyViewFlipper extends ViewFlipper implements GestureDetector.OnGestureListener {
	private Context mContext;
	private GestureDetector mGestureDetector;
	boolean isFling;
	/**
	 * Must be set through setViewCount; if it stays 0, getViewCount()-1 is -1, so the last-view
	 * check never blocks a forward fling.
	 */
	public int viewCount;
	private FlipListener listener;

	public interface FlipListener {
		public void flingtoNext();

		public void flingtoPre();
	}

	public MyViewFlipper(Context context, boolean isfling) {
		super(context);
		mContext = context;
		isFling = isfling;
		if (isfling) {
			// Without isfling no detector is created, so no flings are ever reported.
			mGestureDetector = new GestureDetector(this);
		}
	}

	public int getCurrentViewIndex() {
		return getDisplayedChild();
	}

	@Override
	public void showNext() {
		setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_out));
		setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.right_in));
		super.showNext();
	}

	@Override
	public void showPrevious() {
		setOutAnimation(AnimationUtils
				.loadAnimation(mContext, R.anim.right_out));
		setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_in));
		super.showPrevious();
	}

	public int getViewCount() {
		return viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children get each event first. Returning true keeps this view receiving the rest of the
		// gesture, so the detector sees the whole stream.
		super.dispatchTouchEvent(ev);
		if (getChildCount() != 0) {
			if (isFling && mGestureDetector != null) {
				mGestureDetector.onTouchEvent(ev);
			}
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true on down is what lets the detector go on to report onFling.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean handled = false;
		if (e1 != null && e2 != null) {

			// Vertical moves over 200px in either direction are ignored, as are flings whose
			// doubled vertical speed exceeds the horizontal speed. For example, dx -250, dy 50, vx
			// -800 and vy 100 give 200 < 800, so the left branch asks for the next view unless the
			// current one is the last.
			float distanceY = e2.getY() - e1.getY();
			if (distanceY < -200) {

			} else if (distanceY > 200) {

			} else if (2 * Math.abs(velocityY) > Math.abs(velocityX)) {

			} else if ((e2.getX() - e1.getX() < -200) || velocityX < -150) { // 向左滑

				if (getCurrentViewIndex() != getViewCount() - 1) {
					handled = true;
					if (listener != null) {
						listener.flingtoNext();
					}
				}
			} else if ((e2.getX() - e1.getX() > 200) || velocityX > 150) {
				// 向右滑
				if (getCurrentViewIndex() != 0) {
					handled = true;
					if (listener != null) {
						listener.flingtoPre();
					}
				}
			}
		}
		return handled;
	}

	public void setOnFlipListener(FlipListener listener) {
		this.listener = listener;
	}
}
