/*
 * Builds the two-tab rank page: index 0 lists downloads and index 1 recommendations, each with its
 * own list, adapter and WaitLoader, and both share one wait layer. cur selects the visible tab.
 * show switches tabs, and initData loads the current tab only when its list is empty and nothing
 * is loading, so each tab fetches once.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.garrenor.data.DataManager;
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
	/**
	 * Arrays indexed by tab; the index is also the type sent to rank.php.
	 */
	private ListView[] listviews = new ListView[2];
	@SuppressWarnings("unchecked")
	private ArrayList<BookItem>[] lists = new ArrayList[] { new ArrayList<BookItem>(), new ArrayList<BookItem>() };
	private WaitLoader[] loaders = new WaitLoader[2];
	/** 0 下载榜，1 推荐榜 */
	private int cur = 0;

	public RankView(Context context) {
		activity = (Activity) context;
		view = activity.getLayoutInflater().inflate(R.layout.page_rank, null);
		layout_wait = view.findViewById(R.id.layout_wait);
		listviews[0] = view.findViewById(R.id.left_lv);
		listviews[1] = view.findViewById(R.id.right_lv);
		for (int i = 0; i < 2; i++) {
			final int which = i;
			final ArrayList<BookItem> list = lists[i];
			final BookListBaseAdapter2 adapter = new BookListBaseAdapter2(activity, listviews[i], list);
			listviews[i].setAdapter(adapter);
			listviews[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					SwitchPage.gotoBookDetail(activity, list.get(position).getId());
				}
			});
			loaders[i] = new WaitLoader(layout_wait) {
				@Override
				Object fetch() {
					return DataManager.getBookList(UrlBuilder.makeBookStoreUrl("rank.php?type=" + which));
				}

				@SuppressWarnings("unchecked")
				@Override
				void show(Object data) {
					// Appends rather than replaces; initData's empty check keeps this to a single
					// fill.
					list.addAll((ArrayList<BookItem>) data);
					adapter.notifyDataSetChanged();
				}

				@Override
				boolean showing() {
					return which == cur;
				}
			};
		}
		btn_left = view.findViewById(R.id.left_button);
		btn_right = view.findViewById(R.id.right_button);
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
		// 两个榜共用一个等待层：重试的是当前榜
		layout_wait.findViewById(R.id.retry_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initData();
			}
		});
		// The starting highlight matches cur = 0: level 1 marks the selected button.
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
		// cur is set first, so showing() and initData already see the new tab.
		cur = which;
		btn_left.getBackground().setLevel(which == 0 ? 1 : 0);
		btn_right.getBackground().setLevel(which == 1 ? 1 : 0);
		listviews[0].setVisibility(which == 0 ? View.VISIBLE : View.GONE);
		listviews[1].setVisibility(which == 1 ? View.VISIBLE : View.GONE);
		// The shared wait layer may still show the other tab's state, so it is either reset to
		// this tab's loading view or hidden.
		if (loaders[which].loading) {
			loaders[which].showWait(true);
		} else {
			layout_wait.setVisibility(View.GONE);
		}
		initData();
	}

	/** 加载当前榜单，已有数据或正在加载时不再请求 */
	public void initData() {
		if (!loaders[cur].loading && lists[cur].isEmpty()) {
			loaders[cur].load();
		}
	}

	public void destroy() {
		// Drops the queued callbacks of both loaders, so no result is delivered after destroy.
		for (WaitLoader loader : loaders) {
			loader.removeCallbacksAndMessages(null);
		}
	}
}
