/*
 * Shows a book's chapter list one page at a time: each page is fetched on a pool thread and drawn
 * by a Handler on the UI thread. getChaptersData fills array_chapters_temp and the page counters
 * in the background, then posts what=0 (page ready), 1 (no more chapters) or -1 (failure). The
 * handler copies the temp list into array_chapters, rebuilds the adapter and sets the buttons,
 * seekbar and page label. loadDataSuc chooses between the full-screen wait layout before the first
 * good page and a modal dialog for later page changes. Tapping a chapter opens ReadActivity with
 * that chapter's ids.
 */
package com.garrenor.yuexinba;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.MyDialogs;
import com.garrenor.yuexinba.read.ReadActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterListActivity extends SlideActivity {
	private Context mContext = null;
	private RelativeLayout layout_content = null;
	private ListView chapter_listview = null;
	private Button btn_pre_page = null,btn_next_page = null;
	private ProgressBar progressbar=null;
	private String bookid = null;
	private String name=null;
	/**
	 * 1-based number of the page on screen; stays 0 until a load succeeds, and is written by the
	 * worker thread just before it posts what=0.
	 */
	private int chaptersPageIndex = 0;
	/**
	 * Total page count from "allTotal", taken from the first response that carries it; 0 means
	 * unknown, and then the seekbar, label and next button are left as they are.
	 */
	private int pageNums = 0;
	private LinearLayout layout_empty_show=null,layout_loading=null;
	/**
	 * Turns true after the first good page and is never reset; from then on loads use the dialog
	 * instead of the wait layout, and errors show a tip instead of the retry screen.
	 */
	private boolean loadDataSuc = false;
	private AlertDialog tip_dialog = null;
	private RelativeLayout layout_wait = null;
	private SeekBar seekbar_chapter_page = null;
	private TextView page_index_tv = null;
	/**
	 * Last 0-based seekbar value seen; -1 until the bar first reports a change, and while it is -1
	 * releasing the bar loads nothing.
	 */
	private int progress = -1;
	
	private ArrayList<HashMap<String, Object>> chapterlistItem = null;
	/**
	 * array_chapters backs the list rows and the click handler; array_chapters_temp is filled by
	 * the worker and only copied on the UI thread, so the rows never read a list the worker is
	 * clearing.
	 */
	private ArrayList<ChapterItem> array_chapters = null;
	private ArrayList<ChapterItem> array_chapters_temp = null;
	
		/**
		 * Set while a request is running; later calls still show their wait UI but start no new
		 * request until the handler clears it.
		 */
		private boolean chapterDataLoading = false;
	 /** 列表获取完成后发来的消息 */
	    private Handler handler_get_chapters_result = new Handler(){
				// Created during construction, so messages are handled on the main thread, where
				// touching the views is allowed.
				@SuppressWarnings("unchecked")
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);		
					// A result that arrives after the activity started closing is dropped, so its
					// views are not updated.
					if(ChapterListActivity.this.isFinishing()){
						return;
					}
					// Every result closes the wait dialog and frees the loading flag, so the next
					// page request can start.
					if(tip_dialog != null && tip_dialog.isShowing())
						tip_dialog.dismiss();
					chapterDataLoading = false;
					switch(msg.what)
					{
					// Page ready: copy the worker's list, then build one row map per chapter,
					// keyed "content" for content_tv.
					case 0:
						
						if(array_chapters == null){
							array_chapters = new ArrayList<ChapterItem>();
						}
						array_chapters.clear();
						array_chapters.addAll(array_chapters_temp);
						chapterlistItem.clear();
						int size = array_chapters.size();
						for(int i=0;i<size;i++){
							HashMap<String, Object> map=new HashMap<String, Object>();
							map.put("content", array_chapters.get(i).getChapterName());
							chapterlistItem.add(map);
						}
						SimpleAdapter listItemAdapter = new SimpleAdapter(mContext,chapterlistItem,//数据来源 
								R.layout.chapterlistitem,//ListItem的XML实现
								//动态数组与ListItem对应的子项          
								new String[] {"content"}, 
								//ListItem的XML文件里面的TextView ID
								new int[] {R.id.content_tv}
						);
						chapter_listview.setAdapter(listItemAdapter);
						// Row position maps straight into array_chapters, because the rows were
						// built from it in the same order.
						chapter_listview.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								ChapterItem item = array_chapters.get(position);
								Intent intent = new Intent();
								intent.putExtra("bookid",bookid);
								intent.putExtra("curChapterId",item.getCurId());
								intent.putExtra("nextChapterId",item.getNextId());
								intent.putExtra("preChapterId",item.getPreId());
								intent.putExtra("name",name);
								intent.putExtra("chapterName",item.getChapterName());
								intent.putExtra("percent", item.getPercent());
								intent.putExtra("contentUrl", item.getContentUrl());
								intent.putExtra("route",6);
								intent.setClass(mContext, ReadActivity.class);
								startActivity(intent);
								overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
							}
						});
						
			
						
						// Previous is disabled on page 1 and below.
						if(chaptersPageIndex <= 1){
							btn_pre_page.setEnabled(false);
						}else{
							btn_pre_page.setEnabled(true);
						}
						// The seekbar is 0-based. For page 3 of 10: max 9, progress 2, label
						// "3/10"; next is disabled once the index reaches pageNums.
						if(pageNums > 0){
							seekbar_chapter_page.setVisibility(View.VISIBLE);
							seekbar_chapter_page.setMax(pageNums-1);
							seekbar_chapter_page.setProgress(chaptersPageIndex - 1);
							page_index_tv.setVisibility(View.VISIBLE);
							page_index_tv.setText(chaptersPageIndex+"/"+pageNums);
							if(chaptersPageIndex >= pageNums)
								btn_next_page.setEnabled(false);
							else
								btn_next_page.setEnabled(true);
						}
						progressbar.setVisibility(View.INVISIBLE);
						layout_wait.setVisibility(View.GONE);
						layout_content.setVisibility(View.VISIBLE);
   	
						break;
					// The server answered errCode 2 after a page had already loaded; this is taken
					// as the end of the chapter list.
					case 1:
						btn_next_page.setEnabled(false);
						MyDialogs.ShowTipDialog(mContext, 2, "没有更多章节信息了/smile00", Toast.LENGTH_LONG);
						break;
				// Failure: before any page has loaded, show the empty/retry screen; after that,
				// keep the current page and move the seekbar back to it in case it was dragged
				// elsewhere.
				default:
						if(!loadDataSuc){
							progressbar.setVisibility(View.INVISIBLE);
							layout_wait.setVisibility(View.VISIBLE);
							layout_loading.setVisibility(View.GONE);
							layout_empty_show.setVisibility(View.VISIBLE);
						}else{
							seekbar_chapter_page.setProgress(chaptersPageIndex - 1);
							MyDialogs.ShowTipDialog(mContext, 2, "章节信息获取失败了，请重试/smile09", Toast.LENGTH_LONG);
						}
					}
				}
	        };
	    /*
	           页面的创建函数
	     */
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			//去除标题栏
			requestWindowFeature(Window.FEATURE_NO_TITLE);		
			// requestWindowFeature has to run before setContentView, or the window feature cannot
			// be applied.
			setContentView(R.layout.book_chapter);	
			mContext =this;
			Intent intent =getIntent();
			bookid = intent.getStringExtra("bookid");
			name = intent.getStringExtra("name");
			TextView titleTv = (TextView)findViewById(R.id.title_tv);
			titleTv.setText(name);
			btn_next_page = (Button)findViewById(R.id.chapter_next_btn);
			btn_pre_page = (Button)findViewById(R.id.chapter_pre_btn);
			layout_content = (RelativeLayout)findViewById(R.id.layout_content);
			chapter_listview = (ListView)findViewById(R.id.chapter_listview);		
			progressbar = (ProgressBar)findViewById(R.id.progressbar);
			layout_wait = (RelativeLayout)findViewById(R.id.layout_wait);
			layout_loading = (LinearLayout)findViewById(R.id.layout_loading);
			layout_empty_show = (LinearLayout)findViewById(R.id.empty_show);	
			seekbar_chapter_page = (SeekBar)findViewById(R.id.seekbar_chapter_page);
			seekbar_chapter_page.setProgress(0);
			// A page loads only when the drag ends, using the last value seen; +1 turns the
			// 0-based bar value into a page number.
			seekbar_chapter_page.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

				public void onStopTrackingTouch(SeekBar seekBar) {
					if(progress != -1){
						getChaptersData(progress + 1);
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                      progress = value;
				}
						
			});
			page_index_tv = (TextView)findViewById(R.id.page_index_tv);
			chapterlistItem = new ArrayList<HashMap<String, Object>>();	
			//如果加载失败重新加载
			TextView retry_tv = (TextView)layout_wait.findViewById(R.id.retry_tv);
			retry_tv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {				
					// Retry always starts again from page 1.
					getChaptersData(1);
				}
			});
			//分页数据获取机制
	        btn_pre_page.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {		
					// Prev and next are relative to the page on screen; getChaptersData ignores a
					// request for that same page.
					getChaptersData(chaptersPageIndex - 1);
				}
			});
	        btn_next_page.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getChaptersData(chaptersPageIndex + 1);
				}
			});
	        Button btn_back = (Button) findViewById(R.id.titlebar_btn_back);
			btn_back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
			
					finish();
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				}
			});
			LinearLayout layout_btn_back = (LinearLayout)findViewById(R.id.layout_btn_back);
			layout_btn_back.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					  // The larger back area just forwards its click to the back button.
					  btn_back.performClick();
				}
			});
			// First load; loadDataSuc is still false, so the full-screen wait layout is shown.
			getChaptersData(1);	
		}
		
		/* 获取具体的章节信息
		 * 从pageid点的数据开始获取
		 * 
		 * */
		private void getChaptersData(final int pageid){

	    	// Before the first good page, show the full-screen spinner; afterwards, skip a request
	    	// for the page already shown and show the modal wait dialog, which is built once with
	    	// a custom layout and reused.
	    	if(!loadDataSuc){
	    		layout_content.setVisibility(View.GONE);
				layout_wait.setVisibility(View.VISIBLE);
				progressbar.setVisibility(View.VISIBLE);
				layout_empty_show.setVisibility(View.GONE);
				layout_loading.setVisibility(View.VISIBLE);
	    	}else{	    		
	    		if(pageid == chaptersPageIndex)
	    			return;
	    		if(tip_dialog == null){
	    			tip_dialog = new AlertDialog.Builder(ChapterListActivity.this).create();
	    			tip_dialog.setOnDismissListener(null);
	    			tip_dialog.show();
	    			tip_dialog.setCanceledOnTouchOutside(false);
	    			Window window = tip_dialog.getWindow();
	    			window.setContentView(R.layout.toast_login_style);
	    			TextView textView=(TextView)window.findViewById(R.id.tv_tip);
	    			textView.setText("正在获取数据，请稍候...");
	    		}else{
	    			tip_dialog.show();
	    		}
	    	}
	    	if(chapterDataLoading) return;
			chapterDataLoading = true;
	       ThreadPoolUtils.execute(new Runnable(){
				public void run(){
					// Runs on the pool thread; only the handler touches views.
					String url = UrlBuilder.makeGetChaptersUrl(bookid,pageid);
					// One-element array used as an out-parameter: fetchFromUrl reports in it
					// whether the text came from the network, and the caching step reads it.
					boolean[] isFromNet = new boolean[1];
					String result = HttpRequest.fetchFromUrl(url, 3, 15*60*1000, true, isFromNet);
					int error = -1;
					// The literal "failed" marks a fetch error; it and any JSON error end as
					// msg.what -1.
					if(!result.equals("failed"))
					{
						try {		
							JSONObject jsonObj = new JSONObject(result);		
							int errCode = jsonObj.getInt("errCode");
							// errCode 0 is data; 2 counts as "no more" only once a page has
							// loaded; every other code is a failure.
							if (errCode == 0) {					
								error = 0;
								if(jsonObj.has("allTotal")){
									if(pageNums == 0){
										pageNums = jsonObj.getInt("allTotal");
									}
								}
								if(array_chapters_temp == null){
									array_chapters_temp = new ArrayList<ChapterItem>();
								}
								// The temp list is refilled from scratch; each JSON entry supplies
								// name, content URL, current/next/previous ids and percent.
								array_chapters_temp.clear();
								JSONArray jsonData = jsonObj.getJSONArray("data");
								for(int i=0;i<jsonData.length();i++){   			
									JSONObject dataItem=jsonData.getJSONObject(i);
									ChapterItem item = new ChapterItem();
									item.setChapterName(dataItem.getString("BookChapter"));
									item.setContentUrl(dataItem.getString("ContentURL"));
									item.setCurId(dataItem.getString("ChapterId"));
									item.setNextId(dataItem.getString("NextChapterId"));
									item.setPreId(dataItem.getString("PreChapterId"));
									item.setPercent(dataItem.getString("Percent"));
									array_chapters_temp.add(item);
								}
								// Page index and success flag change only after the whole array
								// parsed, so a JSON error leaves the previous page state in place.
								chaptersPageIndex = pageid;
								loadDataSuc = true;
								//缓存数据
								if(pageid != pageNums){
									if(isFromNet[0])
										FsCache.getInstance().put(url, result);
								}
							}else if(errCode == 2 && loadDataSuc){
								error = 1;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							error = -1;
						}
					}else{
						error = -1;
					}
					Message msg=handler_get_chapters_result.obtainMessage();
					// 0 and 1 pass through; every other outcome becomes -1 and goes to the
					// handler's default branch.
					if(error == 0){
						msg.what=0;
					}else if(error == 1){
						msg.what=1;
					}else{
						msg.what = -1;
					}
					msg.sendToTarget();	
				}
			}); 	
		}
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back closes the screen with the slide-out animation; every other key returns false,
			// meaning unhandled.
			boolean result = false;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				result = true;
			}
			return result;
		}

}
