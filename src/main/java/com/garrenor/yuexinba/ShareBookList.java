/*
 * Lists books shared by users. A WaitLoader fetches share_list.php on creation, builds
 * ShareBookInfo items and replaces the adapter's list on success.
 */
package com.garrenor.yuexinba;

import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import com.garrenor.data.DataManager;
import com.garrenor.data.UserInfo;
import com.garrenor.lib.UrlBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 吧友分享的图书：在线阅读，或花积分加入书架
 */
public class ShareBookList extends SlideActivity {

	private static final String TAG = "ShareBookList";

	private ArrayList<ShareBookInfo> list = new ArrayList<ShareBookInfo>();
	private ShareBookListAdapter adapter;
	private WaitLoader loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_share_list);
		initTitleBack();
		ListView listview = findViewById(R.id.share_list_lv);
		adapter = new ShareBookListAdapter(list, this);
		listview.setAdapter(adapter);
		loader = new WaitLoader(findViewById(R.id.layout_wait)) {
			@Override
			Object fetch() throws Exception {
				// data and every book field are required; a missing one throws out of fetch.
				JSONArray arr = DataManager.getBookStoreJson(UrlBuilder.makeBookStoreUrl("share_list.php"))
						.getJSONArray("data");
				ArrayList<ShareBookInfo> items = new ArrayList<ShareBookInfo>();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject o = arr.getJSONObject(i);
					ShareBookInfo info = new ShareBookInfo(o.getString("id"), o.getString("name"),
							o.getString("author"), o.getString("brief"), o.getString("coin"), o.getString("num"),
							o.getString("time"), o.getString("url"));
					// Sharer data is read only when account is present, and then nickname, avatar
					// and avatar_url must exist too.
					if (o.has("account")) {
						info.shareUserInfo = new UserInfo();
						info.shareUserInfo.setAccount(o.getString("account"));
						info.shareUserInfo.setNickname(o.getString("nickname"));
						info.shareUserInfo.setAvatar(o.getString("avatar"));
						info.shareUserInfo.setAvatar_url(o.getString("avatar_url"));
					}
					items.add(info);
				}
				return items;
			}

			@SuppressWarnings("unchecked")
			@Override
			void show(Object data) {
				// Clears before adding, so the list holds only the latest result.
				list.clear();
				list.addAll((ArrayList<ShareBookInfo>) data);
				adapter.notifyDataSetChanged();
			}
		};
		loader.load();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从阅读或登录回来时刷新"加入书架"按钮
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// Queued loader callbacks are removed, so no result reaches the adapter of a destroyed
		// page.
		loader.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
