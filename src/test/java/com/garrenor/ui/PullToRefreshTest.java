/*
 * Robolectric tests that drive PullToRefreshListView with synthetic touch drags and record which
 * refresh callbacks fire. show attaches a three-row adapter and a recording listener, sets the
 * list as the activity content and idles the looper before any drag. drag then sends a down event,
 * ten evenly spaced moves and an up event.
 */
package com.garrenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.App;
import testsupport.Backend;

/** Pulling the header or the end of the list starts a refresh; completing it resets the header. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

	private final List<String> calls = new ArrayList<String>();

	/**
	 * Idling after setContentView runs the pending layout passes before the caller starts
	 * dragging.
	 */
	private PullToRefreshListView show(PullToRefreshListView list) {
		Activity activity = (Activity) list.getContext();
		list.getRefreshableView().setAdapter(new ArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			public void onRefresh() {
				calls.add("refresh");
			}

			public void onHeaderRefresh() {
				calls.add("header");
			}

			public void onFooterRefresh() {
				calls.add("footer");
			}
		});
		activity.setContentView(list);
		Backend.idle(0);
		return list;
	}

	private static void drag(PullToRefreshListView list, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			// Each move covers a tenth of the distance. For 10 to 610, the moves land at 70, 130,
			// up to 610, 60 px and 10 ms apart.
			float y = fromY + (toY - fromY) * i / 10;
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, toY, 0));
	}

	@Test
	public void pullingTheHeaderRefreshesAndCompletingResetsIt() {
		PullToRefreshListView list = show(new PullToRefreshListView(App.host()));
		drag(list, 10, 610);
		// A long pull reports onRefresh and then onHeaderRefresh. It leaves the list scrolled up
		// (negative scrollY) to show the header until onRefreshComplete brings it back to 0.
		assertEquals(Arrays.asList("refresh", "header"), calls);
		assertTrue(list.getScrollY() < 0);
		list.onRefreshComplete();
		assertEquals(0, list.getScrollY());
	}

	@Test
	public void pullingUpAtTheEndRefreshesTheFooterOnlyWhereThereIsOne() {
		PullToRefreshListView list = show(new PullToRefreshListView(App.host()));
		// Dragging up from 400 to -200 past the list's end gives onRefresh then onFooterRefresh
		// and a positive scroll. The simple subclass gets no callbacks from the same drag.
		drag(list, 400, -200);
		assertEquals(Arrays.asList("refresh", "footer"), calls);
		assertTrue(list.getScrollY() > 0);

		calls.clear();
		PullToRefreshListView simple = show(new PullToRefreshSimpleListView(App.host()));
		drag(simple, 400, -200);
		assertTrue(calls.isEmpty());
	}

	@Test
	public void shortPullAndSetRefreshingDoNotCallTheListener() {
		PullToRefreshListView list = show(new PullToRefreshListView(App.host()));
		// A 30 px pull is too short to refresh, so nothing fires and the scroll is back at 0.
		// Calling setRefreshing from code does not call the listener either.
		drag(list, 10, 40);
		assertTrue(calls.isEmpty());
		assertEquals(0, list.getScrollY());
		list.setRefreshing();
		assertTrue(calls.isEmpty());
	}
}
