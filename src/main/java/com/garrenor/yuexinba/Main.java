/*
 * Runs the app's main screen: an optional split-image splash with an open control, a four-tab
 * bottom bar, and the timed start-up work. Control flows onCreate → init → (open control or
 * direct) openInit → delayInit one second later, which queues update, ad, notice and storage
 * checks as uiHandler messages. Worker threads from ThreadPoolUtils hand results back through the
 * Handlers declared here; contact_list_temp is shared between the contact loader and CONTACT_SHOW
 * under lock. A broadcast receiver reacts to login and to shelf open/close requests by animating a
 * book cover over the whole window. Leaving goes through exitApp, which finishes the activity and
 * does logout and cleanup on a worker thread.
 */
package com.garrenor.yuexinba;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.emoticon.EmoticonTextView;
import com.fima.glowpadview.GlowPadView;
import com.fima.glowpadview.GlowPadView.OnTriggerListener;
import com.garrenor.ad.AdwoFocusAdManager;
import com.garrenor.ad.MyAdManager;
import com.garrenor.data.AppUpdateItem;
import com.garrenor.data.DataManager;
import com.garrenor.data.FindItem;
import com.garrenor.data.SplashManager;
import com.garrenor.data.UserInfo;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.image.utils.ImageViewHelper;
import com.garrenor.lib.AndroidUtils;
import com.garrenor.lib.ApkDownloadManager;
import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.CacheUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.CrashHandler;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ImageUtils;
import com.garrenor.lib.MtaReporter;
import com.garrenor.lib.MyToast;
import com.garrenor.lib.NetExceptionListener;
import com.garrenor.lib.TextUpdateManager;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.share.WBLoginManager;
import com.garrenor.ui.CusViewPager;
import com.garrenor.ui.FullAdView;
import com.garrenor.ui.MyDialogs;
import com.garrenor.ui.MyDialogs.MyDialogConfirmListener;
import com.garrenor.ui.PullToRefreshSimpleListView;
import com.garrenor.yuexinba.circle.CircleMsgManager;
import com.garrenor.yuexinba.circle.CircleMsgManager.OnMsgReceivedListener;
import com.garrenor.yuexinba.download.DownloadService;
import com.garrenor.yuexinba.login.LoginManager;
import com.garrenor.yuexinba.message.ChatDialogUtils;
import com.garrenor.yuexinba.message.ChatMsgTask;
import com.garrenor.yuexinba.message.ChatMsgTask.OnReceivedNewMsgListener;
import com.garrenor.yuexinba.message.ChatMsgTask.OnUnreadMsgCountListener;
import com.garrenor.yuexinba.message.ContactItem;
import com.garrenor.yuexinba.message.MessageDBHelper;
import com.garrenor.yuexinba.message.MessageItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends CommonActivity {

	/**
	 * Message codes for mesUiHandler. 2 to 5 show or hide the unread badges of the two fixed
	 * accounts, and 7 rebuilds the contact list from contact_list_temp. They need only be distinct
	 * within that handler.
	 */
	private final static int BAGE_UNREAD_VISIBLE = 2;
	private final static int BAGE_UNREAD_HIDE = 3;
	private final static int BAMEI_UNREAD_VISIBLE = 4;
	private final static int BAMEI_UNREAD_HIDE = 5;
	private final static int CONTACT_SHOW = 7;

	private RelativeLayout layout_main_bottom;
	private RelativeLayout layout_bottom_tab1 = null,
			layout_bottom_tab2 = null, layout_bottom_tab3 = null,
			layout_bottom_tab4 = null;
	private ImageView mesTip_iv = null;
	/**
	 * Starts as a 1-based tab index that InitBottomTab reads once and then replaces with the
	 * selected icon's view id. After that it holds view ids, so later code compares it with R.id
	 * values and not with 1 to 4.
	 */
	private int current_bottom_frame = 1;
	/**
	 * Size of the bottom selection marker, measured in changeBottom from the laid-out "first"
	 * marker.
	 */
	private int select_width_bottom;
	private int select_height_bottom;
	/**
	 * Current x offset of the moving bottom marker relative to firstLeft_bottom. Each animation
	 * starts from it and then stores its end value here.
	 */
	private int startLeft_bottom;

	private ImageView iv_bottom_tab1;
	private ImageView iv_bottom_tab2;
	private ImageView iv_bottom_tab3;
	private ImageView iv_bottom_tab4;
	/**
	 * Same scheme as current_bottom_frame for the bookstore top tabs: a 1-based index until
	 * InitShuchengUI turns it into an icon view id.
	 */
	private int current = 1;

	private RecommendView recommendView;

	private RankView rankView;
	private LastBookView lastBookView;
	private AllCategoryView allCategoryView;

	private FrameLayout framelayout1;
	private FrameLayout framelayout2;
	private FrameLayout framelayout3;
	private FrameLayout framelayout4;

	private ShelfView shelfView;

	private ImageView first;
	private RelativeLayout layout_bookstore_root;
	private RelativeLayout layout_bookstore_tab1;
	private RelativeLayout layout_bookstore_tab2;
	private RelativeLayout layout_bookstore_tab3;
	private RelativeLayout layout_bookstore_tab4;
	private ImageView iv_bookstore_tab1;
	private ImageView iv_bookstore_tab2;
	private ImageView iv_bookstore_tab3;
	private ImageView iv_bookstore_tab4;
	private CusViewPager viewPager;
	/**
	 * Bookstore pager pages in tab order. Index 0 to 3 matches top tab 1 to 4 and the positions
	 * handled by onPageSelected and ChangeTab.
	 */
	private ArrayList<View> pageViews = new ArrayList<View>();

	private ImageView avatar_bage_iv2;
	private TextView name_bage_tv2;
	private TextView motto_bage_tv2;
	/**
	 * Profile of the two fixed accounts. GetBagemei fills these on a worker thread, first from
	 * SharedPreferences and then from the server; handler_update_bage and handler_update_bamei
	 * read them on the main thread.
	 */
	private String str_bage_motto = null;
	private String str_bamei_motto = null;
	private String str_bage_name = null;
	private String str_bamei_name = null;
	/**
	 * 1 or 0 as stored by GetBagemei; showNotification treats 0 as a custom image taken from the
	 * avatar URL.
	 */
	private int bage_avatar = 1;
	private int bamei_avatar = 1;
	private String str_bage_avatar_url = null;
	private String str_bamei_avatar_url = null;

	private ImageView avatar_bamei_iv2;
	private TextView name_bamei_tv2;
	private TextView motto_bamei_tv2;

	private ListView lastContactView = null;
	/**
	 * contact_list backs the adapter and is touched on the main thread. contact_list_temp is
	 * filled by updateContactList on a worker thread and copied into contact_list under lock.
	 */
	private ArrayList<ContactItem> contact_list = null;
	private ArrayList<ContactItem> contact_list_temp = null;

	private LinearLayout layout_bage_unread = null;
	private LinearLayout layout_bamei_unread = null;

	private MyMainBroadcastReciver pageReciver = null;

	/**
	 * Cover position from the last open broadcast. The close branch animates back to these same
	 * values, so it relies on an open having come first.
	 */
	private int topMargin = 0;
	private int leftMargin = 0;

	private FrameLayout layout_main_root = null;
	private ImageView content_iv;
	private ImageView cover_iv;
	private RelativeLayout layout_contain;

	/**
	 * Guards contact_list_temp between the loader thread and the copy into contact_list.
	 */
	private Object lock = new Object();

	/**
	 * Once-only guards for building the bookstore, messages and settings tabs. init resets them
	 * before any tab is built.
	 */
	private boolean initShucheng = false;
	private boolean iniShuyou = false;
	private boolean initSetting = false;

	/**
	 * Cleared while the exit and close-book animations run, so back presses are ignored.
	 * SEND_CLOSE_PAGE_BROADCAST sets it again.
	 */
	private boolean backPressEnable = true;
	private FrameLayout layoutFlash = null;
	private ImageView imageview1;
	private ImageView imageview2;
	private TextView flash_tv_bottom = null;

	/**
	 * Set when the splash open control fires. onBackPressed uses it to tell whether the splash is
	 * still waiting.
	 */
	private boolean openBtnClick = false;
	private LinearLayout layout_last_contact_title;
	private View space_title_view;
	private Button btn_login_chat;

	private LastContactViewAdapter lastadapter;
	private LinearLayout layout_un_contact;
	private TextView un_contact_tv;
	private EmoticonTextView newThingTipsTv;
	private EmoticonTextView friendTipsTv;
	private ImageView new_thing_tip_iv;
	private TextView newthing_msg_count_tv;
	private AlertDialog wait_dialog;

	/**
	 * Ad space ids passed to MyAdManager. The result listener acts only on answers for
	 * MainFullAd_OPEN.
	 */
	private static final String MainFullAd_OPEN = "40001";
	private static final String MainFullAd_CLOSE = "40002";

	/**
	 * Set to this activity in onCreate and returned by getContext, so it holds the most recently
	 * created Main.
	 */
	private static Context mContext = null;
	private SettingView settingView;
	/**
	 * Main-thread dispatcher for the MainMessageInfo codes. Delayed start-up steps and worker
	 * threads send messages here so that the dialogs and view changes run on the main thread.
	 */
	private Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MainMessageInfo.UPDATE_CHECK_FAILED:
				MyDialogs.ShowTipDialog(mContext, 1, R.string.update_check_failed, 0);
				break;
			// arg1 is 1 only for a user-started check, as set in updateCheck, so the up-to-date
			// tip appears only then. An update dialog needs both a feature text and a download
			// URL; with either missing it is treated as no update.
			case MainMessageInfo.UPDATE_CHECK_SUC:
				AppUpdateItem item = (AppUpdateItem) msg.obj;
				int openLastTip = msg.arg1;
				if (item != null) {
					boolean hasUpdate = item.isHasUpdate();
					if (hasUpdate && !TextUtils.isEmpty(item.getFeature())
							&& !TextUtils.isEmpty(item.getDownloadUrl())) {
						ShowVerUpdateDlg(item.getFeature(), item.getDownloadUrl());
					} else if (openLastTip == 1) {
						MyDialogs.ShowTipDialog(mContext, 1, R.string.update_check_last, 0);
					}
				}
				break;
			case MainMessageInfo.HIDE_WAIT_DLG:
				hideWaitDlg();
				break;
			// arg1 1 marks an automatic check; delayInit sends it that way eight seconds after its
			// runnable runs.
			case MainMessageInfo.UPDATE_CHECK:
				boolean isAutoCheck = msg.arg1 == 1 ? true : false;
				updateCheck(isAutoCheck, null);
				break;
			case MainMessageInfo.GET_FULL_AD_VISIBLE:
				getFullAdVisible();
				break;
			case MainMessageInfo.GET_NOTIFICATION:
				getNotification();
				break;
			case MainMessageInfo.EXTERNAL_MEMORY_CHECK:
				externalMemoryCheck();
				break;
			// Last step of closing a book: the close animation ran 800 ms earlier with back
			// presses disabled, and they are enabled again here.
			case MainMessageInfo.SEND_CLOSE_PAGE_BROADCAST:
				backPressEnable = true;
				sendClosePageBroadcast();
				break;
			case MainMessageInfo.RECOMMEND_MORE_CLICK:
				recommendMoreClick();
				break;
			case MainMessageInfo.SHOW_NOTIFICATION:
				String notification = (String) msg.obj;
				int type = msg.arg1;
				showNotification(notification, type);
				break;
			case MainMessageInfo.LAUNCH_DATA_REPORT:
				launchDataReport();
				break;
			case MainMessageInfo.UPDATE_SETTING_AVATAR:
				if (settingView != null) {
					settingView.updateAvatar();
				}
				break;
			case MainMessageInfo.UPDATE_PERSON_INFO:
				updatePersonInfo();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; mContext and launchSplashStyle are also set first
		// because init reads them.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		YueApplication.on = true;
		// Style 1 turns on the split splash. Both init and onBackPressed branch on this value.
		YueApplication.launchSplashStyle = AppUtils.getLaunchSplashStyle();
		CrashHandler.initRestartIntent(this);
		setContentView(R.layout.main);
		init();
	}

	/**
	 * Adds the control that dismisses the splash, centered in layoutFlash. On Honeycomb or later,
	 * with config open_btn_new left at its default 1, it inflates a glow pad whose final animation
	 * hides it and calls openBtnClick. If that branch is skipped or inflation throws, hasGlow
	 * stays false and a 120 dp image button is used instead. Either control hides itself before
	 * calling openBtnClick.
	 */
	private void initOpenBtn() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;

		boolean hasGlow = false;
		if (AndroidUtils.hasHoneycomb()) {
			if (AppConfig.getConfig("open_btn_new", 1) == 1) {
				try {
					final GlowPadView mGlowPadView = (GlowPadView) getLayoutInflater()
							.inflate(R.layout.open_btn_layout, null);
					mGlowPadView.setOnTriggerListener(new OnTriggerListener() {

						@Override
						public void onTrigger(View v, int target) {

						}

						@Override
						public void onReleased(View v, int handle) {
							// A release without a trigger pings the pad again rather than opening.
							if (mGlowPadView != null) {
								mGlowPadView.ping();
							}
						}

						@Override
						public void onGrabbedStateChange(View v, int handle) {

						}

						@Override
						public void onGrabbed(View v, int handle) {

						}

						@Override
						public void onFinishFinalAnimation() {
							if (mGlowPadView != null) {
								mGlowPadView.stop();
								mGlowPadView.setVisibility(View.GONE);
							}
							openBtnClick();
						}

					});
					// hasGlow is set only after the pad is attached, so a throw at any earlier
					// step still gives the fallback button.
					layoutFlash.addView(mGlowPadView, params);
					hasGlow = true;
				} catch (Exception e) {
				}
			}
		}

		// Fallback reuses params, swapping wrap_content for a fixed square size in pixels
		// converted from dp.
		if (!hasGlow) {
			final ImageButton btnOpen = new ImageButton(this);
			params.width = AppUtils.dip2px(mContext, 120.0f);
			params.height = AppUtils.dip2px(mContext, 120.0f);

			btnOpen.setBackgroundResource(R.drawable.selector_open_btn);
			btnOpen.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					btnOpen.setVisibility(View.GONE);
					openBtnClick();
				}
			});

			// Alpha 170 of 255 leaves the button about two thirds opaque over the splash image.
			btnOpen.getBackground().setAlpha(170);
			layoutFlash.addView(btnOpen, params);
		}

	}

	/**
	 * Marks the splash as opened, vibrates once and slides the halves apart. The pattern waits 10
	 * ms and vibrates 60 ms; repeat index -1 plays it once.
	 */
	private void openBtnClick() {
		openBtnClick = true;
		Vibrator vibrator = (Vibrator) this.getSystemService(Service.VIBRATOR_SERVICE);
		long[] pattern = { 10, 60 };
		vibrator.vibrate(pattern, -1);
		showSplashAnimation();
	}

	/**
	 * Reverse of the splash opening. Each half slides in from half a screen width off its resting
	 * place over 900 ms, on a transparent background so the app shows behind it. exitApp runs at
	 * 1000 ms, after both slides have ended. Back presses are disabled from the start.
	 */
	private void showCloseAnimation() {
		backPressEnable = false;
		final int winWidth = AppUtils.getScreenWidth(this);
		Animation amLeftclose = new TranslateAnimation(-winWidth / 2, 0, 0, 0);
		amLeftclose.setDuration(900);
		Animation amRightclose = new TranslateAnimation(winWidth / 2, 0, 0, 0);
		amRightclose.setDuration(900);

		layoutFlash.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		layoutFlash.setVisibility(View.VISIBLE);
		imageview1.startAnimation(amLeftclose);
		imageview2.startAnimation(amRightclose);

		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				exitApp();
			}
		}, 1000);

	}

	/**
	 * Slides the left panel left and the right one right by half the screen width over 1100 ms; on
	 * a 1080 px screen each moves 540 px. When the right slide ends, the splash is hidden and
	 * openInit runs.
	 */
	private void showSplashAnimation() {
		final int winWidth = AppUtils.getScreenWidth(this);
		Animation amLeft = new TranslateAnimation(0, -winWidth / 2, 0, 0);
		amLeft.setDuration(1100);
		Animation amRight = new TranslateAnimation(0, winWidth / 2, 0, 0);
		amRight.setDuration(1100);
		amRight.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding layoutFlash here is also what stops the fallback below from calling
				// openInit again.
				layoutFlash.setVisibility(View.GONE);
				openInit();
			}
		});

		flash_tv_bottom.setVisibility(View.GONE);

		imageview1.setAnimation(amLeft);
		imageview2.setAnimation(amRight);

		amLeft.start();
		amRight.start();

		// 动画回调未触发时的兜底
		uiHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// 1300 ms is 200 ms past the slide. If onAnimationEnd already ran, layoutFlash is
				// GONE and this does nothing; openInited also stops a second scheduling.
				if (layoutFlash.getVisibility() != View.GONE) {
					layoutFlash.setVisibility(View.GONE);
					openInit();
				}
			}
		}, 1300);
	}

	/**
	 * Looks up the splash views and tries the stored splash image, falling back to the two
	 * built-in half images when showFlashScreen returns false. Returns true only once layoutFlash
	 * is visible; init uses that to choose between showing the open control and starting at once.
	 */
	private boolean initSplashView() {
		boolean ret = false;
		layoutFlash = (FrameLayout) findViewById(R.id.flash);
		imageview1 = (ImageView) findViewById(R.id.imageView1);
		imageview2 = (ImageView) findViewById(R.id.imageView2);
		flash_tv_bottom = (TextView) findViewById(R.id.flash_tv_bottom);
		// A missing or unreadable file gives a null bitmap here, which showFlashScreen turns into
		// false.
		Bitmap bitmap = ImageUtils.createBitmap(AppUtils.getFlashScreenPath());
		boolean showed = showFlashScreen(bitmap,
				AppUtils.getFlashScreenMottoContent());
		try {
			if (!showed) {
				imageview1.setBackgroundResource(R.drawable.flash_left);
				imageview2.setBackgroundResource(R.drawable.flash_right);
			}
			layoutFlash.setVisibility(View.VISIBLE);
			ret = true;
		} catch (Throwable t) {
		}
		return ret;
	}

	/**
	 * Stretches the image to exactly the screen size, with x and y scaled independently so aspect
	 * ratio is not kept, then cuts it into left and right halves for the two panels. A 540×960
	 * image on a 1080×1920 screen scales by 2.0 on both axes, and each half is 540×1920. With an
	 * odd width such as 1081 both halves are 540 px wide. Null input or any Throwable while
	 * building the bitmaps returns false.
	 */
	private boolean showFlashScreen(Bitmap bitmapOrg, String content) {
		boolean ret = false;
		if (bitmapOrg != null) {
			final int winWidth = AppUtils.getScreenWidth(this);
			final int winHeight = AppUtils.getScreenHeight(this);
			int imgWidth = bitmapOrg.getWidth();
			int imgHeight = bitmapOrg.getHeight();
			// 计算缩放比例
			float scaleWidth = (float) winWidth / imgWidth;
			float scaleHeight = (float) winHeight / imgHeight;
			// 取得想要缩放的matrix参数
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			// 得到新的图片
			try {
				Bitmap bitmapFull = Bitmap.createBitmap(bitmapOrg, 0, 0,
						imgWidth, imgHeight, matrix, true);
				Bitmap bitmapLeft = Bitmap.createBitmap(bitmapFull, 0, 0,
						winWidth / 2, winHeight);
				Bitmap bitmapRight = Bitmap.createBitmap(bitmapFull, winWidth / 2,
						0, winWidth / 2, winHeight);
				@SuppressWarnings("deprecation")
				BitmapDrawable bitmapDrawableLeft = new BitmapDrawable(bitmapLeft);
				@SuppressWarnings("deprecation")
				BitmapDrawable bitmapDrawableRight = new BitmapDrawable(
						bitmapRight);
				imageview1.setBackgroundDrawable(bitmapDrawableLeft);
				imageview2.setBackgroundDrawable(bitmapDrawableRight);
				// The intermediate full-size bitmap and the source are freed once the halves are
				// set on the panels.
				if (!bitmapFull.isRecycled()) {
					bitmapFull.recycle();
				}
				if (!bitmapOrg.isRecycled()) {
					bitmapOrg.recycle();
				}
				flash_tv_bottom.setVisibility(View.GONE);
				if (content != null) {
					// Line breaks are removed so the motto shows on one line. A null motto leaves
					// the bottom text hidden.
					String s = content.replaceAll("\n", "").replaceAll("\r", "");
					flash_tv_bottom.setVisibility(View.VISIBLE);
					flash_tv_bottom.setText(s);
				}
				ret = true;
			} catch (Throwable t) {
			}
		}
		return ret;
	}

	/**
	 * Dismisses only a showing dialog while the activity is not finishing; anything dismiss throws
	 * is swallowed.
	 */
	private void hideWaitDlg() {
		if (wait_dialog != null && wait_dialog.isShowing()) {
			if (!isFinishing()) {
				try {
					wait_dialog.dismiss();
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * Reuses one dialog instance. The custom layout is set on the window after show(), replacing
	 * the default dialog content, and the tip text is set on every call.
	 */
	private void showWaitDlg(String tip) {
		if (wait_dialog == null) {
			wait_dialog = new AlertDialog.Builder(mContext).create();
		}
		wait_dialog.show();
		wait_dialog.setCanceledOnTouchOutside(false);

		Window window = wait_dialog.getWindow();
		window.setContentView(R.layout.toast_login_style);
		TextView tip_tv = (TextView) window.findViewById(R.id.tv_tip);
		tip_tv.setText(tip);
	}

	/**
	 * Builds the splash (only when launchSplashStyle is 1), the bottom bar and the shelf tab, then
	 * registers for the login and shelf open/close broadcasts. Start-up then waits for the open
	 * control if the splash is up, or goes straight to openInit. onDestroy unregisters the
	 * receiver.
	 */
	private void init() {
		boolean showSplashSuc = false;
		if (YueApplication.launchSplashStyle == 1) {
			showSplashSuc = initSplashView();
		}
		layout_main_root = (FrameLayout) findViewById(R.id.layout_main_root);
		layout_contain = (RelativeLayout) findViewById(R.id.bookshelf_container);
		content_iv = (ImageView) findViewById(R.id.content_iv);
		cover_iv = (ImageView) findViewById(R.id.cover_iv);

		InitBottomTab();
		InitShelf();

		// 注册页面切换广播
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("com.action.logined.broadcast");
		intentfilter.addAction("com.shelf.action.page.open_close");
		pageReciver = new MyMainBroadcastReciver();
		registerReceiver(pageReciver, intentfilter);

		initShucheng = false;
		iniShuyou = false;
		initSetting = false;

		// A failed splash must not leave the screen waiting for an open control that was never
		// added.
		if (showSplashSuc) { //闪屏显示成功
			initOpenBtn();
		} else {
			openInit();
		}
	}

	/**
	 * Both the animation end and its fallback timer can reach openInit; this keeps delayInit
	 * scheduled once.
	 */
	private boolean openInited = false;

	/**
	 * Schedules delayInit 1000 ms later, at most once per activity.
	 */
	private void openInit() {
		if (!openInited) {
			openInited = true;
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					delayInit();
				}
			}, 1000);
		}
	}

	/**
	 * Sets the result listener before requesting both ad spaces. Only a success for
	 * MainFullAd_OPEN shows anything: which 2 adds an ad view inside layout_main_root, while 3 and
	 * 4 call the same full-screen method with 0 and 1. Failures and answers for the close space
	 * are ignored here.
	 */
	private void getFullAdVisible() {
		MyAdManager adManager = MyAdManager.getInstance();
		adManager
				.setAdResultListener(new MyAdManager.AdResultListener() {

					@Override
					public void onSuccess(String spaceId, int which) {
						if (spaceId.equals(MainFullAd_OPEN)) {
							if (which == 2) {
								FullAdView.showAdwoView(Main.this, layout_main_root);
							} else if (which == 3) {
								FullAdView.showGDTAd(Main.this, 0);
							} else if (which == 4) {
								FullAdView.showGDTAd(Main.this, 1);
							}
						}
					}

					@Override
					public void onFailed(String spaceId, int errorCode) {
					}
				});
		adManager.requestAdWhich(MainFullAd_OPEN);
		adManager.requestAdWhich(MainFullAd_CLOSE);
	}

	/**
	 * Hides the cover-animation container and broadcasts the shelf update action with which = 0.
	 */
	private void sendClosePageBroadcast() {
		layout_contain.setVisibility(View.INVISIBLE);
		Intent intent = new Intent();
		intent.setAction("com.shelf.action.update.broadcast");
		intent.putExtra("which", 0);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Also read by onBackPressed: with the splash style, the quit dialog is offered only once this
	 * is true.
	 */
	private boolean delayInit = false;

	/**
	 * Runs once. It starts application, login and splash-data helpers, builds the messages tab
	 * through InitShuyou before that tab is opened, and then posts the timed checks. When
	 * TextUpdateManager.update returns false, an automatic update check follows at 8 s; on
	 * launches after the first, the full-screen ad is also queued at 5 s and the notice fetch at
	 * 10 s. The storage check is queued at 15 s in both cases.
	 */
	private void delayInit() {
		if (!delayInit) {
			delayInit = true;
			YueApplication.delayInit();
			QQLoginManager.check();
			WBLoginManager.checkToken();
			SplashManager.getSplashScreenData();// 获取闪屏的数据
			MtaReporter.init(mContext);

			InitShuyou();

			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					boolean ret = TextUpdateManager.update(Main.this);
					if (!ret) {
						Message msg = uiHandler.obtainMessage(MainMessageInfo.UPDATE_CHECK);
						msg.arg1 = 1;
						uiHandler.sendMessageDelayed(msg, 8000);

						if (!AppUtils.isFirstLaunch(mContext)) {
							uiHandler.sendEmptyMessageDelayed(MainMessageInfo.GET_FULL_AD_VISIBLE, 5000);
							uiHandler.sendEmptyMessageDelayed(MainMessageInfo.GET_NOTIFICATION, 10000);
						}
					}
					// Set after isFirstLaunch was read, so the very first launch skips the ad and
					// notice and later launches get them.
					AppUtils.setAppLaunched(mContext);

					uiHandler.sendEmptyMessageDelayed(MainMessageInfo.EXTERNAL_MEMORY_CHECK, 15000);
				}
			});
		}
	}

	/**
	 * Resolves img src values written as decimal drawable ids and scales them to two thirds of
	 * intrinsic size; a 48×48 drawable gets 32×32 bounds. A src that is not a number makes
	 * parseInt throw NumberFormatException. setUnContactViewVisible passes it to Html.fromHtml.
	 */
	Html.ImageGetter imageGetter = new Html.ImageGetter() {
		/*
		 * 根据id从资源文件中获取图片对象
		 */

		@SuppressWarnings("deprecation")
		@Override
		public Drawable getDrawable(String source) {
			Drawable d = null;
			if (source == null) {
				d = null;
			} else {

				int id = Integer.parseInt(source);
				d = getResources().getDrawable(id);
				if (d == null) {
					d = null;
				} else {
					d.setBounds(0, 0, d.getIntrinsicWidth() * 2 / 3,
							d.getIntrinsicHeight() * 2 / 3);
				}
			}
			return d;
		}
	};

	/**
	 * Same lookup as imageGetter but at half size, so a 48×48 drawable gets 24×24 bounds.
	 */
	Html.ImageGetter halfImageGetter = new Html.ImageGetter() {

		@SuppressWarnings("deprecation")
		@Override
		public Drawable getDrawable(String source) {
			Drawable d = null;
			if (source == null) {
				d = null;
			} else {

				int id = Integer.parseInt(source);
				d = getResources().getDrawable(id);
				if (d == null) {
					d = null;
				} else {
					d.setBounds(0, 0, d.getIntrinsicWidth() / 2,
							d.getIntrinsicHeight() / 2);
				}
			}
			return d;
		}
	};

	/**
	 * Finds the four tab frames, containers and icons, routes all four containers to one click
	 * listener, and places the static marker tagged "first" inside the starting tab.
	 */
	private void InitBottomTab() {     
		framelayout1 = (FrameLayout) findViewById(R.id.frame_shujia);
		framelayout2 = (FrameLayout) findViewById(R.id.frame_shucheng);
		framelayout3 = (FrameLayout) findViewById(R.id.frame_shuyou);
		framelayout4 = (FrameLayout) findViewById(R.id.frame_set);

		layout_main_bottom = (RelativeLayout) findViewById(R.id.layout_main_bottom);

		layout_bottom_tab1 = (RelativeLayout) findViewById(R.id.layout_bottom_tab1);
		layout_bottom_tab2 = (RelativeLayout) findViewById(R.id.layout_bottom_tab2);
		layout_bottom_tab3 = (RelativeLayout) findViewById(R.id.layout_bottom_tab3);
		layout_bottom_tab4 = (RelativeLayout) findViewById(R.id.layout_bottom_tab4);

		iv_bottom_tab1 = (ImageView) findViewById(R.id.iv_bottom_tab1);
		iv_bottom_tab2 = (ImageView) findViewById(R.id.iv_bottom_tab2);
		iv_bottom_tab3 = (ImageView) findViewById(R.id.iv_bottom_tab3);
		iv_bottom_tab4 = (ImageView) findViewById(R.id.iv_bottom_tab4);

		layout_bottom_tab1.setOnClickListener(onBottomTabClickListener);
		layout_bottom_tab2.setOnClickListener(onBottomTabClickListener);
		layout_bottom_tab3.setOnClickListener(onBottomTabClickListener);
		layout_bottom_tab4.setOnClickListener(onBottomTabClickListener);

		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		rl.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_BOTTOM);

		// 选中标记先放在当前tab内，首次点击时再换成可移动的标记
		ImageView first = new ImageView(this);
		first.setTag("first");
		first.setImageResource(R.drawable.bottombar_select);
		// Turns the 1-based start index into the icon's view id and marks that tab selected. An
		// index outside 1 to 4 adds no marker, and ReplaceBottom then has nothing to swap.
		switch (current_bottom_frame) {
		case 1:
			layout_bottom_tab1.addView(first, rl);
			layout_bottom_tab1.setSelected(true);
			current_bottom_frame = R.id.iv_bottom_tab1;
			break;
		case 2:
			layout_bottom_tab2.addView(first, rl);
			layout_bottom_tab2.setSelected(true);
			current_bottom_frame = R.id.iv_bottom_tab2;
			break;
		case 3:
			layout_bottom_tab3.addView(first, rl);
			layout_bottom_tab3.setSelected(true);
			current_bottom_frame = R.id.iv_bottom_tab3;
			break;
		case 4:
			layout_bottom_tab4.addView(first, rl);
			layout_bottom_tab4.setSelected(true);
			current_bottom_frame = R.id.iv_bottom_tab4;
			break;
		default:
			break;
		}
	}

	/**
	 * The swap to a movable marker needs real view sizes, so it waits for the first tab click,
	 * after layout.
	 */
	private boolean bottomMarkerAdded = false;
	/**
	 * Handles all four bottom tabs. The target x is the icon's center in layout_main_bottom
	 * coordinates minus half the marker width. The translation is measured from firstLeft_bottom,
	 * where the moving marker view sits, and starts at startLeft_bottom; fillAfter keeps it at its
	 * end. For marker width 60, container left 270, icon left 40 and icon width 80: tabLeft = 350
	 * and endLeft = 320, and with firstLeft_bottom 30 the marker slides to offset 290.
	 */
	private View.OnClickListener onBottomTabClickListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {
			if (!bottomMarkerAdded) {
				ReplaceBottom();
				bottomMarkerAdded = true;
			}

			ImageView bottom_select = (ImageView) layout_main_bottom
					.findViewWithTag("move");
			int endLeft = 0;
			boolean run = false;
			switch (v.getId()) {
			case R.id.layout_bottom_tab1:
				if (current_bottom_frame != R.id.layout_main_bottom) {

					int tabLeft = ((RelativeLayout) iv_bottom_tab1.getParent())
							.getLeft()
							+ iv_bottom_tab1.getLeft()
							+ iv_bottom_tab1.getWidth() / 2;
					endLeft = tabLeft - select_width_bottom / 2;
					current_bottom_frame = R.id.iv_bottom_tab1;
					run = true;
				}
				break;
			case R.id.layout_bottom_tab2:
				if (current_bottom_frame != R.id.iv_bottom_tab2) {
					int tabLeft = ((RelativeLayout) iv_bottom_tab2.getParent())
							.getLeft()
							+ iv_bottom_tab2.getLeft()
							+ iv_bottom_tab2.getWidth() / 2;
					endLeft = tabLeft - select_width_bottom / 2;
					current_bottom_frame = R.id.iv_bottom_tab2;
					run = true;
				}
				break;
			case R.id.layout_bottom_tab3:
				if (current_bottom_frame != R.id.iv_bottom_tab3) {
					int tabLeft = ((RelativeLayout) iv_bottom_tab3.getParent())
							.getLeft()
							+ iv_bottom_tab3.getLeft()
							+ iv_bottom_tab3.getWidth() / 2;
					endLeft = tabLeft - select_width_bottom / 2;
					current_bottom_frame = R.id.iv_bottom_tab3;
					// A second tap on the messages tab scrolls the contact list back to the top
					// instead of moving the marker.
					run = true;
				} else {
					if (lastContactView != null) {
						lastContactView.setSelection(0);
					}
				}
				break;
			case R.id.layout_bottom_tab4:
				if (current_bottom_frame != R.id.iv_bottom_tab4) {
					int tabLeft = ((RelativeLayout) iv_bottom_tab4.getParent())
							.getLeft()
							+ iv_bottom_tab4.getLeft()
							+ iv_bottom_tab4.getWidth() / 2;
					endLeft = tabLeft - select_width_bottom / 2;
					current_bottom_frame = R.id.iv_bottom_tab4;
					run = true;
				}
				break;
			}

			if (run) {
				TranslateAnimation animation = new TranslateAnimation(
						startLeft_bottom, endLeft - firstLeft_bottom, 0, 0);
				startLeft_bottom = endLeft - firstLeft_bottom;
				animation.setDuration(150);
				animation.setFillAfter(true);
				bottom_select.bringToFront();
				bottom_select.startAnimation(animation);
			}

			// Every tab is reset to unselected and hidden, then only the clicked one is shown. All
			// frames stay attached, so each tab keeps its content between visits.
			RestorePreLayout();
			switch (v.getId()) {
			case R.id.layout_bottom_tab1:
				layout_bottom_tab1.setSelected(true);
				iv_bottom_tab1.setImageResource(R.drawable.ic_level_shelf_selcted);
				framelayout1.setVisibility(View.VISIBLE);

				break;
			case R.id.layout_bottom_tab2:
				layout_bottom_tab2.setSelected(true);
				iv_bottom_tab2.setImageResource(R.drawable.ic_level_yuexin_selected);
				framelayout2.setVisibility(View.VISIBLE);

				// Posted so the bookstore is built after this click returns. InitShuchengUI builds
				// it only on the first visit, while the recommend data load runs on every visit.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						InitShuchengUI();
						loadBookStoreData();
					}
				});
				break;
			case R.id.layout_bottom_tab3:
				layout_bottom_tab3.setSelected(true);
				iv_bottom_tab3.setImageResource(R.drawable.ic_level_account_selected);
				layout_bottom_tab3.removeView(mesTip_iv);
				framelayout3.setVisibility(View.VISIBLE);
				InitShuyou();
				// Find data is refreshed only when arriving from another tab, not on a repeat tap.
				if (run) {
					updateFindData();
				}
				break;
			case R.id.layout_bottom_tab4:
				layout_bottom_tab4.setSelected(true);
				iv_bottom_tab4.setImageResource(R.drawable.ic_level_setting_selected);
				framelayout4.setVisibility(View.VISIBLE);
				InitSet();

				break;
			}
		}
	};

	/**
	 * Clears selection, normal icons and visibility on all four tabs, so the caller only has to
	 * set up the chosen one.
	 */
	private void RestorePreLayout() {
		layout_bottom_tab1.setSelected(false);
		layout_bottom_tab2.setSelected(false);
		layout_bottom_tab3.setSelected(false);
		layout_bottom_tab4.setSelected(false);
		iv_bottom_tab1.setImageResource(R.drawable.ic_level_shelf_normal);
		iv_bottom_tab2.setImageResource(R.drawable.ic_level_yuexin_normal);
		iv_bottom_tab3.setImageResource(R.drawable.ic_level_account_normal);
		iv_bottom_tab4.setImageResource(R.drawable.ic_level_setting_normal);
		framelayout1.setVisibility(View.INVISIBLE);
		framelayout2.setVisibility(View.INVISIBLE);
		framelayout3.setVisibility(View.INVISIBLE);
		framelayout4.setVisibility(View.INVISIBLE);
	}

	/**
	 * Picks the tab holding the "first" marker from current_bottom_frame. It must run before the
	 * first animation, because the click handler looks up the "move" view that changeBottom
	 * creates.
	 */
	private void ReplaceBottom() {
		switch (current_bottom_frame) {
		case R.id.iv_bottom_tab1:
			changeBottom(layout_bottom_tab1);
			break;
		case R.id.iv_bottom_tab2:
			changeBottom(layout_bottom_tab2);
			break;
		case R.id.iv_bottom_tab3:
			changeBottom(layout_bottom_tab3);
			break;
		case R.id.iv_bottom_tab4:
			changeBottom(layout_bottom_tab4);
			break;
		}
	}

	private int firstLeft_bottom;

	/**
	 * Replaces the in-tab marker with a same-size ImageView tagged "move" added to
	 * layout_main_bottom at the same place, converting its position by adding the tab container's
	 * left and top. firstLeft_bottom records that x as the base for every later translation
	 * offset. Sizes are read from the laid-out view, which is why the swap happens on a click.
	 */
	private void changeBottom(RelativeLayout relativeLayout) {
		ImageView old = (ImageView) relativeLayout.findViewWithTag("first");
		select_width_bottom = old.getWidth();
		select_height_bottom = old.getHeight();
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				select_width_bottom, select_height_bottom);
		int left = old.getLeft();
		rl.leftMargin = ((RelativeLayout) old.getParent()).getLeft() + left;
		int top = old.getTop();
		rl.topMargin = ((RelativeLayout) old.getParent()).getTop() + top;
		left = old.getLeft();
		firstLeft_bottom = ((RelativeLayout) old.getParent()).getLeft() + left;
		ImageView iv = new ImageView(this);
		iv.setTag("move");
		iv.setImageResource(R.drawable.bottombar_select);
		layout_main_bottom.addView(iv, rl);
		relativeLayout.removeView(old);
	}

	/**
	 * The shelf is the only tab built directly in init. Its add-book action simulates a bookstore
	 * tab click, which also builds the bookstore on first use.
	 */
	private void InitShelf() {
		shelfView = new ShelfView(this);
		framelayout1.addView(shelfView.getView());
		shelfView.setAddBookClickListener(new ShelfView.AddBookClickListener() {

			@Override
			public void click() {
				if (layout_bottom_tab2 != null) {
					layout_bottom_tab2.performClick();
				}
			}
		});
	}

	/**
	 * Builds the bookstore tab once: a pager over four page views, a top tab row mirroring it, and
	 * search and find-book buttons that open other activities. Swipes reach ChangeTab to move the
	 * top marker; taps move it and call setCurrentItem. Either way onPageSelected loads that
	 * page's data. The top marker uses the same first/move swap as the bottom bar, driven by
	 * current.
	 */
	private void InitShuchengUI() {
		if (!initShucheng) {
			initShucheng = true;

			// The ad manager load starts 1 s after the first bookstore visit.
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					AdwoFocusAdManager.getInstance().load(mContext);
				}
			}, 1000);

			viewPager = new CusViewPager(mContext);
			LayoutParams vlp = new LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			viewPager.setLayoutParams(vlp);
			recommendView = new RecommendView(mContext);
			recommendView.setMoreListener(new RecommendView.MoreListener() {
				@Override
				public void more() {
					uiHandler.sendEmptyMessage(MainMessageInfo.RECOMMEND_MORE_CLICK);
				}
			});
			rankView = new RankView(mContext);
			lastBookView = new LastBookView(mContext);
			allCategoryView = new AllCategoryView(mContext);

			// The add order fixes pager positions 0 to 3 used by the tab handlers and
			// onPageSelected.
			pageViews.add(recommendView.GetView());
			pageViews.add(lastBookView.GetView());
			pageViews.add(rankView.GetView());
			pageViews.add(allCategoryView.GetView());
			viewPager.setAdapter(new PageViewsAdapter());
			viewPager.clearAnimation();
			viewPager.setOnPageChangeListener(new OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					ChangeTab(position);
					viewPager.clearFocus();
					if (position == 0) {
						recommendView.initData();
						recommendView.GetView().requestFocus();
					} else if (position == 1) {
						lastBookView.initData();
						lastBookView.GetView().requestFocus();
					} else if (position == 2) {
						rankView.initData();
						rankView.GetView().requestFocus();
					} else if (position == 3) {
						allCategoryView.initData();
						allCategoryView.GetView().requestFocus();
					}
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});

			View shuView = getLayoutInflater()
					.inflate(R.layout.page_shucheng, null);
			framelayout2.addView(shuView);

			LinearLayout layout = (LinearLayout) shuView
					.findViewById(R.id.layout_bookstore);
			layout.addView(viewPager);

			layout_bookstore_root = (RelativeLayout) shuView
					.findViewById(R.id.layout_bookstore_root);

			layout_bookstore_tab1 = (RelativeLayout) shuView
					.findViewById(R.id.layout_bookstore_tab1);
			layout_bookstore_tab2 = (RelativeLayout) shuView
					.findViewById(R.id.layout_bookstore_tab2);
			layout_bookstore_tab3 = (RelativeLayout) shuView
					.findViewById(R.id.layout_bookstore_tab3);
			layout_bookstore_tab4 = (RelativeLayout) shuView
					.findViewById(R.id.layout_bookstore_tab4);

			iv_bookstore_tab1 = (ImageView) shuView
					.findViewById(R.id.iv_bookstore_tab1);
			iv_bookstore_tab2 = (ImageView) shuView
					.findViewById(R.id.iv_bookstore_tab2);
			iv_bookstore_tab3 = (ImageView) shuView
					.findViewById(R.id.iv_bookstore_tab3);
			iv_bookstore_tab4 = (ImageView) shuView
					.findViewById(R.id.iv_bookstore_tab4);

			layout_bookstore_tab1.setOnClickListener(onShuchengClickListener);
			layout_bookstore_tab2.setOnClickListener(onShuchengClickListener);
			layout_bookstore_tab3.setOnClickListener(onShuchengClickListener);
			layout_bookstore_tab4.setOnClickListener(onShuchengClickListener);

			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			rl.addRule(RelativeLayout.CENTER_IN_PARENT);

			first = new ImageView(this);
			first.setTag("first");
			first.setImageResource(R.drawable.topbar_select);
			// Turns the 1-based start index into the top icon's view id, the form that
			// onShuchengClickListener and ChangeTab compare against.
			switch (current) {
			case 1:
				layout_bookstore_tab1.addView(first, rl);
				current = R.id.iv_bookstore_tab1;
				break;
			case 2:
				layout_bookstore_tab2.addView(first, rl);
				current = R.id.iv_bookstore_tab2;
				break;
			case 3:
				layout_bookstore_tab3.addView(first, rl);
				current = R.id.iv_bookstore_tab3;
				break;
			case 4:
				layout_bookstore_tab4.addView(first, rl);
				current = R.id.iv_bookstore_tab4;
				break;
			default:
				break;
			}

			// The field is cleared here; changeTop finds the marker again by its "first" tag.
			first = null;
			LinearLayout layout_title_bar = (LinearLayout) shuView
					.findViewById(R.id.title_bar);

			Button btn_search = (Button) layout_title_bar
					.findViewById(R.id.btn_search);
			btn_search.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mContext, BookSearch.class);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}
			});

			Button btn_leave_message = (Button) layout_title_bar
					.findViewById(R.id.btn_leave_message);
			btn_leave_message.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mContext, FindBook.class);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}
			});
		}
	}

	/**
	 * Serves the prebuilt pageViews. The page view itself is the key returned by instantiateItem,
	 * so isViewFromObject is an identity check, and destroyItem removes the same view object that
	 * instantiateItem added.
	 */
	class PageViewsAdapter extends PagerAdapter {
		public int getCount() {
			return pageViews.size();
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}
	}

	/**
	 * x of the moving top marker in layout_bookstore_root, the base for the top offsets as
	 * firstLeft_bottom is for the bottom bar.
	 */
	private int firstLeft;

	/**
	 * Top-bar counterpart of ReplaceBottom: finds the tab holding the "first" marker from current.
	 */
	private void replace() {
		switch (current) {
		case R.id.iv_bookstore_tab1:
			changeTop(layout_bookstore_tab1);
			break;
		case R.id.iv_bookstore_tab2:
			changeTop(layout_bookstore_tab2);
			break;
		case R.id.iv_bookstore_tab3:
			changeTop(layout_bookstore_tab3);
			break;
		case R.id.iv_bookstore_tab4:
			changeTop(layout_bookstore_tab4);
			break;
		}
	}

	/**
	 * Swaps the in-tab top marker for a "move" copy in layout_bookstore_root, as changeBottom does
	 * for the bottom bar, and records firstLeft.
	 */
	private void changeTop(RelativeLayout relativeLayout) {
		ImageView old = (ImageView) relativeLayout.findViewWithTag("first");
		select_width = old.getWidth();
		select_height = old.getHeight();
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				select_width, select_height);
		int left = old.getLeft();
		rl.leftMargin = ((RelativeLayout) old.getParent()).getLeft() + left;
		int top = old.getTop();
		rl.topMargin = ((RelativeLayout) old.getParent()).getTop() + top;
		left = old.getLeft();
		firstLeft = ((RelativeLayout) old.getParent()).getLeft() + left;
		ImageView iv = new ImageView(this);
		iv.setTag("move");
		iv.setImageResource(R.drawable.topbar_select);
		layout_bookstore_root.addView(iv, rl);
		relativeLayout.removeView(old);
	}

	private int select_width;
	private int select_height;
	private int startLeft;

	/**
	 * Moves the top marker over 400 ms and then switches the pager page; a tap on the current tab
	 * does neither. current is set before setCurrentItem, so the onPageSelected callback that
	 * follows reaches ChangeTab with current already matching and no second animation runs.
	 */
	private View.OnClickListener onShuchengClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!topMarkerAdded) {
				replace();
				topMarkerAdded = true;
			}

			ImageView top_select = (ImageView) layout_bookstore_root
					.findViewWithTag("move");
			int endLeft = 0;
			boolean run = false;
			switch (v.getId()) {
			case R.id.layout_bookstore_tab1:
				if (current != R.id.iv_bookstore_tab1) {
					int tabLeft = ((RelativeLayout) iv_bookstore_tab1
							.getParent()).getLeft()
							+ iv_bookstore_tab1.getLeft()
							+ iv_bookstore_tab1.getWidth() / 2;
					endLeft = tabLeft - select_width / 2;
					current = R.id.iv_bookstore_tab1;
					run = true;
				}
				break;
			case R.id.layout_bookstore_tab2:
				if (current != R.id.iv_bookstore_tab2) {
					int tabLeft = ((RelativeLayout) iv_bookstore_tab2
							.getParent()).getLeft()
							+ iv_bookstore_tab2.getLeft()
							+ iv_bookstore_tab2.getWidth() / 2;
					endLeft = tabLeft - select_width / 2;
					current = R.id.iv_bookstore_tab2;
					run = true;
				}
				break;
			case R.id.layout_bookstore_tab3:
				if (current != R.id.iv_bookstore_tab3) {
					int tabLeft = ((RelativeLayout) iv_bookstore_tab3
							.getParent()).getLeft()
							+ iv_bookstore_tab3.getLeft()
							+ iv_bookstore_tab3.getWidth() / 2;
					endLeft = tabLeft - select_width / 2;
					current = R.id.iv_bookstore_tab3;
					run = true;
				}
				break;
			case R.id.layout_bookstore_tab4:
				if (current != R.id.iv_bookstore_tab4) {
					int tabLeft = ((RelativeLayout) iv_bookstore_tab4
							.getParent()).getLeft()
							+ iv_bookstore_tab4.getLeft()
							+ iv_bookstore_tab4.getWidth() / 2;
					endLeft = tabLeft - select_width / 2;
					current = R.id.iv_bookstore_tab4;
					run = true;
				}
				break;
			}
			if (run) {
				TranslateAnimation animation = new TranslateAnimation(startLeft,
						endLeft - firstLeft, 0, 0);
				startLeft = endLeft - firstLeft;
				animation.setDuration(400);
				animation.setFillAfter(true);
				top_select.bringToFront();
				top_select.startAnimation(animation);
				switch (v.getId()) {
				case R.id.layout_bookstore_tab1:
					viewPager.setCurrentItem(0, true);
					break;
				case R.id.layout_bookstore_tab2:
					viewPager.setCurrentItem(1, true);
					break;
				case R.id.layout_bookstore_tab3:
					viewPager.setCurrentItem(2, true);
					break;
				case R.id.layout_bookstore_tab4:
					viewPager.setCurrentItem(3, true);
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Shared by the tap handler and ChangeTab, so whichever runs first does the swap.
	 */
	private boolean topMarkerAdded = false;

	/**
	 * Moves the top marker to the given position without changing the page. The throwaway View
	 * only carries the id into the switch. For position outside 0 to 3 it keeps no id and nothing
	 * happens.
	 */
	private void ChangeTab(int position) {
		if (!topMarkerAdded) {
			replace();
			topMarkerAdded = true;
		}
		ImageView top_select = (ImageView) layout_bookstore_root
				.findViewWithTag("move");
		int endLeft = 0;
		boolean run = false;
		View v = new View(mContext);
		if (position == 0) {
			v.setId(R.id.iv_bookstore_tab1);
		} else if (position == 1) {
			v.setId(R.id.iv_bookstore_tab2);
		} else if (position == 2) {
			v.setId(R.id.iv_bookstore_tab3);
		} else if (position == 3) {
			v.setId(R.id.iv_bookstore_tab4);
		}
		switch (v.getId()) {
		case R.id.iv_bookstore_tab1:
			if (current != R.id.iv_bookstore_tab1) {
				int tabLeft = ((RelativeLayout) iv_bookstore_tab1.getParent())
						.getLeft()
						+ iv_bookstore_tab1.getLeft()
						+ iv_bookstore_tab1.getWidth() / 2;
				endLeft = tabLeft - select_width / 2;
				current = R.id.iv_bookstore_tab1;
				run = true;
			}
			break;
		case R.id.iv_bookstore_tab2:
			if (current != R.id.iv_bookstore_tab2) {
				int tabLeft = ((RelativeLayout) iv_bookstore_tab2.getParent())
						.getLeft()
						+ iv_bookstore_tab2.getLeft()
						+ iv_bookstore_tab2.getWidth() / 2;
				endLeft = tabLeft - select_width / 2;
				current = R.id.iv_bookstore_tab2;
				run = true;
			}
			break;
		case R.id.iv_bookstore_tab3:
			if (current != R.id.iv_bookstore_tab3) {
				int tabLeft = ((RelativeLayout) iv_bookstore_tab3.getParent())
						.getLeft()
						+ iv_bookstore_tab3.getLeft()
						+ iv_bookstore_tab3.getWidth() / 2;
				endLeft = tabLeft - select_width / 2;
				current = R.id.iv_bookstore_tab3;
				run = true;
			}
			break;
		case R.id.iv_bookstore_tab4:
			if (current != R.id.iv_bookstore_tab4) {
				int tabLeft = ((RelativeLayout) iv_bookstore_tab4.getParent())
						.getLeft()
						+ iv_bookstore_tab4.getLeft()
						+ iv_bookstore_tab4.getWidth() / 2;
				endLeft = tabLeft - select_width / 2;
				current = R.id.iv_bookstore_tab4;
				run = true;
			}
			break;
		}
		// Same offset arithmetic as the tap handler, but without changing the pager page, since
		// the pager already moved.
		if (run) {
			TranslateAnimation animation = new TranslateAnimation(startLeft,
					endLeft - firstLeft, 0, 0);
			startLeft = endLeft - firstLeft;
			animation.setDuration(400);
			animation.setFillAfter(true);
			top_select.bringToFront();
			top_select.startAnimation(animation);
		}
	}

	/**
	 * Only the recommend page is loaded on a tab visit; the other pages load when selected in the
	 * pager.
	 */
	private void loadBookStoreData() {
		recommendView.initData();
	}

	/**
	 * Reached from the recommend page's more link through RECOMMEND_MORE_CLICK. It taps the third
	 * top tab, pager position 2, and then calls ShowRight on that page.
	 */
	private void recommendMoreClick() {
		layout_bookstore_tab3.performClick();
		rankView.ShowRight();
	}

	/**
	 * Builds the messages tab once; delayInit calls it eagerly. It inflates the page and a list
	 * header holding the new-thing and friend rows, the two fixed-account rows with unread badges
	 * and the empty-contacts hint. The header goes into the pull-to-refresh list. It then starts
	 * the fixed-account profile load, takes the logged-in or logged-out path through the two
	 * handlers, reports launch, and registers the circle and chat callbacks.
	 */
	private void InitShuyou() {
		if (!iniShuyou) {
			iniShuyou = true;
			contact_list = new ArrayList<ContactItem>();
			contact_list_temp = new ArrayList<ContactItem>();
			// Sound setting copied into Config before any chat callbacks are registered below.
			Config.mes_voice = AppUtils.getMesSound();

			View MesView = getLayoutInflater().inflate(R.layout.page_shuyou,
					null);
			framelayout3.addView(MesView);

			View headerView = getLayoutInflater().inflate(
					R.layout.layout_shuyou_header, null);

			new_thing_tip_iv = (ImageView) headerView
					.findViewById(R.id.new_thing_tip_iv);
			newThingTipsTv = (EmoticonTextView) headerView
					.findViewById(R.id.new_thing_tips_tv);
			newThingTipsTv.setMovementMethod(null);
			newthing_msg_count_tv = (TextView) headerView
					.findViewById(R.id.new_thing_msg_count);
			friendTipsTv = (EmoticonTextView) headerView
					.findViewById(R.id.friend_tips_tv);
			friendTipsTv.setDensity(0.60f);
			friendTipsTv.setText(getResources()
					.getString(R.string.find_frind_tips));
			friendTipsTv.setMovementMethod(null);

			layout_bage_unread = (LinearLayout) headerView
					.findViewById(R.id.layout_bage_unread);
			layout_bamei_unread = (LinearLayout) headerView
					.findViewById(R.id.layout_bamei_unread);
			avatar_bage_iv2 = (ImageView) headerView
					.findViewById(R.id.iv_bage_avatar2);
			avatar_bamei_iv2 = (ImageView) headerView
					.findViewById(R.id.iv_bamei_avatar2);
			name_bage_tv2 = (TextView) headerView.findViewById(R.id.tv_bage_name2);
			name_bamei_tv2 = (TextView) headerView
					.findViewById(R.id.tv_bamei_name2);
			motto_bage_tv2 = (TextView) headerView
					.findViewById(R.id.tv_bage_motto2);
			motto_bamei_tv2 = (TextView) headerView
					.findViewById(R.id.tv_bamei_motto2);

			avatar_bage_iv2.setBackgroundResource(R.drawable.avatar_icon1);
			avatar_bamei_iv2.setBackgroundResource(R.drawable.avatar_icon2);

			layout_last_contact_title = (LinearLayout) headerView
					.findViewById(R.id.layout_last_contact_title);
			space_title_view = headerView.findViewById(R.id.space_title_view);

			PullToRefreshSimpleListView mPullToRefreshListView = (PullToRefreshSimpleListView) MesView
					.findViewById(R.id.last_contact_lv);
			lastContactView = mPullToRefreshListView.getRefreshableView();
			layout_un_contact = (LinearLayout) headerView
					.findViewById(R.id.layout_un_contact);
			un_contact_tv = (TextView) headerView.findViewById(R.id.un_contact_tips);
			btn_login_chat = (Button) headerView.findViewById(R.id.btn_login_chat);

			// Added as non-selectable, so item clicks and long clicks on it do not reach the
			// contact handlers.
			lastContactView.addHeaderView(headerView, null, false);

			GetBagemei();

			RelativeLayout layout_bage2 = (RelativeLayout) headerView
					.findViewById(R.id.layout_bage2);
			RelativeLayout layout_bamei2 = (RelativeLayout) headerView
					.findViewById(R.id.layout_bamei2);

			layout_bage2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ActionOfBageLayout();
				}
			});

			layout_bamei2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ActionOfBameiLayout();
				}
			});

			// 书友中的查找朋友按钮
			RelativeLayout btn_online_friend = (RelativeLayout) headerView
					.findViewById(R.id.layout_friend);
			btn_online_friend.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SwitchPage.gotoOnLineFriend(Main.this);
				}
			});

			RelativeLayout btn_newthing = (RelativeLayout) MesView
					.findViewById(R.id.layout_new_thing);
			btn_newthing.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SwitchPage.gotoNewThing(Main.this);
					setNewThingTiVisible(false);
					AppUtils.setNewThingTipVisible(false);
				}
			});

			// With no stored account, Config.readConfig runs before the login check below.
			if (TextUtils.isEmpty(AppUtils.getAccount())) {
				Config.readConfig();
			}

			// Both handlers are posted messages, so the tab finishes building before either login
			// path runs.
			if (AppUtils.isLogined()) {
				handler_logined.sendEmptyMessage(0);
			} else {
				handler_unlogin.sendEmptyMessage(0);
			}

			uiHandler.sendEmptyMessage(MainMessageInfo.LAUNCH_DATA_REPORT);
			// Network-failure toast shown for 1000 ms.
			HttpRequest.setNetExceptionListener(new NetExceptionListener() {
				@Override
				public void onShow() {
					MyToast.showToast(R.string.network_exception_tip, 1000);
				}
			});

			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateFindData();
				}
			}, 1000);

			// 初始化获取圈子回复数
			CircleMsgManager.getInstance().register(onMsgReceivedListener);
			// 设置来消息监听
			ChatMsgTask.getInstance().registerOnReceivedNewMsgListster(
					onReceivedNewMsgListener);

		}
	}

	/**
	 * Shows or hides the empty-contacts hint. Logged in, the button opens the online-friend page
	 * and its label is colored HTML ending in an inline smiley whose src is
	 * Config.smile_drawable_id[24], resolved by imageGetter. Logged out, it opens the login page.
	 * Each call sets a new click listener.
	 */
	private void setUnContactViewVisible(boolean visible) {
		if (visible) {
			layout_un_contact.setVisibility(View.VISIBLE);
			if (AppUtils.isLogined()) {
				un_contact_tv.setText(R.string.nopersonmes);

				int id = Config.smile_drawable_id[24];
				String str_text = "<font size=\"3\" color=\"red\">去</font>"
						+ "<font size=\"3\" color=\"green\"> 搭</font>"
						+ "<font size=\"3\" color=\"#912CEE\"> 讪   </font>"
						+ "<img src='" + id + "'/>";
				btn_login_chat.setText(Html.fromHtml(str_text, imageGetter, null));
				btn_login_chat.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Main.this, OnLineFriend.class);
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					}
				});
			} else {
				un_contact_tv.setText(R.string.login_to_find_surprise);
				btn_login_chat.setText(R.string.start_book_read);
				btn_login_chat.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						SwitchPage.goLoginActivity(Main.this);
					}
				});
			}
		} else {
			layout_un_contact.setVisibility(View.GONE);
		}
	}

	/**
	 * Toggles both the header dot and the dot on the messages tab together.
	 */
	private void setNewThingTiVisible(boolean visible) {
		ImageView tabMsgTips = (ImageView) findViewById(R.id.msg_tips_iv);
		if (visible) {
			new_thing_tip_iv.setVisibility(View.VISIBLE);
			tabMsgTips.setVisibility(View.VISIBLE);
		} else {
			new_thing_tip_iv.setVisibility(View.GONE);
			tabMsgTips.setVisibility(View.GONE);
		}
	}

	/**
	 * Fetches find data on a worker thread and applies it through handler_logined.post; a posted
	 * Runnable runs without handleMessage, so no login work happens. The new-thing dot appears
	 * when the server's max id differs from the stored one, and tip texts change only when
	 * non-empty. When logged in it also refreshes circle data. It then sets the chat unread
	 * listener before asking for a fresh count, so the answer reaches updateMsgCountTips.
	 */
	private void updateFindData() {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				final FindItem item = DataManager
						.getFindData(AppUtils.getAccount());
				if (item != null) {
					handler_logined.post(new Runnable() {

						@Override
						public void run() {
							String maxId = AppUtils.getNewThingMaxId();
							if (!maxId.equals(item.getMaxId() + "")) {
								setNewThingTiVisible(true);
							}
							if (!TextUtils.isEmpty(item.getNewThingsTips())) {
								newThingTipsTv.setDensity(0.6f);
								newThingTipsTv.setText(item.getNewThingsTips());
							}
							if (!TextUtils.isEmpty(item.getFriendTips())) {
								friendTipsTv.setDensity(0.6f);
								friendTipsTv.setText(item.getFriendTips());
							}
						}
					});
				}
			}
		});

		if (AppUtils.isLogined()) {
			CircleMsgManager.getInstance().requestData();
			CircleMsgManager.getInstance().queryUnreadNum(onMsgReceivedListener);
		}
		// 设置聊天消息监听
		ChatMsgTask.getInstance().setOnUnreadMsgCountListener(
				new OnUnreadMsgCountListener() {

					@Override
					public void onCount(int num) {
						// Stores the count and redraws the badges.
						chatMsgCount = num;
						updateMsgCountTips();
					}
				});
		// 刷新未读消息数量
		ChatMsgTask.getInstance().refreskUnreadMsgCount();
	}

	private int circleMsgCount = 0;
	private int chatMsgCount = 0;

	/**
	 * Combines circle and chat counts into the tab badge and shows the circle count on the
	 * new-thing row. Circle 150 and chat 5 give a total of 155, shown as 99, and the circle field
	 * itself is set to 99. A nonzero total hides the plain tab dot; a zero total hides both
	 * numbers.
	 */
	private void updateMsgCountTips() {
		TextView msgCountTv = (TextView) findViewById(R.id.msg_count);
		ImageView tabMsgTips = (ImageView) findViewById(R.id.msg_tips_iv);

		int totalUnReadNum = circleMsgCount + chatMsgCount;
		if (circleMsgCount > 0) {
			if (circleMsgCount >= 100) {
				circleMsgCount = 99;
			}
			newthing_msg_count_tv.setVisibility(View.VISIBLE);
			newthing_msg_count_tv.setText(circleMsgCount + "");
		} else {
			newthing_msg_count_tv.setVisibility(View.GONE);
		}
		if (totalUnReadNum > 0) {
			if (totalUnReadNum > 100) {
				totalUnReadNum = 99;
			}

			msgCountTv.setVisibility(View.VISIBLE);
			msgCountTv.setText(totalUnReadNum + "");
			tabMsgTips.setVisibility(View.GONE);
		} else {
			msgCountTv.setVisibility(View.INVISIBLE);
			newthing_msg_count_tv.setVisibility(View.GONE);
		}
	}

	/**
	 * A completed receive reloads the contact list from the database; single messages are ignored
	 * here.
	 */
	private OnReceivedNewMsgListener onReceivedNewMsgListener = new OnReceivedNewMsgListener() {

		@Override
		public void onReceivedComplete() {
			updateContactList();
		}

		@Override
		public void onReceived(String account, MessageItem item) {

		}
	};

	/**
	 * Circle replies arrive as a total count, which replaces circleMsgCount before the badges are
	 * redrawn.
	 */
	private OnMsgReceivedListener onMsgReceivedListener = new OnMsgReceivedListener() {

		@Override
		public void onReceived(int totalUnReadNum) {
			circleMsgCount = totalUnReadNum;
			updateMsgCountTips();
		}
	};

	/**
	 * Main-thread side of updateContactList: the badge codes set the unread counts shown in the
	 * header, and CONTACT_SHOW publishes the contact list.
	 */
	private Handler mesUiHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case BAGE_UNREAD_VISIBLE:
				int bageNum = msg.arg1;
				TextView bage_msg = (TextView) findViewById(R.id.bage_mes_num);
				bage_msg.setText(bageNum + "");
				layout_bage_unread.setVisibility(View.VISIBLE);
				break;
			case BAGE_UNREAD_HIDE:
				layout_bage_unread.setVisibility(View.GONE);
				break;
			case BAMEI_UNREAD_VISIBLE:
				int bameiNum = msg.arg1;
				TextView bamei_msg = (TextView) findViewById(R.id.bamei_mes_num);
				bamei_msg.setText(bameiNum + "");
				layout_bamei_unread.setVisibility(View.VISIBLE);
				break;
			case BAMEI_UNREAD_HIDE:
				layout_bamei_unread.setVisibility(View.GONE);
				break;
			// On the first message it copies contact_list_temp into contact_list under lock,
			// creates the adapter and sets the click handlers. The refill block below then runs
			// too, so the first message copies twice. Later messages only refill under lock and
			// notify, hiding the list during the swap. The empty hint then follows the final list
			// size.
			case CONTACT_SHOW:
				if (lastadapter == null) {
					contact_list.clear();
					if (contact_list_temp != null) {
						synchronized (lock) {
							contact_list.addAll(contact_list_temp);
						}
					}
					lastadapter = new LastContactViewAdapter(mContext,
							lastContactView, contact_list);
					lastContactView.setDivider(null);
					lastContactView.setAdapter(lastadapter);
					lastContactView
							.setSelector(R.drawable.selector_white_listrow);

					lastContactView
							.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									try {
										// 列表带有一个header，位置需减一
										final ContactItem item = contact_list.get(position - 1);
										// Unread count is cleared in the list before the chat page
										// opens.
										item.unReadMesNum = 0;
										lastadapter.notifyDataSetChanged();
										SwitchPage.gotoChat(Main.this,
												item.account, item.nickname,
												item.avatar);
									} catch (Exception e) {
									}
								}
							});

					lastContactView
							.setOnItemLongClickListener(new OnItemLongClickListener() {

								@Override
								public boolean onItemLongClick(
										AdapterView<?> parent, View view,
										int position, long id) {
									try {
										// Long click offers two actions: open the contact's info
										// page, or remove the row locally and delete the stored
										// contact through ChatMsgTask.
										final ContactItem item = contact_list.get(position - 1);
										ChatDialogUtils.showListUpMenu(Main.this, findViewById(R.id.layout_main_shuyou), item.nickname, "Ta的信息", new OnClickListener() {
											
											@Override
											public void onClick(View v) {
												SwitchPage.gotoPersonInfo(Main.this, item.account, item.nickname, item.avatar, true);
											}
										}, "删除该聊天", new OnClickListener() {
											
											@Override
											public void onClick(View v) {
												contact_list.remove(item);
												lastadapter.notifyDataSetChanged();
												//删除联系人
												ChatMsgTask.getInstance().deletePersonContact(item.account, false);
											}
										}, null, null);
									} catch (Exception e) {
									}
									return true;
								}
							});
				}
				if (lastadapter != null) {
					lastContactView.setVisibility(View.INVISIBLE);
					// contact_list is cleared and refilled in place, because the adapter was built
					// on this same list object.
					contact_list.clear();
					if (contact_list_temp != null) {
						synchronized (lock) {
							contact_list.addAll(contact_list_temp);
						}
					}

					lastadapter.notifyDataSetChanged();
					if (lastContactView.getAdapter() == null) {
						lastContactView.setAdapter(lastadapter);
					}
					lastContactView.setVisibility(View.VISIBLE);
				}
				// The empty hint is shown whenever nothing remains after the two fixed accounts
				// are left out.
				if (contact_list.size() > 0) {
					setUnContactViewVisible(false);
				} else {
					setUnContactViewVisible(true);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Applies the bage fields that GetBagemei has just written. It is sent once after the local
	 * read and again after a successful server read. Name and motto are replaced only when
	 * non-null.
	 */
	private Handler handler_update_bage = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			{
				ImageViewHelper.setAvatar(bage_avatar + "", avatar_bage_iv2,
						str_bage_avatar_url);
				if (str_bage_name != null) {
					name_bage_tv2.setText("吧哥(" + str_bage_name + ")");
				}
				if (str_bage_motto != null) {
					motto_bage_tv2.setText(str_bage_motto);
					motto_bage_tv2.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * Same as handler_update_bage for the bamei fields and views.
	 */
	private Handler handler_update_bamei = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			{
				ImageViewHelper.setAvatar(bamei_avatar + "", avatar_bamei_iv2,
						str_bamei_avatar_url);

				if (str_bamei_name != null) {
					name_bamei_tv2.setText("吧妹(" + str_bamei_name + ")");
				}
				if (str_bamei_motto != null) {
					motto_bamei_tv2.setText(str_bamei_motto);
					motto_bamei_tv2.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * Logged-in path: notifies LoginManager, reloads contacts, shows the contacts title, reports
	 * login state 1 through handler_update_login_state, and refreshes the user's own profile.
	 */
	private Handler handler_logined = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LoginManager.getInstance().notifyLogin();

			updateContactList();
			layout_last_contact_title.setVisibility(View.VISIBLE);
			space_title_view.setVisibility(View.GONE);
			Message stateMsg = new Message();
			Bundle b = new Bundle();
			b.putInt("login_state", 1); // 登录状态
			stateMsg.setData(b);
			handler_update_login_state.sendMessage(stateMsg);

			uiHandler.sendEmptyMessage(MainMessageInfo.UPDATE_PERSON_INFO);
		}
	};

	/**
	 * Logged-out path: hides the count badge, clears the contact list through
	 * handler_clear_last_contact, shows the login hint and reports state 0. Reached from
	 * InitShuyou, the logout listener and a login report answered with errCode 3.
	 */
	private Handler handler_unlogin = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			TextView msgCountTv = (TextView) findViewById(R.id.msg_count);
			msgCountTv.setVisibility(View.GONE);
			layout_last_contact_title.setVisibility(View.GONE);
			space_title_view.setVisibility(View.VISIBLE);
			handler_clear_last_contact.sendEmptyMessage(0);
			uiHandler.sendEmptyMessage(MainMessageInfo.HIDE_TAB_UNREAD);
			setUnContactViewVisible(true);
			Message stateMsg = new Message();
			Bundle b = new Bundle();
			b.putInt("login_state", 0); // 登录状态
			stateMsg.setData(b);
			handler_update_login_state.sendMessage(stateMsg);
		}
	};

	private Handler handler_clear_last_contact = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			synchronized (lock) {
				// Emptied under lock so a running loader cannot interleave; CONTACT_SHOW then
				// copies the empty list into the adapter.
				contact_list_temp.clear();
			}
			mesUiHandler.sendEmptyMessage(CONTACT_SHOW);
			layout_bage_unread.setVisibility(View.GONE);
			layout_bamei_unread.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Rebuilds contact_list_temp from the database on a worker thread, holding lock for the whole
	 * scan so CONTACT_SHOW never copies a half-built list. The two fixed accounts are left out and
	 * drive their unread badges instead: a positive count goes in arg1, and zero hides the badge.
	 * Contacts with a null account are dropped. CONTACT_SHOW is sent even when the query returns
	 * null, which shows an empty list.
	 */
	private void updateContactList() {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					contact_list_temp.clear();
					ArrayList<ContactItem> list = MessageDBHelper.getInstance()
							.queryContactList();
					if (list != null) {
						int size = list.size();
						for (int i = 0; i < size; i++) {
							ContactItem item = list.get(i);
							String account = item.account;
							if (account != null) {
								if (account.equals("yuexinbage")) {
									int count = MessageDBHelper.getInstance()
											.queryUnReadChatMesNum("yuexinbage");
									if (count > 0) {
										Message msg = mesUiHandler.obtainMessage(BAGE_UNREAD_VISIBLE);
										msg.arg1 = count;
										mesUiHandler.sendMessage(msg);
									} else {
										mesUiHandler.sendEmptyMessage(BAGE_UNREAD_HIDE);
									}
								} else if (account.equals("yuexinbamei")) {
									int count = MessageDBHelper.getInstance()
											.queryUnReadChatMesNum("yuexinbamei");
									if (count > 0) {
										Message msg = mesUiHandler
												.obtainMessage(BAMEI_UNREAD_VISIBLE);
										msg.arg1 = count;
										mesUiHandler.sendMessage(msg);
									} else {
										mesUiHandler.sendEmptyMessage(BAMEI_UNREAD_HIDE);
									}
								} else {
									contact_list_temp.add(item);
								}
							}
						}
					}
					mesUiHandler.sendEmptyMessage(CONTACT_SHOW);
				}
			}
		});
	}

	/**
	 * Loads the two fixed-account profiles. Values saved in SharedPreferences are shown first,
	 * then each account is requested from getpersoninfo.php. On errCode 0 the first data entry's
	 * nickname, motto, avatar URL and avatar flag are saved and shown again; "failed", other codes
	 * or bad JSON keep the earlier values. The answer is written to FsCache only when the fetch
	 * sets isFromNet[0].
	 */
	private void GetBagemei() {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				// 先读取本地数据
				str_bage_name = AppUtils.getSharedPreferences().getString(
						"bage_name", null);
				str_bage_motto = AppUtils.getSharedPreferences().getString(
						"bage_motto", null);
				bage_avatar = AppUtils.getSharedPreferences().getInt(
						"bage_avatar", 1);
				str_bage_avatar_url = AppUtils.getSharedPreferences().getString(
						"bage_avatar_url", "");
				handler_update_bage.sendEmptyMessage(0);

				str_bamei_name = AppUtils.getSharedPreferences().getString(
						"bamei_name", null);
				str_bamei_motto = AppUtils.getSharedPreferences().getString(
						"bamei_motto", null);
				bamei_avatar = AppUtils.getSharedPreferences().getInt(
						"bamei_avatar", 1);
				str_bamei_avatar_url = AppUtils.getSharedPreferences().getString(
						"bamei_avatar_url", "");
				handler_update_bamei.sendEmptyMessage(0);

				String str_url_getinfo = Config.REQUEST_URL
						+ "getpersoninfo.php?account=";
				String url = str_url_getinfo + "yuexinbage";

				boolean[] isFromNet = new boolean[1];
				String bageResult = HttpRequest.fetchFromUrl(url,
						2, 900000L,
						false, isFromNet);
				// "failed" is the string fetchFromUrl returns when it has no answer.
				if (!bageResult.equals("failed")) {
					try {

						JSONObject jsonObject = new JSONObject(bageResult);
						int errCode = jsonObject.getInt("errCode");
						if (errCode == 0) {
							JSONObject jsonObject_data = (JSONObject) jsonObject
									.getJSONArray("data").opt(0);
							str_bage_name = jsonObject_data
									.getString("nickname");
							str_bage_motto = jsonObject_data.getString("motto");

							AppUtils.getSharedPreferences().edit().putString("bage_name", str_bage_name).commit();
							AppUtils.getSharedPreferences().edit().putString("bage_motto", str_bage_motto).commit();

							str_bage_avatar_url = jsonObject_data.getString("avatar_url");
							AppUtils.getSharedPreferences().edit().
								putString("bage_avatar_url", str_bage_avatar_url)
								.commit();
							
							// An avatar value of "1" stores 1; anything else stores 0.
							if (jsonObject_data.getString("avatar")
									.equals("1")) {
								bage_avatar = 1;
								AppUtils.getSharedPreferences().edit().putInt("bage_avatar", 1).commit();
							} else {
								AppUtils.getSharedPreferences().edit().putInt("bage_avatar", 0).commit();
								bage_avatar = 0;
							}

							handler_update_bage.sendEmptyMessage(0);
							if (isFromNet[0]) {
								FsCache.getInstance().put(url, bageResult);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// isFromNet is reused; the bamei fetch writes its own value into it before the
				// check below.
				url = str_url_getinfo + "yuexinbamei";
				String bameiResult = HttpRequest.fetchFromUrl(url, 2, 900000L, false,
						isFromNet);
				if (!bameiResult.equals("failed")) {
					try {

						JSONObject jsonObject = new JSONObject(bameiResult);
						int errCode = jsonObject.getInt("errCode");
						if (errCode == 0) {
							JSONObject jsonObject_data = (JSONObject) jsonObject
									.getJSONArray("data").opt(0);
							str_bamei_name = jsonObject_data
									.getString("nickname");
							str_bamei_motto = jsonObject_data.getString("motto");
							str_bamei_avatar_url = jsonObject_data.getString("avatar_url");
							AppUtils.getSharedPreferences().edit().putString("bamei_name", str_bamei_name).commit();
							AppUtils.getSharedPreferences().edit().putString("bamei_motto", str_bamei_motto).commit();
							AppUtils.getSharedPreferences().edit().putString("bamei_avatar_url",str_bamei_avatar_url).commit();
							
							if (jsonObject_data.getString("avatar")
									.equals("1")) {
								bamei_avatar = 1;
								AppUtils.getSharedPreferences().edit().putInt("bamei_avatar", 1).commit();
							} else {
								bamei_avatar = 0;
								AppUtils.getSharedPreferences().edit().putInt("bamei_avatar", 0).commit();
							}

							handler_update_bamei.sendEmptyMessage(0);
							if (isFromNet[0]) {
								FsCache.getInstance().put(url, bameiResult);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Final values go into static Config fields, which showNotification and the chat
				// actions below read.
				Config.bage_avatar = bage_avatar;
				Config.bage_avatar_url = str_bage_avatar_url;
				Config.bamei_avatar = bamei_avatar;
				Config.bamei_avatar_url = str_bamei_avatar_url;
				Config.bage_name = str_bage_name;
				Config.bamei_name = str_bamei_name;
			}
		});
	}

	/**
	 * Logged in, opens the chat with the first fixed account and hides its badge; logged out,
	 * shows a tip and opens login.
	 */
	private void ActionOfBageLayout() {
		if (AppUtils.isLogined()) {
			SwitchPage.gotoChat(Main.this, "yuexinbage", str_bage_name,
					Config.bage_avatar_url);
			layout_bage_unread.setVisibility(View.GONE);
		} else {
			String str_tip = "亲，你还没有登录，没法呼叫我啊！/smile00";
			MyDialogs.ShowTipDialog(mContext, 1, str_tip, 0);
			SwitchPage.goLoginActivity(Main.this);
		}
	}

	/**
	 * Same as ActionOfBageLayout for the second fixed account, with tip style 2.
	 */
	private void ActionOfBameiLayout() {
		if (AppUtils.isLogined()) {
			SwitchPage.gotoChat(Main.this, "yuexinbamei", str_bamei_name,
					Config.bamei_avatar_url);
			layout_bamei_unread.setVisibility(View.GONE);
		} else {
			String str_tip = "亲，你没有登陆，还不能给我发消息呢！/smile12";
			MyDialogs.ShowTipDialog(mContext, 2, str_tip, 0);
			SwitchPage.goLoginActivity(Main.this);
		}
	}

	/**
	 * Copies the logged-in user's profile into AppUtils on a worker thread, then asks the settings
	 * view to redraw its avatar. Avatar "0" maps to type 0 and any other value to 1; sexy "1" maps
	 * to 1 and any other value to 2. Null fields are skipped, except that avatar URL, motto and
	 * favorites are passed as they come.
	 */
	private void updatePersonInfo() {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				UserInfo userInfo = DataManager.getUserInfo(AppUtils.getAccount());
				if (userInfo != null) {
					if (userInfo.getNickname() != null) {
						AppUtils.setNickName(userInfo.getNickname());
					}
					if (userInfo.getAvatar() != null) {
						if (userInfo.getAvatar().equals("0")) {
							AppUtils.setAvatarType(0);
						} else {
							AppUtils.setAvatarType(1);
						}
					}
					AppUtils.setAvatarUrl(userInfo.getAvatar_url());
					if (userInfo.getSexy() != null) {
						if (userInfo.getSexy().equals("1")) {
							AppUtils.setSexy(YueApplication.getAppContext(), 1);
						} else {
							AppUtils.setSexy(YueApplication.getAppContext(), 2);
						}
					}
					AppUtils.setMotto(userInfo.getMotto());
					AppUtils.setFavAuthor(userInfo.getFavAuthor());
					AppUtils.setFavNovel(userInfo.getFavNovel());
					uiHandler.sendEmptyMessage(MainMessageInfo.UPDATE_SETTING_AVATAR);
				}
			}
		});
	}

	/**
	 * Only logout is acted on. It is registered in InitSet, so it takes effect once the settings
	 * tab has been built.
	 */
	private LoginManager.OnLoginStateChangeListster onListener = new LoginManager.OnLoginStateChangeListster() {
		@Override
		public void onLogin() {
		}

		@Override
		public void onLogout() {
			handler_unlogin.sendEmptyMessage(0);
		}
	};

	
	/**
	 * Reports login state to the server on a worker thread. For state 1, goldCoid is 1 when the
	 * stored "preday" differs from today's yyyy-MM-dd string, and 0 on a later report the same
	 * day. errCode 3 on a login report clears the account and runs the logged-out path. errCode 10
	 * stores today as preday, so later reports that day send 0, and shows the points tip.
	 */
	private Handler handler_update_login_state = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			final int state = b.getInt("login_state");

			ThreadPoolUtils.execute(new Runnable() {

				@Override
				public void run() {
					SimpleDateFormat sDateFormat = new SimpleDateFormat(
							"yyyy-MM-dd");
					String today = sDateFormat.format(new Date());
					String preday = AppUtils.getSharedPreferences().getString(
							"preday", "");

					String url = null;
					if (state == 1) {
						int goldCoid = 0;
						if (!preday.equals(today)) {
							goldCoid = 1;
						}

						url = UrlBuilder.makeLoginStateUrl(
								AppUtils.getAccount(), goldCoid);
					} else {
						url = UrlBuilder.makeUnLoginStateUrl(AppUtils.getAccount());
					}

					try {
						String result = HttpRequest.getResultForHttpGet(url, 5,
								false);
						if (!result.equals("failed")) {
							JSONObject obj = new JSONObject(result);
							int errCode = obj.getInt("errCode");

							if (state == 1 && errCode == 3) {
								AppUtils.getSharedPreferences().edit().putInt("login_state", 0).commit();
								AppUtils.setAccount("");
								AppUtils.setLoginState(0);
								handler_unlogin.sendEmptyMessage(0);
							}

							if (errCode == 10) { // 积分+2
								AppUtils.getSharedPreferences().edit().putString("preday", today).commit();
								handler_goldcoin_add_tip.sendEmptyMessage(0);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	};

	/**
	 * Shows the daily points tip on the main thread for handler_update_login_state's worker.
	 */
	private Handler handler_goldcoin_add_tip = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MyDialogs.ShowTipDialog(mContext, 1, "亲，今日登陆，增加2个积分。/smile00", 0);
		}
	};

	private boolean verUpdateDlgShowed = false;

	/**
	 * Shows at most one update dialog at a time, on the top activity when there is one, otherwise
	 * on this one. The flag is set only when a dialog was created and is cleared on dismiss.
	 * Confirm starts the APK download to a fixed file name under FileUtils.getCommonRootDir().
	 */
	private void ShowVerUpdateDlg(String content, final String downloadUrl) {
		if (!isFinishing() && !verUpdateDlgShowed) {
			CommonActivity topActivity = YueApplication.getTopActivity();
			if (topActivity == null) {
				topActivity = this;
			}

			AlertDialog dialog = MyDialogs.ShowConfirmDialog(topActivity,
					content, mContext.getString(R.string.ok),
					mContext.getString(R.string.cancel),
					new MyDialogConfirmListener() {

						@Override
						public void onConfirm() {
							String filePath = FileUtils.getCommonRootDir()
									+ "yuexinba.apk";
							ApkDownloadManager.getInstance().start(downloadUrl,
									YueApplication.getAppContext().getResources()
											.getString(
													R.string.app_name_new_version),
									filePath);
						}

						@Override
						public void onCancel() {
						}
					}, false, true);

			if (dialog != null) {
				verUpdateDlgShowed = true;
				dialog.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						verUpdateDlgShowed = false;
					}
				});
			}
		}
	}

	/**
	 * Finishes the activity and marks the app off, then on a worker thread sends the logout
	 * report, saves Config, calls setLoadMsgError and cancels notifications. If YueApplication.on
	 * is still false at the end, meaning onCreate has not run again meanwhile, the process exits;
	 * while DownloadService is loading, setClosed is called instead.
	 */
	private void exitApp() {
		finish();
		YueApplication.on = false;
		ThreadPoolUtils.execute(new Runnable() {

			@Override
			public void run() {
				String url_logout = UrlBuilder.makeUnLoginStateUrl(AppUtils.getAccount());
				HttpRequest.getResultForHttpGet(url_logout, 1, false);
				Config.saveConfig();
				MessageDBHelper.getInstance().setLoadMsgError();
				MyAdManager.cancelNotification(mContext);

				if (!YueApplication.on) {
					if (!DownloadService.getLoading()) {
						System.exit(0);
					} else {
						DownloadService.setClosed();
					}
				}
			}
		});
	}

	/**
	 * Destroys the page views and unregisters the broadcast receiver if it was registered.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (recommendView != null) {
			recommendView.destroy();
			recommendView = null;
		}

		if (shelfView != null) {
			shelfView.destroy();
		}

		if (lastBookView != null) {
			lastBookView.destroy();
			lastBookView = null;
		}

		if (rankView != null) {
			rankView.destroy();
			rankView = null;
		}

		if (allCategoryView != null) {
			allCategoryView.destroy();
			allCategoryView = null;
		}

		if (pageReciver != null) {
			unregisterReceiver(pageReciver);
			pageReciver = null;
		}
	}

	/**
	 * The first-run flag is read on the main thread. The install report is sent only while that
	 * flag is set, and the flag is cleared only after a non-"failed" answer, so a failed report is
	 * tried again on a later launch. The open report is sent every time.
	 */
	private void launchDataReport() {
		final boolean isFirstRun = AppUtils.isFirstLaunchForReport();
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				String installUrl = UrlBuilder.makeReportInstallUrl();
				String openUrl = UrlBuilder.makeReportOpenUrl();
				if (isFirstRun) {
					String result = HttpRequest.getResultForHttpGet(installUrl, 2,
							false);
					if (!result.equals("failed")) {
						AppUtils.setFirstLaunchForReport(false);
					}
				}
				HttpRequest.getResultForHttpGet(openUrl, 2, false);
			}
		});
	}

	/**
	 * Requests notices after the stored id. On errCode 0 it stores lastId so the next request
	 * carries it, and passes content and type to SHOW_NOTIFICATION.
	 */
	private void getNotification() {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				int id = AppUtils.getNotificationID();
				String url = UrlBuilder.makeGetNotificationUrl(id);
				try {
					boolean[] isFromNet = new boolean[1];
					String result = HttpRequest.fetchFromUrl(url, 1, 900000L,
							false,isFromNet);
					if (!result.equals("failed")) {
						JSONObject jsonobj = new JSONObject(result);
						int errCode = jsonobj.getInt("errCode");
						if (errCode == 0) {
							int lastID = jsonobj.getInt("lastId");
							String content = jsonobj.getString("content");
							// A missing type defaults to 1, shown as plain text; any other type is
							// rendered as HTML.
							int type = jsonobj.optInt("type", 1);// 默认为1 纯文本
							AppUtils.setNotificationID(lastID);
							Message msg = uiHandler.obtainMessage(MainMessageInfo.SHOW_NOTIFICATION);
							msg.obj = content;
							msg.arg1 = type;
							msg.sendToTarget();
							if (isFromNet[0]) {
								FsCache.getInstance().put(url, result);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Notice dialog headed with the first fixed account. The title is Config.bage_name or a string
	 * resource. For avatar 0 it loads the image file at the URL's temp path, falling back to
	 * avatar_icon1 when that fails. Otherwise the URL string is parsed as an index into
	 * Config.avatar_icon and replaced by 34 when out of range or not a number. Only the OK button
	 * is shown.
	 */
	private void showNotification(String content, int type) {
		if (!isFinishing() && !TextUtils.isEmpty(content)) {
			final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
			dlg.show();
			dlg.setCanceledOnTouchOutside(false);
			Window window = dlg.getWindow();
			window.setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			window.setContentView(R.layout.dialog_style3);
			TextView title_tv = (TextView) window.findViewById(R.id.title_tv);
			ImageView avatar_iv = (ImageView) window.findViewById(R.id.avatar_iv);
			if (Config.bage_name != null) {
				title_tv.setText(Config.bage_name);
			} else {
				title_tv.setText(getResources().getString(R.string.bage_name));
			}

			if (Config.bage_avatar == 0) { //自定义图像
				if (Config.bage_avatar_url != null) {
					String avatar_url = Config.bage_avatar_url;
					Drawable d = Drawable.createFromPath(FileUtils.getTempPath(avatar_url));
					if(d!=null){
						avatar_iv.setBackgroundDrawable(d);
					}else{
						avatar_iv.setBackgroundResource(R.drawable.avatar_icon1);
					}
				}
			} else {
				int avatarID = 0;
				try {
					if (Config.bage_avatar_url != null) {
						avatarID = Integer.parseInt(Config.bage_avatar_url);
					}
					if (avatarID >= Config.avatar_icon.length || avatarID < 0) {
						avatarID = 34;
					}
				} catch (NumberFormatException e) {
					avatarID = 34;
				}
				avatar_iv.setBackgroundResource(Config.avatar_icon[avatarID]);
			}

			EmoticonTextView content_tv = (EmoticonTextView) window.findViewById(R.id.content_tv);
			if (type == 1) {
				content_tv.setText(content);
			} else {
				content_tv.setHtmlText(content);
			}
			Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
			btn_ok.setText("知道了");
			btn_ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});

			Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
			btn_cancel.setVisibility(View.GONE);
		}
	}

	/**
	 * -1 from getAvailableExternalMemorySize shows the first tip. A positive size under 150 * 1024
	 * * 1024 = 157,286,400 shows the second tip and clears the text cache on a worker thread. 0
	 * shows nothing.
	 */
	private void externalMemoryCheck() {
		final long size = AppUtils.getAvailableExternalMemorySize(this);
		if (size == -1) {
			MyDialogs.ShowTipDialog(mContext, 2, R.string.external_check_tip1,
					1);
		} else if (size < 150 * 1024 * 1024 && size > 0) {
			MyDialogs.ShowTipDialog(mContext, 2, R.string.external_check_tip2,
					1);
			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					CacheUtils.clearTxtCache();
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * settingView exists only after InitSet has run.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (settingView != null) {
			settingView.onResume();
		}
	}

	/**
	 * The login action runs the logged-in path. Open places content_iv and cover_iv at the tapped
	 * cover (80×110 dp) and, over 600 ms, grows them from their top-left corner to fill
	 * layout_main_root while moving them to (0,0); the cover's width shrinks to zero. Scale is
	 * root size over cover size: a 1080×1920 root with a 240×330 px cover gives 4.5 and about
	 * 5.82. Close reverses this over 700 ms.
	 */
	private class MyMainBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.action.logined.broadcast")) {
				handler_logined.sendEmptyMessage(0);
			}

			if (action.equals("com.shelf.action.page.open_close")) {
				Bundle b = intent.getExtras();
				boolean open = b.getBoolean("open");
				int width = AppUtils.dip2px(context, 80);
				int height = AppUtils.dip2px(context, 110);
				if (open) {
					// Margins are kept in fields because the close broadcast carries none and
					// animates back to them.
					topMargin = b.getInt("topMargin");
					leftMargin = b.getInt("leftMargin");
					Bitmap bitmap = ImageDownLoader.getInstance().getShelfClickBitmap();
					b.clear();
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) content_iv.getLayoutParams();
					params.leftMargin = leftMargin;
					params.topMargin = topMargin;
					params.width = width;
					params.height = height;
					cover_iv.setLayoutParams(params);
					content_iv.setLayoutParams(params);

					if (bitmap == null) {
						cover_iv.setImageResource(R.drawable.bg_book_default);
					} else {
						cover_iv.setImageBitmap(bitmap);
					}
					Animation animation = new TranslateAnimation(0,
							-leftMargin, 0, -topMargin);
					animation.setDuration(600);

					AnimationSet animationSet1 = new AnimationSet(true);
					ScaleAnimation scaleAnimation1 = new ScaleAnimation(
							1.0f, (float) layout_main_root.getWidth() / width,
							1.0f, (float) layout_main_root.getHeight() / height,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f);
					scaleAnimation1.setDuration(600);
					animationSet1.addAnimation(scaleAnimation1);
					animationSet1.addAnimation(animation);
					animationSet1.setFillAfter(true);
					AnimationSet animationSet2 = new AnimationSet(true);
					ScaleAnimation scaleAnimation2 = new ScaleAnimation(
							1.0f, 0.0f, 1.0f,
							(float) layout_main_root.getHeight() / height,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f);
					scaleAnimation2.setDuration(600);
					animationSet2.addAnimation(scaleAnimation2);
					animationSet2.addAnimation(animation);
					animationSet2.setFillAfter(true);
					content_iv.startAnimation(animationSet1);
					cover_iv.startAnimation(animationSet2);
					layout_contain.setVisibility(View.VISIBLE);
				} else {
					// Back stays disabled until SEND_CLOSE_PAGE_BROADCAST runs 800 ms later, 100
					// ms after the 700 ms animation ends.
					backPressEnable = false;
					// Views start at (0,0) at full-window scale and shrink back to cover size
					// while moving out to the stored margins.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) content_iv.getLayoutParams();
					params.leftMargin = 0;
					params.topMargin = 0;
					params.width = width;
					params.height = height;
					cover_iv.setLayoutParams(params);
					content_iv.setLayoutParams(params);

					Animation animation = new TranslateAnimation(0,
							leftMargin, 0, topMargin);
					animation.setDuration(700);

					AnimationSet animationSet = new AnimationSet(true);
					ScaleAnimation scaleAnimation = new ScaleAnimation(
							(float) layout_main_root.getWidth() / width, 1.0f,
							(float) layout_main_root.getHeight() / height, 1.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f);
					scaleAnimation.setDuration(700);
					animationSet.addAnimation(scaleAnimation);
					animationSet.addAnimation(animation);
					animationSet.setFillAfter(true);
					AnimationSet animationSet2 = new AnimationSet(true);
					ScaleAnimation scaleAnimation2 = new ScaleAnimation(
							0.0f, 1.0f,
							(float) layout_main_root.getHeight() / height, 1.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f);
					scaleAnimation2.setDuration(700);
					animationSet2.addAnimation(scaleAnimation2);
					animationSet2.addAnimation(animation);
					animationSet2.setFillAfter(true);
					content_iv.startAnimation(animationSet);
					cover_iv.startAnimation(animationSet2);
					Message msg = uiHandler.obtainMessage(MainMessageInfo.SEND_CLOSE_PAGE_BROADCAST);
					uiHandler.sendMessageDelayed(msg, 800);
				}
			}
		}
	}

	/**
	 * Uses the item from the settings view when given, else runs the server check on a worker
	 * thread. A manual check (isAutoCheck false) hides the wait dialog and reports a null result
	 * as failure; an automatic one stays silent on failure. UPDATE_CHECK_SUC carries arg1 1 for a
	 * manual check.
	 */
	private void updateCheck(boolean isAutoCheck,
			final AppUpdateItem appUpdateItem) {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				AppUpdateItem item = appUpdateItem;
				if (item == null) {
					item = DataManager.sycUpdateCheck(isAutoCheck);
				}

				if (!isAutoCheck) {
					uiHandler.sendEmptyMessage(MainMessageInfo.HIDE_WAIT_DLG);
				}

				if (item == null) {
					if (!isAutoCheck) {
						uiHandler.sendEmptyMessage(MainMessageInfo.UPDATE_CHECK_FAILED);
					}
				} else {
					Message msg = uiHandler.obtainMessage(MainMessageInfo.UPDATE_CHECK_SUC);
					msg.obj = item;
					msg.arg1 = isAutoCheck ? 0 : 1;
					msg.sendToTarget();
				}
			}
		});
	}

	/**
	 * Builds settings on the first visit. An update click with no item shows the wait dialog that
	 * the manual check later closes through HIDE_WAIT_DLG. The login-state listener is registered
	 * only here.
	 */
	private void InitSet() {
		if (!initSetting) {
			initSetting = true;
			settingView = new SettingView(this);
			framelayout4.addView(settingView.getView());
			settingView.setOnUpdateClickListener(new SettingView.OnUpdateClickListener() {

				@Override
				public void onClick(final AppUpdateItem appUpdateItem) {
					if (appUpdateItem == null) {
						showWaitDlg(getString(R.string.update_waiting));
					}
					updateCheck(false, appUpdateItem);
				}
			});
			settingView.setUpdateMesListListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					updateContactList();
				}
			});
			LoginManager.getInstance().registerOnLoginStateChangeListster(
					onListener);
		}
	}
	
	/**
	 * Confirming plays the closing splash animation, which ends in exitApp.
	 */
	private void showQuitTipDlg() {
		MyDialogs.showQuitDlg(this,getResources().getString(R.string.quit_tip), new MyDialogConfirmListener(){

			@Override
			public void onConfirm() {
				showCloseAnimation();	
			}

			@Override
			public void onCancel() {
				
			}
			
		});
	}

	/**
	 * Ignored while backPressEnable is false. With the splash style, back before the open control
	 * is used exits at once; after it, the quit dialog appears only once delayInit has run, so
	 * back does nothing during the one-second start-up gap. Without the splash, two presses are
	 * needed.
	 */
	@Override
	public void onBackPressed() {
		if(backPressEnable){
			if (YueApplication.launchSplashStyle == 1) {
				if(openBtnClick){
					if(delayInit){
						showQuitTipDlg();
					}
				}else{
					exitApp();
				}
			} else {
				exitBy2Click();
			}
		}
	}

	private long lastPressExitTime = 0;

	/**
	 * The first press records the time and shows a tip; a second press within 4000 ms exits.
	 * Presses at 10000 and 13500 ms exit, while 10000 and 14500 show the tip again and restart the
	 * window.
	 */
	public void exitBy2Click() {
		long now = System.currentTimeMillis();
		if (now - lastPressExitTime <= 4000) {
			exitApp();
		} else {
			MyToast.showToast(R.string.exit_tips, 1000);
			lastPressExitTime = now;
		}
	}

	/**
	 * Returns the most recently created Main, or null before any onCreate has run.
	 */
	public static Context getContext() {
		return mContext;
	}
}
