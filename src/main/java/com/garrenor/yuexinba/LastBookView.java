/*
 * Builds the store's new-books page as a plain view for a host activity: a list fed by a
 * WaitLoader that fetches the book list, where a tap opens that book's detail page. The host
 * places it with GetView, calls initData each time it is shown and calls destroy when done.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garrenor.data.DataManager;
import com.garrenor.lib.UrlBuilder;

import java.util.ArrayList;

/**
 * 书城"新书"页：最新上架的图书，点开看详情
 */
public class LastBookView {

	private static final String TAG = "LastBookView";

	private Activity activity;
	private View view;
	private ArrayList<BookItem> list = new ArrayList<BookItem>();
	private WaitLoader loader;

	public LastBookView(Context context) {
		// The context must be an Activity; anything else fails this cast.
		activity = (Activity) context;
		view = activity.getLayoutInflater().inflate(R.layout.page_last, null);
		ListView listview = view.findViewById(R.id.last_lv);
		final BookListBaseAdapter1 adapter = new BookListBaseAdapter1(activity, listview, list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				SwitchPage.gotoBookDetail(activity, list.get(position).getId());
			}
		});
		loader = new WaitLoader(view.findViewById(R.id.layout_wait)) {
			@Override
			Object fetch() {
				return DataManager.getBookList(UrlBuilder.makeBookStoreUrl("new_books.php"));
			}

			@SuppressWarnings("unchecked")
			@Override
			void show(Object data) {
				// Appends without clearing; initData only loads while the list is empty, so rows
				// aren't duplicated.
				list.addAll((ArrayList<BookItem>) data);
				adapter.notifyDataSetChanged();
			}
		};
	}

	public View GetView() {
		return view;
	}

	/** 每次切到本页都会调用，已有数据或正在加载时不再请求 */
	public void initData() {
		if (!loader.loading && list.isEmpty()) {
			loader.load();
		}
	}

	public void destroy() {
		loader.removeCallbacksAndMessages(null);
	}
}
