/*
 * Lists the account's read history from the server and reopens a book in ReadActivity when it is
 * tapped. A WaitLoader fetches the history maps and adds a display time to each. The SimpleAdapter
 * shows name, author and that time.
 */
package com.garrenor.yuexinba;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garrenor.data.DataManager;
import com.garrenor.lib.AppUtils;
import com.garrenor.yuexinba.read.ReadActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 阅读记录：服务器上本账号读过的书，最近读的在前；点一本接着读（sq 书按章节，其他书在线分页读）
 */
public class ReadHistoryActivity extends SlideActivity {

	private static final String TAG = "ReadHistoryActivity";

	private final ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter adapter;
	private View layout_empty;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_read_history);
		initTitleBack();
		layout_empty = findViewById(R.id.layout_empty_history);
		ListView listView = findViewById(R.id.content_lv);
		// Each row map must hold name and author from the server, plus the show_time added in
		// show.
		adapter = new SimpleAdapter(this, list, R.layout.item_list_read_history,
				new String[] { "name", "author", "show_time" },
				new int[] { R.id.item_list_book_name, R.id.item_list_book_author, R.id.item_list_read_time });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> book = list.get(position);
				Intent intent = new Intent(ReadHistoryActivity.this, ReadActivity.class);
				intent.putExtra("bookid", book.get("bookid"));
				intent.putExtra("name", book.get("name"));
				// sq books open with route 5 at chapter 1; all others use route 3 with no chapter
				// id.
				if (AppUtils.isSqBookId(book.get("bookid"))) {
					intent.putExtra("route", 5);
					intent.putExtra("chapterid", "1");// 没有本地阅读位置时从第一章读
				} else {
					intent.putExtra("route", 3);
				}
				SwitchPage.startPage(ReadHistoryActivity.this, intent);
			}
		});
		new WaitLoader(findViewById(R.id.layout_wait)) {
			@Override
			Object fetch() {
				return DataManager.getReadHistory();
			}

			@SuppressWarnings("unchecked")
			@Override
			void show(Object data) {
				// Clears first, so the list holds only the latest result; the empty layout is
				// shown when it has no books.
				list.clear();
				for (HashMap<String, String> book : (ArrayList<HashMap<String, String>>) data) {
					// show_time is derived from the raw time value in the same map.
					book.put("show_time", AppUtils.ShowTime(book.get("time")));
					list.add(book);
				}
				layout_empty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
				adapter.notifyDataSetChanged();
			}
		}.load();
	}
}
