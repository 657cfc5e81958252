package com.garrenor.yuexinba;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.garrenor.data.DataManager;
import com.garrenor.data.UserInfo;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 吧友分享的图书：在线阅读，或花积分加入书架
 */
public class ShareBookList extends SlideActivity {

	private static final String TAG = "ShareBookList";

	private View layout_wait;
	private ArrayList<ShareBookInfo> list = new ArrayList<ShareBookInfo>();
	private ShareBookListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_share_list);
		initTitleBack();
		layout_wait = findViewById(R.id.layout_wait);
		ListView listview = (ListView) findViewById(R.id.share_list_lv);
		adapter = new ShareBookListAdapter(list, this);
		listview.setAdapter(adapter);
		layout_wait.findViewById(R.id.retry_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从阅读或登录回来时刷新"加入书架"按钮
		adapter.notifyDataSetChanged();
	}

	private void loadData() {
		layout_wait.setVisibility(View.VISIBLE);
		layout_wait.findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
		layout_wait.findViewById(R.id.empty_show).setVisibility(View.GONE);
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				ArrayList<ShareBookInfo> items = new ArrayList<ShareBookInfo>();
				try {
					JSONArray arr = DataManager.getBookStoreJson(UrlBuilder.makeBookStoreUrl("share_list.php"))
							.getJSONArray("data");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject o = arr.getJSONObject(i);
						ShareBookInfo info = new ShareBookInfo(o.getString("id"), o.getString("name"),
								o.getString("author"), o.getString("brief"), o.getString("coin"), o.getString("num"),
								o.getString("time"), o.getString("url"));
						if (o.has("account")) {
							info.shareUserInfo = new UserInfo();
							info.shareUserInfo.setAccount(o.getString("account"));
							info.shareUserInfo.setNickname(o.getString("nickname"));
							info.shareUserInfo.setAvatar(o.getString("avatar"));
							info.shareUserInfo.setAvatar_url(o.getString("avatar_url"));
						}
						items.add(info);
					}
				} catch (Exception e) {
					items = null;
				}
				handler.obtainMessage(0, items).sendToTarget();
			}
		});
	}

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				layout_wait.findViewById(R.id.layout_loading).setVisibility(View.GONE);
				layout_wait.findViewById(R.id.empty_show).setVisibility(View.VISIBLE);
				return;
			}
			layout_wait.setVisibility(View.GONE);
			list.clear();
			list.addAll((ArrayList<ShareBookInfo>) msg.obj);
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
