/*
 * Reader screen that opens a book from one of several sources chosen by the integer "route" extra,
 * lays its text out into two off-screen page bitmaps through BookPage, and shows them with
 * BookPageView's page-turn animations. onCreate reads the intent and posts two nested UI steps
 * that size the page view, build the bitmaps and the settings panel. A pool thread then reads the
 * start position from DBHelper before loadData is posted back to the UI thread. loadData either
 * opens a local file directly or asks BookDataManager, whose shared onResultListener calls
 * openBook with the fetched file path. Touches, volume keys, auto-read and the settings panel all
 * lead into Draw, which moves BookPage one page and, at a file boundary, steps to the next text
 * part, page id or chapter. Progress is written to DBHelper on a pool thread on pause and on a
 * normal exit.
 */
package com.garrenor.yuexinba.read;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.emoticon.EmoticonTextView;
import com.garrenor.data.BookDBItem;
import com.garrenor.data.DataManager;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUiUtils;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.Mlog;
import com.garrenor.lib.MyToast;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.ui.BookPageView;
import com.garrenor.view.AutoReadView;
import com.garrenor.yuexinba.BookChapterItem;
import com.garrenor.yuexinba.BookMarkItem;
import com.garrenor.yuexinba.ChapterItem;
import com.garrenor.yuexinba.CommonActivity;
import com.garrenor.yuexinba.DBHelper;
import com.garrenor.yuexinba.OnlineBookItem;
import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.download.BookDownloadManager;
import com.garrenor.yuexinba.read.BookDataManager.OnResultListener;
import com.garrenor.yuexinba.read.BookDataManager.OnSQResultListener;
import com.garrenor.yuexinba.read.MoreSettingActivity.OnMoreSetListener;
import com.garrenor.yuexinba.read.ReadSettingView.Listener;
import com.garrenor.yuexinba.read.ReadSettingView.OnNextPageLoadListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ReadActivity extends CommonActivity
{
	private static final String TAG = "BookRead";
	
	/**
	 * Off-screen buffer for the page on screen. initPageView creates it or reuses it from the
	 * memory cache, and BookPage draws into it through mCurPageCanvas.
	 */
	private Bitmap mCurPageBitmap=null;
	
	/**
	 * Static hook run when the empty-state add-to-shelf button is tapped. The click handler sets
	 * it back to null after calling it, so a caller must set it again before each launch.
	 */
	public static OnAddShelfListener onAddShelfListener=null;
	
	/**
	 * Second page buffer. Draw renders the page being turned to into it, and it is passed to
	 * BookPageView.setBitmaps with the current one.
	 */
	private Bitmap mNextPageBitmap=null;
	private Bitmap backgroundBg=null;
	/**
	 * Canvases over the two bitmaps that BookPage draws into. They must be rebuilt whenever the
	 * bitmaps are replaced, which initPageView does after each allocation or cache hit.
	 */
	private Canvas mCurPageCanvas=null;
	private Canvas mNextPageCanvas=null;
	
	private Handler uiHandler;
	/**
	 * Carries only the delayed hide-the-panel runnables, so showController can cancel them all
	 * with removeCallbacksAndMessages without dropping work queued on uiHandler.
	 */
	private Handler controlHandler;
	
	private BookPageView bookpageview=null;
	private BookPage mbook=null;
	/**
	 * Path of the text file BookPage has open. Each openBook call replaces it, and checkFileExist
	 * and syncSaveProgress key on it for route 1.
	 */
	private String FilePath=null;
	private String bookName=null;
	/**
	 * True when the current turn goes to the previous page in slide styles 1, 2 and 3. Touches and
	 * pageTurn set it, and showpre reads it back inside Draw.
	 */
	private boolean AnimationType13pre=true;

	private String bookid="";
	/**
	 * Source selector from the intent. It decides which extras are read, how initReadParams and
	 * loadData fetch text, which menus are disabled, how bookmarks are tagged and what
	 * syncSaveProgress stores.
	 */
	private int route=0;
	private int id;
	/**
	 * Character offset to start at when a file is opened forward. setNext resets it to 0, so a
	 * caller that needs an offset must set it after setNext.
	 */
	private int position=0;
	/**
	 * Index of the open text part for route 2, and the stored order read from the online-book
	 * record for routes 3 and 5. Draw moves it by one when crossing part boundaries.
	 */
	private int txt_order=1;
	/**
	 * Page number for the paged routes 3 and 8. Draw increments or decrements it at file ends and
	 * then reloads.
	 */
	private int pageid=1;
	/**
	 * Selects which broadcast back sends once the screen has closed.
	 */
	private boolean headEnter=false;
	private String curChapterId=null;
	private String preChapterId=null;
	/**
	 * Chapter links for routes 5 and 6, refreshed by updateBookInfo. Draw treats a previous or
	 * next id of "0" as the end of the book in that direction.
	 */
	private String nextChapterId=null;
	private String percent=null;
	private String contentUrl=null;
	private String chapterName="";
	
	private FrameLayout root;
	private View layoutLoading;
	private View layoutEmpty;
	
	/**
	 * Last failure code and message from onResultListener.onFailed. The submit-error button sends
	 * both.
	 */
	private int lastErrCode=-1;
	private String bookInfo="";
	/**
	 * Route 5 only: when true, initReadParams resumes from the stored online-book record instead
	 * of the intent's chapter.
	 */
	private boolean history=true;
	private View layoutError;
	
	private AutoReadView autoReadView;

	/**
	 * Set by the ACTION_DOWN handler when a curl-style touch lands in one of the edge zones, and
	 * reset on every down.
	 */
	private boolean midFangzhen=false;
	
	private ReadSettingView readSettingView;
	
	/**
	 * Created and registered together with the first BookPage in initBookPage. onDestroy
	 * unregisters it only if it was created.
	 */
	private BatteryLevelReceiver batteryLevelReceiver;
	
	/**
	 * True while the loading, error or empty overlay is up. The touch listener consumes touches
	 * and pageTurn returns false during that time, so no turn starts on a missing page.
	 */
	private boolean isLoading=false;
	
	/**
	 * Text parts of the book, loaded once by initBookSize. allSize is the sum of their sizes, the
	 * whole-book length that route 2 progress percentages scale.
	 */
	private ArrayList<BookDBItem> itemList;
	private float allSize;
	
	/**
	 * Reads the intent for the route, sets up the full-screen window and layout, then defers
	 * sizing and loading through posted runnables so they run after onCreate returns. Any setup
	 * failure leaves through back(false) with a numbered open-failed toast.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Applies the saved orientation before the layout is set; changeOrientation persists each
		// later choice so the next launch starts in it.
		setRequestedOrientation(ReadSettingConfig.getOrientation());

		uiHandler=new Handler();
		controlHandler=new Handler();
		
		Intent intent = getIntent();
		headEnter=intent.getBooleanExtra("headEnter", false);
		route=intent.getIntExtra("route", 0);
		bookName=intent.getStringExtra("name");
		
		if(route==0)
		{
			String act=intent.getAction();
			if(Intent.ACTION_VIEW.equals(act))
			{
				Uri uri=intent.getData();
				FilePath = uri.getPath();
				// The title becomes the file name between the last slash and the last dot.
				// Example: "/sdcard/a/book.txt" gives start 9 and end 14, so the name is "book". A
				// name with no dot after the last slash keeps the intent's name.
				int start=FilePath.lastIndexOf("/");
				int end=FilePath.lastIndexOf(".");
				if(start+1<end)
				{
					bookName=FilePath.substring(start+1, end);
				}
			}
		}
		else if(route==1)
		{
			id = intent.getIntExtra("id", 0);
			position = intent.getIntExtra("position", 1);
			FilePath = intent.getStringExtra("path");
		}
		else if(route==2)
		{
			bookid=intent.getStringExtra("bookid");
			txt_order = intent.getIntExtra("position", 1);
		}
		else if(route==3)
		{
			bookid=intent.getStringExtra("bookid");
		}
		else if(route==5)
		{
			bookid=intent.getStringExtra("bookid");
			curChapterId=intent.getStringExtra("chapterid");
			history=intent.getBooleanExtra("history", true);
		}
		else if(route==6)
		{
			bookid=intent.getStringExtra("bookid");
			chapterName=intent.getStringExtra("chapterName");
			percent=intent.getStringExtra("percent");
			curChapterId=intent.getStringExtra("curChapterId");
			nextChapterId=intent.getStringExtra("nextChapterId");
			preChapterId=intent.getStringExtra("preChapterId");
			contentUrl=intent.getStringExtra("contentUrl");
		}
		else if(route==7)
		{
			// Route 7 brings a path and is rewritten to route 0, so everything after onCreate
			// treats it as a plain file.
			FilePath = intent.getStringExtra("path");
			route=0;
		}
		else if(route==8)
		{
			// Route 8 needs a share URL; without one the activity finishes before any window or
			// layout setup.
			contentUrl=intent.getStringExtra("url");
			if(TextUtils.isEmpty(contentUrl))
			{
				finish();
				return;
			}
		}

		// requestWindowFeature has to come before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Any exception while inflating the layout shows open-failed code 101, leaves without
		// saving progress and asks for a garbage collection.
		try
		{
			setContentView(R.layout.page_read);
		}
		catch (Exception e)
		{
			Mlog.e(TAG, Log.getStackTraceString(e));
			MyToast.showToast(getString(R.string.open_failed) +"(101)",0);
			back(false);
			System.gc();
			return;
		}

		root=findViewById(R.id.root);
		bookpageview=findViewById(R.id.bookpageview);
		readSettingView = findViewById(R.id.read_setting_view);

		// Without the page view nothing can be drawn, so the activity leaves with code 102 and
		// skips the deferred setup in the else branch.
		if (bookpageview == null)
		{
			back(false);
			MyToast.showToast(getString(R.string.open_failed) +"(102)",0);
		}
		else
		{
			// Background image loaded by the configured resource id. A null result leaves the root
			// background unchanged.
			backgroundBg=ImageDownLoader.getInstance().loadImage(ReadSettingConfig.getBgResId());
			if(backgroundBg!=null)
				root.setBackgroundDrawable(new BitmapDrawable(backgroundBg));

			// The first post sizes the page view to the screen and brings up the overlays with the
			// loading state. The nested second post builds the page bitmaps, the settings panel
			// and the screen timeout. Only then is loading started.
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					bookpageview.setWidthHeight(AppUtils.getScreenWidth(ReadActivity.this), AppUtils.getScreenHeight(ReadActivity.this));
					bookpageview.setBackg(backgroundBg);
					updateBrightness();
					
					initTipsView();
					showLoading();
					
					uiHandler.post(new Runnable()
					{
						
						@Override
						public void run()
						{
							initPageView(getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							initSettingView();
							
							updateScreenOffTime();
							
							// back sets isExiting, and initPageView calls back(false) when the
							// bitmaps cannot be made, so a failed setup skips loading entirely.
							if(!isExiting)
							{
								// initReadParams touches the database, so it runs on a pool
								// thread. loadData is posted back to the UI thread only after it
								// finishes, so position, FilePath and pageid are already set.
								// initBookSize and the update-flag clear then run on the worker.
								ThreadPoolUtils.execute(new Runnable()
								{
									
									@Override
									public void run()
									{
										initReadParams();
										uiHandler.post(new Runnable()
										{
											public void run()
											{
												loadData(false);
											}
										});
										initBookSize();
										if(AppUtils.isSqBookId(bookid))
											DBHelper.getInstance().cancelBookUpdateFlag(bookid);
									}
								});	
							}
						}
					});
				}
			});
		}
	}
	
	/**
	 * Sets up the settings panel for the route and connects every Listener callback to this
	 * activity. It also installs the static MoreSettingActivity listener, which refers back to
	 * this activity.
	 */
	private void initSettingView()
	{
		readSettingView.initView();
		readSettingView.setBookInfo(bookid,bookName);
		
		// Routes 0, 7, 8 and 4 lose menus 1 and 4 and bookmarking; route 1 loses only menu 4.
		// Route 7 has already been rewritten to 0 by onCreate.
		if (route == 0 || route == 7 || route == 8 || route == 4)
		{
			readSettingView.disableMenu(1);
			readSettingView.disableMenu(4);
			readSettingView.disableMark();
		}
		else if(route == 1)
		{
			readSettingView.disableMenu(4);
		}

		readSettingView.setActivity(this);
		readSettingView.setOrientation(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		readSettingView.setListener(new Listener()
		{
			@Override
			public void onBack()
			{
				back(true);
			}

			@Override
			public void onAddMark()
			{
				addMark();
				
				// The panel is hidden half a second after the mark change through controlHandler,
				// so any showController call made before then cancels this pending hide.
				controlHandler.postDelayed(new Runnable()
				{
					
					@Override
					public void run()
					{
						showController(false);
					}
				}, 500);
			}

			@Override
			public void onDelMark(BookMarkItem item)
			{
				deleteMark(item);
				
				controlHandler.postDelayed(new Runnable()
				{
					
					@Override
					public void run()
					{
						showController(false);
					}
				}, 500);
			}
			
			@Override
			public void onSwitchCharSet()
			{
				switchCharSet();
			}

			@Override
			public void changeOrientation(boolean isPortrait)
			{
				// Saves the chosen orientation in ReadSettingConfig as well as requesting it, so
				// onCreate reapplies it next time. Landscape uses the reverse variant when the
				// landscape state is 1.
				if(isPortrait)
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					ReadSettingConfig.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				else
				{
					if(ReadSettingConfig.getLandscapeState()==1)
					{
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						ReadSettingConfig.setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					}
					else
					{
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						ReadSettingConfig.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
				}

				controlHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						showController(false);
					}
				});
			}
			
			@Override
			public void onShowController(boolean visible, boolean delay)
			{
				// With delay set, the visible flag is not read: the panel is always hidden after
				// 500 ms.
				if(delay)
				{
					controlHandler.postDelayed(new Runnable()
					{
						
						@Override
						public void run()
						{
							showController(false);
						}
					}, 500);
				}
				else
				{
					showController(visible);
				}
			}
			
			@Override
			public void onChapterSelect(BookChapterItem item)
			{
				// A chapter inside the open text part only moves the offset. Otherwise the part's
				// database record gives the path, and position is set before openBook so the new
				// file starts at the chapter when opened forward.
				if(item.txtOrder==txt_order)
				{
					setLocalBookPos(item.pos);
				}
				else
				{
					BookDBItem bookDBItem=DBHelper.getInstance().getBookTxtInfo(bookid, item.txtOrder);
					
					position=item.pos;
					txt_order=bookDBItem.txtOrder;
					String path=bookDBItem.path;
					
					openBook(path);
				}
			}

			@Override
			public void onMarkSelect(BookMarkItem item)
			{
				openMark(item);
			}
			
			@Override
			public void onChapterSelect(ChapterItem item)
			{
				// Online chapter pick: take its ids and URL, start at offset 0 and fetch it
				// through loadData's chapter path.
				updateBookInfo(item);
				position=0;
				loadData(true);
			}
			
			@Override
			public float getProgress()
			{
				if(mbook!=null)
					return mbook.getShowProgress();
				else
					return 0;
			}
			
			@Override
			public void setProgress(float progress,boolean isStop)
			{
				// isStop is false while the bar is dragged and true on release. Online chapters
				// reload only on release, while route 2 may switch parts mid-drag.
				if(isStop)
				{
					if(route==5||route==6)
					{
						loadProgress(progress+"");
					}
				}
				else
				{
					if(route==2)
					{
						BookDBItem item=getBookDbItemByProgress(progress);
						if(item.txtOrder==txt_order)
						{
							setLocalBookProgress(progress);
						}
						else
						{
							// Offset inside the chosen part. Example: allSize 1000 and progress 45
							// give 450; with the part starting at 400 the position is 50.
							position=(int)(allSize*progress/100-item.startPos);
							txt_order=item.txtOrder;
							String path=item.path;
							
							openBook(path);
						}
					}
					else if(route==5||route==6)
					{
						// online chapters only load on stop
					}
					else
					{
						setLocalBookProgress(progress);
					}
				}
			}
			
			@Override
			public void setNightMode(boolean night)
			{
				changeThemeMode();
				showController(false);
			}
			
			@Override
			public String getCurrentPageTxt()
			{
				return mbook.getPageText();
			}

			@Override
			public boolean nextPage(OnNextPageLoadListener onNextLoadListener)
			{
				// Stores the listener so it is completed once the next page is ready, then turns
				// forward without animation. The result is pageTurn's negated, so true means no
				// further page was reported.
				ReadActivity.this.onNextPageLoadListener=onNextLoadListener;
				
				return !pageTurn(true, true);
			}

			@Override
			public void changeTheme()
			{
				uiHandler.post(new Runnable()
				{
					
					@Override
					public void run()
					{
						changeThemeMode();
					}
				});
			}

			@Override
			public void onChangeTxtSize()
			{
				changeTxtSize();
			}

			@Override
			public void onChangeBright()
			{
				updateBrightness();
			}

			@Override
			public void onStartAutoRead()
			{
				showController(false);
				startAutoRead();
			}

			@Override
			public void onStopAutoRead()
			{
				showController(false);
				stopAutoRead();
			}

			@Override
			public void onStopSpeech()
			{
				// Puts back the configured style, which pageTurn's quick mode replaces with style
				// 3 on the page view.
				if(bookpageview!=null)
					bookpageview.setAnimationType(ReadSettingConfig.getAnimationType());
			}
			
		});
		
		// Static listener set each time the panel is built, so the more-settings screen changes
		// this reader's page style, line spacing and screen-on time.
		MoreSettingActivity.onMoreSetListener=new OnMoreSetListener()
		{
			@Override
			public void onPageStyleChange()
			{
				if(bookpageview!=null)
					bookpageview.setAnimationType(ReadSettingConfig.getAnimationType());
			}

			@Override
			public void onLineSpaceChange()
			{
				changeTxtSize();
			}

			@Override
			public void onScreenKeepOnChange()
			{
				updateScreenOffTime();
			}
		};
	}
	
	/**
	 * Jumps to a character offset in the open file and shows it without animation by passing the
	 * same bitmap as both pages.
	 */
	private void setLocalBookPos(int pos)
	{
		if(mbook!=null)
		{
			mbook.setM_mbBufBegin(pos);
			mbook.drawPage(mCurPageCanvas);
			bookpageview.setBitmaps(mCurPageBitmap, mCurPageBitmap);
			bookpageview.postInvalidate();
		}
	}

	/**
	 * Same as setLocalBookPos but positions by percentage through BookPage.setProgress.
	 */
	private void setLocalBookProgress(float progress)
	{
		if(mbook!=null)
		{
			mbook.setProgress(progress);
			mbook.drawPage(mCurPageCanvas);
			bookpageview.setBitmaps(mCurPageBitmap, mCurPageBitmap);
			bookpageview.postInvalidate();
		}
	}
	
	/**
	 * Runs on a pool thread before loadData and fills the start parameters per route from the
	 * database. For route 2 with no part record, FilePath and position keep their values from the
	 * intent.
	 */
	private void initReadParams()
	{
		if(route==2)
		{
			BookDBItem item=DBHelper.getInstance().getBookTxtInfo(bookid, txt_order);
			if(item!=null)
			{
				position=item.position;
				FilePath=item.path;
			}
		}
		else if(route==3)
		{
			OnlineBookItem item=DBHelper.getInstance().existOnlineBook(bookid);
			pageid=item.getTxt_file();
			txt_order=item.getTxt_order();
			position=item.getCur_pos();
		}
		else if(route==5)
		{
			if(history)
			{
				OnlineBookItem item=DBHelper.getInstance().existOnlineBook(bookid);
				// A stored order of 1 keeps the intent's chapter id. Any other order becomes the
				// chapter id, and the stored offset becomes the start position.
				if(item.getTxt_order()!=1)
				{
					curChapterId=item.getTxt_order()+"";
					position=item.getCur_pos();
				}
			}
		}
		else if(route==8)
		{
			// Share URLs get a book id built from the URL's hashCode, which may be negative (as in
			// "share-123"), and always start at page 1, offset 0.
			bookid="share"+contentUrl.hashCode();
			pageid=1;
			txt_order=1;
			position=0;
		}
	}
	
	/**
	 * Jump by percentage for online chapters. It resolves the chapter at that percentage, then
	 * fetches its content into onResultListener.
	 */
	private void loadProgress(final String progress)
	{
		if(route==5||route==6)
		{
			BookDataManager.getChapterItemByProgress(bookid, progress, new OnSQResultListener()
			{
				@Override
				public void onUpdate(ChapterItem item)
				{
					updateBookInfo(item);
				}

				@Override
				public void onSuccess(ChapterItem item)
				{
					updateBookInfo(item);
					
					BookDataManager.getChapterContent(bookid, curChapterId, contentUrl, onResultListener);
				}

				@Override
				public void onFailed()
				{
					// showError binds retry to loadData, and the lines below replace that binding
					// so a retry repeats this same percentage instead.
					showError();
					TextView retryTv=findViewById(R.id.retry_tv);
					retryTv.setOnClickListener(new OnClickListener()
					{
						
						@Override
						public void onClick(View v)
						{
							showLoading();
							loadProgress(progress);
						}
					});
				}

				@Override
				public void loading()
				{
					showLoading();
				}									
			});
		}
	}
	
	/**
	 * Chooses the loader by route. Remote routes report through onResultListener, which opens the
	 * fetched file; local routes open FilePath directly. isLoadMore separates route 6's later
	 * chapter moves, which go through getChapterItem like route 5, from its first load, which
	 * already has ids and URL from the intent.
	 */
	private void loadData(boolean isLoadMore)
	{
		if(route == 3)
		{
			BookDataManager.getOnLineData(bookid, txt_order, pageid, onResultListener);
		}
		else if(route==4)
		{
			BookDataManager.getGuideData(onResultListener);
		}
		else if(route==5||(isLoadMore&&route==6))
		{
			BookDataManager.getChapterItem(bookid, curChapterId, new OnSQResultListener()
			{
				@Override
				public void onUpdate(ChapterItem item)
				{
					updateBookInfo(item);
				}

				@Override
				public void onSuccess(ChapterItem item)
				{
					updateBookInfo(item);
					BookDataManager.getChapterContent(bookid, curChapterId, contentUrl, onResultListener);
				}

				@Override
				public void onFailed()
				{
					showError();
				}

				@Override
				public void loading()
				{
					showLoading();
				}									
			});
		}
		else if(route==6)
		{	
			BookDataManager.getChapterContent(bookid, curChapterId, contentUrl, onResultListener);
			
			// On route 6's first load, the chapter record is fetched too only when the intent
			// brought no usable next id, so the next-chapter link gets filled. Failures of this
			// side request are ignored because the content request reports its own.
			if(TextUtils.isEmpty(nextChapterId)||nextChapterId.equals("0"))
			{
				BookDataManager.getChapterItem(bookid, curChapterId, new OnSQResultListener()
				{
					@Override
					public void onUpdate(ChapterItem item)
					{
						updateBookInfo(item);
					}

					@Override
					public void onSuccess(ChapterItem item)
					{
						updateBookInfo(item);
					}

					@Override
					public void onFailed()
					{
						
					}

					@Override
					public void loading()
					{
						
					}									
				});
			}
		}
		else if(route==8)
		{
			BookDataManager.getShareData(contentUrl,pageid,onResultListener);
		}
		else
		{
			openBook(FilePath);
		}
	}
	
	/**
	 * A null item leaves all chapter fields unchanged.
	 */
	private void updateBookInfo(ChapterItem chapterItem)
	{
		if(chapterItem!=null)
		{
			preChapterId=chapterItem.getPreId();
			curChapterId=chapterItem.getCurId();
			nextChapterId=chapterItem.getNextId();
			chapterName=chapterItem.getChapterName();
			percent=chapterItem.getPercent();
			contentUrl=chapterItem.getContentUrl();
		}
	}
	
	/**
	 * Each overlay method shows exactly one state and sets isLoading. Only hideLoading clears
	 * isLoading and shows the page view again.
	 */
	private void showLoading()
	{
		isLoading=true;
		
		layoutLoading.setVisibility(View.VISIBLE);
		layoutEmpty.setVisibility(View.GONE);
		layoutError.setVisibility(View.GONE);
	}
	
	private void showError()
	{
		isLoading=true;
		
		layoutLoading.setVisibility(View.GONE);
		layoutEmpty.setVisibility(View.GONE);
		layoutError.setVisibility(View.VISIBLE);
		bookpageview.setVisibility(View.INVISIBLE);
		
		// The error overlay's retry reloads through loadData(true); loadProgress rebinds this
		// button for its own failures.
		TextView retryTv=findViewById(R.id.retry_tv);
		retryTv.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				showLoading();
				loadData(true);
			}
		});
	}
	
	private void showEmpty()
	{
		isLoading=true;
		
		bookpageview.setVisibility(View.INVISIBLE);
		layoutLoading.setVisibility(View.GONE);
		layoutEmpty.setVisibility(View.VISIBLE);
		layoutError.setVisibility(View.GONE);
	}
	
	private void hideLoading()
	{
		isLoading=false;
		
		bookpageview.setVisibility(View.VISIBLE);
		layoutLoading.setVisibility(View.GONE);
		layoutEmpty.setVisibility(View.GONE);
		layoutError.setVisibility(View.GONE);
	}
	
	/**
	 * Finds the three overlays and binds their buttons. It must run before any showLoading,
	 * showError or showEmpty call, which onCreate's first post ensures.
	 */
	private void initTipsView()
	{
		layoutLoading=findViewById(R.id.layout_loading);
		// A clickable overlay with an empty listener takes taps itself, so they do not reach the
		// page view under it.
		layoutLoading.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});
		
		layoutEmpty=findViewById(R.id.layout_empty);
		TextView addShelfTv=findViewById(R.id.add_shelf_tv);
		// Leaves through onBackPressed, which saves progress when the panel is closed, then calls
		// the static hook once and clears it.
		addShelfTv.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
				if(onAddShelfListener!=null)
					onAddShelfListener.onAddClick();

				onAddShelfListener=null;
			}
		});
		
		layoutError=findViewById(R.id.layout_error);
		TextView check_network=findViewById(R.id.check_network_tv);
		check_network.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// Above API 10 it opens the general settings screen, otherwise the wireless
					// settings. Any failure to start it is ignored.
					if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1)
					{
						startActivity(new Intent(Settings.ACTION_SETTINGS));
					}
					else
					{
						startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}
				catch(Throwable e)
				{
				}
			}
		});
		
		TextView submit_error=findViewById(R.id.submit_error_tv);
		submit_error.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Sends the last failure message and code stored by onResultListener.onFailed,
				// then leaves saving progress.
				BookReadHelper.submitError("from user:"+bookInfo, lastErrCode);
				
				MyToast.showToast("错误已反馈，我们会尽快修复，谢谢你的合作", 0);
				
				back(true);
			}
		});
	}
	
	/**
	 * Brings everything up to the new screen size: page view size and style, bitmaps for the new
	 * orientation key, and BookPage's size and text settings. It then redraws the current buffer
	 * and resizes the auto-read overlay if it exists.
	 */
	private void onOrientationChanged()
	{
		bookpageview.setWidthHeight(AppUtils.getScreenWidth(this), AppUtils.getScreenHeight(this));
		bookpageview.setBackg(backgroundBg);
		bookpageview.setAnimationType(ReadSettingConfig.getAnimationType());
		
		initPageView(getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		mbook.setScreenSize(AppUtils.getScreenWidth(this), AppUtils.getScreenHeight(this));
		mbook.setM_lineSize(ReadSettingConfig.getLineSpace());
		mbook.setM_fontSize(ReadSettingConfig.getTextSize());
		mbook.setM_textColor(ReadSettingConfig.getTextColor());
		
		if(backgroundBg!=null)
			mbook.setM_book_bg(backgroundBg);
		
		try
		{
			mbook.drawPage(mCurPageCanvas);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		bookpageview.setBitmaps(mCurPageBitmap, mCurPageBitmap);
		bookpageview.postInvalidate();
		
		readSettingView.setOrientation(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		if(autoReadView!=null)
			autoReadView.setSize(AppUtils.getScreenWidth(this), AppUtils.getScreenHeight(this));
	}
	
	/**
	 * mbook stays null until the first openBook, so a configuration change before a book is open
	 * only reaches the base class.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Redraws at the new size only once the screen has turned.
		if(mbook!=null)
			onOrientationChanged();
	}
	
	/**
	 * Centre tap: during auto-read it pauses and opens the auto-read settings; otherwise it
	 * toggles the panel.
	 */
	private void onMidClick()
	{
		bookpageview.setBugprotect(false);
		
		if(AutoReadManager.getInstance().isReading())
		{
			readSettingView.showAutoReadSetView();
			AutoReadManager.getInstance().pause();
		}
		else
		{
			if(readSettingView.isShowing())
				showController(false);
			else
				showController(true);
		}
	}
	
	/**
	 * Takes two screen-sized RGB_565 bitmaps from ImageDownLoader's memory cache under
	 * orientation-specific keys, or creates them when missing or of the wrong size. It then builds
	 * their canvases and installs the touch handling for page turns.
	 */
	private void initPageView(boolean portrait)
	{
		try
		{
			int dispw = AppUtils.getScreenWidth(this);
			int disph = AppUtils.getScreenHeight(this);
			
			// Key example: the portrait buffer is cached as "book_read_mCurPageBitmaptrue", so
			// each orientation keeps its own pair.
			String mCurKey="book_read_mCurPageBitmap"+portrait;
			mCurPageBitmap=ImageDownLoader.getInstance().getBitmapFromMemCache(mCurKey);
			if(mCurPageBitmap==null||mCurPageBitmap.getWidth()!=dispw||mCurPageBitmap.getHeight()!=disph)
			{
				mCurPageBitmap = Bitmap.createBitmap(dispw, disph, Bitmap.Config.RGB_565);
				ImageDownLoader.getInstance().addBitmapToMemoryCache(mCurKey, mCurPageBitmap);
				Mlog.i(TAG, "add mCurPageBitmap to cache");
			}
			else
			{
				Mlog.i(TAG, "get mCurPageBitmap from cache");
			}
			
			String mNextKey="book_read_mNextPageBitmap"+portrait;
			mNextPageBitmap=ImageDownLoader.getInstance().getBitmapFromMemCache(mNextKey);
			if(mNextPageBitmap==null||mNextPageBitmap.getWidth()!=dispw||mNextPageBitmap.getHeight()!=disph)
			{
				mNextPageBitmap = Bitmap.createBitmap(dispw, disph, Bitmap.Config.RGB_565);
				ImageDownLoader.getInstance().addBitmapToMemoryCache(mNextKey, mNextPageBitmap);
				Mlog.i(TAG, "add mNextPageBitmap to cache");
			}
			else
			{
				Mlog.i(TAG, "get mNextPageBitmap from cache");
			}
			
			mCurPageCanvas = new Canvas(mCurPageBitmap);
			mNextPageCanvas = new Canvas(mNextPageBitmap);
		}
		catch (Throwable e)
		{
			// Any Throwable, allocation errors included, shows code 103 and leaves. It recycles
			// whatever bitmaps exist, empties the image cache and returns before the touch
			// listener is set.
			MyToast.showToast(getString(R.string.open_failed) +"(103)",0);
			
			back(false);
			
			if((mCurPageBitmap!=null)&&(!mCurPageBitmap.isRecycled()))
			{
				mCurPageBitmap.recycle();
				mCurPageBitmap=null;
			}
			
			if((mNextPageBitmap!=null)&&(!mNextPageBitmap.isRecycled()))
			{
				mNextPageBitmap.recycle();
				mNextPageBitmap=null;
			}
			
			ImageDownLoader.getInstance().clearCache();
			System.gc();
			Mlog.i(TAG, Log.getStackTraceString(e));
			return ;
		}
		
		if (mCurPageCanvas == null || mNextPageCanvas==null)
		{
			back(false);
			MyToast.showToast(getString(R.string.open_failed) +"(104)",0);
			return ;
		}

		bookpageview.init();
		
		bookpageview.setAnimationType(ReadSettingConfig.getAnimationType());
		
		final int dispw = AppUtils.getScreenWidth(ReadActivity.this);
		final int disph = AppUtils.getScreenHeight(ReadActivity.this);
		

		// On ACTION_DOWN it decides whether the touch opens or closes a panel or starts a turn.
		// MOVE and UP then feed the touch point and start the finishing animation. Returning false
		// hands the event on to the view's own handling.
		bookpageview.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent e)
			{
				// While an overlay is up, every touch is consumed and ignored.
				if(isLoading)
				{
					return true;
				}

				if (e.getAction() == MotionEvent.ACTION_DOWN)
				{
					// While speech is active, a tap only toggles the speech panel, pausing or
					// resuming speech.
					if(readSettingView.isSpeaking())
					{
						bookpageview.setBugprotect(false);
						if(readSettingView.isShowing())
							showSpeechSetView(false);
						else
							showSpeechSetView(true);
						
						return false;
					}
					
					// An open panel is closed by any tap, and paused auto-read resumes.
					if(readSettingView.isShowing())
					{
						bookpageview.setBugprotect(false);
						showController(false);
						if(AutoReadManager.getInstance().isReading())
							AutoReadManager.getInstance().resume();
						return false;
					}
					
					bookpageview.resetAnimationType(ReadSettingConfig.getAnimationType());
					
					float x=e.getX();
					float y=e.getY();
					
					// The centre zone is 15% of width and height either side of the centre.
					// Example: on 1080×1920 it covers x 378 to 702 and y 672 to 1248.
					int xPadding=(int)(dispw*0.15);
					int yPadding=(int)(disph*0.15);
					
					int centerX=dispw/2;
					int centerY=disph/2;
					
					midFangzhen=false;
					
					if(centerX-xPadding<x&&x<centerX+xPadding&&centerY-yPadding<y&&y<centerY+yPadding)
					{
						onMidClick();
						return false;
					}
					else if(ReadSettingConfig.getAnimationType()==0&&(x<dispw*0.25||x<centerX&&y>disph*0.84))
					{
						// Curl style: the left quarter, or the left half below 84% of the height,
						// is an edge zone.
						midFangzhen=true;
					}
					else if(ReadSettingConfig.getAnimationType()==0&&x>dispw*0.86&&disph*0.25<y&&y<disph*0.75)
					{
						// Curl style: the right 14% within the middle half of the height is also
						// an edge zone.
						midFangzhen=true;
					}
					// a touch outside every page-turn zone of the current style toggles the menu
					else if(!((ReadSettingConfig.getAnimationType()==0&&x>dispw*0.6&&(y>=disph*0.7||y<=disph*0.3))
							||(ReadSettingConfig.getAnimationType()==1&&(x<dispw*0.3||x>dispw*0.85))
							||(ReadSettingConfig.getAnimationType()==2&&(y<disph*0.3||y>disph*0.75))
							||(ReadSettingConfig.getAnimationType()==3&&(x<dispw*0.3||x>dispw*0.7))))
					{
						// Example: for style 3 on a 1080-wide screen, x between 324 and 756 is
						// outside both turn zones, so the tap opens the menu.
						onMidClick();
						return false;
					}
					
					// Stops any running animation so the new turn starts from a settled page.
					bookpageview.abortAnimation();
					
					if (ReadSettingConfig.getAnimationType()==0)
					{
						if (midFangzhen)
						{
							// The curl corner is computed from the touch x with y passed as 2
							// rather than the touch y.
							bookpageview.calcCornerXY(e.getX(),2);
						}
						else
						{
							bookpageview.calcCornerXY(e.getX(),2);
						}
						// Draw finds the direction through showpre, which for style 0 reads the
						// corner just computed, so calcCornerXY must come first.
						Draw(false);

						if (midFangzhen)
						{
							bookpageview.setmTouch(e.getX(),2);
						}
						else
						{
							bookpageview.setmTouch(e.getX(),2);
						}
						bookpageview.postInvalidate();
					}
					else if (ReadSettingConfig.getAnimationType() == 1|| ReadSettingConfig.getAnimationType() == 3)
					{
						// Styles 1 and 3 take the direction from the half of the screen touched,
						// the left half meaning previous. The flag is handed to the view before
						// Draw reads it.
						if (e.getX() <= dispw / 2)
						{
							AnimationType13pre = true;
						}
						else if (e.getX() > dispw / 2)
						{
							AnimationType13pre = false;
						}
						bookpageview.setAnimationType13pre(AnimationType13pre);
						
						Draw(false);
						if(ReadSettingConfig.getAnimationType() == 3)
							bookpageview.postInvalidate();
						else if(ReadSettingConfig.getAnimationType() == 1)
						{
							bookpageview.setmTouch(e.getX(),e.getY());
							bookpageview.postInvalidate();
						}

					}
					else if (ReadSettingConfig.getAnimationType() == 2)
					{

						// Style 2 uses vertical halves, the top half meaning previous.
						if (e.getY() <= disph / 2)
						{
							AnimationType13pre = true;
						}
						else if (e.getY() > disph / 2)
						{
							AnimationType13pre = false;
						}
						bookpageview.setAnimationType13pre(AnimationType13pre);
						
						Draw(false);
						bookpageview.setmTouch(e.getX(), e.getY());
						bookpageview.postInvalidate();
					}
				}
				else if (e.getAction() == MotionEvent.ACTION_MOVE)
				{
					// Moves follow the finger; the curl keeps y at 2 as on the down event.
					if (ReadSettingConfig.getAnimationType() == 0)
					{
						if (midFangzhen)
							bookpageview.setmTouch(e.getX(),2);
						else
							bookpageview.setmTouch(e.getX(),2);
					}
					else
					{
						bookpageview.setmTouch(e.getX(), e.getY());
					}
					bookpageview.postInvalidate();
				}
				else if ((e.getAction() == MotionEvent.ACTION_UP) || (e.getAction() == MotionEvent.ACTION_CANCEL))
				{
					// Release or cancel starts the finishing animation: 1400 ms for the curl and
					// 500 ms for styles 1 and 2. Style 3 starts none here.
					if(ReadSettingConfig.getAnimationType() == 0)
					{
						if(midFangzhen)
							bookpageview.setmTouch(e.getX(), 2);
						else
							bookpageview.setmTouch(e.getX(), 2);
						bookpageview.startAnimation0(1400);
					}
					else if(ReadSettingConfig.getAnimationType() == 1)
					{
						bookpageview.setmTouch(e.getX(),e.getY());
						bookpageview.startAnimation1(500);
					}
					else if(ReadSettingConfig.getAnimationType() == 2)
					{
						bookpageview.setmTouch(e.getX(),e.getY());
						bookpageview.startAnimation2(500);
					}
				}
				return true;
			}
		});
	}
	
	
	/**
	 * Values above 100 leave the window alone. -1 sets a negative screenBrightness, which hands
	 * control back to the system setting. Other values map 0 to 100 onto 0.0 to 1.0, so 60 gives
	 * 0.6.
	 */
	private void updateBrightness()
	{
		int bright = ReadSettingConfig.getScreenBright(this);
		if(bright<=100)
		{
			LayoutParams lp = getWindow().getAttributes();
			if(bright==-1)
			{
				lp.screenBrightness = -1;
			}
			else
			{
				lp.screenBrightness = bright*0.01f;
			}
			getWindow().setAttributes(lp);
		}
	}
	
	/**
	 * Creates BookPage only once per activity, together with the battery receiver. Every call then
	 * reapplies line spacing, font size, colours and background from ReadSettingConfig.
	 */
	private BookPage initBookPage()
	{
		if (mbook == null)
		{
			mbook = new BookPage(AppUtils.getScreenWidth(this), AppUtils.getScreenHeight(this));

			batteryLevelReceiver = new BatteryLevelReceiver();
			// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
			// right after registering.
			IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			registerReceiver(batteryLevelReceiver, batteryLevelFilter);
		}
		
		mbook.setM_lineSize(ReadSettingConfig.getLineSpace());
		mbook.setM_fontSize(ReadSettingConfig.getTextSize());
		mbook.setM_textColor(ReadSettingConfig.getTextColor());
		mbook.setExtraColor(ReadSettingConfig.getTextColor());
		if(backgroundBg!=null)
			mbook.setM_book_bg(backgroundBg);
		
		return mbook;
	}
	
	/**
	 * Opens a file into BookPage and shows its first page. It clears the bookmark state, hides the
	 * overlays through uiHandler, applies route-specific sizes or chapter titles, draws, and then
	 * checks the file still exists.
	 */
	private void openBook(String filePath)
	{
		clearMarkState();

		uiHandler.post(new Runnable()
		{
			public void run()
			{
				hideLoading();
			}
		});
		
		FilePath = filePath;
		
		initBookPage();

		if (mbook == null)
		{
			MyToast.showToast(getString(R.string.open_failed) +"(108)",0);
			back(false);
		}
		else
		{
			mbook.setFileName(bookName);
			if(route==2)
			{
				// Route 2 gives BookPage the database's pre-size for this part and the book's
				// total size.
				mbook.setPreSize(DBHelper.getInstance().getInternalBookPreSize(bookid, txt_order));
				mbook.setFileLength(DBHelper.getInstance().getInternalBookSize(bookid));
			}
			else if(route==5||route==6)
			{
				// Online chapters show the percent string and chapter name from updateBookInfo
				// instead of computing their own progress.
				mbook.setProgressSelf(true);
				mbook.setProgressStr(percent);
				mbook.setTitle(chapterName);
			}

			try
			{
				// position applies only when opening forward; a backward open (next false) leaves
				// the start to BookPage.openBook. Any exception is only printed, and the page view
				// still gets the bitmaps below.
				mbook.openBook(FilePath,isNext());
				if(isNext())
					mbook.setM_mbBufBegin(position);
				mbook.drawPage(mCurPageCanvas);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (bookpageview != null)
			{
				// When Draw already rendered into the next-page buffer before this load, the
				// buffers are passed swapped and setBitmap2 is called. The flag is then cleared so
				// it applies to one open only.
				if(mNextPageBitmap!=null&&nextPageDrawn)
				{
					bookpageview.setBitmaps(mNextPageBitmap, mCurPageBitmap);
					bookpageview.setBitmap2();
				}
				else
				{
					bookpageview.setBitmaps(mCurPageBitmap, mCurPageBitmap);
				}
				bookpageview.postInvalidate();
			}
			
			nextPageDrawn=false;
			
			checkFileExist();
			
			if(readSettingView!=null)
			{
				// The panel gets the path for routes 1, 3 and 8 only, with true for route 1 and
				// false for the others.
				if(route==1)
					readSettingView.setFilePath(FilePath,true);
				else if(route==3||route==8)
					readSettingView.setFilePath(FilePath,false);
			}
			
		}
	}

	/**
	 * When the opened file is missing, a dialog asks what to do. Confirming removes the book
	 * record and its bookmarks (route 1) or queues a download (route 2). Every way of closing ends
	 * in back(false), since dismissing also fires the dismiss listener.
	 */
	private void checkFileExist()
	{
		if(!FileUtils.isFileExist(FilePath))
		{
			final AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.show();
			dlg.setCanceledOnTouchOutside(false);
			
			Window window = dlg.getWindow();
			window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			window.setContentView(R.layout.dialog_style3);
			
			TextView title_tv = window.findViewById(R.id.title_tv);
			ImageView avatar_iv = window.findViewById(R.id.avatar_iv);
			
			if(Config.bamei_name!=null)
				title_tv.setText(Config.bamei_name);
			else
				title_tv.setText(getResources().getString(R.string.bamei_name));
			
			avatar_iv.setBackgroundResource(R.drawable.avatar_icon2);
			EmoticonTextView content_tv = window.findViewById(R.id.content_tv);
			String tips="图书《"+bookName+"》的文件不存在了，是否将其从书架移除？/smile31";
			if(route==2)
				tips="文件不存在了，是否重新下载本书？/smile31";
			content_tv.setText(tips);
		
			Button ok_btn = window.findViewById(R.id.btn_ok);
			ok_btn.setOnClickListener(new android.view.View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dlg.dismiss();
					
					if(route==1)
					{
						// Bookmarks are removed only if deleting the book record succeeded.
						if(DBHelper.getInstance().deleteBook(FilePath))
							DBHelper.getInstance().delBookMarkAll(FilePath);
					}
					else if(route==2)
					{
						BookDownloadManager.download(ReadActivity.this, bookid);
					}
					
					back(false);
				}
				
			});
			
			Button cancel_btn = dlg.findViewById(R.id.btn_cancel);
			cancel_btn.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					dlg.dismiss();
					back(false);
				}
			});
			
			dlg.setOnDismissListener(new OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					back(false);
				}
			});
		}
	}
	
	/**
	 * Shared callback for every remote load. Success opens the fetched file, completes and clears
	 * any waiting next-page listener on the UI thread, and preloads the neighbouring chapters when
	 * a book id is set.
	 */
	private OnResultListener onResultListener=new OnResultListener()
	{
		@Override
		public void onSuccess(String filePath)
		{
			openBook(filePath);
			
			uiHandler.post(new Runnable()
			{
				
				@Override
				public void run()
				{
					if(onNextPageLoadListener!=null)
					{
						onNextPageLoadListener.onFinish();
						onNextPageLoadListener=null;
					}
				}
			});
			// Routes 0 and 1 keep bookid "", so they never preload; route 8 has its derived share
			// id and does.
			if(!TextUtils.isEmpty(bookid))
				BookDataManager.preLoadChapter(bookid, nextChapterId, preChapterId, true);
		}

		@Override
		public void onFailed(String errMsg,int errCode)
		{
			// Kept for the submit-error button on the error overlay.
			bookInfo=errMsg;
			lastErrCode=errCode;
			showError();
		}

		@Override
		public void onEmpty()
		{
			showEmpty();
		}

		@Override
		public void loading()
		{
			showLoading();
		}
	};
	
	/**
	 * next records the direction of the pending open. setNext also zeroes position, so a page or
	 * chapter move starts at offset 0 unless the caller sets position afterwards, as openMark
	 * does.
	 */
	private boolean isNext()
	{
		return next;
	}
	
	private void setNext(boolean next)
	{
		this.next = next;
		
		position=0;
	}
	
	
	/**
	 * Direction of the current turn. For the curl a corner x of 0 or less means previous; the
	 * other styles use AnimationType13pre. An unknown style counts as forward.
	 */
	private boolean showpre()
	{
		boolean pre=false;
		
		switch (ReadSettingConfig.getAnimationType())
		{
		case 0:
			pre=bookpageview.getmCornerX() <= 0;
			break;

		case 1:
			pre=AnimationType13pre;
			break;

		case 2:
			pre=AnimationType13pre;
			break;

		case 3:
			pre=AnimationType13pre;
			break;
		}
		
		return pre;
	}
	
	/**
	 * Set when Draw has rendered the turn target into mNextPageBitmap; openBook reads it once and
	 * clears it.
	 */
	private boolean nextPageDrawn=false;
	/**
	 * Starts true so the first open honours position.
	 */
	private boolean next=true;
	/**
	 * Moves BookPage one page in the direction showpre gives. The page left stays in
	 * mCurPageCanvas and the target goes into mNextPageCanvas. At a file boundary it steps to the
	 * neighbouring part (route 2), page id (routes 3 and 8) or chapter (routes 5 and 6). Returns
	 * whether a further page exists; without BookPage, canvas or view it leaves with code 106.
	 */
	public boolean Draw(boolean isVoiceKey)
	{
		boolean hasNextPage=true;
		
		if (mbook != null && mCurPageCanvas!=null && bookpageview!=null)
		{
			if(!bookpageview.isBugprotect())
			{
				bookpageview.setBugprotect(true);
			}
			
			// The page being left is drawn first so the animation has both sides.
			mbook.drawPage(mCurPageCanvas);
			
			if (showpre())
			{
				try
				{
					mbook.prePage();
					clearMarkState();
				}
				catch (IOException e)
				{
				}
				
				// Still inside the file after prePage, so the target page can be drawn straight
				// away.
				if (!mbook.isfirstPage())
				{
					mbook.drawPage(mNextPageCanvas);
					nextPageDrawn=true;
				}
				else
				{
					// Before the first page of a part, the previous part opens instead. An empty
					// path means there is no earlier part. Example: at txt_order 3 it marks part
					// 3's offset as 0 and opens part 2, and txt_order drops only if that open
					// succeeds.
					if(route==2)
					{
						hasNextPage=false;
						
						String path=DBHelper.getInstance().getInternalBookTxtUrl(bookid, txt_order-1,this);
						if(path.equals(""))
						{
							MyToast.showToast("已是第一页",0);
							return false;
						}
						
						try
						{
							DBHelper.getInstance().setInternalBookProgress(bookid, txt_order, 0);
							mbook.setPreSize(DBHelper.getInstance().getInternalBookPreSize(bookid, txt_order-1));
							
							boolean suc=mbook.openBook(path,false);
							if (suc)
							{
								txt_order--;

								mbook.drawPage(mCurPageCanvas);
								mbook.drawPage(mNextPageCanvas);
								hasNextPage=true;
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else if(route == 3||route==8)
					{
						// Paged sources stop at page 1. Otherwise they load the previous page with
						// next false and return false, because the text arrives later through
						// onResultListener.
						hasNextPage=false;
						
						if(pageid==1)
						{
							MyToast.showToast("已是第一页",0);
							return false;
						}
						else if(pageid>1)
						{
							setNext(false);
							
							pageid--;
							loadData(true);
							return false;
						}
					}
					else if(route == 5||route == 6)
					{
						// Online chapters switch to the previous id and reload. There is no early
						// return here, so the bitmaps are still handed over below and false is
						// returned.
						hasNextPage=false;
						
						if(preChapterId.equals("0"))
						{
							MyToast.showToast("已是第一页",0);
							return false;
						}
						
						setNext(false);
						
						curChapterId=preChapterId;
						loadData(true);
					}
					else
					{
						MyToast.showToast("已是第一页",0);
						return false;
					}
				}
			}
			else
			{
				try
				{
					mbook.nextPage();
					clearMarkState();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				// Still inside the file, so any waiting next-page listener from nextPage or
				// auto-read is completed on the UI thread now.
				if (!mbook.islastPage())
				{
					mbook.drawPage(mNextPageCanvas);
					
					nextPageDrawn=true;
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if(onNextPageLoadListener!=null)
							{
								onNextPageLoadListener.onFinish();
								onNextPageLoadListener=null;
							}
						}
					});
				}
				else
				{
					// At the end of a part, it marks the part read through and opens the next one.
					// txt_order rises and the listener is completed only when that open succeeds;
					// an empty path means the book ends.
					if(route==2)
					{
						String path=DBHelper.getInstance().getInternalBookTxtUrl(bookid, txt_order+1,this);
						if(path.equals(""))
						{
							MyToast.showToast("已是最后一页",0);
							return false;
						}
						
						try
						{
							DBHelper.getInstance().setInternalBookReadFull(bookid, txt_order);
							mbook.setPreSize(DBHelper.getInstance().getInternalBookPreSize(bookid, txt_order+1));
							
							boolean suc=mbook.openBook(path,true);
							if (suc)
							{
								txt_order++;

								mbook.drawPage(mCurPageCanvas);
								mbook.drawPage(mNextPageCanvas);
								
								bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
								uiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										if(onNextPageLoadListener!=null)
										{
											onNextPageLoadListener.onFinish();
											onNextPageLoadListener=null;
										}
									}
								});
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else if(route == 3||route==8)
					{
						// Returns true because a page is on its way; the waiting listener is
						// completed from onResultListener once the next page id has loaded.
						setNext(true);
						
						pageid++;
						loadData(true);
						return true;
					}
					else if(route == 5||route == 6)
					{
						// setNext runs before the "0" check, so position is zeroed even when the
						// book has no next chapter.
						setNext(true);
						
						if(nextChapterId.equals("0"))
						{
							MyToast.showToast("已是最后一页",0);
							return false;
						}
						
						curChapterId=nextChapterId;
						loadData(true);
					}
					else
					{
						MyToast.showToast("已经是最后一页",0);
						return false;
					}
				}
			}
			
			// Hands both buffers to the view for the turn and restarts auto-read's count for the
			// new page.
			bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
			bookpageview.setBitmap2();
			
			if (AutoReadManager.getInstance().isReading())
			{
				AutoReadManager.getInstance().reset();
			}

			return hasNextPage;
		}
		else
		{
			MyToast.showToast(getString(R.string.open_failed) +"(106)",0);
			back(false);
			return false;
		}
	}
	/**
	 * Turns a page without a touch (volume key, auto-read or the panel) by faking a touch point at
	 * the right edge and calling Draw. quick puts the view in style 3 with no follow-up animation;
	 * otherwise the style's animation starts 100 ms later from the same point. Returns false while
	 * loading or when it only closes the panel; any Throwable is swallowed and hasNextPage
	 * returned.
	 */
	private boolean pageTurn(boolean isNext,boolean quick)
	{
		boolean hasNextPage=true;
		try
		{
			if(isLoading)
				return false;
			
			if(bookpageview!=null)
			{
				if(readSettingView.isShowing())
				{
					bookpageview.setBugprotect(false);
					showController(false);
					return false;
				}
				
				bookpageview.abortAnimation();
				// Quick mode changes only the view's style; showController(false), stopAutoRead
				// and onStopSpeech put the configured style back.
				if(quick)
					bookpageview.setAnimationType(3);
				else
					bookpageview.resetAnimationType(ReadSettingConfig.getAnimationType());
				
				float x=0;
				float y=0;
				int dispw = AppUtils.getScreenWidth(ReadActivity.this);
				int disph = AppUtils.getScreenHeight(ReadActivity.this);
				
				if(ReadSettingConfig.getAnimationType() == 1|| ReadSettingConfig.getAnimationType() == 3||quick)
				{
					if(!isNext)
					{
						AnimationType13pre=true;
						x=2;
						y=0;
					}
					else
					{
						AnimationType13pre=false;
						x=dispw;
						y=0;
					}
					bookpageview.setmTouch(x,y);
					bookpageview.setAnimationType13pre(AnimationType13pre);
					
					hasNextPage=Draw(true);
					
					if(ReadSettingConfig.getAnimationType() == 3||quick)
						bookpageview.postInvalidate();
				}
				else if (ReadSettingConfig.getAnimationType() == 0)
				{
					// Curl: the fake point is the top-right corner (dispw, 2) for next and (2, 2)
					// for previous. calcCornerXY runs before Draw so showpre sees the direction.
					if(isNext)
					{
						x=dispw;
						y=2;
					}
					else
					{
						x=2;
						y=2;
					}
					bookpageview.setmTouch(x,y);
					bookpageview.calcCornerXY(x, y);
					
					hasNextPage=Draw(true);
					
					bookpageview.postInvalidate();
				}
				else if (ReadSettingConfig.getAnimationType() == 2)
				{
					// Style 2: the fake point is at the top for previous and at the bottom edge
					// for next.
					if(!isNext)
					{
						AnimationType13pre=true;
						x=0;
						y=2;
					}
					else
					{
						AnimationType13pre=false;
						x=0;
						y=disph;
					}
					bookpageview.setmTouch(x,y);
					bookpageview.setAnimationType13pre(AnimationType13pre);
					
					hasNextPage=Draw(true);
				}
				
				// The delay gives Draw's bitmaps to the view before the animation reads the touch
				// point again.
				if(!quick)
				{
					final float fx=x;
					final float fy=y;
					uiHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							bookpageview.setmTouch(fx, fy);
							
							if(ReadSettingConfig.getAnimationType() == 0)
								bookpageview.startAnimation0(1400);
							else if(ReadSettingConfig.getAnimationType() == 1)
								bookpageview.startAnimation1(500);
							else if(ReadSettingConfig.getAnimationType() == 2)
								bookpageview.startAnimation2(500);
						}
					}, 100);
				}
			}
		}
		catch(Throwable e)
		{
		}
		
		return hasNextPage;
	}
	
	/**
	 * Cancels pending delayed hides first, so an older timer cannot close a panel that was just
	 * shown. Showing leaves full screen; hiding returns to it and restores the configured page
	 * style.
	 */
	private void showController(boolean visible)
	{
		controlHandler.removeCallbacksAndMessages(null);
		
		if(visible)
		{
			quitFullScreen();
			readSettingView.show();
		}
		else
		{
			setFullScreen();
			readSettingView.hide();
			bookpageview.setAnimationType(ReadSettingConfig.getAnimationType());
		}
	}
	
	/**
	 * Pauses speech while its panel is open and resumes it when the panel closes.
	 */
	private void showSpeechSetView(boolean visible)
	{
		if(visible)
		{
			readSettingView.pauseSpeak();
			readSettingView.showSpeechSetView();
		}
		else
		{
			readSettingView.resumeSpeak();
			readSettingView.hide();
		}
	}
	
	/**
	 * Leaves the reader. A normal exit queues a progress save first. It then sets isExiting, which
	 * onCreate's deferred load checks, stops auto-read and speech, and finishes with a slide. 100
	 * ms later it broadcasts either the page open/close action with open=false (headEnter) or a
	 * shelf update with which=0.
	 */
	private void back(boolean normal)
	{
		if(normal)
			saveProgress(route);

		isExiting=true;

		if(AutoReadManager.getInstance().isReading())
		{
			stopAutoRead();
		}
		
		if(readSettingView!=null)
		{
			readSettingView.stopSpeech();
		}
		
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		
		uiHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if(headEnter)
				{
					Intent intent = new Intent();
					intent.setAction("com.shelf.action.page.open_close");
					Bundle extras = new Bundle();
					extras.putBoolean("open", false);
					intent.putExtras(extras);
					sendBroadcast(intent);
				}
				else
				{
					Intent intent = new Intent();
					intent.setAction("com.shelf.action.update.broadcast");
					intent.putExtra("which", 0);
					sendBroadcast(intent);
				}
			}
		}, 100);
	}
	
	/**
	 * Set by back; stops onCreate's deferred loading once the screen is leaving.
	 */
	private boolean isExiting=false;
	
	/**
	 * Writes BookPage's current start offset and a last-visit time for the route, then saves
	 * history for routes 2, 3 and 5. Routes 0, 4, 6 and 8 store nothing here. Any exception is
	 * swallowed, so a failed write is silent.
	 */
	private void syncSaveProgress()
	{
		if (mbook != null)
		{
			try
			{				
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String date = format.format(new Date());

				if (route == 1)
				{
					DBHelper.getInstance().setExternalBookProgress(id, mbook.getM_mbBufBegin());
					DBHelper.getInstance().setExternalBookLastVisit(id, date);
				}
				else if(route == 2)
				{
					DBHelper.getInstance().setInternalBookProgress(bookid, txt_order, mbook.getM_mbBufBegin());
					DBHelper.getInstance().setInternalBookPos(bookid, txt_order);
					DBHelper.getInstance().setInternalBookLastVisit(bookid, date);
				}
				else if(route == 3)
				{
					DBHelper.getInstance().updateOnlineBook(bookid, txt_order, pageid, mbook.getM_mbBufBegin());
				}
				else if(route == 5)
				{
					try
					{
						// Route 5 stores the chapter id as the order and the percentage,
						// truncated, in the slot route 3 uses for pageid; "37.8" becomes 37. A
						// non-numeric id or percent skips the write and the last-visit time.
						int chapterOrder=Integer.parseInt(curChapterId);
						int per=(int) Float.parseFloat(percent);
						DBHelper.getInstance().updateOnlineBook(bookid, chapterOrder,per,mbook.getM_mbBufBegin());
						DBHelper.getInstance().setInternalBookLastVisit(bookid, date);
					}
					catch(Exception e)
					{
						
					}
				}
				
				if(route == 2||route == 3||route == 5)
					DataManager.asycSaveHistory(bookid);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Queues syncSaveProgress on the thread pool so the database writes stay off the UI thread.
	 */
	private void saveProgress(int route)
	{
		ThreadPoolUtils.execute(new Runnable()
		{
			
			@Override
			public void run()
			{
				syncSaveProgress();
			}
		});
	}
	
	private void setFullScreen()
	{
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	/**
	 * Leaving full screen brings the status bar back while the panel is shown.
	 * FLAG_LAYOUT_NO_LIMITS is set only when a status bar height is reported.
	 */
	private void quitFullScreen()
	{
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(attrs);
		if(AppUiUtils.getStatusBarHeight(this)!=0)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	/**
	 * Saves on every pause, so progress is kept even when the process ends without back.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveProgress(route);
	}
	
	/**
	 * Releases the page view and BookPage, unregisters the battery receiver if one was registered,
	 * stops speech and auto-read, and restores the screen-off time changed by updateScreenOffTime.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (bookpageview != null)
		{
			bookpageview.destroy();
		}
		if (mbook != null)
		{
			mbook.destroy();
		}
		if(batteryLevelReceiver!=null)
		{
			unregisterReceiver(batteryLevelReceiver);
		}
		if(readSettingView!=null)
		{
			readSettingView.stopSpeech();
		}
		AutoReadManager.getInstance().stop();
		AppUtils.restoreScreenOffTime(this);
	}

	/**
	 * With the panel open, Back resumes speech or auto-read and hides the panel. Otherwise it
	 * leaves, saving progress.
	 */
	@Override
	public void onBackPressed()
	{
		if(readSettingView!=null&&readSettingView.isShowing())
		{
			if(readSettingView.isSpeaking())
				readSettingView.resumeSpeak();
			
			if(AutoReadManager.getInstance().isReading())
				AutoReadManager.getInstance().resume();
			
			showController(false);
		}
		else
			back(true);
	}
	
	/**
	 * Bookmarks BookPage's current start offset with the text from there; an empty text skips it.
	 * external tags the source: 1 for a route 1 file keyed by path, 5 for online chapters keyed by
	 * the numeric chapter id, and 0 otherwise with the current part. openMark reads the same tags.
	 */
	private void addMark()
	{
		int markPos=mbook.getM_mbBufBegin();
		final String content=mbook.getMarkTextFromBegin(markPos);
		if(TextUtils.isEmpty(content))
			return;
		
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final String date = sDateFormat.format(new Date());
		
		int external=0;
		String bookId=bookid;
		int txtOrder=txt_order;
		if(route==1)
		{
			external=1;
			bookId=FilePath;
			txtOrder=1;
		}
		else if(route==2)
		{
			external=0;
		}
		else if(route==5||route==6)
		{
			external=5;
			try
			{
				// A non-numeric chapter id keeps txt_order as the mark's order.
				txtOrder=Integer.parseInt(curChapterId);
			}
			catch(Exception e)
			{
			}
		}
		
		final BookMarkItem item=new BookMarkItem(0, external, bookId, txtOrder, markPos, content, date);
		
		// The insert runs on the pool. The returned id is set on the item before the panel gets it
		// on the UI thread, so a later delete uses the database id.
		ThreadPoolUtils.execute(new Runnable()
		{
			@Override
			public void run()
			{
				int id=DBHelper.getInstance().adddBookMark(item);
				item.setId(id);
				uiHandler.post(new Runnable()
				{
					public void run()
					{
						readSettingView.setCurBookMark(item);
					}
				});
			}
		});
		
		// The toast appears at once, before the insert has finished.
		MyToast.showToast(R.string.mark_add, 1000);
	}
	
	/**
	 * The database delete runs on the pool, while the panel's current mark is cleared at once. A
	 * null item does nothing.
	 */
	private void deleteMark(final BookMarkItem item)
	{
		if(item!=null)
		{
			ThreadPoolUtils.execute(new Runnable()
			{
				public void run()
				{
					DBHelper.getInstance().delBookMarkItem(item.getId()+"");
				}
			});
			
			MyToast.showToast(R.string.mark_cancel, 1000);
			
			readSettingView.setCurBookMark(null);
		}
	}
	
	/**
	 * After any page move the panel shows no current bookmark; the change is posted to the UI
	 * thread.
	 */
	private void clearMarkState()
	{
		uiHandler.post(new Runnable()
		{
			public void run()
			{
				readSettingView.setCurBookMark(null);
			}
		});
	}
	
	/**
	 * Rereads the open file with another character set. It redraws both buffers from the same
	 * start offset without a turn animation.
	 */
	private void switchCharSet()
	{
		if(mbook!=null&&bookpageview!=null)
		{
			mbook.switchCharSet();
			mbook.setM_mbBufBegin(mbook.getM_mbBufBegin());
			mbook.drawPage(mCurPageCanvas);
			mbook.drawPage(mNextPageCanvas);
			bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
			bookpageview.postInvalidate();
		}
	}
	
	/**
	 * Goes to a bookmark by its tag. Files of tag 1 just move the offset. Tag 0 moves within the
	 * part or opens the mark's part at its offset. Tag 5 reloads the chapter.
	 */
	private void openMark(BookMarkItem item)
	{
		if(item.getExternal()==1)
		{
			mbook.setM_mbBufBegin(item.getMarkPos());
			mbook.drawPage(mCurPageCanvas);
			bookpageview.setBitmaps(mCurPageBitmap, mCurPageBitmap);
			bookpageview.postInvalidate();
		}
		else if(item.getExternal()==0)
		{
			if(item.getTxtOrder()==txt_order)
			{
				mbook.setM_mbBufBegin(item.getMarkPos());
				mbook.drawPage(mCurPageCanvas);
				bookpageview.setBitmaps(mCurPageBitmap, mCurPageBitmap);
				bookpageview.postInvalidate();
			}
			else
			{
				String path=DBHelper.getInstance().getInternalBookTxtUrl(bookid, item.getTxtOrder(), this);
				position=item.getMarkPos();
				txt_order=item.getTxtOrder();
				openBook(path);
			}
		}
		else if(item.getExternal()==5)
		{
			// setNext runs before position is set because it zeroes position. nextPageDrawn is
			// cleared so openBook shows the page without a swap.
			setNext(true);
			
			nextPageDrawn=false;
			curChapterId=item.getTxtOrder()+"";
			position=item.getMarkPos();
			loadData(true);
		}
	}
	
	/**
	 * Loads the part list once and sums its sizes; with no parts, allSize stays 0. Example: parts
	 * of 300, 500 and 200 give 1000.
	 */
	private void initBookSize()
	{
		if(itemList==null)
		{
			float size=0;
			itemList=DBHelper.getInstance().getBookTxtInfo(bookid);
			for(int i=0;i<itemList.size();i++)
			{
				size=size+itemList.get(i).size;
			}
			allSize=size;
		}
	}
	
	/**
	 * Finds the part holding a percentage of the whole book. A single-part book returns its only
	 * part; an empty list or no part at or below the target gives null.
	 */
	private BookDBItem getBookDbItemByProgress(float progress)
	{
		initBookSize();

		if(itemList.size()==1)
		{
			return itemList.get(0);
		}
		
		// Scans from the last part down for the first that starts at or before the target.
		// Example: allSize 1000 and progress 45 give 450; with parts starting at 0, 300 and 800
		// the part at 300 is returned.
		float pos=allSize*progress/100f;
		
		for(int i=itemList.size()-1;i>=0;i--)
		{
			BookDBItem item=itemList.get(i);
			if(pos>=item.startPos)
				return item;
		}
		return null;
	}
	
	/**
	 * Reloads the background for the new theme and pushes it, with the text colour, into the view
	 * and BookPage. Both buffers are redrawn so a turn right after shows the new theme on both
	 * sides.
	 */
	private void changeThemeMode()
	{
		updateBrightness();
		backgroundBg=ImageDownLoader.getInstance().loadImage(ReadSettingConfig.getBgResId());
		if(backgroundBg!=null)
			root.setBackgroundDrawable(new BitmapDrawable(backgroundBg));
		bookpageview.setBackg(backgroundBg);
		mbook.setM_textColor(ReadSettingConfig.getTextColor());
		mbook.setExtraColor(ReadSettingConfig.getTextColor());
		mbook.setM_book_bg(backgroundBg);
		mbook.drawPage(mCurPageCanvas);
		mbook.drawPage(mNextPageCanvas);
		bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
		bookpageview.postInvalidate();
	}
	
	/**
	 * Relays out with the new font size and line spacing from the current offset and redraws both
	 * buffers.
	 */
	private void changeTxtSize()
	{
		mbook.setM_fontSize(ReadSettingConfig.getTextSize());
		mbook.setM_lineSize(ReadSettingConfig.getLineSpace());
		mbook.drawPage(mCurPageCanvas);
		mbook.drawPage(mNextPageCanvas);
		bookpageview.setBitmaps(mCurPageBitmap, mNextPageBitmap);
		bookpageview.postInvalidate();
	}
	
	/**
	 * Registers the progress listener only once. Each start then resets the overlay's colour, size
	 * and progress, and the manager's word count and skip.
	 */
	private void initAutoReadView()
	{
		if(autoReadView == null)
		{
			autoReadView = findViewById(R.id.auto_read_view);
			
			AutoReadManager.getInstance().setOnProgressListener(new AutoReadManager.OnProgressListener()
			{
				@Override
				public void onTurnPage()
				{
					// Each automatic turn is a quick pageTurn. Its listener restarts the manager
					// once the page is ready, and auto-read stops when no next page is reported.
					onNextPageLoadListener=autoReadNextPageLoadListener;
					
					boolean hasNext=pageTurn(true, true);
					
					Log.i("readerdev", "read pageTurn"+hasNext);
					
					if(!hasNext)
					{
						onNextPageLoadListener=null;
						stopAutoRead();
					}
				}

				@Override
				public void onProgress(int progress)
				{
					autoReadView.setProgress(progress);
				}
				
			});
		}
		
		autoReadView.setColor(ReadSettingConfig.getTextColor());
		autoReadView.setSize(AppUtils.getScreenWidth(this),AppUtils.getScreenHeight(this));
		autoReadView.setProgress(1);
		AutoReadManager.getInstance().setMaxNum(mbook.getMaxWordNum());
		
		// Skip is 20 dp as a fraction of the screen height. Example: 60 px on a 1920 px screen at
		// density 3 gives 0.03125.
		float offsetPercent=(float)AppUtils.dip2px(this, 20)/AppUtils.getScreenHeight(this);
		AutoReadManager.getInstance().setSkip(offsetPercent);
	}
	
	/**
	 * Restarts auto-read once the next page is ready, whether Draw had it at once or it came from
	 * a later load.
	 */
	private OnNextPageLoadListener autoReadNextPageLoadListener=new OnNextPageLoadListener()
	{
		@Override
		public void onFinish()
		{
			AutoReadManager.getInstance().start();
			Log.i("readerdev", "read start");
		}
	};
	
	/**
	 * Sets up the overlay and manager before starting, so the word count matches the current text
	 * size.
	 */
	private void startAutoRead()
	{
		initAutoReadView();
		autoReadView.setVisibility(View.VISIBLE);
		AutoReadManager.getInstance().start();
	}
	
	/**
	 * Restores the configured page style, which quick turns replace with style 3.
	 */
	private void stopAutoRead()
	{
		if(bookpageview!=null)
			bookpageview.setAnimationType(ReadSettingConfig.getAnimationType());
		autoReadView.setVisibility(View.GONE);
		AutoReadManager.getInstance().stop();
	}
	
	/**
	 * -1 keeps the screen on; any other value sets the screen-off time in minutes, which onDestroy
	 * restores.
	 */
	private void updateScreenOffTime()
	{
		int minute=ReadSettingConfig.getScreenOnMinute();
		if(minute==-1)
		{
			AppUtils.setScreenOn(this,true);
		}
		else
		{
			AppUtils.setScreenOn(this,false);
			AppUtils.setScreenOffTime(this, minute);
		}
	}
	
	/**
	 * When volume turning is on, every volume key event is consumed so none reaches the default
	 * volume handling; only onKeyDown actually turns a page.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		if((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN||keyCode == KeyEvent.KEYCODE_VOLUME_UP)&&canKeyTurnPage())
			return true;
		else
			return super.onKeyLongPress(keyCode, event);
	}
	
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		if((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN||keyCode == KeyEvent.KEYCODE_VOLUME_UP)&&canKeyTurnPage())
			return true;
		else
			return super.onKeyMultiple(keyCode, repeatCount, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN||keyCode == KeyEvent.KEYCODE_VOLUME_UP)&&canKeyTurnPage())
			return true;
		else
			return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Volume keys turn pages only when the setting is on and speech is not active.
	 */
	private boolean canKeyTurnPage()
	{
		return (readSettingView!=null&&!readSettingView.isSpeaking()&&ReadSettingConfig.getVolumePageTurn());
	}
	
	/**
	 * Volume down turns forward and volume up turns back, each with the configured animation.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN&&canKeyTurnPage())
		{
			pageTurn(true,false);
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP&&canKeyTurnPage())
		{
			pageTurn(false,false);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * One-shot listener completed and cleared when a next page is ready, either in Draw or in
	 * onResultListener.
	 */
	private OnNextPageLoadListener onNextPageLoadListener=null;
	/**
	 * Converts the sticky battery broadcast into a percentage for BookPage. Only the current page
	 * buffer is redrawn; the page view is not invalidated here.
	 */
	private class BatteryLevelReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			int batterylevel = 0;
			int rawlevel = intent.getIntExtra("level", -1);
			int scale = intent.getIntExtra("scale", -1);

			// level times 100 divided by scale, in whole numbers: level 45 of scale 50 gives 90.
			// Missing or invalid extras leave 0.
			if (rawlevel >= 0 && scale > 0)
			{
				batterylevel = rawlevel * 100 / scale;
			}

			if (mbook != null)
			{
				mbook.setBatterylevel(batterylevel);
				mbook.drawPage(mCurPageCanvas);
			}
		}
	}
	
	/**
	 * Callback for the empty-state add-to-shelf button, run at most once per setting of the static
	 * field.
	 */
	public static interface OnAddShelfListener
	{
		public void onAddClick();
	}
}
