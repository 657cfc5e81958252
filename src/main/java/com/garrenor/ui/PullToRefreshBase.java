/*
 * Wraps a scrollable content view with a loading header laid out just above it and, when the mode
 * includes pull-up, a footer just below it, and reveals them by scrolling the whole container.
 * onInterceptTouchEvent picks the pulled end once per gesture, onTouchEvent follows the finger and
 * flips the loading layout between pull and release states, and lifting past the layout's height
 * calls startRefresh. The refreshing flag then blocks pulling until onRefreshComplete resets both
 * layouts and scrolls back to zero.
 */
package com.garrenor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉（及上拉）刷新的容器：LoadingLayout 头部放在内容上方、底部放在下方，拉动时露出来，
 * 拉过它们的高度松手就开始刷新
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

	/**
	 * Mode values are bit flags: MODE_BOTH is the OR of the other two, and every test uses &.
	 */
	public static final int MODE_PULL_DOWN_TO_REFRESH = 0x1;
	public static final int MODE_PULL_UP_TO_REFRESH = 0x2;
	public static final int MODE_BOTH = 0x3;

	/** LoadingLayout 的这个模式显示反向箭头、不显示时间，用作底部 */
	static final int FOOTER_LAYOUT_MODE = 33;
	/**
	 * Finger travel is divided by this, so a 200 px drag moves the container 100 px.
	 */
	private static final float FRICTION = 2f;

	public interface OnRefreshListener {
		/** 任一端开始刷新 */
		void onRefresh();

		/** 下拉刷新 */
		void onHeaderRefresh();

		/** 上拉到底刷新 */
		void onFooterRefresh();
	}

	private final int mode;
	private final int touchSlop;
	private final LoadingLayout headerLayout;
	private LoadingLayout footerLayout;
	private final T refreshableView;
	private OnRefreshListener onRefreshListener;
	private boolean disableScrollingWhileRefreshing = true;
	private boolean refreshing;
	/** 正在拉的一端：0，MODE_PULL_DOWN_TO_REFRESH 或 MODE_PULL_UP_TO_REFRESH */
	private int pullingFrom;
	private boolean releaseToRefresh;
	private float downY;

	public PullToRefreshBase(Context context, AttributeSet attrs, int mode) {
		super(context, attrs);
		this.mode = mode;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// The header is created in every mode; only the footer depends on the pull-up bit.
		headerLayout = new LoadingLayout(context, MODE_PULL_DOWN_TO_REFRESH, null, null, null);
		addView(headerLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		refreshableView = createRefreshableView(context);
		addView(refreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if ((mode & MODE_PULL_UP_TO_REFRESH) != 0) {
			footerLayout = new LoadingLayout(context, FOOTER_LAYOUT_MODE, null, null, null);
			addView(footerLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
	}

	protected abstract T createRefreshableView(Context context);

	/** 内容已在顶端，可以下拉 */
	protected abstract boolean isReadyForPullDown();

	/** 内容已在底端，可以上拉 */
	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public boolean isDisableScrollingWhileRefreshing() {
		return disableScrollingWhileRefreshing;
	}

	public void setDisableScrollingWhileRefreshing(boolean disable) {
		disableScrollingWhileRefreshing = disable;
	}

	/** 只显示头部的刷新状态，不通知监听器 */
	public void setRefreshing() {
		startRefresh(MODE_PULL_DOWN_TO_REFRESH, false);
	}

	/** 显示头部的刷新状态并调用 onHeaderRefresh */
	public void pullDownToRefresh() {
		startRefresh(MODE_PULL_DOWN_TO_REFRESH, true);
	}

	public void onRefreshComplete() {
		refreshing = false;
		headerLayout.reset();
		headerLayout.setUpdateTime("最后更新：" + new SimpleDateFormat("HH:mm").format(new Date()));
		if (footerLayout != null) {
			footerLayout.reset();
		}
		scrollTo(0, 0);
	}

	private void startRefresh(int from, boolean notify) {
		refreshing = true;
		LoadingLayout layout = from == MODE_PULL_DOWN_TO_REFRESH ? headerLayout : footerLayout;
		layout.refreshing();
		// Scrolling by the layout's height holds it fully in view while refreshing: negative to
		// show the header above the top, positive to show the footer below the bottom.
		scrollTo(0, from == MODE_PULL_DOWN_TO_REFRESH ? -layout.getHeight() : layout.getHeight());
		if (notify && onRefreshListener != null) {
			onRefreshListener.onRefresh();
			if (from == MODE_PULL_DOWN_TO_REFRESH) {
				onRefreshListener.onHeaderRefresh();
			} else {
				onRefreshListener.onFooterRefresh();
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		// The header sits at negative y and the footer starts at the container's height, so both
		// stay off screen until the container is scrolled.
		headerLayout.layout(0, -headerLayout.getMeasuredHeight(), width, 0);
		refreshableView.layout(0, 0, width, height);
		if (footerLayout != null) {
			footerLayout.layout(0, height, width, height + footerLayout.getMeasuredHeight());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (refreshing) {
			// While refreshing, the default true swallows every touch, so neither pulling nor
			// content scrolling happens.
			return disableScrollingWhileRefreshing;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			pullingFrom = 0;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && pullingFrom == 0) {
			float dy = ev.getY() - downY;
			if (dy > touchSlop && (mode & MODE_PULL_DOWN_TO_REFRESH) != 0 && isReadyForPullDown()) {
				pullingFrom = MODE_PULL_DOWN_TO_REFRESH;
			} else if (dy < -touchSlop && footerLayout != null && isReadyForPullUp()) {
				pullingFrom = MODE_PULL_UP_TO_REFRESH;
			}
		}
		return pullingFrom != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshing) {
			return disableScrollingWhileRefreshing;
		}
		if (pullingFrom == 0) {
			return false;
		}
		boolean down = pullingFrom == MODE_PULL_DOWN_TO_REFRESH;
		LoadingLayout layout = down ? headerLayout : footerLayout;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			float distance = (ev.getY() - downY) / FRICTION;
			// Clamping stops each end from scrolling the other way; e.g. with an 80 px header a
			// 200 px drag down gives distance 100, scroll -100, and 100 >= 80 switches to the
			// release state.
			int scroll = (int) (down ? -Math.max(distance, 0) : -Math.min(distance, 0));
			scrollTo(0, scroll);
			boolean release = Math.abs(scroll) >= layout.getHeight();
			// The layout's state changes only when the threshold is crossed, not on every move.
			if (release != releaseToRefresh) {
				releaseToRefresh = release;
				if (release) {
					layout.releaseToRefresh();
				} else {
					layout.pullToRefresh();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Cancel is handled like lifting the finger, so a cancelled gesture past the threshold
			// still refreshes.
			if (releaseToRefresh) {
				startRefresh(pullingFrom, true);
			} else {
				scrollTo(0, 0);
			}
			pullingFrom = 0;
			releaseToRefresh = false;
			break;
		}
		return true;
	}
}
