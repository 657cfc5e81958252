/*
 * Same list with the mode fixed to pull-down, so no footer is created and pulling up is never
 * detected.
 */
package com.garrenor.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 只能下拉刷新的 ListView
 */
public class PullToRefreshSimpleListView extends PullToRefreshListView {

	public PullToRefreshSimpleListView(Context context) {
		this(context, null);
	}

	public PullToRefreshSimpleListView(Context context, AttributeSet attrs) {
		super(context, attrs, MODE_PULL_DOWN_TO_REFRESH);
	}
}
