/*
 * Runs the book-store search screen. search() trims the typed text, moves it to the front of a
 * history list capped at ten entries, saves that list to preferences joined by newlines, and then
 * fetches results on a pool thread. The thread posts an Object[] of {key, result list} to the
 * handler. The handler refills the shared keywords and results lists in place, since the result
 * adapter holds references to them, and then switches between the history, result and no-result
 * panels. showHistory is the reverse switch: it hides both result panels and shows history only
 * when history is non-empty.
 */
package com.garrenor.yuexinba;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrenor.data.DataManager;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.MyDialogs;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 书城搜索：按关键字(空格分开)搜书名和作者，结果里关键字标红；搜过的词列在下面，可清空
 */
public class BookSearch extends SlideActivity {

	private static final String TAG = "BookSearch";
	private static final String PREF_HISTORY = "book_search_history";
	/**
	 * search() trims the history back to this size after every insert, so an eleventh distinct
	 * keyword pushes out the oldest one.
	 */
	private static final int HISTORY_MAX = 10;

	private EditText edit;
	private View layout_history, layout_result, no_result;
	private TextView result_count_tv;
	/**
	 * This is the same list instance that backs historyAdapter, so it must be changed in place and
	 * followed by notifyDataSetChanged, never replaced.
	 */
	private ArrayList<String> history = new ArrayList<String>();
	private ArrayAdapter<String> historyAdapter;
	private ArrayList<BookItem> results = new ArrayList<BookItem>();
	/**
	 * These are the whitespace-split words of the search that produced the current results; the
	 * adapter gets this list by reference.
	 */
	private ArrayList<String> keywords = new ArrayList<String>();
	private BookSearchListBaseAdapter resultAdapter;
	private AlertDialog wait_dlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_search);
		initTitleBack();
		edit = findViewById(R.id.page_search_searchedit);
		layout_history = findViewById(R.id.layout_search_word_history);
		layout_result = findViewById(R.id.layout_search_result);
		no_result = findViewById(R.id.search_no_result);
		result_count_tv = findViewById(R.id.search_result_count);

		// The stored value is one string joined with "\n". An empty stored value would split into
		// a single empty entry, which the isEmpty check avoids.
		String saved = AppUtils.getValueFromPrefrences(PREF_HISTORY, "");
		if (!TextUtils.isEmpty(saved)) {
			history.addAll(Arrays.asList(saved.split("\n")));
		}
		ListView history_lv = findViewById(R.id.search_word_history_lv);
		View clear = getLayoutInflater().inflate(R.layout.layout_search_history_clear, null);
		history_lv.addFooterView(clear);
		historyAdapter = new ArrayAdapter<String>(this, R.layout.item_search_list, R.id.keyword_txt, history);
		history_lv.setAdapter(historyAdapter);
		history_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// No header is added to this list, so a row position maps directly to an index in
				// history.
				edit.setText(history.get(position));
				search();
			}
		});
		clear.findViewById(R.id.search_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing empties both the in-memory list and the stored preference; showHistory
				// then hides the now-empty panel.
				history.clear();
				AppUtils.setValueToPrefrences(PREF_HISTORY, "");
				showHistory();
			}
		});

		ListView result_lv = findViewById(R.id.search_listview);
		resultAdapter = new BookSearchListBaseAdapter(this, result_lv, results, keywords);
		result_lv.setAdapter(resultAdapter);
		result_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				SwitchPage.gotoBookDetail(BookSearch.this, results.get(position).getId());
			}
		});

		findViewById(R.id.page_search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		findViewById(R.id.page_search_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edit.setText("");
				showHistory();
			}
		});
		showHistory();
	}

	private void showHistory() {
		historyAdapter.notifyDataSetChanged();
		layout_history.setVisibility(history.isEmpty() ? View.GONE : View.VISIBLE);
		layout_result.setVisibility(View.GONE);
		no_result.setVisibility(View.GONE);
	}

	private void search() {
		final String key = edit.getText().toString().trim();
		if (key.length() == 0) {
			MyDialogs.ShowTipDialog(this, 2, "亲，你还没有输入搜索内容呢/smile00", 0);
			return;
		}
		// Removing before inserting moves a repeated key to the front instead of listing it twice.
		// For example, [a, b, c] searched with b becomes [b, a, c].
		history.remove(key);
		history.add(0, key);
		while (history.size() > HISTORY_MAX) {
			history.remove(history.size() - 1);
		}
		AppUtils.setValueToPrefrences(PREF_HISTORY, TextUtils.join("\n", history));
		wait_dlg = MyDialogs.showLoadingDlg(this, getString(R.string.search_loading));
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				// The key travels with its result list so the highlighted words always match the
				// search that produced these results. A null list marks a failed request.
				handler.obtainMessage(0, new Object[] { key, DataManager.getBookList(UrlBuilder.makeSearchBookUrl(key)) })
						.sendToTarget();
			}
		});
	}

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (wait_dlg != null && wait_dlg.isShowing()) {
				wait_dlg.dismiss();
			}
			Object[] result = (Object[]) msg.obj;
			// On failure the earlier results, keywords and panel visibility are left as they were.
			if (result[1] == null) {
				MyDialogs.ShowTipDialog(BookSearch.this, 2, R.string.check_network, 0);
				return;
			}
			keywords.clear();
			// The split is on runs of whitespace, so "three  body liu" gives [three, body, liu].
			keywords.addAll(Arrays.asList(((String) result[0]).split("\\s+")));
			results.clear();
			results.addAll((ArrayList<BookItem>) result[1]);
			resultAdapter.notifyDataSetChanged();
			layout_history.setVisibility(View.GONE);
			layout_result.setVisibility(results.isEmpty() ? View.GONE : View.VISIBLE);
			no_result.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
			result_count_tv.setText(getString(R.string.search_result_count, results.size()));
		}
	};

	@Override
	protected void onDestroy() {
		// Dropping pending messages means handleMessage never runs after the page is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
