/*
 * Builds and runs the bookshelf screen. It shows a list of every shelf book under a header that
 * pages through recent-history grids, plus a search panel that filters the shelf by title or
 * author. Tapping a book opens it in the reader or offers a download. Each load reads DBHelper on
 * a pool thread into a temp list, then a Handler on the constructing thread copies it into the
 * list its adapter shows, with one lock per list around each swap. Broadcasts drive refreshes and
 * download progress, and destroy() must run to unregister the receiver and drop pending loads.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenor.ad.MyAdManager;
import com.garrenor.data.ShelfManager;
import com.garrenor.data.ShelfManager.OnResultListener;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.DialogUtils;
import com.garrenor.lib.DialogUtils.OnUpMentItemClickListener;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.Utils;
import com.garrenor.ui.MyAdView;
import com.garrenor.ui.MyDialogs;
import com.garrenor.ui.ScrollLayout;
import com.garrenor.ui.ShelfCoverImageView;
import com.garrenor.yuexinba.download.DownloadBook;
import com.garrenor.yuexinba.download.DownloadBookItem;
import com.garrenor.yuexinba.download.DownloadService;
import com.garrenor.yuexinba.read.ReadActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShelfView {
	private Activity activity;
	
	/**
	 * Message codes for uiHandler and the two list UI handlers. SHOW_BOOK_LIST_DATA is the only
	 * code those list handlers act on.
	 */
	private static final int SHOW_SHELF_EMPTY = 1;
	private static final int HIDE_SHELF_EMPTY = 2;
	private static final int SHOW_BOOK_LIST_DATA = 4;
	/**
	 * Ad space id. It is sent with the ad request and compared in the ad callback, so only results
	 * for this space add the ad view.
	 */
	private static String shelfViewAd = "10010";
	
	/**
	 * Held for the whole of handler_downloadBook's work, so two download starts for rows never
	 * interleave their list and database updates.
	 */
	private Object lock_download;
	
	/**
	 * Runs on the constructing thread's Looper. Pool threads post the empty/non-empty result here
	 * instead of touching header views themselves.
	 */
	private Handler uiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case SHOW_SHELF_EMPTY:
				setShelfEmptyVisible(true);
				break;
			case HIDE_SHELF_EMPTY:
				setShelfEmptyVisible(false);
				break;
			}
		}
	};
	
	/**
	 * Creates the ad view and attaches it to layout_ad. Each message adds one more view; it is
	 * posted two seconds after a successful ad result.
	 */
	private Handler handler_show_ad = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			adview = new MyAdView(activity, shelfViewAd);
			layout_ad = view.findViewById(R.id.layout_ad);
			layout_ad.addView(adview);
		}
	};
	
	/**
	 * Keeps exactly one of the two header panels visible: the empty placeholder or the history
	 * pager.
	 */
	private void setShelfEmptyVisible(boolean visible){
		if(visible){
			layout_shelf_empty.setVisibility(View.VISIBLE);
			layout_shelf_history.setVisibility(View.GONE);
		}else{
			layout_shelf_empty.setVisibility(View.GONE);
			layout_shelf_history.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Registered in the constructor and unregistered in destroy(); it routes shelf broadcasts to
	 * refreshes and download-status updates.
	 */
	private ShelfUpdateBroadcastReciver receiver;
	
	/**
	 * Optional callback for the empty-cover tile. If it is null, tapping that tile does nothing.
	 */
	private AddBookClickListener listener;
	
	private View view = null;
	
	private LinearLayout layout_ad = null;
	private MyAdView adview = null;
	//历史记录相关
	private RelativeLayout layout_root;
	/**
	 * The title bar and search bar swap visibility when search is opened or cancelled, so only one
	 * is shown at a time.
	 */
	private RelativeLayout shelf_titlebar;
	private RelativeLayout shelf_searchbar;
	private LinearLayout mHeaderLayout;
	private LinearLayout layout_shelf_history;
	private ScrollLayout shelf_history_st;
	private LinearLayout layout_shelf_empty;
	private ShelfCoverImageView empty_history_iv;
	private RelativeLayout layout_shelf_search;
	private RelativeLayout layout_shelf_booklist;
	/**
	 * History books shown in the header grids, sliced into pages by getBookList. Pool threads fill
	 * it under get_history_lock.
	 */
	private ArrayList<ShelfItem> arraylist_history = null;
	/**
	 * Backs shelfListAdapter and is also the source the search filter scans. It is only replaced
	 * on the handler thread, from arraylist_booklist_temp.
	 */
	private ArrayList<ShelfItem> arraylist_booklist = null;
	private ArrayList<ShelfItem> arraylist_booklist_temp = null;
	/**
	 * Backs shelfSearchAdapter. It is filled from arraylist_search_temp either by a full reload or
	 * by the keyword filter.
	 */
	private ArrayList<ShelfItem> arraylist_search = null;
	private ArrayList<ShelfItem> arraylist_search_temp = null;
	/**
	 * Snapshot of arraylist_history's size taken in handler_ui_history. getBookList clamps page
	 * ends against it, not against the live list.
	 */
	private int total;
	
	/**
	 * Books per history page and columns per grid. Example: numOfItem 3 and 7 history books give
	 * ceil(7/3) = 3 pages.
	 */
	private int numOfItem = 3;
	/**
	 * Number of GridView pages currently inside shelf_history_st. handler_ui_history compares it
	 * with the new count to add or remove pages.
	 */
	private int pageCount = 0;
	
	private ListView listview_search;
	private ListView listview_booklist;
	private ShelfListAdapter shelfListAdapter = null;
	private ShelfListAdapter shelfSearchAdapter = null;
	
	/**
	 * Guards arraylist_search_temp between the loader, the filter threads and handelr_ui_search.
	 */
	private Object search_lock = null;
	/**
	 * Only taken in handelr_ui_search, around the hide-swap-show of the search list.
	 */
	private Object search_ui_lock = null;
	/**
	 * Guards the booklist temp/shown swap and the filter thread's scan of arraylist_booklist.
	 */
	private Object get_book_list_lock = null;
	/**
	 * Guards arraylist_history while it is reloaded and while the header pages are rebuilt from
	 * it.
	 */
	private Object get_history_lock = null;
	
	//搜索
	private EditText page_search_searchedit;
	/**
	 * Search trigger kinds. Only BTN_SEARCH shows the no-results tip; AUTO_SEARCH, sent on every
	 * keystroke, filters silently.
	 */
	private final int BTN_SEARCH = 1;
	private final int AUTO_SEARCH = 2;
	
	private ImageButton title_bar_search;
	private ImageButton btn_local_book;
	
	/**
	 * Must run on the UI thread: every Handler field is bound to this thread's Looper, and those
	 * handlers update views. Construction inflates the layouts, wires listeners, registers the
	 * receiver, schedules staggered loads and requests an ad.
	 */
	public ShelfView(Activity context){
		activity = context;
		DownloadService.setOpened();
		lock_download = new Object();
		search_lock = new Object();
		search_ui_lock = new Object();
		get_book_list_lock = new Object();
		get_history_lock = new Object();
		arraylist_history = new ArrayList<ShelfItem>();
		arraylist_booklist = new ArrayList<ShelfItem>();
		arraylist_booklist_temp = new ArrayList<ShelfItem>();
		arraylist_search = new ArrayList<ShelfItem>();
		arraylist_search_temp = new ArrayList<ShelfItem>();
		//1、主界面view
		view = activity.getLayoutInflater().inflate(R.layout.page_shelf, null);
		// page_shelf is the root returned by getView(). Views are looked up in it and in the
		// separately inflated header.
		layout_root = view.findViewById(R.id.layout_root);
		shelf_titlebar = view.findViewById(R.id.shelf_titlebar);
		shelf_searchbar = view.findViewById(R.id.shelf_searchbar);
		//2、历史记录
		mHeaderLayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.list_item_shelf_header, null);
		// The header is inflated on its own and later added as the book list's header view, so it
		// scrolls with the list and takes position 0.
		layout_shelf_history = mHeaderLayout.findViewById(R.id.layout_shelf_history);
		shelf_history_st = mHeaderLayout.findViewById(R.id.shelf_history_st);
		
		// Starts the pager empty so that pageCount, which starts at 0, matches its child count
		// when handler_ui_history first adds pages.
		shelf_history_st.removeAllViews();
		layout_shelf_empty = mHeaderLayout.findViewById(R.id.layout_shelf_empty);
		RelativeLayout layout_instruction = mHeaderLayout.findViewById(R.id.layout_instruction);
		// Usage-guide tile. It draws its title on a copy of the empty cover, broadcasts an open
		// animation from this tile's position, then opens the guide in the reader 1200 ms later.
		layout_instruction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//打开书的动画效果
				Bitmap emptyCover = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_book_default_empty);
				// Decoded resource bitmaps are immutable, and Canvas needs a mutable bitmap, so
				// the text is drawn on an ARGB_8888 copy.
				Bitmap bitmap = emptyCover.copy(Bitmap.Config.ARGB_8888, true);
				Canvas canvas=new Canvas(bitmap);
				Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				mPaint.setTextAlign(Align.LEFT);
				mPaint.setTextSize(15);
				mPaint.setColor(activity.getResources().getColor(R.color.black_normal));
				String title = "使用说明";
				int width = AppUtils.dip2px(context, 80);
				int height= AppUtils.dip2px(context, 110);
				
				// Wraps the text at width/15 characters per line, with text size 15. Lines are 20
				// px apart and the block is centred by moving up 10 px per line. Example: if
				// dip2px gives 240 and 330, num = 16, a 4-character title takes 1 line and yoffset
				// = 165 - 10 = 155.
				int num = width / 15;
				int lines = (int) Math.ceil(title.length()/(double)num);
				int yoffset = (height/2) - lines * 10;
				for(int i = 0; i < lines; i++){
					int start = i*num;
					int end = start + num;
					if(end>title.length()){
						end = title.length();
					}
					canvas.drawText(title.substring(start, end), 6, i * 20 + yoffset, mPaint);
				}
				// The animation receiver gets the tile position, shifted down 55 dp, and the cover
				// in the extras. Grid taps instead pass the cover through
				// ImageDownLoader.setShelfClickBitmap.
				Intent openIntent = new Intent();
				openIntent.setAction("com.shelf.action.page.open_close");
				Bundle openExtras = new Bundle();
				openExtras.putBoolean("open", true);
				openExtras.putInt("leftMargin", v.getLeft());
				openExtras.putInt("topMargin", v.getTop() + AppUtils.dip2px(activity, 55));
				openExtras.putParcelable("bitmap", bitmap);
				openIntent.putExtras(openExtras);
				activity.sendBroadcast(openIntent);
				

				Bundle openArgs = new Bundle();
				openArgs.putInt("which", 1);
				Message msg = new Message();
				msg.setData(openArgs);
				// The delay lets the animation run before the reader starts. which = 1 selects the
				// usage-guide branch of handler_open_book.
				handler_open_book.sendMessageDelayed(msg, 1200);
			}
		});
		empty_history_iv = mHeaderLayout.findViewById(R.id.history_empty);
		// The empty-cover tile forwards taps to whatever setAddBookClickListener installed.
		empty_history_iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.click();
				}
			}
		});
		//2、书架
		layout_shelf_search = view.findViewById(R.id.layout_shelf_search);
		// The booklist and search containers are toggled as a pair, INVISIBLE rather than GONE, so
		// the hidden one keeps its layout.
		layout_shelf_booklist = view.findViewById(R.id.layout_shelf_booklist);
		listview_search = view.findViewById(R.id.shelf_search_lv);
		listview_booklist = view.findViewById(R.id.shelf_history_lv);
		// Because of this header, list positions are one higher than arraylist_booklist indices;
		// the item click handler subtracts 1.
		listview_booklist.addHeaderView(mHeaderLayout);
		listview_booklist.setDivider(null);
		// Both header tiles are sized 80×110 dp, the same size the cover-text wrapping assumes.
		// The pager gets the same height so its grid row fits.
		ViewGroup.LayoutParams params = empty_history_iv.getLayoutParams();
		params.width = AppUtils.dip2px(context, 80);
		params.height = AppUtils.dip2px(context, 110);
		empty_history_iv.setLayoutParams(params);
		
		params = layout_instruction.getLayoutParams();
		params.width = AppUtils.dip2px(context, 80);
		params.height = AppUtils.dip2px(context, 110);
		layout_instruction.setLayoutParams(params);
		
		params = shelf_history_st.getLayoutParams();
		params.height = AppUtils.dip2px(context, 110);
		shelf_history_st.setLayoutParams(params);
			
		//列表底部预留一个footer
		LinearLayout footview = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.shelf_list_footer, null);
		// Adding the footer as non-selectable and then making it invisible leaves blank space
		// below the last book.
		listview_booklist.addFooterView(footview, null, false);
		footview.setVisibility(View.INVISIBLE);

		LinearLayout footview2 = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.shelf_list_footer, null);
		listview_search.addFooterView(footview2, null, false);
		
		//3、搜索
		page_search_searchedit = view.findViewById(R.id.page_search_searchedit);
		// The first open posts one full shelf load into the search list; isSearchInit also lets
		// later refreshes include search.
		title_bar_search = view.findViewById(R.id.title_bar_search);//书架搜索按钮
		title_bar_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isSearchInit) {
					handler_get_search.sendEmptyMessage(0);
					isSearchInit = true;
				}
				
				shelf_titlebar.setVisibility(View.GONE);
				shelf_searchbar.setVisibility(View.VISIBLE);
				layout_shelf_booklist.setVisibility(View.INVISIBLE);
				layout_shelf_search.setVisibility(View.VISIBLE);
			}
		});
		
		// Cancel restores the title bar and book list and hides the soft keyboard tied to the
		// search box's window.
		Button btn_search_cancel = view.findViewById(R.id.page_search_cancel);//搜索页面中取消按钮
		btn_search_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shelf_searchbar.setVisibility(View.GONE);
				shelf_titlebar.setVisibility(View.VISIBLE);
				
				layout_shelf_search.setVisibility(View.INVISIBLE);
				layout_shelf_booklist.setVisibility(View.VISIBLE);
				
				//隐藏软件盘
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(page_search_searchedit.getWindowToken(), 0);
			}
		});
		
		Button btn_search_ok = view.findViewById(R.id.page_search_btn);//搜索页面中搜索按钮
		// An empty box shows a tip and stops. Otherwise a BTN_SEARCH message goes to
		// handler_search, which can show the no-results tip.
		btn_search_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String keywords = page_search_searchedit.getText().toString();//搜索页面中搜索的内容
				if (keywords.equals("")) {
					MyDialogs.ShowTipDialog(activity, 2, "亲，你还没有输入搜索内容呢/smile00", 0);
					return;
				}
				Bundle searchArgs = new Bundle();
				searchArgs.putString("keywords", keywords);
				searchArgs.putInt("which", BTN_SEARCH);
				Message msg = new Message();
				msg.setData(searchArgs);
				handler_search.sendMessage(msg);
			}
		});
		
		Button btn_search_del = view.findViewById(R.id.page_search_delete);//搜索页面中删除按钮
		btn_search_del.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				page_search_searchedit.setText("");//搜索页面中删除按钮，点击全部删除搜索页面中的搜索内容
			}
		});
		
		//监听搜索框的输入变化
		page_search_searchedit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Posts an AUTO_SEARCH on every change, including deletions. Clearing the box
				// re-lists every book, because an empty quoted pattern matches any non-null name.
				Bundle searchArgs = new Bundle();
				searchArgs.putString("keywords", s.toString());
				searchArgs.putInt("which", AUTO_SEARCH);
				Message msg = new Message();
				msg.setData(searchArgs);
				handler_search.sendMessage(msg);
			}
		});
		
		//本地书籍按钮
		btn_local_book = view.findViewById(R.id.common_titlebar_left);//书架页面左上角的按钮，点击跳转到文件选择界面
		// Opens FileSelect2 with the left-push transition.
		btn_local_book.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity,FileSelect2.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		
		IntentFilter intentFilter=new IntentFilter();  
	    intentFilter.addAction("com.shelf.action.update.broadcast"); 
	    intentFilter.addAction("com.shelf.action.loading.broadcast");
	    intentFilter.addAction("com.shelf.action.download.broadcast");
	    //动态注册广播
	    receiver=new ShelfUpdateBroadcastReciver(); 
	    // Dynamic registration; destroy() must unregister this same receiver instance.
	    activity.registerReceiver(receiver, intentFilter);
	    // Staggered loads: quick history now with queryShelfByHistory(true), the book list after
	    // 500 ms, history again with false after 1000 ms, and the update check after 8000 ms.
	    handler_get_history_fast.sendEmptyMessage(0);
	    handler_get_booklist.sendEmptyMessageDelayed(0, 500);
	    handler_get_history.sendEmptyMessageDelayed(0, 1000);
	    handler_book_update_check.sendEmptyMessageDelayed(0, 8000);//书籍更新检查
	    
	    MyAdManager adManager = MyAdManager.getInstance();
		// Sets the listener on the shared MyAdManager instance. Results for other space ids are
		// ignored, and any flag other than 10 schedules the ad view two seconds later.
		adManager.setAdResultListener(new MyAdManager.AdResultListener() {
			@Override
			public void onSuccess(String spaceId, int eFlag) {
				if(spaceId.equals(shelfViewAd)){
					if (eFlag != 10 && eFlag != 10) {
						handler_show_ad.sendEmptyMessageDelayed(0, 2000);// 延时2s
					}
				}
			}
			
			@Override
			public void onFailed(String spaceId, int errCode) {
			}
		});
		adManager.requestAdWhich(shelfViewAd);
	}
	
	/**
	 * Creates the book list adapter only once; later calls do nothing. On that first call,
	 * arraylist_booklist_temp is moved into arraylist_booklist and temp is cleared. Both list UI
	 * handlers call it, so whichever runs first creates the adapter.
	 */
	private void iniListViewAdapter(){
		if(shelfListAdapter == null){
			arraylist_booklist.clear();
			arraylist_booklist.addAll(arraylist_booklist_temp);
			arraylist_booklist_temp.clear();
			shelfListAdapter = new ShelfListAdapter(listview_booklist, arraylist_booklist, activity,1);
			listview_booklist.setAdapter(shelfListAdapter);
			listview_booklist.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View row,
						int position, long id) {
					// Position 0 is the header. An index past the end throws, and the exception is
					// swallowed, so the tap is ignored.
					if(position!=0){
						try{
							ShelfItem item = arraylist_booklist.get(position - 1);
							itemClick(item,2, position - 1);
						}catch (Exception e) {
						}
					}
				}
				
			});
			// A long press on a row acts like a tap on its "more" control; on the header it
			// returns false, leaving default handling.
			listview_booklist.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View row,
						int position, long id) {
					if(position == 0){//过滤掉headerView的点击
						return false;
					}else{
						try{
							LinearLayout layout_handle_more = row.findViewById(R.id.layout_handle_more);
							layout_handle_more.performClick();
						}catch(Exception e){
						}
						return true;
					}
				}
				
			});
			listview_booklist.setOnScrollListener(new OnScrollListener(){
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
				}

				// Any change of scroll state collapses the expanded "more" state on every row,
				// then refreshes the list.
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					for(int i = 0; i < arraylist_booklist.size(); i++){
						arraylist_booklist.get(i).setMore(false);
					}
					shelfListAdapter.notifyDataSetChanged();
				}});
		}
	}
	
	/**
	 * Shared by the book list (which 2) and search (which 3); which and pos let
	 * handler_downloadBook find the row again. Status 0 offers a download, 2 or 3 shows the
	 * in-progress tip. Otherwise external picks the reader route: 1 local (route 1, bookid is a
	 * path), 0 route 2 with position, 2 route 5 with chapterid. Any other value opens nothing.
	 */
	private void itemClick(ShelfItem item, int which, int pos){
		int external = item.getExternal();
		String cover_url = item.getCoverUrl();
		String name = item.getName();
		if(item.getDownloaded() == 0){
			showDownloadTip(name, item.getBookid(), which, pos, external, cover_url);
			return;
		}else if(item.getDownloaded() == 2||item.getDownloaded() == 3){
				String str_tip = "亲，图书《" + name + "》正在下载中，请稍候.../smile00";
				MyDialogs.ShowTipDialog(activity, 2, str_tip, 0);
				return;
			}	
		int curpos = item.getCurPos();
		if(external == 1){
			// For local books, bookid holds the file path.
			String path = item.getBookid();
			//本地
			Intent intent = new Intent();
			intent.putExtra("route", 1);
			intent.putExtra("id",item.getId());
			intent.putExtra("path", path);
			intent.putExtra("name", name);
			intent.putExtra("position", curpos);
			intent.setClass(activity, ReadActivity.class);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}else if(external == 0){
			String bookid = item.getBookid();
			//网络小说
			Intent intent = new Intent();
			intent.putExtra("route", 2);
			intent.putExtra("bookid", bookid);
			intent.putExtra("name", name);
			intent.putExtra("position", curpos);
			intent.setClass(activity, ReadActivity.class);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}else if(external == 2){
			String bookid = item.getBookid();
			//网络小说
			Intent intent = new Intent();
			intent.putExtra("route", 5);
			intent.putExtra("bookid", bookid);
			intent.putExtra("name", name);
			intent.putExtra("chapterid", curpos+"");
			intent.setClass(activity, ReadActivity.class);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}
	
	/**
	 * Starts from all five labels, then removes by label text. External 1 or 5 keeps only delete
	 * and cancel; 0 drops cache; other values keep all five. Delete refreshes every view through
	 * invalidate() once ShelfManager finishes. The cancel label matches no branch here.
	 */
	private void showMoreDialog(final ShelfItem item) {
		String title = item.getName();
		final int external = item.getExternal();
		ArrayList<String> listItem = new ArrayList<String>();
		listItem.add(activity.getString(R.string.detail));
		listItem.add(activity.getString(R.string.cache));
		listItem.add(activity.getString(R.string.comment));
		listItem.add(activity.getString(R.string.delete));
		listItem.add(activity.getString(R.string.cancel));
		if(external==1||external==5){
			listItem.remove(activity.getString(R.string.detail));
			listItem.remove(activity.getString(R.string.cache));
			listItem.remove(activity.getString(R.string.comment));
		}
		else if(external==0){
			listItem.remove(activity.getString(R.string.cache));
		}

		DialogUtils.showUpMenuDlg(activity, title, listItem, new OnUpMentItemClickListener() {
			@Override
			public void onItemClick(String tag) {
				if (tag.equals(activity.getString(R.string.detail))) {
					Intent intent = new Intent();
					intent.putExtra("bookid", item.getBookid());
					intent.setClass(activity, BookDetail.class);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				} else if (tag.equals(activity.getString(R.string.cache))) {
					Intent intent = new Intent();
					intent.putExtra("bookid", item.getBookid());
					intent.putExtra("name", item.getName());
					intent.setClass(activity, OffLineCache.class);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				} else if (tag.equals(activity.getString(R.string.comment))) {
					Intent intent = new Intent();
					intent.putExtra("bookid", item.getBookid());
					intent.putExtra("name", item.getName());
					intent.setClass(activity, WriteBookComment.class);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				} else if (tag.equals(activity.getString(R.string.delete))) {
					ShelfManager.deleteBook(activity, item, new OnResultListener() {
						@Override
						public void onFinish() {
							invalidate();
						}
					});
				}
			}
		});
	}

	/**
	 * Quick first history read, using queryShelfByHistory(true). A lone external-5 entry counts as
	 * an empty shelf and is cleared. Throwable is caught, so a failing query also shows the empty
	 * state.
	 */
	private Handler handler_get_history_fast = new Handler(){ public void handleMessage(Message msg) {
		super.handleMessage(msg);
		ThreadPoolUtils.execute(new Runnable(){
			@Override
			public void run() {
				synchronized(get_history_lock){
					arraylist_history.clear();
					ArrayList<ShelfItem> dataList = null;
					try {
						dataList = DBHelper.getInstance().queryShelfByHistory(true);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					if(dataList!=null) arraylist_history.addAll(dataList);
					if(arraylist_history.size()==1 && arraylist_history.get(0)!=null && arraylist_history.get(0).getExternal() == 5){
						uiHandler.sendEmptyMessage(SHOW_SHELF_EMPTY);
						arraylist_history.clear();
					}else if(arraylist_history.size()==0){
						uiHandler.sendEmptyMessage(SHOW_SHELF_EMPTY);
					}else{
						uiHandler.sendEmptyMessage(HIDE_SHELF_EMPTY);
						handler_ui_history.sendEmptyMessage(0);
					}
				}
			}
		});
	}};
	
	
	/**
	 * Same as the quick read but with queryShelfByHistory(false); every refresh method after
	 * construction posts to this handler.
	 */
	private Handler handler_get_history = new Handler(){ public void handleMessage(Message msg) {
		super.handleMessage(msg);
		ThreadPoolUtils.execute(new Runnable(){
			@Override
			public void run() {
				synchronized(get_history_lock){
					arraylist_history.clear();
					ArrayList<ShelfItem> dataList = null;
					try {
						dataList = DBHelper.getInstance().queryShelfByHistory(false);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					if(dataList!=null) arraylist_history.addAll(dataList);
					if(arraylist_history.size()==1 && arraylist_history.get(0)!=null && arraylist_history.get(0).getExternal() == 5){
						uiHandler.sendEmptyMessage(SHOW_SHELF_EMPTY);
						arraylist_history.clear();
					}else if(arraylist_history.size()==0){
						uiHandler.sendEmptyMessage(SHOW_SHELF_EMPTY);
					}else{
						uiHandler.sendEmptyMessage(HIDE_SHELF_EMPTY);
						handler_ui_history.sendEmptyMessage(0);
					}
				}
			}
		});
	}};
	
	/**
	 * Fills only the temp list off-thread. handler_ui_booklist copies it into the shown list on
	 * the handler thread under the same lock.
	 */
	private Handler handler_get_booklist = new Handler(){ public void handleMessage(Message msg) {
		super.handleMessage(msg);
		ThreadPoolUtils.execute(new Runnable(){
			@Override
			public void run() {
				synchronized(get_book_list_lock){
					arraylist_booklist_temp.clear();
					ArrayList<ShelfItem> dataList = null;
					try {
						dataList = DBHelper.getInstance().queryShelfByName();
					} catch (Throwable e) {
						e.printStackTrace();
					}
					if(dataList!=null) arraylist_booklist_temp.addAll(dataList);
					handler_ui_booklist.sendEmptyMessage(SHOW_BOOK_LIST_DATA);
				}
			}
		});
	}};
	
	/**
	 * Rebuilds the history pager. It appends or removes GridView pages until there are
	 * ceil(total/numOfItem), then reloads every page's slice. Example: going from 3 pages to 2
	 * while on screen 2, (2 + 1) >= 2 holds, so it snaps to screen 1. Pages are hidden while their
	 * data is invalidated.
	 */
	private Handler handler_ui_history = new Handler(){ public void handleMessage(Message msg) {
		super.handleMessage(msg);
		synchronized(get_history_lock){
			iniListViewAdapter();
			//跟新历史记录
			total = arraylist_history.size();
			// Example: total 0 gives 0 pages, so every existing page is removed.
			int newPageCount = (int) Math.ceil(total / (double)numOfItem);
			//增加或删除页
			if(newPageCount > pageCount){
				int addCount = newPageCount - pageCount;
				for(int i = 0; i < addCount; i++){
					GridView gridView = new GridView(activity);
					// Page ids here are 1-based, pageCount + i + 1, matching getBookList.
					ShelfHistoryAdapter adapter = getAdapter(gridView, pageCount+i+1);
					gridView.setAdapter(adapter);
					gridView.setNumColumns(numOfItem);
					gridView.setGravity(Gravity.CENTER);
					gridView.setColumnWidth(AppUtils.dip2px(activity, 80));
					gridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
					gridView.setSelector(R.drawable.selector_white_listrow);
					gridView.setCacheColorHint(0);
					gridView.setOnItemClickListener(gridListenerOfBook);
					gridView.setOnItemLongClickListener(gridLongClickListener);
					int count = shelf_history_st.getChildCount();
					shelf_history_st.addView(gridView, count);
				}
			}else if(newPageCount < pageCount){
				int removeCount = pageCount - newPageCount;
				int count = shelf_history_st.getChildCount();
				for(int i = 0; i < removeCount; i++){
					shelf_history_st.removeViewAt(count - i -1);
				}
				//判断当前屏
				int page = shelf_history_st.getCurScreen();
				// Moves back one screen when the current screen is on or past the new last page,
				// so it does not stay on a removed page.
				if((page + 1) >= newPageCount){
					shelf_history_st.snapToScreen(page - 1);
				}
			}
			pageCount = newPageCount;
			//更新子数据
			for(int i = 0; i < pageCount; i++){
				// Child i is page i + 1; a null child is skipped.
				GridView gridView = (GridView)shelf_history_st.getChildAt(i);
				if(gridView!=null) {
					ShelfHistoryAdapter adapter = (ShelfHistoryAdapter)gridView.getAdapter();
					gridView.setVisibility(View.INVISIBLE);
					adapter.setBookinfoList(getBookList(i+1));
					adapter.notifyDataSetInvalidated();
					
					gridView.setVisibility(View.VISIBLE);
				}
			}
		}
	}};
	
	/**
	 * The list is hidden during clear, addAll and notify, then shown again. Holding
	 * get_book_list_lock keeps the filter thread from scanning arraylist_booklist halfway through
	 * the swap.
	 */
	private Handler handler_ui_booklist = new Handler(){ public void handleMessage(Message msg) {
		super.handleMessage(msg);
		synchronized(get_book_list_lock){
			switch(msg.what){
			case SHOW_BOOK_LIST_DATA:
				iniListViewAdapter();
				if(shelfListAdapter != null){
					listview_booklist.setVisibility(View.INVISIBLE);
					arraylist_booklist.clear();
					arraylist_booklist.addAll(arraylist_booklist_temp);
					shelfListAdapter.notifyDataSetChanged();
					listview_booklist.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	}};
	
	/**
	 * Reloads the whole shelf into the search temp list, so opening search first shows every book
	 * before any keyword is typed.
	 */
	private Handler handler_get_search = new Handler(){ public void handleMessage(Message msg) {
		super.handleMessage(msg);
		ThreadPoolUtils.execute(new Runnable(){
			@Override
			public void run() {
				synchronized(search_lock){//与搜索线程、handelr_ui_search共用此锁
				arraylist_search_temp.clear();
				ArrayList<ShelfItem> dataList = null;
				try {
					dataList = DBHelper.getInstance().queryShelfByName();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				if(dataList!=null) arraylist_search_temp.addAll(dataList);
				handelr_ui_search.sendEmptyMessage(SHOW_BOOK_LIST_DATA);
				}
			}
		});
	}};
	
	/**
	 * Set on the first search open; the refresh methods only reload the search list once this is
	 * true.
	 */
	private boolean isSearchInit = false;
	/**
	 * The first message creates the search adapter from the temp list and returns, so later
	 * messages take the swap path. Running under search_lock means a filter thread that posted
	 * this while still holding the lock finishes before the results are taken.
	 */
	private Handler handelr_ui_search = new Handler(){ public void handleMessage(Message msg) {
		super.handleMessage(msg);
		synchronized(search_lock){//填arraylist_search_temp的线程做完（含无结果提示的判断）后才取走
		switch(msg.what){
		case SHOW_BOOK_LIST_DATA:
			if(shelfSearchAdapter == null){
				arraylist_search.clear();
				arraylist_search.addAll(arraylist_search_temp);
				arraylist_search_temp.clear();
				shelfSearchAdapter = new ShelfListAdapter(listview_search, arraylist_search, activity, 2);
				listview_search.setDivider(null);//去掉列表每一行之间的分隔线
				listview_search.setAdapter(shelfSearchAdapter);
				listview_search.setOnItemClickListener(new OnItemClickListener(){
					public void onItemClick(AdapterView<?> parent, View row,
							int position, long id) {
						try{	
							// The search list has no header, so the position is the index
							// directly.
							ShelfItem item = arraylist_search.get(position);
							itemClick(item, 3, position);
						}catch (Exception e) {
						}
					}
				});
				listview_search.setOnItemLongClickListener(new OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View row, int position, long id) {
						try{
							LinearLayout layout_handle_more = row.findViewById(R.id.layout_handle_more);
						    layout_handle_more.performClick();
						}catch(Exception e){
							
						}
						return true;
					}
					
				});
				listview_search.setOnScrollListener(new OnScrollListener(){
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
					}
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						if(shelfSearchAdapter != null){
							for(int i = 0; i < arraylist_search.size(); i++){
								arraylist_search.get(i).setMore(false);
							}
							shelfSearchAdapter.notifyDataSetChanged();
						}
					}});
				return;
			}
			synchronized(search_ui_lock){
				listview_search.setVisibility(View.INVISIBLE);
				arraylist_search.clear();
				arraylist_search.addAll(arraylist_search_temp);
				arraylist_search_temp.clear();
				if(shelfSearchAdapter != null){
					shelfSearchAdapter.notifyDataSetChanged();
				}
				listview_search.setVisibility(View.VISIBLE);
			}
			break;
		}
		}
	}};
	
	/**
	 * Shown only for an explicit BTN_SEARCH that matched nothing.
	 */
	private Handler handler_search_empty = new Handler(){ public void handleMessage(Message msg) {
		super.handleMessage(msg);
		MyDialogs.ShowTipDialog(activity, 2, "书架当前没有相关图书", 0);
	}};
	
	/**
	 * Each message starts a new thread that filters arraylist_booklist by case-sensitive literal
	 * substring on name or author into arraylist_search_temp. The thread takes search_lock, then
	 * get_book_list_lock; no other shown code holds both. The UI message is posted while
	 * search_lock is still held.
	 */
	private Handler handler_search = new Handler(){ public void handleMessage(Message msg) {
		super.handleMessage(msg);
		Bundle searchArgs = msg.getData();
		final String keywords = searchArgs.getString("keywords");//获取搜索框中输入的内容
		final int which = searchArgs.getInt("which");
		new Thread(){public void run(){
			super.run();
			synchronized(search_lock){
				synchronized(get_book_list_lock){//主线程重载书单（handler_ui_booklist）时不能遍历
				arraylist_search_temp.clear();
				for(int i = 0; i < arraylist_booklist.size(); i++){//搜索框中内容与书架图书、作者比较，arraylist_booklist中是所有书架图书
					ShelfItem item = arraylist_booklist.get(i);
					if(matchString(item.getName(), keywords) || matchString(item.getAuthor(), keywords)){
						arraylist_search_temp.add(item);
					}
				}
				handelr_ui_search.sendEmptyMessage(SHOW_BOOK_LIST_DATA);
				if(which == BTN_SEARCH && arraylist_search_temp.size()==0){
					handler_search_empty.sendEmptyMessage(0);
				}
				}
			}
		}}.start();
	}};
	
	/**
	 * The grid position plus numOfItem × current screen gives the history index. Example: screen
	 * 1, position 2 → 2 + 3 = 5. Out-of-range taps are ignored but still consumed.
	 */
	private AdapterView.OnItemLongClickListener gridLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View tile,
				int position, long id) {
			int currentPage = shelf_history_st.getCurScreen();
			int historyIndex = position + numOfItem*currentPage;
			if(historyIndex<arraylist_history.size()){
				ShelfItem item = arraylist_history.get(historyIndex);
				showMoreDialog(item);
			}
			return true;
		}
		
	};
	
	/**
	 * Uses the same history index as the long-press listener and the same download checks as
	 * itemClick, with which = 1. Local books get a drawn cover and which = 2, web books their
	 * cached cover and which = 3, and external 5 opens the web favourites page. The reader opens
	 * 900 ms after the animation broadcast.
	 */
	public OnItemClickListener gridListenerOfBook = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View tile, int position,
				long id) {
			int currentPage = shelf_history_st.getCurScreen();
			int historyIndex = position + numOfItem*currentPage;
			if(historyIndex<arraylist_history.size()){
				ShelfItem item = arraylist_history.get(historyIndex);
				
				int external = item.getExternal();
				String cover_url = item.getCoverUrl();
				final String name = item.getName();
				if(item.getDownloaded() == 0){
					showDownloadTip(name, item.getBookid(), 1, historyIndex, external, cover_url);
					return;
				}else if(item.getDownloaded() == 2||item.getDownloaded() == 3){
						String str_tip = "亲，图书《" + name + "》正在下载中，请稍候.../smile00";
						MyDialogs.ShowTipDialog(activity, 2, str_tip, 0);
						return;
					}	
				
				int curpos = item.getCurPos();
				if(external == 1){
					//本地
					//制作本地文件封面					
					Bitmap bitmap = ImageDownLoader.getInstance().loadImage(R.drawable.bg_book_default_empty).copy(Bitmap.Config.ARGB_8888, true);
					Canvas canvas=new Canvas(bitmap);
					Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					mPaint.setTextAlign(Align.LEFT);
					mPaint.setTextSize(15);
					mPaint.setColor(activity.getResources().getColor(R.color.black_normal));
					int width = AppUtils.dip2px(activity, 80);
					int height= AppUtils.dip2px(activity, 110);
					
					int num = width / 15;
					int lines = (int) Math.ceil(name.length()/(double)num);
					int yoffset = (height/2) - lines * 10;
					for(int i = 0; i < lines; i++){
						int start = i*num;
						int end = start + num;
						if(end>name.length()){
							end = name.length();
						}
						canvas.drawText(name.substring(start, end), 6, i * 20 + yoffset, mPaint);
					}
					
					Intent openIntent = new Intent();
					openIntent.setAction("com.shelf.action.page.open_close");
					Bundle openExtras = new Bundle();
					openExtras.putBoolean("open", true);
					openExtras.putInt("leftMargin", tile.getLeft());
					openExtras.putInt("topMargin", tile.getTop() + AppUtils.dip2px(activity, 55));
					ImageDownLoader.getInstance().setShelfClickBitmap(bitmap);
					openIntent.putExtras(openExtras);
					activity.sendBroadcast(openIntent);
					
					//延时跳转
					String path = item.getBookid();
					Bundle openArgs = new Bundle();
					openArgs.putInt("which", 2);
					openArgs.putInt("id",item.getId());
					openArgs.putString("path", path);
					openArgs.putString("name",name);
					openArgs.putInt("position", curpos);
					Message msg = new Message();
					msg.setData(openArgs);
					handler_open_book.sendMessageDelayed(msg, 900);
				}else if(external == 0||external == 2){
					//网络小说					
					String coverPath = item.getCoverUrl();
					// Uses the cover already in memory if present, otherwise the default cover, so
					// nothing is fetched on the tap path.
					Bitmap bitmap = ImageDownLoader.getInstance().getBitmapFromMemCache(coverPath);
					if(bitmap == null){
						bitmap = ImageDownLoader.getInstance().loadImage(R.drawable.bg_book_default);
					}
					
					Intent openIntent = new Intent();
					openIntent.setAction("com.shelf.action.page.open_close");
					Bundle openExtras = new Bundle();
					openExtras.putBoolean("open", true);
					openExtras.putInt("leftMargin", tile.getLeft());
					openExtras.putInt("topMargin", tile.getTop() + AppUtils.dip2px(activity, 55));
					ImageDownLoader.getInstance().setShelfClickBitmap(bitmap);
					openIntent.putExtras(openExtras);
					activity.sendBroadcast(openIntent);
					
					String bookid = item.getBookid();
					Bundle openArgs = new Bundle();
					openArgs.putInt("which", 3);
					openArgs.putString("bookid", bookid);
					openArgs.putString("name",name);
					openArgs.putInt("position", curpos);
					// Stored as "internal" and read back in handler_open_book to choose between
					// route 2 and route 5.
					openArgs.putInt("internal", external);
					Message msg = new Message();
					msg.setData(openArgs);
					handler_open_book.sendMessageDelayed(msg, 900);
				}else if(external == 5){
					SwitchPage.gotoWebFavourite(activity, 0);
				}
			}
		}
	};
	
	
	/**
	 * Delayed opener for the shelf animations. which 1 is the usage guide (route 4), 2 a local
	 * book, 3 a web book. Every launch sets headEnter and uses the fade/hold transition, unlike
	 * itemClick's push transition.
	 */
	private Handler handler_open_book = new Handler(){ public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		Bundle openArgs = msg.getData();
		int which = openArgs.getInt("which");
		if(which == 1){//使用说明
			Intent intent = new Intent();
			intent.putExtra("headEnter", true);
			intent.putExtra("route", 4);
			intent.putExtra("name", "使用说明");
			intent.setClass(activity, ReadActivity.class);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.fade, R.anim.hold);
		}else if(which == 2){//本地小说
			int id = openArgs.getInt("id");
			String path = openArgs.getString("path");
			String name = openArgs.getString("name");
			int curpos = openArgs.getInt("position");
			Intent intent = new Intent();
			intent.putExtra("headEnter", true);
			intent.putExtra("route", 1);
			intent.putExtra("id",id);
			intent.putExtra("path", path);
			intent.putExtra("name", name);
			intent.putExtra("position", curpos);
			intent.setClass(activity, ReadActivity.class);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.fade, R.anim.hold);
		}else if(which == 3){//网络小说
			int external = openArgs.getInt("internal");
			String bookid = openArgs.getString("bookid");
			String name = openArgs.getString("name");
			int curpos = openArgs.getInt("position");
			Intent intent = new Intent();
			intent.putExtra("headEnter", true);
			intent.putExtra("bookid", bookid);
			intent.putExtra("name", name);
			// Same route mapping as itemClick: external 0 → route 2 with an int position, 2 →
			// route 5 with the position as a chapterid string.
			if(external == 0){
				intent.putExtra("route", 2);
				intent.putExtra("position", curpos);
			}else if(external == 2){
				intent.putExtra("route", 5);
				intent.putExtra("chapterid", curpos+"");
			}
			intent.setClass(activity, ReadActivity.class);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.fade, R.anim.hold);
		}
		
	}};
	
	/**
	 * Sends bookid and txtnum for each web book (external 0 or 2), in reverse query order, to the
	 * update-check endpoint. The reply's errCode must be 0. For ids where isSqBookId holds, it
	 * stores the last chapter name and count, and flags an update only when the stored count is
	 * nonzero and lower. Example: 120 → 125 flags, 0 → 125 does not. Other ids are always flagged.
	 * The list reloads afterwards, and any exception ends the check silently.
	 */
	private Handler handler_book_update_check = new Handler(){ public void handleMessage(Message msg) {
		super.handleMessage(msg);
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				try {
					ArrayList<ShelfItem> list = DBHelper.getInstance().queryShelfByName();
					if(list == null){
						return;
					}
					JSONObject jsondata = new JSONObject();
					JSONArray jsonarray = new JSONArray();
					for(int i = list.size() - 1; i >= 0; i--){
						ShelfItem item = list.get(i);
						int type = item.getExternal();
						if(type == 0||type == 2){//只有网络小说检查升级
							JSONObject jsonitem = new JSONObject();
							jsonitem.put("bookid", item.getBookid());
							jsonitem.put("txtnum", item.getTxtnum());
							jsonarray.put(jsonitem);
						}
					}
					jsondata.put("account", AppUtils.getAccount());
					jsondata.put("data",jsonarray);
					String data = jsondata.toString();
					String url = Config.REQUEST_URL+"book_update_check_new.php?"+ Config.cgifix;
					Map<String, String> map = new HashMap<String, String>();
					map.put("jsondata", data);
					String result = HttpRequest.sendPOSTRequestStr(url, map, 1, false);
					// The POST helper returns the string "failed" instead of a body on failure,
					// and the check then stops without changes.
					if(!result.equals("failed")){
						JSONObject jsonobj = new JSONObject(result);
						if(jsonobj.getInt("errCode") == 0){
							JSONArray jarray = jsonobj.getJSONArray("data");
							for(int i = 0; i < jarray.length(); i++){
								JSONObject jobj = (JSONObject) jarray.get(i);
								String bookid = jobj.optString("bookid");
								String lastChapter = jobj.optString("last_chapter");
								int chapterNum = jobj.optInt("chapter_num");
								if(AppUtils.isSqBookId(bookid)){
									DBHelper.getInstance().setLastChapterName(bookid, lastChapter);
									int lastNum = DBHelper.getInstance().getLastChapterId(bookid);
									if(lastNum != 0 && lastNum < chapterNum){
										DBHelper.getInstance().setBookUpdateFlag(bookid);
									}
									//更新最新章节数
									DBHelper.getInstance().setLastChapterNum(bookid, chapterNum);
								}else{
									DBHelper.getInstance().setBookUpdateFlag(bookid);
								}
							}
							handler_get_booklist.sendEmptyMessage(0);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}};
	
	/**
	 * Root view to attach to the host layout; the same instance is returned on every call.
	 */
	public View getView(){
		return view;
	}
	
	/**
	 * Page ids are 1-based; the adapter starts with that page's current slice.
	 */
	private ShelfHistoryAdapter getAdapter(GridView gridview, int pageid){
		ArrayList<ShelfItem> arraylist = getBookList(pageid);
		return new ShelfHistoryAdapter(activity, gridview, arraylist);
	}
	
	/**
	 * Page p covers indices (p-1)×numOfItem to p×numOfItem-1, clamped to total-1. Example: total
	 * 7, page 3 → 6 to 8 clamped to 6, one book. Indices missing from the live list are skipped,
	 * so a page can come out short.
	 */
	private ArrayList<ShelfItem> getBookList(int pageid){
		int start = (pageid - 1) * numOfItem;
		int end = numOfItem + start - 1;
		if(end > total-1){
			end = total-1;
		}
		ArrayList<ShelfItem> arraylist = new ArrayList<ShelfItem>();
		for(int i = start; i <= end; i++){
			try{
				arraylist.add(arraylist_history.get(i));
			}catch(Exception e){
			}
		}
		return arraylist;
	}
	
	/**
	 * Called after a history-row download starts: it reloads the book list and, once search has
	 * been opened, the search list.
	 */
	private void update_booklist_search(){
		handler_get_booklist.sendEmptyMessageDelayed(0, 50);
		if(isSearchInit){
			handler_get_search.sendEmptyMessageDelayed(0, 1000);
		}
	}
	
	
	/**
	 * Called when a book-list row changes, and for update broadcasts with which 1: history after
	 * 100 ms, search after 1000 ms once opened.
	 */
	public void update_history_search(){
		handler_get_history.sendEmptyMessageDelayed(0, 100);
		if(isSearchInit){
			handler_get_search.sendEmptyMessageDelayed(0, 1000);
		}
	}
	
	/**
	 * Called when a search row changes, and for update broadcasts with which 2: history after 100
	 * ms, then the book list after 300 ms.
	 */
	public void update_history_booklist(){
		handler_get_history.sendEmptyMessageDelayed(0, 100);
		handler_get_booklist.sendEmptyMessageDelayed(0, 300);
	}
	
	
	/**
	 * Full refresh: history, book list and, once search has been opened, search, at 100, 300 and
	 * 1000 ms.
	 */
	public void invalidate(){
		handler_get_history.sendEmptyMessageDelayed(0, 100);
		handler_get_booklist.sendEmptyMessageDelayed(0, 300);
		if(isSearchInit){
			handler_get_search.sendEmptyMessageDelayed(0, 1000);
		}
	}
	
	/**
	 * Call once: unregisterReceiver throws IllegalArgumentException for a receiver that is not
	 * registered. Only the queued load messages are removed; queued open, download, ad and UI
	 * messages stay.
	 */
	public void destroy(){
		activity.unregisterReceiver(receiver);
		receiver = null;
		handler_book_update_check.removeMessages(0);
		handler_get_booklist.removeMessages(0);
		handler_get_history.removeMessages(0);
		handler_get_search.removeMessages(0);
	}
	//下载书籍
	private Handler handler_downloadBook = new Handler(){ public void handleMessage(Message msg) {
		// Marks the book downloading in the DB and sets status 2 on the row found by which/pos,
		// then refreshes the other views. It gathers the parts not yet downloaded from the cursor
		// into a DownloadBook. The book goes into the single static Config.downloadBook slot, and
		// DownloadService starts with which = 1. With no undownloaded parts it returns right after
		// the tip, without starting the service.
		super.handleMessage(msg);
		Bundle downloadArgs = msg.getData();
		int pos = downloadArgs.getInt("pos");
		int which = downloadArgs.getInt("which");
		String bookid = downloadArgs.getString("bookid");
		String name = downloadArgs.getString("name");
		synchronized(lock_download){
			DBHelper.getInstance().setBookDownloading(bookid);
			if(which == 1){
				ShelfItem item = arraylist_history.get(pos);
				item.setDownloaded(2);
				arraylist_history.set(pos, item);
				update_booklist_search();
			}else if(which == 2){
				ShelfItem item = arraylist_booklist.get(pos);
				item.setDownloaded(2);
				arraylist_booklist.set(pos, item);
				if(shelfListAdapter!=null) shelfListAdapter.notifyDataSetChanged();
				update_history_search();
			}else if(which == 3){
				ShelfItem item = arraylist_search.get(pos);
				item.setDownloaded(2);
				arraylist_search.set(pos, item);
				if(shelfSearchAdapter!=null) shelfSearchAdapter.notifyDataSetChanged();
				update_history_booklist();
			}
			MyDialogs.ShowTipDialog(activity, 2, "图书《"+name+"》正在下载中... 下载完毕，我会通知你的/smile67", 0);
			Cursor cursor = DBHelper.getInstance().queryBookTxtUnDownload(bookid);
			if(cursor == null || cursor.getCount()==0){
				return;
			}
			// One DownloadBook collects every undownloaded part of this book, each part with its
			// order and URL and a downloaded size of 0.
			DownloadBook book = new DownloadBook(bookid);//一本书一个DownloadBook下载
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				int txt_order = cursor.getInt(cursor.getColumnIndex("txt_order"));
				String txt_url = cursor.getString(cursor.getColumnIndex("txt_url"));
				DownloadBookItem item = new DownloadBookItem();
				item.setBookId(bookid);
				item.setDownloaded_size(0);
				item.setTxtOrder(txt_order);
				item.setTxtUrl(txt_url);
				item.setStatus(3);
				book.addItems(item);
				cursor.moveToNext();
			}
			Config.downloadBook = book;
			Intent intent = new Intent(activity, DownloadService.class);
			intent.putExtra("which", 1);
			activity.startService(intent);
			if(cursor != null)
				cursor.close();
		}
	}};
	
	/**
	 * Handles three actions. Update broadcasts refresh views chosen by their which extra (0 all, 1
	 * history and search, 2 history and book list). Loading broadcasts store progress, and
	 * download broadcasts store the final status and show a tip. Only the first matching row in
	 * each list changes.
	 */
	private class ShelfUpdateBroadcastReciver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.shelf.action.update.broadcast")){
				int which = intent.getIntExtra("which", 0);
				if(which == 0){
					invalidate();
				}else if(which == 1){
					update_history_search();
				}else if(which == 2){
					update_history_booklist();
				}
			}else if(action.equals("com.shelf.action.loading.broadcast")){
				String bookid = intent.getStringExtra("bookid");
				// A missing total defaults to Integer.MAX_VALUE, so progress is about 0; a total
				// of 0 is skipped and leaves 0. Example: 30 of 120 parts → 0.25.
				int totalParts = intent.getIntExtra("total", Integer.MAX_VALUE);
				int downloadedParts = intent.getIntExtra("downloaded", 0);
				float progress = 0;
				if(totalParts!=0){
					progress = (float)downloadedParts / totalParts;
				}
				for(int i = 0; i < arraylist_booklist.size(); i++){
					if(arraylist_booklist.get(i).getBookid().equals(bookid)){
						arraylist_booklist.get(i).setDownloaded(3);
						arraylist_booklist.get(i).setDownloadProgress(progress);
						break;
					}
				}
				for(int i = 0; i < arraylist_search.size(); i++){
					if(arraylist_search.get(i).getBookid().equals(bookid)){
						arraylist_search.get(i).setDownloaded(3);
						arraylist_search.get(i).setDownloadProgress(progress);
						break;
					}
				}
				if(shelfListAdapter!=null) shelfListAdapter.notifyDataSetChanged();
				if(shelfSearchAdapter!=null) shelfSearchAdapter.notifyDataSetChanged();
				
			}else if(action.equals("com.shelf.action.download.broadcast")){
				String bookid = intent.getStringExtra("bookid");
				int status = intent.getIntExtra("status", 0);
				String bookname = "";
				for(int i = 0; i < arraylist_booklist.size(); i++){
					if(arraylist_booklist.get(i).getBookid().equals(bookid)){
						arraylist_booklist.get(i).setDownloaded(status);
						bookname = arraylist_booklist.get(i).getName();
						break;
					}
				}
				// Falls back to the DB for the name when the book is not in the shown list, so the
				// result tip can still name it.
				if(Utils.isEmpty(bookname)) bookname = DBHelper.getInstance().getBookNameById(bookid);
				for(int i = 0; i < arraylist_search.size(); i++){
					if(arraylist_search.get(i).getBookid().equals(bookid)){
						arraylist_search.get(i).setDownloaded(status);
						break;
					}
				}
				for(int i = 0; i < arraylist_history.size(); i++){
					if(arraylist_history.get(i).getBookid().equals(bookid)){
						arraylist_history.get(i).setDownloaded(status);
						break;
					}
				}
				if(shelfListAdapter!=null){
					shelfListAdapter.notifyDataSetChanged();

				}
				if(shelfSearchAdapter!=null) {
					shelfSearchAdapter.notifyDataSetChanged();
				}
				
				//提示下载结果
				if(!Utils.isEmpty(bookname)){
					// Only status 1 (success) and 0 (failure) show a tip; any other status updates
					// the rows silently.
					if(status == 1){
						MyDialogs.ShowTipDialog(activity, 2, "亲，图书《"+bookname+"》下载成功了。/smile13", 0);
					}else if(status == 0){
						MyDialogs.ShowTipDialog(activity, 2, "亲，图书《"+bookname+"》下载失败了。/smile21", 0);
					}
				}
			}
		}
		
	}
	/**
	 * Callback for the empty-cover tile in the history header; set through
	 * setAddBookClickListener.
	 */
	public interface AddBookClickListener {
		public void click();
	}
	public void setAddBookClickListener(AddBookClickListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Shows a centred confirm popup, 20 px narrower than the screen and 180 dp tall, over
	 * layout_root. Confirming with external 0 posts a row download with which/pos; external 1
	 * calls downloadWebBook with bookid and the cover URL. Other external values only close the
	 * popup.
	 */
	private void showDownloadTip(final String name, final String bookid, final int which, final int pos,final int external,final String coverUrl) {
		LayoutInflater mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;
		view = mLayoutInflater.inflate(R.layout.dialog_confirm, null);
		WindowManager windowmanager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();		
		windowmanager.getDefaultDisplay().getMetrics(outMetrics);
		int width = outMetrics.widthPixels;	
		int view_height = AppUtils.dip2px(activity,180);
		
		final PopupWindow retry_popup = new PopupWindow(view, width-20, view_height);
		retry_popup.setOutsideTouchable(true);
		retry_popup.setFocusable(true);
		retry_popup.setBackgroundDrawable(new BitmapDrawable());
		retry_popup.setAnimationStyle(-1);
		retry_popup.showAtLocation(layout_root, Gravity.CENTER, 0, 0);
					
		TextView title_tv = view.findViewById(R.id.dialog_title_tv);
		TextView content_tv = view.findViewById(R.id.dialog_content_tv);
		title_tv.setText("提示");
		content_tv.setText("图书《"+name+"》下载未成功,请重新下载");
		Button retry_ok_btn = view.findViewById(R.id.btn_ok);
		retry_ok_btn.setText("下载");
		retry_ok_btn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				retry_popup.dismiss();
				if(external == 0){
					Bundle downloadArgs = new Bundle();
					downloadArgs.putInt("which", which);
					downloadArgs.putString("bookid", bookid);
					downloadArgs.putString("name", name);
					downloadArgs.putInt("pos", pos);
					Message msg = new Message();
					msg.setData(downloadArgs);
					handler_downloadBook.sendMessage(msg);
				}else if(external == 1){
					downloadWebBook(activity, bookid, coverUrl,name);
				}
				
			}});
		Button retry_cancel_btn = view.findViewById(R.id.btn_cancel);
		retry_cancel_btn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				retry_popup.dismiss();
			}
		});
	}
	
	//模糊匹配，关键字按字面匹配
	private boolean matchString(String text, String keywords){
		// Pattern.quote makes regex characters in the keywords literal, and find() then acts as a
		// substring test. Example: "a.b" matches only the text "a.b". A null text or keywords
		// throws, which is caught and returns false.
		boolean found = false;
		try{
			Pattern pattern = Pattern.compile(".*?" + Pattern.quote(keywords) + ".*?");  
			Matcher matcher = pattern.matcher(text); 
			found = matcher.find();
		}catch (Exception e) {
		}
		return found;
	}
	
	/**
	 * Deletes the local book record for this bookid and URL first, then starts DownloadService
	 * with which = 3. The file is named title + ".txt", and addshelf asks for the book to be added
	 * to the shelf.
	 */
	public static void downloadWebBook(Context context, String bookid, String url, String title) {
		DBHelper.getInstance().deleteLocalBook(bookid, url);
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra("which", 3);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		intent.putExtra("filename", title+".txt");
		intent.putExtra("addshelf", true);
		context.startService(intent);
	}
}
