/*
 * Lists saved favourite or history URLs from DBHelper3 under two tab buttons; showList reloads the
 * chosen type from the database and rebuilds the adapter each time. Tapping a row closes the
 * browser page that opened this list, found by the faId from the intent, then opens the URL in a
 * new browser page and finishes this one. A long press asks for confirmation, deletes the row by
 * _id and refreshes the current tab.
 */
package com.garrenor.yuexinba.MyWebView;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garrenor.lib.DialogUtils;
import com.garrenor.yuexinba.DBHelper3;
import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.SlideActivity;
import com.garrenor.yuexinba.SwitchPage;
import com.garrenor.yuexinba.YueApplication;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 网页收藏/历史列表：点击打开，长按删除
 */
public class WebFavourite extends SlideActivity {

	private static final String TAG = "WebFavourite";
	private int faId;
	/**
	 * The tab currently shown, kept so that a delete refreshes the same list.
	 */
	private int type = DBHelper3.URL_FAVOURITE;
	private ArrayList<HashMap<String, Object>> urls;
	private ListView listView;
	private TextView empty_tv;
	private Button left_button;
	private Button right_button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_favourite);
		initTitleBack();
		// 0 when the caller passed no id.
		faId = getIntent().getIntExtra("faId", 0);
		listView = findViewById(R.id.listView);
		empty_tv = findViewById(R.id.emptyText);
		left_button = findViewById(R.id.left_button);
		right_button = findViewById(R.id.right_button);
		left_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showList(DBHelper3.URL_FAVOURITE);
			}
		});
		right_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showList(DBHelper3.URL_HISTORY);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 新网页代替打开本列表的那个网页
				YueApplication.finishFaActivity(faId);
				SwitchPage.gotoWebView(WebFavourite.this, (String) urls.get(position).get("url"));
				finish();
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				DialogUtils.showConfirmDlg(WebFavourite.this, getString(R.string.del_url_tip),
						(String) urls.get(position).get("title"), getString(R.string.cancel), null,
						getString(R.string.ok), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Reads the row from the list as it was at the long press;
								// showList then rebuilds the list from the database, so positions
								// stay in step.
								DBHelper3.getInstance().delUrl((Long) urls.get(position).get("_id"));
								showList(type);
							}
						});
				return true;
			}
		});
		showList(type);
	}

	private void showList(int which) {
		type = which;
		left_button.setSelected(type == DBHelper3.URL_FAVOURITE);
		right_button.setSelected(type == DBHelper3.URL_HISTORY);
		urls = DBHelper3.getInstance().queryUrls(type);
		// A new adapter on every call, so no stale rows remain after switching tabs or deleting.
		listView.setAdapter(new SimpleAdapter(this, urls, R.layout.list_item_url_favourite,
				new String[] { "title", "url" }, new int[] { R.id.tv_title, R.id.tv_url }));
		empty_tv.setText(type == DBHelper3.URL_FAVOURITE ? R.string.favourite_empty : R.string.history_empty);
		// The empty text is set per tab before its visibility, so favourites and history each show
		// their own message.
		empty_tv.setVisibility(urls.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
