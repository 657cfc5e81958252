package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garrenor.data.DataManager;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 书城"分类"页：所有分类及其图书数，点开进入该分类的图书列表(Category)
 */
public class AllCategoryView {

	private static final String TAG = "AllCategoryView";

	private Activity activity;
	private View view;
	private View layout_wait;
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter adapter;
	private boolean loading = false;

	public AllCategoryView(Context context) {
		activity = (Activity) context;
		view = activity.getLayoutInflater().inflate(R.layout.page_all_category, null);
		layout_wait = view.findViewById(R.id.layout_wait);
		ListView listview = (ListView) view.findViewById(R.id.all_category_lv);
		adapter = new SimpleAdapter(activity, list, R.layout.item_list_allcategory,
				new String[] { "name", "content" }, new int[] { R.id.category_name, R.id.category_item_content });
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(activity, Category.class);
				intent.putExtra("title", list.get(position).get("name"));
				intent.putExtra("category", list.get(position).get("id"));
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		layout_wait.findViewById(R.id.retry_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initData();
			}
		});
	}

	public View GetView() {
		return view;
	}

	public void initData() {
		if (loading || !list.isEmpty()) {
			return;
		}
		loading = true;
		showWait(true);
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				ArrayList<HashMap<String, String>> items = null;
				try {
					JSONArray arr = DataManager.getBookStoreJson(UrlBuilder.makeBookStoreUrl("categories.php"))
							.getJSONArray("data");
					items = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < arr.length(); i++) {
						JSONObject o = arr.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", o.getString("id"));
						map.put("name", o.getString("name"));
						map.put("content", "共" + o.getInt("count") + "本  " + o.getString("books"));
						items.add(map);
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
			loading = false;
			if (msg.obj == null) {
				showWait(false);
				return;
			}
			layout_wait.setVisibility(View.GONE);
			list.addAll((ArrayList<HashMap<String, String>>) msg.obj);
			adapter.notifyDataSetChanged();
		}
	};

	private void showWait(boolean loading) {
		layout_wait.setVisibility(View.VISIBLE);
		layout_wait.findViewById(R.id.layout_loading).setVisibility(loading ? View.VISIBLE : View.GONE);
		layout_wait.findViewById(R.id.empty_show).setVisibility(loading ? View.GONE : View.VISIBLE);
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
