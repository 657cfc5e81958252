/*
 * Builds the category page view and fills its list once from the book store's categories endpoint
 * through a WaitLoader. fetch turns the JSON array into row maps holding id, name and a summary
 * line. show appends those rows to the list the SimpleAdapter was built on, and a tap opens
 * Category with that row's name and id.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garrenor.data.DataManager;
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
	/**
	 * The adapter, the click handler and show all share this list; it must stay the same instance
	 * for notifyDataSetChanged to show new rows.
	 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private WaitLoader loader;

	public AllCategoryView(Context context) {
		activity = (Activity) context;
		view = activity.getLayoutInflater().inflate(R.layout.page_all_category, null);
		ListView listview = view.findViewById(R.id.all_category_lv);
		final SimpleAdapter adapter = new SimpleAdapter(activity, list, R.layout.item_list_allcategory,
				new String[] { "name", "content" }, new int[] { R.id.category_name, R.id.category_item_content });
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(activity, Category.class);
				intent.putExtra("title", list.get(position).get("name"));
				intent.putExtra("category", list.get(position).get("id"));
				SwitchPage.startPage(activity, intent);
			}
		});
		loader = new WaitLoader(view.findViewById(R.id.layout_wait)) {
			@Override
			Object fetch() throws Exception {
				JSONArray arr = DataManager.getBookStoreJson(UrlBuilder.makeBookStoreUrl("categories.php"))
						.getJSONArray("data");
				ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject o = arr.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("id", o.getString("id"));
					map.put("name", o.getString("name"));
					// For example, count 12 and books "A, B" give "共12本  A, B".
					map.put("content", "共" + o.getInt("count") + "本  " + o.getString("books"));
					items.add(map);
				}
				return items;
			}

			@SuppressWarnings("unchecked")
			@Override
			void show(Object data) {
				list.addAll((ArrayList<HashMap<String, String>>) data);
				adapter.notifyDataSetChanged();
			}
		};
	}

	public View GetView() {
		return view;
	}

	public void initData() {
		// Loads only when no fetch is running and nothing is shown yet, so repeated calls add no
		// duplicate rows; a reply with no categories leaves the list empty, and the next call
		// fetches again.
		if (!loader.loading && list.isEmpty()) {
			loader.load();
		}
	}

	public void destroy() {
		// Drops anything still queued on the loader, so show does not run after destroy.
		loader.removeCallbacksAndMessages(null);
	}
}
