/*
 * Shows one category's books as a paged list, loading each page on a pool thread and applying
 * results through main-thread Handlers. onCreateView builds the views and posts to
 * handler_get_left_data, which fetches page 1 into arraylist_left. It then posts to
 * handler_update_left_listview, whose first run creates the adapter, the footer and the click and
 * scroll listeners. Scrolling to the bottom fetches further pages into arraylist_left_temp under
 * lock_left; the next update merges them, and handler_footer_left shows progress. left_pageid,
 * left_data_more and loading are shared between the main thread and workers, and each successful
 * page also caches the following one in FsCache.
 */
package com.garrenor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.yuexinba.BookDetail;
import com.garrenor.yuexinba.BookItem;
import com.garrenor.yuexinba.BookListBaseAdapter1;
import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.YueApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFragment extends Fragment{

	/**
	 * Argument keys read in onCreate: a String category id and an int list type.
	 */
	public static final String CATEGORY_ID = "category";
	public static final String TYPE = "type";

	private LinearLayout  layout_loading_left, layout_left_empty_show;
	private RelativeLayout layout_left_wait;
	/**
	 * Backing list of the adapter; page 1 is added here directly, later pages arrive through
	 * arraylist_left_temp.
	 */
	private ArrayList<BookItem>  arraylist_left;

	private LinearLayout mFooterLinearLayoutLeft;
	private ProgressBar mFooterProgressBarLeft;
	private TextView mFooterTextViewLeft;

	private BookListBaseAdapter1 adapter_left = null;
	/**
	 * Next page number to request; starts at 1 and rises by one after each page with errCode 0, so
	 * after the first load it is 2.
	 */
	private int left_pageid = 1;

	/**
	 * Gates both scroll-triggered loading and preloading; the first load sets it true only for a
	 * page of exactly 20 entries, and later pages clear it on fewer than 20 or errCode 2.
	 */
	private boolean left_data_more = false;

	/**
	 * lock_left keeps paging workers one at a time; lock_left_ui guards arraylist_left_temp
	 * between worker adds and the main-thread merge.
	 */
	private Object lock_left = null;
	private Object lock_left_ui = null;

	private ArrayList<BookItem>  arraylist_left_temp = null;

	private TextView retry_tv_left;
	/**
	 * Written by onScroll and compared in onScrollStateChanged; they are equal when the last row,
	 * footer included, is on screen.
	 */
	private int left_last_visible, left_total_item;
	/**
	 * Message codes for handler_footer_left.
	 */
	private final int DATA_GETTING = 1;
	private final int DATA_GET_SUC = 2;
	private final int DATA_GET_FAIL = 3;
	private final int DATA_NO_MORE = 4;
	private final int HIDE = 5;

	private ListView listview;
	/**
	 * Set on the main thread before a page worker is queued and cleared by that worker, so
	 * scrolling cannot queue a second fetch meanwhile.
	 */
	private volatile boolean loading = false;

	/**
	 * Picks the endpoint in getUrl: TYPE_LAST uses the category URL, any other value the download
	 * URL.
	 */
	private int type = 0;
	public final static int TYPE_LAST = 0;
	public final static int TYPE_DOWNLOAD = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must not be null; a missing type key yields 0, which is TYPE_LAST.
		categoryId = getArguments().getString(CATEGORY_ID);
		type = getArguments().getInt(TYPE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.category_list,
				container, false);
		initView(rootView);
		// Posted only after initView, because the handler shows panels that initView looks up.
		handler_get_left_data.sendEmptyMessage(0);
		return rootView;
	}


	/**
	 * Runs on every onCreateView, so a recreated view gets empty lists, new locks and a fresh
	 * footer.
	 */
	private void initView(View view){

		listview = view.findViewById(R.id.left_lv);
		layout_left_wait = view.findViewById(R.id.layout_left_wait);
		retry_tv_left = layout_left_wait.findViewById(R.id.retry_tv);
		layout_loading_left = layout_left_wait.findViewById(R.id.layout_loading);
		layout_left_empty_show = layout_left_wait.findViewById(R.id.empty_show);

		lock_left = new Object();
		lock_left_ui = new Object();
		arraylist_left = new ArrayList<BookItem>();
		arraylist_left_temp = new ArrayList<BookItem>();
		// 视图重建后新的列表从第一页装起，并配新的适配器
		adapter_left = null;
		left_pageid = 1;

		// Inflated here but added to the list only when the adapter is first created; INVISIBLE
		// keeps its space while idle.
		mFooterLinearLayoutLeft = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.refresh_list_footer, null);
		mFooterProgressBarLeft = mFooterLinearLayoutLeft.findViewById(R.id.refresh_list_footer_progressbar);
		mFooterTextViewLeft = mFooterLinearLayoutLeft.findViewById(R.id.refresh_list_footer_text);
		mFooterLinearLayoutLeft.setVisibility(View.INVISIBLE);

	}

	/**
	 * Main-thread failure path: shows the empty/retry panel, and retry reposts the first-page load
	 * with the current left_pageid.
	 */
	private Handler handler_left_get_data_fail = new Handler(){

		public void handleMessage(Message msg) {  
			super.handleMessage(msg);  

			layout_left_wait.setVisibility(View.VISIBLE);
			layout_loading_left.setVisibility(View.GONE);
			layout_left_empty_show.setVisibility(View.VISIBLE);
			retry_tv_left.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					handler_get_left_data.sendEmptyMessage(0);

				}
			});

		}
	};

	/**
	 * Footer states: fail and no-more show text, then queue HIDE after 2000 ms or 500 ms, which
	 * hides bar and text but leaves the container visible.
	 */
	private Handler handler_footer_left = new Handler(){

		public void handleMessage(Message msg) {  
			super.handleMessage(msg);  

			switch (msg.what) {
			case DATA_GETTING:
				mFooterLinearLayoutLeft.setVisibility(View.VISIBLE);
				mFooterProgressBarLeft.setVisibility(View.VISIBLE);
				mFooterTextViewLeft.setVisibility(View.VISIBLE);
				mFooterTextViewLeft.setText("数据正在加载中...");
				break;

			case DATA_GET_SUC:
				mFooterLinearLayoutLeft.setVisibility(View.INVISIBLE);
				break;

			case DATA_GET_FAIL:
				mFooterLinearLayoutLeft.setVisibility(View.VISIBLE);
				mFooterProgressBarLeft.setVisibility(View.GONE);
				mFooterTextViewLeft.setVisibility(View.VISIBLE);
				mFooterTextViewLeft.setText("数据加载失败，请上拉重试");
				Message hideAfterFail = handler_footer_left.obtainMessage();
				hideAfterFail.what = HIDE;
				handler_footer_left.sendMessageDelayed(hideAfterFail, 2000);
				break;

			case DATA_NO_MORE:
				mFooterLinearLayoutLeft.setVisibility(View.VISIBLE);
				mFooterProgressBarLeft.setVisibility(View.GONE);
				mFooterTextViewLeft.setVisibility(View.VISIBLE);
				mFooterTextViewLeft.setText("没有更多了");
				Message hideAfterEnd = handler_footer_left.obtainMessage();
				hideAfterEnd.what = HIDE;
				handler_footer_left.sendMessageDelayed(hideAfterEnd, 500);
				break;

			case HIDE:
				mFooterProgressBarLeft.setVisibility(View.GONE);
				mFooterTextViewLeft.setVisibility(View.GONE);
				break;				

			default:

				break;
			}

		}
	};

	/**
	 * Main-thread step after a page is parsed; does nothing once the activity is gone or
	 * finishing, and a null adapter marks the first page.
	 */
	private Handler handler_update_left_listview = new Handler(){

		public void handleMessage(Message msg) {  
			super.handleMessage(msg);  

			Activity activity = getActivity();
			if (activity == null || activity.isFinishing()) {
				return;
			}

			if (adapter_left !=null){
				// Merge and clear under lock_left_ui so a worker cannot add while the temp list is
				// moved.
				synchronized(lock_left_ui){
					arraylist_left.addAll(arraylist_left_temp);
					arraylist_left_temp.clear();
					listview.setVisibility(View.INVISIBLE);
					adapter_left.notifyDataSetChanged();
					listview.setVisibility(View.VISIBLE);
				}
			}else{
				layout_left_empty_show.setVisibility(View.GONE);
				layout_left_wait.setVisibility(View.GONE);

				adapter_left = new BookListBaseAdapter1(activity, listview, arraylist_left);
				// Footer is added before setAdapter because older platform versions reject footers
				// added after an adapter; false makes it unselectable.
				listview.addFooterView(mFooterLinearLayoutLeft, null, false);
				listview.setAdapter(adapter_left);
				listview.setDivider(YueApplication.getAppContext().getResources().getDrawable(R.drawable.devider_line));       

				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The footer is unselectable, so a clicked position indexes a book row in
						// arraylist_left.
						BookItem item = arraylist_left.get(position);
						Intent intent = new Intent();
						intent.putExtra("bookid", item.getId());
						intent.setClass(getActivity(), BookDetail.class);
						getActivity().startActivity(intent);
						getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				});

				listview.setOnScrollListener(new AbsListView.OnScrollListener() {

					public void onScrollStateChanged(AbsListView view, int scrollState) {

						// Fetch only when more pages exist, the last row is visible and no fetch
						// runs: 20 books plus the footer give 21 rows, and first visible 12 plus 9
						// visible equals 21.
						if(left_data_more && left_last_visible == left_total_item && loading == false)
						{	
							loading = true;
							ThreadPoolUtils.execute(new Runnable() {

								@Override
								public void run() {
									// Holding lock_left keeps page-number reads and increments
									// from interleaving between workers.
									synchronized(lock_left){

										int flag = -1;
										Message msg = handler_footer_left.obtainMessage();
										msg.what = DATA_GETTING;
										handler_footer_left.sendMessage(msg);

										String url = getUrl(categoryId, left_pageid);

										try {
											boolean [] isFromNet = new boolean[1];
											// isFromNet is a one-element out-parameter filled by
											// the call; the response is cached only when it came
											// from the network.
											String res = HttpRequest.fetchFromUrl(url, 3, 900000, true, isFromNet);
											// The "failed" sentinel skips parsing, leaving flag -1
											// so the footer shows the failure text.
											if (!res.equals("failed")) {
												JSONObject jsonobj;

												jsonobj = new JSONObject(res);
												int err_code = jsonobj.getInt("errCode");										

												if (err_code == 0){
													JSONArray jsonarray = jsonobj.getJSONArray("data");		

													for (int i = 0; i < jsonarray.length(); ++i) {
														JSONObject jsondata = (JSONObject)jsonarray.opt(i);
														String id = jsondata.getString("id");
														String name = jsondata.getString("name");
														String cover_url = jsondata.getString("cover_url");
														String author = jsondata.getString("author");
														String finish = jsondata.getString("finish");
														String brief = jsondata.getString("brief");
														String last_chapter = jsondata.getString("last_chapter");
														BookItem item = new BookItem(id, cover_url, name, author, finish, brief, last_chapter);
														// Items go to the temp list, not the list the
														// adapter reads on the main thread;
														// handler_update_left_listview merges them.
														synchronized(lock_left_ui){ arraylist_left_temp .add(item); }
													} 

													// A page shorter than 20 ends paging; a full page
													// leaves left_data_more true.
													if (jsonarray.length() < 20){
														left_data_more = false;
													}

													flag =0;
													left_pageid ++;
													handler_update_left_listview.sendEmptyMessage(0);
													if(isFromNet[0]) {
														FsCache.getInstance().put(url, res);
													}
												}else if (err_code == 2) {
													left_data_more = false;
													flag = 1;
													if(isFromNet[0]) {
														FsCache.getInstance().put(url, res);
													}
												}

												// Runs on this worker while still holding lock_left,
												// caching the page left_pageid now points to before
												// the next scroll fetch can start.
												if (left_data_more){
													preLoadNextPage(categoryId, left_pageid);
												}
											}
										} catch (JSONException e) {
											e.printStackTrace();
											flag = -1;
										}


										// Flag to footer state: 0 success, 1 no more, anything
										// else failure.
										Message resultMsg = handler_footer_left.obtainMessage();
										if (flag == 0){
											resultMsg.what = DATA_GET_SUC;
										}else if (flag == 1){
											resultMsg.what = DATA_NO_MORE;
										}else{
											resultMsg.what = DATA_GET_FAIL;
										}
										handler_footer_left.sendMessage(resultMsg);
										// Cleared only after the result is posted, still inside
										// the lock.
										loading = false;
									}
								}
							});
						}
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						// E.g. first visible 12 with 9 visible gives 21.
						left_last_visible = firstVisibleItem + visibleItemCount;
						left_total_item = totalItemCount;

					}
				});

			}
		}
	};

	private String categoryId;
	/**
	 * First-page loader: shows the loading panel on the main thread, then fetches on a pool
	 * thread; items go straight to arraylist_left because its adapter is created only by the
	 * update posted afterwards.
	 */
	private Handler handler_get_left_data = new Handler(){

		public void handleMessage(Message msg) {  
			super.handleMessage(msg);  

			layout_left_wait.setVisibility(View.VISIBLE);
			layout_left_empty_show.setVisibility(View.GONE);
			layout_loading_left.setVisibility(View.VISIBLE);

			ThreadPoolUtils.execute(new Runnable() {

				@Override
				public void run() {

					int flag = -1;
					String url = getUrl(categoryId, left_pageid);
					try {
						boolean [] isFromNet = new boolean[1];
						String res = HttpRequest.fetchFromUrl(url, 3, 900000, true, isFromNet);
						if (!res.equals("failed")) {
							JSONObject jsonobj;
							jsonobj = new JSONObject(res);
							int err_code = jsonobj.getInt("errCode");
							if (err_code == 0){
								JSONArray jsonarray = jsonobj.getJSONArray("data");
								for (int i = 0; i < jsonarray.length(); ++i) {
									JSONObject jsondata = (JSONObject)jsonarray.opt(i);
									String id = jsondata.getString("id");
									String name = jsondata.getString("name");
									String cover_url = jsondata.getString("cover_url");
									String author = jsondata.getString("author");
									String finish = jsondata.getString("finish");
									String brief = jsondata.getString("brief");
									String last_chapter = jsondata.getString("last_chapter");
									BookItem item = new BookItem(id, cover_url, name, author, finish, brief, last_chapter);
									arraylist_left.add(item);
								}

								// Exactly 20 entries allow paging, e.g. 20 enables page 2 while 13
								// stops it.
								if (jsonarray.length() == 20){
									left_data_more = true;
								}else
									left_data_more = false;

								handler_update_left_listview.sendEmptyMessage(0);
								flag = 0;
								left_pageid ++;

								if(isFromNet[0]) 
									FsCache.getInstance().put(url, res);

							}

							if (left_data_more){
								preLoadNextPage(categoryId, left_pageid);
							}
						}

					}catch (JSONException e) {
						e.printStackTrace();
						flag = -1;
					}

					// A "failed" response, an errCode other than 0, or a JSON parse error all show
					// the retry panel.
					if (flag != 0){
						handler_left_get_data_fail.sendEmptyMessage(0);
					}
				}
			});
		}
	};

	/**
	 * Blocks the calling worker to fetch one page and store the raw response in FsCache under the
	 * same URL key the paging fetch uses, only when errCode is 0; failures are dropped.
	 */
	private void preLoadNextPage(String categoryId, int pageId){
		String url = getUrl(categoryId, pageId);
		String res = HttpRequest.getResultForHttpGet(url, 2);
		if (!res.equals("failed")) {
			JSONObject jsonobj;
			try {
				jsonobj = new JSONObject(res);
				int err_code = jsonobj.getInt("errCode");	
				if (err_code == 0) {
					FsCache.getInstance().put(url, res);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same categoryId and pageId for both endpoints; only type changes the URL.
	 */
	private String getUrl(String categoryId, int pageId) {
		String url = null;
		if (type == TYPE_LAST) {
			url = UrlBuilder.makeGetBookByCapegoryUrl(categoryId, pageId);
		} else {
			url = UrlBuilder.makeGetBookByCapegoryDownloadUrl(categoryId, pageId);
		}
		return url;
	}
}
