/*
 * Shows one page of a book's chapter list fetched from the server, with previous/next buttons and
 * a seek bar to jump between pages, and hands a tapped chapter to the registered listener. Every
 * page change goes through getChaptersData, which fetches on a pool thread, fills
 * array_chapters_temp and posts a code (0 success, 1 no more pages, -1 failure) to
 * handler_get_chapters_result, which updates the views on the main thread. The current page and
 * the list's scroll row are stored per book in ChapterListPosManager, so a recreated fragment
 * resumes there within the same process. chapterDataLoading lets only one fetch run; requests made
 * meanwhile start no fetch.
 */
package com.garrenor.yuexinba.read;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.MyDialogs;
import com.garrenor.yuexinba.ChapterItem;
import com.garrenor.yuexinba.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterSQFragment extends Fragment {
	/**
	 * Arguments must contain this key, since onCreate reads it from getArguments() without a null
	 * check.
	 */
	public static final String BOOK_ID = "book_id";

	private RelativeLayout layout_content = null;
	private Button btn_pre_page = null;
	private Button btn_next_page = null;
	private RelativeLayout layout_wait;
	private LinearLayout layout_loading;
	private LinearLayout layout_empty_show;
	private ListView chapter_listview;
	/**
	 * 1-based page shown; the 0 here is replaced in onCreateView by the stored page, which is 1
	 * for an unseen book.
	 */
	private int chaptersPageIndex = 0;
	/**
	 * Total pages, taken only from the first reply that has "allTotal"; while it is 0 the seek
	 * bar, page label and next-button state are not updated.
	 */
	private int pageNums = 0;
	/**
	 * Selects the loading UI: before the first success a full-screen wait layout, afterwards a
	 * modal dialog.
	 */
	private boolean loadDataSuc = false;
	private SeekBar seekbar_chapter_page = null;
	private TextView page_index_tv = null;
	/**
	 * Last seek bar value (0-based page); -1 means the bar has not reported a change yet.
	 */
	private int progress = -1;
	/**
	 * Backs the list and item clicks; the pool thread fills array_chapters_temp, and the handler
	 * copies it here on the main thread.
	 */
	private ArrayList<ChapterItem> array_chapters = null;
	private ArrayList<ChapterItem> array_chapters_temp = null;

	private ArrayList<HashMap<String, Object>> chapterlistItem;
	private OnSQChapterSelectListener onChapterSelectListener;
	private Activity mActivity;
	private AlertDialog tip_dialog;
	private String mBookId;
	private boolean chapterDataLoading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBookId = getArguments().getString(BOOK_ID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.book_read_sq_chapter,
				container, false);
		// Must run before initView, whose first getChaptersData call loads this page.
		chaptersPageIndex = ChapterListPosManager.getPage(mBookId);
		initView(rootView);
		mActivity = getActivity();
		return rootView;
	}

	private void initView(View view) {
		btn_next_page = view.findViewById(R.id.chapter_next_btn);
		btn_pre_page = view.findViewById(R.id.chapter_pre_btn);
		layout_content = view
				.findViewById(R.id.layout_content);
		chapter_listview = view.findViewById(R.id.chapter_listview);
		chapter_listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Saves the first visible row only when scrolling stops; the handler restores it
				// with setSelection after a load.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					ChapterListPosManager.setPos(mBookId, chapter_listview
							.getFirstVisiblePosition());
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		layout_wait = view.findViewById(R.id.layout_wait);
		layout_loading = view.findViewById(R.id.layout_loading);
		layout_empty_show = view.findViewById(R.id.empty_show);
		seekbar_chapter_page = view
				.findViewById(R.id.seekbar_chapter_page);
		seekbar_chapter_page.setProgress(0);
		seekbar_chapter_page
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// The bar is 0-based and pages are 1-based, so value 4 loads page 5; the
						// saved row is reset so the new page opens at its top.
						if (progress != -1) {
							ChapterListPosManager.setPos(mBookId, 0);
							getChaptersData(progress + 1);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int value,
							boolean fromUser) {
						progress = value;
					}
				});
		page_index_tv = view.findViewById(R.id.page_index_tv);
		chapterlistItem = new ArrayList<HashMap<String, Object>>();
		TextView retry_tv = layout_wait.findViewById(R.id.retry_tv);

		retry_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retry reloads the current page; the same-page shortcut in getChaptersData
				// applies only after a success, so a first-load retry is not skipped.
				ChapterListPosManager.setPos(mBookId, 0);
				getChaptersData(chaptersPageIndex);
			}
		});
		btn_pre_page.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChapterListPosManager.setPos(mBookId, 0);
				getChaptersData(chaptersPageIndex - 1);
			}
		});

		btn_next_page.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChapterListPosManager.setPos(mBookId, 0);
				getChaptersData(chaptersPageIndex + 1);
			}
		});

		getChaptersData(chaptersPageIndex);
	}

	private void getChaptersData(final int pageid) {
		// A request for the page already shown is ignored once data has loaded.
		if (!loadDataSuc) {
			layout_content.setVisibility(View.GONE);
			layout_wait.setVisibility(View.VISIBLE);
			layout_empty_show.setVisibility(View.GONE);
			layout_loading.setVisibility(View.VISIBLE);
		} else {
			if (pageid == chaptersPageIndex) {
				return;
			}
			if (tip_dialog == null) {
				tip_dialog = new AlertDialog.Builder(mActivity).create();
				tip_dialog.setOnDismissListener(null);
				tip_dialog.show();
				tip_dialog.setCanceledOnTouchOutside(false);
				Window window = tip_dialog.getWindow();
				window.setContentView(R.layout.toast_login_style);
				TextView tv_tip = window.findViewById(R.id.tv_tip);// 设置Dialog的内容
				tv_tip.setText("正在获取数据，请稍候");
			} else {
				tip_dialog.show();
			}
		}
		// If a fetch is running this call only changes the loading UI; the handler later dismisses
		// the dialog.
		if (!chapterDataLoading) {
			chapterDataLoading = true;
			ThreadPoolUtils.execute(new Runnable() {

				@Override
				public void run() {
					int error = -1;
					String url = UrlBuilder.makeGetChaptersUrl(mBookId, pageid);
					boolean[] isFromNet = new boolean[1];
					String result = HttpRequest.fetchFromUrl(url, 3,
							1000 * 60 * 15, true, isFromNet);
					// "failed" from fetchFromUrl leaves error at -1, which becomes the failure
					// code.
					if (!result.equals("failed")) {
						try {
							JSONObject jsonObj = new JSONObject(result);
							int errCode = jsonObj.getInt("errCode");
							if (errCode == 0) {
								error = 0;
								if (jsonObj.has("allTotal")) {
									if (ChapterSQFragment.this.pageNums == 0) {
										pageNums = jsonObj.getInt("allTotal");
									}
								}
								if (array_chapters_temp == null) {
									array_chapters_temp = new ArrayList<ChapterItem>();
								}
								array_chapters_temp.clear();
								JSONArray jsonData = jsonObj
										.getJSONArray("data");
								for (int i = 0; i < jsonData.length(); i++) {
									JSONObject dataItem = jsonData
											.getJSONObject(i);
									ChapterItem item = new ChapterItem();
									item.setChapterName(dataItem
											.getString("BookChapter"));
									item.setContentUrl(dataItem
											.getString("ContentURL"));
									item.setCurId(dataItem.getString("ChapterId"));
									item.setNextId(dataItem.getString("NextChapterId"));
									item.setPreId(dataItem.getString("PreChapterId"));
									item.setPercent(dataItem.getString("Percent"));
									array_chapters_temp.add(item);
								}
								// Page state is updated here on the pool thread before the message
								// is posted.
								chaptersPageIndex = pageid;
								loadDataSuc = true;
								ChapterListPosManager.setPage(mBookId,
										chaptersPageIndex);
								// Caches every page except the one equal to pageNums, and only
								// when isFromNet[0] is set; with 10 pages, pages 1 to 9 are
								// cached.
								if (pageid != pageNums && isFromNet[0]) {
									FsCache.getInstance().put(url, result);
								}
							} else if (errCode == 2 && loadDataSuc) {
								error = 1;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							error = -1;
						}
					}
					Message msg = handler_get_chapters_result.obtainMessage();
					if (error == 0) {
						msg.what = 0;
					} else if (error == 1) {
						msg.what = 1;
					} else {
						msg.what = -1;
					}
					msg.sendToTarget();

				}
			});
		}
	}

	public void setOnSQChapterSelectListener(
			OnSQChapterSelectListener onChapterSelectListener) {
		this.onChapterSelectListener = onChapterSelectListener;
	}

	public interface OnSQChapterSelectListener {
		public void onSelected(ChapterItem item);
	}

	/**
	 * Created on the fragment's thread, so handleMessage runs there and can touch the views.
	 */
	private Handler handler_get_chapters_result = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mActivity.isFinishing()) {
				return;
			}
			if (tip_dialog != null && tip_dialog.isShowing())
				tip_dialog.dismiss();
			// Cleared before the result is applied so the next page request can start a fetch.
			chapterDataLoading = false;
			switch (msg.what) {
			case 0:
				if (array_chapters == null) {
					array_chapters = new ArrayList<ChapterItem>();
				}
				array_chapters.clear();
				array_chapters.addAll(array_chapters_temp);
				chapterlistItem.clear();
				for (int i = 0, size = array_chapters.size(); i < size; i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("content", array_chapters.get(i).getChapterName());
					chapterlistItem.add(map);
				}
				SimpleAdapter listItemAdapter = new SimpleAdapter(mActivity,
						chapterlistItem, R.layout.chapterlistitem,
						new String[] { "content" }, new int[] {
								R.id.content_tv});
				chapter_listview.setAdapter(listItemAdapter);

				chapter_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int index, long id) {
						// The position maps straight to array_chapters because chapterlistItem was
						// built from it in the same order.
						ChapterItem item = array_chapters.get(index);
						if (onChapterSelectListener != null) {
							onChapterSelectListener.onSelected(item);
						}
					}
				});

				chapter_listview.setSelection(ChapterListPosManager.getPos(mBookId));

				// Disables previous on page 1.
				if (chaptersPageIndex <= 1) {
					btn_pre_page.setEnabled(false);
				} else {
					btn_pre_page.setEnabled(true);
				}

				if (pageNums > 0) {
					seekbar_chapter_page.setVisibility(View.VISIBLE);
					// 10 pages give a maximum of 9, and page 3 sets progress 2.
					seekbar_chapter_page.setMax(pageNums - 1);
					seekbar_chapter_page.setProgress(chaptersPageIndex - 1);

					page_index_tv.setVisibility(View.VISIBLE);
					page_index_tv.setText(chaptersPageIndex + "/" + pageNums);

					// Disables next on the last page.
					if (chaptersPageIndex >= pageNums) {
						btn_next_page.setEnabled(false);
					} else {
						btn_next_page.setEnabled(true);
					}
				}
				layout_wait.setVisibility(View.GONE);
				layout_content.setVisibility(View.VISIBLE);
				break;
			case 1:
				btn_next_page.setEnabled(false);
				MyDialogs.ShowTipDialog(mActivity, 2,
						"没有更多章节信息了/smile00", 1);
				break;
			default:
				// A failed first load shows the empty view with retry; later failures snap the
				// seek bar back to the current page, since the user may have dragged it elsewhere.
				if (!loadDataSuc) {
					layout_wait.setVisibility(View.VISIBLE);
					layout_loading.setVisibility(View.GONE);
					layout_empty_show.setVisibility(View.VISIBLE);
				} else {
					seekbar_chapter_page.setProgress(chaptersPageIndex - 1);
					MyDialogs.ShowTipDialog(mActivity, 2,
							"章节信息获取失败了，请重试/smile09", 0);
				}
				break;
			}
		}
	};
}
