package com.garrenor.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrenor.data.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules the feed's reply lists rest on: unrolled rows and nickname spans. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	private final List<String> calls = new ArrayList<String>();

	@Test
	public void unRollListReLaysRowsOnChangeAndReportsTheRowTapped() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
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
		UnRollListView list = new UnRollListView(activity);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> calls.add("click" + position));
		list.setOnItemLongClickListener((parent, view, position, id) -> calls.add("long" + position));
		list.getChildAt(1).performClick();
		list.getChildAt(2).performLongClick();
		assertEquals(List.of("click1", "long2"), calls);

		data.remove(0);
		adapter.notifyDataSetChanged();
		assertEquals(2, list.getChildCount());
		assertEquals("c", ((TextView) list.getChildAt(1)).getText().toString());
	}

	@Test
	public void nickNameSpanRunsTheCallbackInTheFormItsCallerWrote() {
		UserInfo user = new UserInfo();
		user.setAccount("reader1");
		user.setNickname("读者");
		new NickNameSpan(user, new NickNameSpan.OnNickNameSpanCallBack() {
			public void onClick(UserInfo u) {
				calls.add("user " + u.getAccount());
			}
		}).onClick(null);
		new NickNameSpan(user, new NickNameSpan.OnNickNameSpanCallBack() {
			public void onClick(View widget, String account, String nickname) {
				calls.add("view " + account + nickname);
			}
		}).onClick(null);
		new NickNameSpan(user, new NickNameSpan.OnNickNameSpanCallBack() {
			public void onClickNickName(String nickname, String account) {
				calls.add("nick " + nickname + account);
			}
		}).onClick(null);
		assertEquals(List.of("user reader1", "view reader1读者", "nick 读者reader1"), calls);
	}
}
