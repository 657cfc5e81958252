package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garrenor.data.DataManager;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;

import java.util.ArrayList;

/**
 * 书城"新书"页：最新上架的图书，点开看详情
 */
public class LastBookView {

	private static final String TAG = "LastBookView";

	private Activity activity;
	private View view;
	private View layout_wait;
	private ArrayList<BookItem> list = new ArrayList<BookItem>();
	private BookListBaseAdapter1 adapter;
	private boolean loading = false;

	public LastBookView(Context context) {
		activity = (Activity) context;
		view = activity.getLayoutInflater().inflate(R.layout.page_last, null);
		ListView listview = (ListView) view.findViewById(R.id.last_lv);
		layout_wait = view.findViewById(R.id.layout_wait);
		adapter = new BookListBaseAdapter1(activity, listview, list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				SwitchPage.gotoBookDetail(activity, list.get(position).getId());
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

	/** 每次切到本页都会调用，已有数据或正在加载时不再请求 */
	public void initData() {
		if (loading || !list.isEmpty()) {
			return;
		}
		loading = true;
		showWait(true);
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				handler.obtainMessage(0, DataManager.getBookList(UrlBuilder.makeBookStoreUrl("new_books.php")))
						.sendToTarget();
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
			list.addAll((ArrayList<BookItem>) msg.obj);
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
