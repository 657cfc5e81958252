/*
 * Lets the user drag the whole page to the right once enableSlideBack has been called, snapping
 * back on release and calling the observer when the drag went far enough.
 */
package com.garrenor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 右滑关闭页面的容器：开启后，横向右滑超过宽度的三分之一时通知 SlideBackObserver
 */
public class SlideOutFrameLayout extends FrameLayout {

	public interface SlideBackObserver {
		void onSlideBack();
	}

	private boolean enabled = false;
	private SlideBackObserver observer;
	private float downX, downY;
	private boolean dragging = false;
	private final int touchSlop;

	public SlideOutFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void enableSlideBack() {
		enabled = true;
	}

	public void setOnSlideBackListener(SlideBackObserver observer) {
		this.observer = observer;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!enabled) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			// Only a mostly horizontal drag is taken: dx 30 with dy 10 intercepts, but dx 30 with
			// dy 20 does not, which leaves vertical scrolling to the children.
			if (dx > touchSlop && dx > 2 * Math.abs(ev.getY() - downY)) {
				dragging = true;
			}
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!enabled) {
			return super.onTouchEvent(ev);
		}
		float dx = Math.max(0, ev.getX() - downX);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			scrollTo((int) -dx, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			scrollTo(0, 0);
			dragging = false;
			// The drag must exceed a third of the width by integer division, e.g. width 720 needs
			// dx over 240; a cancel only snaps back.
			if (ev.getAction() == MotionEvent.ACTION_UP && dx > getWidth() / 3 && observer != null) {
				observer.onSlideBack();
			}
			break;
		}
		return true;
	}
}
