/*
 * Shows a list of book requests from the store server and lets the user post a new request. A
 * WaitLoader subclass supplies fetch(), which parses the list, and show(), which refills the list
 * backing the SimpleAdapter. The same loader also serves as the Handler that receives the submit
 * result as message 1. Submitting closes the form, shows a loading dialog kept in dlg, posts the
 * request on a pool thread and, on success, reloads the list.
 */
package com.garrenor.yuexinba;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garrenor.data.DataManager;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.MyDialogs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 找书：书城里没有的书可以留言求书，下面列出大家的求书留言和处理状态
 */
public class FindBook extends SlideActivity {

	private static final String TAG = "FindBook";

	/**
	 * Backing list handed to the SimpleAdapter; it is changed in place, never replaced, so the
	 * adapter keeps seeing the same object.
	 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private WaitLoader loader;
	/**
	 * Loading dialog from the last submit, kept so the handler can dismiss it when the result
	 * arrives.
	 */
	private AlertDialog dlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.findbook);
		initTitleBack();
		ListView listview = findViewById(R.id.content_lv);
		// Added before setAdapter, and the false flag makes the header not selectable.
		listview.addHeaderView(getLayoutInflater().inflate(R.layout.list_item_findbook_head, null), null, false);
		final SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.list_item_findbook,
				new String[] { "bookname", "author", "content", "nickname", "state", "time" },
				new int[] { R.id.bookname, R.id.author, R.id.content_tv, R.id.nickname_tv, R.id.state, R.id.time_tv });
		listview.setAdapter(adapter);
		loader = new WaitLoader(findViewById(R.id.layout_wait)) {
			@Override
			Object fetch() throws Exception {
				JSONArray arr = DataManager.getBookStoreJson(UrlBuilder.makeBookStoreUrl("findbook_list.php"))
						.getJSONArray("data");
				ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
				// A missing field or wrong type throws out of fetch, so one bad entry fails the
				// whole load instead of being skipped.
				for (int i = 0; i < arr.length(); i++) {
					JSONObject o = arr.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("bookname", "《" + o.getString("bookname") + "》");
					map.put("author", o.getString("author"));
					map.put("content", o.getString("content"));
					map.put("nickname", o.getString("nickname"));
					map.put("state", o.getInt("state") == 1 ? "已上架" : "寻找中");
					map.put("time", AppUtils.ShowTime(o.getString("time")));
					items.add(map);
				}
				return items;
			}

			@SuppressWarnings("unchecked")
			@Override
			void show(Object data) {
				// Clear then addAll, so a reload after a submit replaces the old rows instead of
				// appending to them.
				list.clear();
				list.addAll((ArrayList<HashMap<String, String>>) data);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void handleMessage(Message msg) {
				// Only message 1, the submit result, is handled here; every other message goes to
				// WaitLoader's own handling.
				if (msg.what != 1) {
					super.handleMessage(msg);
					return;
				}
				if (dlg != null && dlg.isShowing()) {
					dlg.dismiss();
				}
				MyDialogs.ShowTipDialog(FindBook.this, 2, msg.arg1 == 0 ? "留言成功，有了会第一时间上架哦" : "留言失败，请重试", 0);
				// arg1 carries the server errCode. Only 0 counts as success and triggers a reload,
				// so the new request shows up in the list.
				if (msg.arg1 == 0) {
					load();
				}
			}
		};
		findViewById(R.id.btn_leave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLeaveDialog();
			}
		});
		loader.load();
	}

	/** 留言框：书名必填，作者和留言可空 */
	private void showLeaveDialog() {
		final AlertDialog leave = new AlertDialog.Builder(this).create();
		leave.show();
		leave.getWindow().setContentView(R.layout.leave_mes_dialoge);
		// Clearing this flag lets the soft keyboard come up for the EditTexts in the dialog.
		leave.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		final EditText name_et = leave.getWindow().findViewById(R.id.bookname);
		final EditText author_et = leave.getWindow().findViewById(R.id.author);
		final EditText content_et = leave.getWindow().findViewById(R.id.content_et);
		leave.getWindow().findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leave.dismiss();
			}
		});
		leave.getWindow().findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final HashMap<String, String> map = new HashMap<String, String>();
				map.put("bookname", name_et.getText().toString().trim());
				if (map.get("bookname").length() == 0) {
					MyDialogs.ShowTipDialog(FindBook.this, 2, "亲，你还没有输入书名呢", 0);
					return;
				}
				map.put("author", author_et.getText().toString().trim());
				map.put("content", content_et.getText().toString().trim());
				map.put("account", AppUtils.getAccount());
				// The form closes only after the book name passes the check, so an empty name
				// keeps whatever the user has typed.
				leave.dismiss();
				dlg = MyDialogs.showLoadingDlg(FindBook.this, "正在提交，请稍候...");
				ThreadPoolUtils.execute(new Runnable() {
					@Override
					public void run() {
						// Starts as failure; a network error, bad JSON or a missing errCode all
						// end as 1.
						int err = 1;
						try {
							String res = HttpRequest.sendPOSTRequestStr(UrlBuilder.makeBookStoreUrl("findbook.php"), map, 2);
							err = new JSONObject(res).getInt("errCode");
						} catch (Exception e) {
							err = 1;
						}
						// The result goes through the loader's Handler, so the dialog and the tip
						// are handled on the main thread.
						loader.obtainMessage(1, err, 0).sendToTarget();
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Drops pending messages, so a late submit reply can't reach the finished activity.
		loader.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
