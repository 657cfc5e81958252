/*
 * Binds the pull-to-refresh container to a plain ListView that pulls from both ends by default,
 * and decides from the visible children when the list sits at its top or bottom.
 */
package com.garrenor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 可下拉刷新、上拉到底刷新的 ListView
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		this(context, attrs, MODE_BOTH);
	}

	protected PullToRefreshListView(Context context, AttributeSet attrs, int mode) {
		super(context, attrs, mode);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView list = getRefreshableView();
		View first = list.getChildAt(0);
		// An empty list counts as being at the top; otherwise the first visible row must be item 0
		// with its top not above the top padding.
		return first == null || (list.getFirstVisiblePosition() == 0 && first.getTop() >= list.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView list = getRefreshableView();
		View last = list.getChildAt(list.getChildCount() - 1);
		return last == null || (list.getLastVisiblePosition() == list.getCount() - 1
				&& last.getBottom() <= list.getHeight() - list.getPaddingBottom());
	}
}
