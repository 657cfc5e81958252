/*
 * Shows users from the server: either the online list for the signed-in account or search results
 * for a typed key. load fetches and parses on a pool thread, then posts to the main thread to
 * replace friends and refresh the list and the empty text. friends is only changed inside that
 * post, so the adapter always reads it on one thread. Tapping a row opens that user's profile.
 */
package com.garrenor.yuexinba;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrenor.data.UserInfo;
import com.garrenor.image.utils.ImageViewHelper;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 找书友：最近在线的书友，按昵称或账号搜索；点击看资料
 */
public class OnLineFriend extends SlideActivity {

	private static final String TAG = "OnLineFriend";
	/**
	 * Read by FriendAdapter and the click listener; replaced in full by each finished load.
	 */
	private final ArrayList<UserInfo> friends = new ArrayList<UserInfo>();
	private final Handler handler = new Handler();
	private BaseAdapter adapter;
	private TextView empty_tv;
	private EditText search_et;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.onlinefriend);
		initTitleBack();
		empty_tv = findViewById(R.id.emptyText);
		search_et = findViewById(R.id.search_edit);
		ListView online_lv = findViewById(R.id.online_lv);
		adapter = new FriendAdapter();
		online_lv.setAdapter(adapter);
		online_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SwitchPage.gotoPersonInfo(OnLineFriend.this, friends.get(position), true);
			}
		});
		findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String key = search_et.getText().toString().trim();
				// A blank or whitespace-only key goes back to the online list; each request has
				// its own empty tip.
				if (key.length() == 0) {
					load("online_friends.php?account=" + Uri.encode(AppUtils.getAccount()), R.string.online_friend_empty);
				} else {
					load("search_friend.php?key=" + Uri.encode(key), R.string.search_friend_empty);
				}
			}
		});
		load("online_friends.php?account=" + Uri.encode(AppUtils.getAccount()), R.string.online_friend_empty);
	}

	/** 取书友列表，为空时显示 emptyTip */
	private void load(final String cgi, final int emptyTip) {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				final ArrayList<UserInfo> list = parse(HttpRequest.getResultForHttpGet(Config.REQUEST_URL + cgi, 2, false));
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Each load clears before adding, so when two loads overlap, the last one
						// to finish wins.
						friends.clear();
						if (list != null) {
							friends.addAll(list);
						}
						adapter.notifyDataSetChanged();
						// null means the request or parsing failed, so the failure text replaces
						// emptyTip. Since friends was just cleared, that text is always visible
						// then.
						empty_tv.setText(list == null ? R.string.load_friend_failed : emptyTip);
						empty_tv.setVisibility(friends.isEmpty() ? View.VISIBLE : View.GONE);
					}
				});
			}
		});
	}

	/**
	 * Turns the response into users. account is required, so one item without it, or any other
	 * exception, makes the whole result null. Missing optional fields become empty strings.
	 */
	private static ArrayList<UserInfo> parse(String result) {
		try {
			JSONArray data = new JSONObject(result).getJSONArray("data");
			ArrayList<UserInfo> list = new ArrayList<UserInfo>();
			for (int i = 0; i < data.length(); i++) {
				JSONObject j = data.getJSONObject(i);
				UserInfo user = new UserInfo();
				user.setAccount(j.getString("account"));
				user.setNickname(j.optString("nickname"));
				user.setAvatar(j.optString("avatar"));
				user.setAvatar_url(j.optString("avatar_url"));
				user.setMotto(j.optString("motto"));
				list.add(user);
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	private class FriendAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return friends.size();
		}

		@Override
		public Object getItem(int position) {
			return friends.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, so every field is set on each call.
			if (convertView == null) {
				convertView = LayoutInflater.from(OnLineFriend.this).inflate(R.layout.list_item_online, parent, false);
			}
			UserInfo user = friends.get(position);
			ImageViewHelper.setAvatar(user.getAvatar(), convertView.findViewById(R.id.iv_avatar),
					user.getAvatar_url());
			((TextView) convertView.findViewById(R.id.tv_nickname)).setText(user.getNickname());
			((TextView) convertView.findViewById(R.id.tv_motto)).setText(user.getMotto());
			return convertView;
		}
	}
}
