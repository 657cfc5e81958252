package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.garrenor.data.DataManager;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;

import java.util.ArrayList;

/**
 * 书城"排行"页：左边下载榜，右边推荐榜，前三名带奖牌
 */
public class RankView {

	private static final String TAG = "RankView";

	private Activity activity;
	private View view;
	private View layout_wait;
	private Button btn_left, btn_right;
	private ListView[] listviews = new ListView[2];
	@SuppressWarnings("unchecked")
	private ArrayList<BookItem>[] lists = new ArrayList[] { new ArrayList<BookItem>(), new ArrayList<BookItem>() };
	private BookListBaseAdapter2[] adapters = new BookListBaseAdapter2[2];
	private boolean[] loading = new boolean[2];
	/** 0 下载榜，1 推荐榜 */
	private int cur = 0;

	public RankView(Context context) {
		activity = (Activity) context;
		view = activity.getLayoutInflater().inflate(R.layout.page_rank, null);
		layout_wait = view.findViewById(R.id.layout_wait);
		listviews[0] = (ListView) view.findViewById(R.id.left_lv);
		listviews[1] = (ListView) view.findViewById(R.id.right_lv);
		for (int i = 0; i < 2; i++) {
			final ArrayList<BookItem> list = lists[i];
			adapters[i] = new BookListBaseAdapter2(activity, listviews[i], list);
			listviews[i].setAdapter(adapters[i]);
			listviews[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					SwitchPage.gotoBookDetail(activity, list.get(position).getId());
				}
			});
		}
		btn_left = (Button) view.findViewById(R.id.left_button);
		btn_right = (Button) view.findViewById(R.id.right_button);
		btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show(0);
			}
		});
		btn_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowRight();
			}
		});
		layout_wait.findViewById(R.id.retry_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initData();
			}
		});
		btn_left.getBackground().setLevel(1);
		btn_right.getBackground().setLevel(0);
	}

	public View GetView() {
		return view;
	}

	/** 显示推荐榜 */
	public void ShowRight() {
		show(1);
	}

	private void show(int which) {
		cur = which;
		btn_left.getBackground().setLevel(which == 0 ? 1 : 0);
		btn_right.getBackground().setLevel(which == 1 ? 1 : 0);
		listviews[0].setVisibility(which == 0 ? View.VISIBLE : View.GONE);
		listviews[1].setVisibility(which == 1 ? View.VISIBLE : View.GONE);
		if (loading[which]) {
			showWait(true);
		} else {
			layout_wait.setVisibility(View.GONE);
		}
		initData();
	}

	/** 加载当前榜单，已有数据或正在加载时不再请求 */
	public void initData() {
		final int which = cur;
		if (loading[which] || !lists[which].isEmpty()) {
			return;
		}
		loading[which] = true;
		showWait(true);
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				ArrayList<BookItem> books = DataManager.getBookList(UrlBuilder.makeBookStoreUrl("rank.php?type=" + which));
				handler.obtainMessage(which, books).sendToTarget();
			}
		});
	}

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			loading[msg.what] = false;
			if (msg.obj != null) {
				lists[msg.what].addAll((ArrayList<BookItem>) msg.obj);
				adapters[msg.what].notifyDataSetChanged();
			}
			if (msg.what == cur) {
				if (msg.obj == null) {
					showWait(false);
				} else {
					layout_wait.setVisibility(View.GONE);
				}
			}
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
