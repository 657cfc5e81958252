/*
 * Lets the user pick pages of a book's chapter catalogue and stores their chapter lists and
 * chapter text locally. On open, a WaitLoader reads page 1 for the total page count and checks the
 * local databases to mark each page cached. The grid draws one cell per page from the parallel
 * cached and selected arrays. The cache button copies the selected indices and downloads page by
 * page on a pool thread, posting every array and view change back through handler. While caching
 * is true, taps on cells are ignored.
 */
package com.garrenor.yuexinba;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.garrenor.data.DataManager;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.MyDialogs;
import com.garrenor.yuexinba.read.BookReadHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 离线缓存：按章节目录的页选择 sq 书的章节，下载章节信息和内容，没有网络时也能读
 */
public class OffLineCache extends SlideActivity {

	private static final String TAG = "OffLineCache";

	/**
	 * Created with the activity on the main thread, so everything posted through it runs on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	private String bookid;
	/**
	 * Indexed by 0-based grid position, while catalogue pages are 1-based: cell 0 is page 1. Both
	 * arrays start empty, so the grid has no cells until the page count is loaded, and show
	 * replaces them together so their lengths match.
	 */
	private boolean[] cached = new boolean[0];
	private boolean[] selected = new boolean[0];
	/**
	 * Set before the download starts and cleared only in the final posted runnable; it blocks
	 * toggling, select-all and a second startCache.
	 */
	private boolean caching = false;
	private BaseAdapter adapter;
	private TextView state_tv;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.off_line_cache_grid);
		initTitleBack();
		bookid = getIntent().getStringExtra("bookid");
		((TextView) findViewById(R.id.title_tv)).setText(getIntent().getStringExtra("name"));
		state_tv = findViewById(R.id.cache_state_tv);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return cached.length;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.item_cache_choice_grid, parent, false);
				}
				((TextView) convertView.findViewById(R.id.item_title)).setText("第" + (position + 1) + "页");
				TextView state = convertView.findViewById(R.id.state);
				state.setText(cached[position] ? "已缓存" : "");
				convertView.findViewById(R.id.select_iv).setVisibility(selected[position] ? View.VISIBLE : View.INVISIBLE);
				return convertView;
			}
		};
		GridView grid = findViewById(R.id.cache_grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Cached pages cannot be selected, and nothing changes while a download runs.
				if (!caching && !cached[position]) {
					selected[position] = !selected[position];
					adapter.notifyDataSetChanged();
				}
			}
		});
		findViewById(R.id.cache_all_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!caching) {
					for (int i = 0; i < selected.length; i++) {
						// Selects every page not yet cached and clears the rest, rather than
						// toggling them.
						selected[i] = !cached[i];
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
		findViewById(R.id.btn_cache).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCache();
			}
		});
		// 取目录第一页得到总页数，再查每页是否已全部缓存
		new WaitLoader(findViewById(R.id.layout_wait)) {
			@Override
			Object fetch() throws Exception {
				JSONObject obj = new JSONObject(HttpRequest.getResultForHttpGet(UrlBuilder.makeGetChaptersUrl(bookid, 1), 3));
				// allTotal from page 1 is taken as the page count; a nonzero errCode gives zero
				// pages.
				int pages = obj.getInt("errCode") == 0 ? obj.getInt("allTotal") : 0;
				boolean[] done = new boolean[pages];
				for (int i = 0; i < pages; i++) {
					// A page counts as cached only if DBHelper3 holds chapters for it and DBHelper
					// reports it successful.
					done[i] = DBHelper3.getInstance().queryBookChapters(bookid, i + 1).size() > 0
							&& DBHelper.getInstance().isBookChaptersSuc(bookid, i + 1, 0);
				}
				// Zero pages hands the loader null instead of an empty array.
				return pages == 0 ? null : done;
			}

			@Override
			void show(Object data) {
				cached = (boolean[]) data;
				selected = new boolean[cached.length];
				adapter.notifyDataSetChanged();
			}
		}.load();
	}

	private void startCache() {
		if (caching) {
			return;
		}
		// Copied on the main thread, so the worker never reads selected itself.
		final ArrayList<Integer> pages = new ArrayList<Integer>();
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				pages.add(i);
			}
		}
		if (pages.isEmpty()) {
			MyDialogs.ShowTipDialog(this, 2, "亲，请先选择要缓存的章节/smile00", 0);
			return;
		}
		caching = true;
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				int failed = 0;
				for (final int page : pages) {
					// Grid index to catalogue page: indices 0 and 2 download pages 1 and 3.
					boolean ok = cachePage(page + 1);
					if (!ok) {
						failed++;
					}
					final boolean pageOk = ok;
					// Each page's result is applied as soon as it finishes. A failed page ends up
					// unselected and uncached, so it can be picked again.
					handler.post(new Runnable() {
						@Override
						public void run() {
							cached[page] = pageOk;
							selected[page] = false;
							adapter.notifyDataSetChanged();
						}
					});
				}
				final int failedPages = failed;
				// Posted after all per-page posts on the same handler, so it runs last and the tip
				// reflects every page.
				handler.post(new Runnable() {
					@Override
					public void run() {
						caching = false;
						state_tv.setText("");
						MyDialogs.ShowTipDialog(OffLineCache.this, 2, failedPages == 0 ? "亲，章节缓存完成了，没有网络也能读了/smile13"
								: "亲，有章节缓存失败了，你再试试吧/smile21", 0);
					}
				});
			}
		});
	}

	/** 下载一页目录的章节信息和内容，全部成功返回 true */
	private boolean cachePage(final int page) {
		// The page list is fetched first; any network or JSON error returns false before anything
		// is written.
		ArrayList<ChapterItem> list = new ArrayList<ChapterItem>();
		try {
			JSONObject obj = new JSONObject(HttpRequest.getResultForHttpGet(UrlBuilder.makeGetChaptersUrl(bookid, page), 3));
			JSONArray data = obj.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				ChapterItem item = DataManager.parseChapterItem(data.getJSONObject(i));
				item.setBookId(bookid);
				list.add(item);
			}
		} catch (Exception e) {
			return false;
		}
		// Chapter rows for the page are saved before any text is downloaded.
		DBHelper.getInstance().insertChapters(list, page);
		boolean ok = true;
		for (int i = 0; i < list.size(); i++) {
			ChapterItem item = list.get(i);
			final String tip = "正在缓存第" + page + "页 " + (i + 1) + "/" + list.size();
			// Progress text, such as chapter 3 of 10 on the page, is posted before each download.
			handler.post(new Runnable() {
				@Override
				public void run() {
					state_tv.setText(tip);
				}
			});
			// A failed chapter keeps its old status and clears ok, but the loop goes on, so one
			// bad chapter does not stop the rest. An empty data array returns true.
			if (BookReadHelper.getChapterContent(item.getContentUrl(), bookid, item.getCurId(), false, new String[1])) {
				DBHelper.getInstance().setChapterStatus(bookid, item.getCurId(), 1);
			} else {
				ok = false;
			}
		}
		return ok;
	}
}
