/*
 * Robolectric tests of two custom widgets. UnRollListView makes one child per adapter item and
 * rebuilds them when notified; CustomGallery's auto-scroll must never move off a single item.
 */
package com.garrenor.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.App;
import testsupport.Backend;

/** The feed's reply lists (UnRollListView) lay their rows out again when their data changes; the banner (CustomGallery). */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	@Test
	public void unRollListReLaysRowsOnChange() {
		// A mutable copy, since the test removes from it; the adapter reads this list on every
		// call.
		final List<String> data = new ArrayList<String>(List.of("a", "b", "c"));
		UnRollListAdapter adapter = new UnRollListAdapter() {
			public int getCount() {
				return data.size();
			}

			public Object getItem(int position) {
				return data.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = convertView == null ? new TextView(parent.getContext()) : (TextView) convertView;
				tv.setText(data.get(position));
				return tv;
			}
		};
		UnRollListView list = new UnRollListView(App.host());
		list.setAdapter(adapter);
		assertEquals(3, list.getChildCount());
		data.remove(0);
		// After "a" is removed, the notification rebuilds the children: two remain, and the second
		// shows "c".
		adapter.notifyDataSetChanged();
		assertEquals(2, list.getChildCount());
		assertEquals("c", ((TextView) list.getChildAt(1)).getText().toString());
	}

	@Test
	public void galleryWithOneItemStaysOnIt() {
		Activity act = App.host();
		CustomGallery gallery = new CustomGallery(act);
		gallery.setAdapter(new ArrayAdapter<String>(act, android.R.layout.simple_list_item_1, List.of("a")));
		final List<Integer> shown = new ArrayList<Integer>();
		gallery.setIndicatorListener(shown::add);
		gallery.scrollStart();
		// Running 10000 ms lets the auto-scroll fire repeatedly, and every position it reports to
		// the indicator must be 0. If nothing was reported, the loop also passes.
		Backend.idle(10000);
		gallery.destroy();
		for (int p : shown) {
			assertEquals(0, p);
		}
	}
}
