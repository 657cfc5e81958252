/*
 * Builds the reader's overlay controller: a top bar and a bottom tab bar that slide in, plus
 * panels for progress, display settings, text-to-speech and auto reading. initView inflates the
 * layout, and each panel is looked up and wired on its first show, so initView must run before
 * show, hide, setCurBookMark or any panel method. Most actions go to the single Listener given by
 * the host, and display choices are written to ReadSettingConfig before the Listener is told to
 * apply them. Speech reads the page text from Listener.getCurrentPageTxt and, when a page
 * finishes, asks Listener.nextPage to turn the page and speak again. Chat messages from
 * ChatMsgTask are queued by sender and shown one at a time by blinking the sender's avatar.
 */
package com.garrenor.yuexinba.read;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUiUtils;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.MyToast;
import com.garrenor.lib.Utils;
import com.garrenor.ui.NumberPickerButton;
import com.garrenor.ui.UnRollListView;
import com.garrenor.yuexinba.BookChapterItem;
import com.garrenor.yuexinba.BookMarkItem;
import com.garrenor.yuexinba.ChapterItem;
import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.SwitchPage;
import com.garrenor.yuexinba.message.ChatMsgTask;
import com.garrenor.yuexinba.message.MessageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ReadSettingView extends FrameLayout{

	/**
	 * Replaced by setActivity; the comment, more-settings, chat and installer paths cast it to
	 * Activity, so it must be an Activity when those run.
	 */
	private Context mContext;
	private RelativeLayout topBar;
	private LinearLayout bottomBar;
	/**
	 * Created once in show(); the panels reuse showActionBottom for their own entrance.
	 */
	private TranslateAnimation showActionBottom,showActionTop;
	/**
	 * Null until the matching panel is first opened, which is why hide checks each one before
	 * changing it.
	 */
	private View progressView,layoutBottomSet,autoReadSetView,speechView;
	private TextView progressIndicator;
	private SeekBar progressSeekBar;
	private ImageView addMarkIv;
	/**
	 * Bookmark on the current page, or null; it decides whether the mark button adds or deletes.
	 */
	private BookMarkItem curBookMark;
	private String bookId,bookName,filePath;
	/**
	 * Passed on to the chapter list screen together with filePath; both are set by setFilePath.
	 */
	private boolean needSave = true;
	
	public ReadSettingView(Context context) {
		super(context);
		init(context);
	}
	
	public ReadSettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ReadSettingView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private boolean initView = false;
	
	/**
	 * Every constructor ends here, which records the context and creates the message map and
	 * handler; no child views exist until initView inflates the layout.
	 */
	private void init(Context context){
		mContext = context;
		
		newMsgMap = new HashMap<String, MessageItem>();
		handlerMsg = new Handler();
	}
	
	/**
	 * Switches the context used for inflation, resources and the Activity casts; call it before
	 * initView so the layout inflates with the activity.
	 */
	public void setActivity(Activity activity){
		mContext = activity;
	}
	
	public void initView(){
		if (!initView) {
			// Inflates into this FrameLayout itself (attachToRoot true), so findViewById on this
			// view finds every panel child from then on.
			LayoutInflater.from(mContext).inflate(R.layout.page_read_setting, this,true);

			final Button btn_back = findViewById(R.id.btn_back);
			btn_back.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onBack();
					}
					
				}
			});
			// The wider container forwards to the back button so its larger area triggers the same
			// onBack.
			LinearLayout layout_back = findViewById(R.id.layout_btn_back);
			layout_back.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					btn_back.performClick();
					
				}
			});
			layoutMsg = findViewById(R.id.layout_msg);
			
			newMsgIv = findViewById(R.id.talker_photo);
			topBar = findViewById(R.id.top_bar);
			bottomBar = findViewById(R.id.layout_bottom_tab);
			// Empty click handlers make the bars clickable, so taps on them are consumed instead
			// of reaching the page underneath.
			bottomBar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			
			topBar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
				}
			});
			// Pushes the top bar below the status bar; LayoutParams here is
			// FrameLayout.LayoutParams inherited from the superclass, so the cast needs the top
			// bar's parent to be a FrameLayout.
			if (AppUiUtils.getStatusBarHeight(mContext)!=0) {
				LayoutParams params = (LayoutParams) topBar.getLayoutParams();
				params.topMargin = AppUiUtils.getStatusBarHeight(mContext);
				topBar.setLayoutParams(params);
			}
			
			addMarkIv = findViewById(R.id.add_mark);
			addMarkIv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// With no mark on this page the button adds one, otherwise it deletes the
					// current one; the controller hides either way, and the icon only changes when
					// setCurBookMark is called.
					if (curBookMark==null) {
						if (listener!=null) {
							listener.onAddMark();
						}
					}else {
						if (listener!=null) {
							listener.onDelMark(curBookMark);
						}
					}
					hide();
				}
			});
			
			TextView switchCharSet = findViewById(R.id.switch_charset);
			switchCharSet.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (listener!=null) {
						listener.onSwitchCharSet();
					}
					
				}
			});
			
			TextView chapterTv = findViewById(R.id.bottom_menu1);
			chapterTv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					// Opens the chapter list, then installs a static callback on
					// ReadChapterListActivity that relays chapter and mark picks to this view's
					// listener; the anonymous class keeps a reference to this view until the field
					// is replaced.
					SwitchPage.goReadChapterListActivity(mContext,bookId,filePath,bookName,needSave);
					ReadChapterListActivity.onChapterMarkListener=
					new ReadChapterListActivity.OnChapterMarkListener() {
						
						@Override
						public void onMarkSelect(BookMarkItem item) {
							if (listener!=null) {
								listener.onMarkSelect(item);
							}
						}
						
						@Override
						public void onChapterSelect(BookChapterItem item) {
							if (listener!=null) {
								listener.onChapterSelect(item);
							}
						}

						@Override
						public void onChapterSelect(ChapterItem item) {
							if (listener!=null) {
								listener.onChapterSelect(item);
							}
						}
					};
					// Passes visible false and delay true so the controller is hidden while the
					// chapter list opens.
					if (listener!=null) {
						listener.onShowController(false,true);
					}
				}
			});
			
			TextView progressTv = findViewById(R.id.bottom_menu2);
			progressTv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					showProgressView();
				}
			});
			
			TextView setTv = findViewById(R.id.bottom_menu3);
			setTv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					showBottomSetView();
				}
			});
			
			TextView commentTv = findViewById(R.id.bottom_menu4);
			commentTv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// The listener is required here, since it is called without a check.
					SwitchPage.goWriteComment((Activity)mContext, bookId, bookName);
					listener.onShowController(false,true);
				}
			});
			// Starts hidden; the bars appear only through show().
			hide();
			// Subscribes only when AppUtils.getMesTip is true.
			if (AppUtils.getMesTip()) {
				ChatMsgTask.getInstance().registerOnReceivedNewMsgListster(onReceivedNewMsgListener);
			}
			
		}
	}
	
	/**
	 * The bar takes an int, so 37.8 shows as "37.8%" in the text but 37 on the bar. When the bar's
	 * value changes, setProgress also runs onProgressChanged with fromUser false, which keeps
	 * progress when the bar shows its whole part (37.8 stays 37.8) and otherwise sets it to the
	 * bar's whole number.
	 */
	private void updateProgressView(float progress){
		progressIndicator.setText(BookReadHelper.formatFloat(progress)+"%");
		progressSeekBar.setProgress((int) progress);
	}
	
	/**
	 * Reading position in percent, 0 to 100, kept as a float so the step buttons can move it by
	 * 0.1 while the seek bar holds only whole numbers.
	 */
	private float progress = 0;
	
	private void initProgressView(){
		
		if (progressView==null) {
			progressView = findViewById(R.id.progress_layout);
			progressView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
				}
			});
			progressIndicator = findViewById(R.id.progress_tv);
			progressSeekBar = findViewById(R.id.progress_seekbar);
			progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				// While dragging, positions go to the host with isSave false; only releasing the
				// bar saves, with isSave true.
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if (listener!=null) {
						listener.setProgress(progress, true);
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
					// A drag always overwrites the fraction with the bar's whole number, so
					// dragging from 37.8 to 38 gives exactly 38.
					if (fromUser || (int) progress != value) {
						progress = value;
					}
					if (fromUser) {
						if (listener!=null) {
							listener.setProgress(progress, false);
						}
					}
					// Only drags refresh the text here; programmatic changes come from
					// updateProgressView, which has already set it.
					if (fromUser) {
						updateProgressView(progress);
					}
					
				}
			});
			
			final NumberPickerButton btnDecrease = findViewById(R.id.progress_decrease);
			final NumberPickerButton btnIncrease = findViewById(R.id.progress_increase);
			
			// NumberPickerButton calls onStart, then onChange repeatedly, then onStop; onStart
			// reloads progress from the host so steps begin at the real position, and onStop saves
			// the result.
			btnDecrease.setOnChangedListener(new NumberPickerButton.OnChangedListener() {
				
				@Override
				public void onStop() {
					if (listener!=null) {
						listener.setProgress(progress, true);
					}
				}
				
				@Override
				public void onChange() {
					// Each step moves 0.1 percent; stepping below 0 clamps to 0 and returns before
					// notifying the host or redrawing.
					progress = progress-0.1f;
					if (progress<0) {
						progress = 0;
						return;
					}
					if (listener!=null) {
						listener.setProgress(progress, false);
					}
					updateProgressView(progress);
				}
				
				@Override
				public void onStart() {
					if (listener!=null) {
						progress = listener.getProgress();
					}
					
				}
			});
			
			btnIncrease.setOnChangedListener(new NumberPickerButton.OnChangedListener() {
				
				@Override
				public void onStop() {
					if (listener!=null) {
						listener.setProgress(progress, true);
					}
				}
				
				@Override
				public void onStart() {
					if (listener!=null) {
						progress = listener.getProgress();
					}
				}
				
				@Override
				public void onChange() {
					// Above 100 is clamped to 100 and returns without notifying, mirroring the
					// decrease button.
					progress = progress+0.1f;
					if (progress>100) {
						progress = 100;
						return;
					}
					if (listener!=null) {
						listener.setProgress(progress, false);
					}
					updateProgressView(progress);
				}
			});
		}
		
	}
	
	/**
	 * Fixed controls are wired once, but the background list, orientation label and speech and
	 * auto-read handlers are rebuilt on every call, and night mode, text size and brightness are
	 * refreshed from ReadSettingConfig each time.
	 */
	private void initBottomSet(){
		if (layoutBottomSet==null) {
			layoutBottomSet = findViewById(R.id.layout_bottom_set);
			layoutBottomSet.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
				}
			});
			final TextView nightMode = findViewById(R.id.set_menu_night);
			nightMode.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (listener!=null) {
						// Toggles the stored flag and passes the new value to the host; when no
						// listener is set nothing is stored.
						boolean night = ReadSettingConfig.isNightMode();
						ReadSettingConfig.setNightMode(!night);
						listener.setNightMode(!night);
					}
				}
			});
			TextView orientation = findViewById(R.id.set_menu_orientation);
			orientation.setOnClickListener(new OnClickListener() {
				
				// Requests the opposite orientation. isPortrait itself changes only through
				// setOrientation.
				@Override
				public void onClick(View view) {
					if (listener!=null) {
						listener.changeOrientation(!isPortrait);
					}
				}
			});
			TextView moreSetTv = findViewById(R.id.set_menu_more_set);
			moreSetTv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					SwitchPage.goReadMoreSetActivity((Activity) mContext);
					listener.onShowController(false,true);
				}
			});
			
			Button btnSmallTxtSize = findViewById(R.id.btn_txt_size_small);
			btnSmallTxtSize.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Any manual size change leaves default-size mode first; the small button
					// works only above 5, so 6 becomes 5 and further presses do nothing.
					ReadSettingConfig.setDefaultTxtSize(false);
					int size = ReadSettingConfig.getTextSize();
					if (size>5) {
						ReadSettingConfig.setTextSize(size-1);
						updateTxtSizeView();
						listener.onChangeTxtSize();
					}
				}
			});
			
			Button btnBigTxtSize = findViewById(R.id.btn_txt_size_big);
			btnBigTxtSize.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// The big button works only below 120, so sizes stay within 5 to 120.
					ReadSettingConfig.setDefaultTxtSize(false);
					int size = ReadSettingConfig.getTextSize();
					if (size<120) {
						ReadSettingConfig.setTextSize(size+1);
						updateTxtSizeView();
						listener.onChangeTxtSize();
					}
				}
			});
			
			final Button btnDefaultSize = findViewById(R.id.txt_size_stand);
			btnDefaultSize.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Toggles default-size mode only; the stored size itself is not changed here.
					ReadSettingConfig.setDefaultTxtSize(!ReadSettingConfig.isDefaultTxtSize());
					updateTxtSizeView();
					listener.onChangeTxtSize();
				}
			});
			
			LinearLayout layoutDefaultSize = findViewById(R.id.layout_txt_stand);
			layoutDefaultSize.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					btnDefaultSize.performClick();
				}
			});
			
			final Button btnSystemBright = findViewById(R.id.light_system);
			btnSystemBright.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Passing false makes updateBrightView also reset the seek bar to the stored
					// brightness.
					ReadSettingConfig.setSystemBright(!ReadSettingConfig.isSystemBright());
					updateBrightView(false);
					listener.onChangeBright();
				}
			});
			LinearLayout layoutBright = findViewById(R.id.layout_light_system);
			layoutBright.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					btnSystemBright.performClick();
				}
			});
			SeekBar brightSeekBar = findViewById(R.id.seek_bar_light);
			brightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
					// Only drags change settings: moving the bar switches off system brightness
					// and stores the value, and true stops updateBrightView from setting the bar
					// that is being dragged.
					if (fromUser) {
						ReadSettingConfig.setSystemBright(false);
						ReadSettingConfig.setBright(value);
						updateBrightView(true);
						listener.onChangeBright();
					}
				}
			});
		}

		// Rebuilt on each call so the highlighted background follows the stored index.
		UnRollListView readBgList = findViewById(R.id.read_bg_list);
		final ReadBgThumbAdapter adapter = new ReadBgThumbAdapter(mContext);
		adapter.setSelectId(ReadSettingConfig.getReadBgIndex());
		readBgList.setAdapter(adapter);
		readBgList.setOrientation(0);
		readBgList.setOnItemClickListener(new UnRollListView.OnItemClickListener() {

			@Override
			public void onItemClick(ViewGroup parent, View itemView,int position, long itemId) {
				int last = ReadSettingConfig.getReadBgIndex();
				// Picking a new background turns night mode off and records the index before the
				// host reloads the theme; tapping the selected one does nothing.
				if (position != last) {
					ReadSettingConfig.setNightMode(false);
					adapter.setSelectId(position);
					ReadSettingConfig.setReadBgIndex(position);
					updateNightModeView();
					
					listener.changeTheme();
				}
				
			}
		});
		// The label offers the opposite of the current orientation, read from isPortrait as last
		// given to setOrientation.
		TextView orientation = findViewById(R.id.set_menu_orientation);
		Drawable drawable;
		if (isPortrait) {
			orientation.setText(R.string.landscape_change);
			drawable = mContext.getResources().getDrawable(R.drawable.selector_read_menu_landscape);
		}else {
			orientation.setText(R.string.portart_change);
			drawable = mContext.getResources().getDrawable(R.drawable.selector_read_menu_portart);
		}
		// setCompoundDrawables draws nothing without explicit bounds, so the drawable's minimum
		// size is applied first.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		orientation.setCompoundDrawables(null, drawable, null, null);
		
		TextView speakTv = findViewById(R.id.set_menu_speak);
		speakTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// On the first tap initSpeech only starts creating the synthesizer, and its onInit
				// starts speaking; later taps, with ttsInitSuc true, apply parameters and speak
				// directly.
				initSpeech();
				if (ttsInitSuc) {
					updateSpeechParams();
					startSpeak();
				}
				if (listener!=null) {
					listener.onShowController(false, false);
				}
			}
		});
		
		TextView autoReadTv = findViewById(R.id.set_menu_auto_read);
		autoReadTv.setOnClickListener(new OnClickListener() {
					
			@Override
			public void onClick(View view) {
				
				if (listener!=null) {
					listener.onStartAutoRead();
				}
			}
		});
		updateNightModeView();
		updateTxtSizeView();
		
		updateBrightView(false);
	}
	
	/**
	 * isFromSeekBar true leaves the bar alone because the user is dragging it; false sets it from
	 * the stored brightness.
	 */
	private void updateBrightView(boolean isFromSeekBar){
		SeekBar seekBar = findViewById(R.id.seek_bar_light);
		if (!isFromSeekBar) {
			seekBar.setProgress(ReadSettingConfig.getBright());
		}
		
		final Button btnSystemBright = findViewById(R.id.light_system);
		if (ReadSettingConfig.isSystemBright()) {
			btnSystemBright.setBackgroundResource(R.drawable.commonsetting_select);
		}else {
			btnSystemBright.setBackgroundResource(R.drawable.commonsetting_normal);
		}
	}
	
	private void updateTxtSizeView(){
		TextView txtSizeTv = findViewById(R.id.txt_size_tv);
		txtSizeTv.setText(ReadSettingConfig.getTextSize()+"");
		
		final Button btnDefaultSize = findViewById(R.id.txt_size_stand);
		if (ReadSettingConfig.isDefaultTxtSize()) {
			btnDefaultSize.setBackgroundResource(R.drawable.commonsetting_select);
		}else {
			btnDefaultSize.setBackgroundResource(R.drawable.commonsetting_normal);
		}
	}
	
	private void updateNightModeView(){
		final TextView nightMode = findViewById(R.id.set_menu_night);
		Drawable drawable;
		if (ReadSettingConfig.isNightMode()) {
			nightMode.setText(R.string.day_mode);
			drawable = mContext.getResources().getDrawable(R.drawable.selector_read_menu_day);
		}else {
			nightMode.setText(R.string.night_mode);
			drawable = mContext.getResources().getDrawable(R.drawable.selector_read_menu_night);
		}
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		nightMode.setCompoundDrawables(null, drawable, null, null);
	}
	
	/**
	 * Needs initView first, since addMarkIv is found there.
	 */
	public void disableMark(){
		addMarkIv.setVisibility(View.GONE);
	}
	
	/**
	 * Indexes 1 to 4 are the chapter, progress, settings and comment tabs wired in initView; any
	 * other value does nothing.
	 */
	public void disableMenu(int index){
		if (index == 1) {
			TextView menuTv = findViewById(R.id.bottom_menu1);
			menuTv.setEnabled(false);
		}
		if (index == 2) {
			TextView menuTv = findViewById(R.id.bottom_menu2);
			menuTv.setEnabled(false);
		}
		if (index == 3) {
			TextView menuTv = findViewById(R.id.bottom_menu3);
			menuTv.setEnabled(false);
		}
		if (index == 4) {
			TextView menuTv = findViewById(R.id.bottom_menu4);
			menuTv.setEnabled(false);
		}
	}
	
	public void setBookInfo(String bookId, String name){
		this.bookId = bookId;
		this.bookName = name;
	}
	
	public void setFilePath(String filePath,boolean needSave){
		this.filePath = filePath;
		this.needSave = needSave;
	}
	
	/**
	 * Needs initView first; the icon switches between the empty and filled mark images.
	 */
	public void setCurBookMark(BookMarkItem item){
		curBookMark = item;
		if (curBookMark==null) {
			addMarkIv.setImageResource(R.drawable.bookmark_n);
		}else {
			addMarkIv.setImageResource(R.drawable.bookmark_p);
		}
	}
	
	private boolean isShowing = false;
	
	public boolean isShowing(){
		return isShowing;
	}
	
	/**
	 * Both animations last 200 ms, the top bar sliding from one full height above and the bottom
	 * bar from one full height below.
	 */
	public void show(){
		if (showActionBottom==null) {
			showActionBottom = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF,0f,
					TranslateAnimation.RELATIVE_TO_SELF,0f,
					TranslateAnimation.RELATIVE_TO_SELF,1f,
					TranslateAnimation.RELATIVE_TO_SELF,0f);
			showActionBottom.setDuration(200);
		}
		if (showActionTop==null) {
			showActionTop = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF,0f,
					TranslateAnimation.RELATIVE_TO_SELF,0f,
					TranslateAnimation.RELATIVE_TO_SELF,-1f,
					TranslateAnimation.RELATIVE_TO_SELF,0f);
			showActionTop.setDuration(200);
		}
		
		topBar.startAnimation(showActionTop);
		bottomBar.startAnimation(showActionBottom);
		topBar.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.VISIBLE);
		isShowing = true;
	}
	
	/**
	 * Hides the bars, shows the progress panel and loads the host's current position; isShowing
	 * stays true so the controller counts as open.
	 */
	private void showProgressView(){
		isShowing = true;
		initProgressView();
		if (listener!=null) {
			updateProgressView(listener.getProgress());
		}
		topBar.setVisibility(View.INVISIBLE);
		bottomBar.setVisibility(View.INVISIBLE);
		progressView.startAnimation(showActionBottom);
		progressView.setVisibility(View.VISIBLE);
	}
	
	private void showBottomSetView(){
		isShowing = true;
		initBottomSet();
		topBar.setVisibility(View.INVISIBLE);
		bottomBar.setVisibility(View.INVISIBLE);
		layoutBottomSet.startAnimation(showActionBottom);
		layoutBottomSet.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Bars and the progress and settings panels become INVISIBLE and keep their space, the speech
	 * and auto-read panels GONE; speech and auto reading keep running.
	 */
	public void hide(){

		topBar.setVisibility(View.INVISIBLE);
		bottomBar.setVisibility(View.INVISIBLE);
		if (progressView!=null) {
			progressView.setVisibility(View.INVISIBLE);
		}
		if (layoutBottomSet!=null) {
			layoutBottomSet.setVisibility(View.INVISIBLE);
		}
		if (speechView!=null) {
			speechView.setVisibility(View.GONE);
		}
		if (autoReadSetView!=null) {
			autoReadSetView.setVisibility(View.GONE);
		}
		isShowing = false;
	}

	private boolean isPortrait=true;

	private HashMap<String, MessageItem> newMsgMap;
	private Handler handlerMsg;
	private View layoutMsg;
	private ImageView newMsgIv;
	
	/**
	 * Messages are keyed by account, so a newer one from the same sender replaces an older unshown
	 * one; display starts only once a batch is complete.
	 */
	private ChatMsgTask.OnReceivedNewMsgListener onReceivedNewMsgListener = new ChatMsgTask.OnReceivedNewMsgListener() {
		
		@Override
		public void onReceived(String account, MessageItem item) {
			newMsgMap.put(account, item);
		}

		@Override
		public void onReceivedComplete() {
			checkSplashMsg();
		}
	};
	
	// 阅读页关闭时取消新消息订阅，不再持有本页
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		ChatMsgTask.getInstance().unRegisterOnReceivedNewMsgListster(onReceivedNewMsgListener);
	}
	
	/**
	 * Takes one pending entry in HashMap order, which is unspecified, and starts blinking it
	 * unless a blink is running; splashMsg calls back here when done, draining the map one sender
	 * at a time.
	 */
	private void checkSplashMsg(){
		Iterator<Map.Entry<String, MessageItem>> iter = newMsgMap.entrySet().iterator();
		if (iter.hasNext() && !msgSplashing) {
			Map.Entry<String, MessageItem> entry = iter.next();
			String account = entry.getKey();
			MessageItem item = newMsgMap.remove(account);
			if (!msgSplashing) {
				splashMsg(item, 0);
			}
			
		}
	}
	
	private boolean msgSplashing = false;
	
	// Blinks the sender's avatar every 400 ms; after 10 steps moves on to the next pending message.
	private void splashMsg(final MessageItem item,final int times){
		
		// Steps 0 to 10 each take 400 ms and step 11 ends the run after about 4.4 s; ending hides
		// the avatar and clears the click so an old message cannot be opened.
		if (times>10) {
			msgSplashing = false;
			if (newMsgIv!=null) {
				newMsgIv.setVisibility(View.INVISIBLE);
			}
			if (layoutMsg!=null) {
				layoutMsg.setOnClickListener(null);
			}
			checkSplashMsg();
		}else {
			 msgSplashing = true;
			if (newMsgIv!=null) {
				// Even steps show the avatar and odd steps hide it, so steps 0 to 10 give six
				// flashes.
				if (times%2 ==0) {
					newMsgIv.setVisibility(View.VISIBLE);
				}else {
					newMsgIv.setVisibility(View.INVISIBLE);
				}
				String avatarUrl = item.avatar;
				if (avatarUrl!=null) {
					// An avatar is either a URL or a decimal index into Config.avatar_icon; an
					// out-of-range index falls back to 0 and an unparsable value leaves the image
					// as it was.
					if (avatarUrl.startsWith("http")) {
						ImageDownLoader.loadImage(avatarUrl, newMsgIv, R.drawable.default_person);
					}else {
						try {
							int index=Integer.parseInt(avatarUrl);
							if(index>=Config.avatar_icon.length||index<0){
								index=0;
							}
							int resId=Config.avatar_icon[index];
							ImageDownLoader.loadImage(resId, newMsgIv);
						} catch (Throwable e) {
						}
					}
				}
				if (layoutMsg!=null) {
					layoutMsg.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View view) {
							SwitchPage.gotoChat((Activity)mContext, item.account, item.nickname, item.avatar);
							// Opens the chat, cancels every pending step on handlerMsg and jumps
							// to step 11 to end this run and move to the next message.
							handlerMsg.removeCallbacksAndMessages(null);
							splashMsg(item, 11);
						}
					});
				}
			}
			
			
			// Each step schedules the next one on handlerMsg, which runs on the thread that built
			// the view; the loop continues even when newMsgIv is null.
			handlerMsg.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					splashMsg(item, times+1);
				}
			}, 400);
		}
		
		
	}
	
	/**
	 * Only records the flag; the settings label follows it the next time initBottomSet runs.
	 */
	public void setOrientation(boolean isPortrait) {
		this.isPortrait = isPortrait;
	}
	
	private SpeechSynthesizer	mTts;
	
	/**
	 * Registers the speech utility on every call, then either installs the speech service when it
	 * is missing or creates the synthesizer once; creation is asynchronous, onInit starts speaking
	 * on success, and a non-zero code clears mTts so the next tap retries.
	 */
	private void initSpeech(){
		SpeechUtility.createUtility(mContext, "appid=" + "YOUR_APP_ID");
		if (!SpeechUtility.getUtility().checkServiceInstalled()) {
			TtsApkInstaller.install((Activity) mContext);
		}else if (mTts == null) {
			mTts = SpeechSynthesizer.createSynthesizer(mContext, new InitListener() {

				@Override
				public void onInit(int code) {
					if (code != 0) {
						MyToast.showToast("语音阅读打开失败（" + code + "）",1000);
						mTts = null;
					}else {
						ttsInitSuc = true;
						updateSpeechParams();
						startSpeak();
					}
				}
			});
		}
	}
	
	private String getCurrentPageTxt(){
		if (listener!=null) {
			return listener.getCurrentPageTxt();
		}
		return "";
	}
	
	/**
	 * Stops any current utterance before speaking the page text, so each call restarts from the
	 * page start with the latest parameters; with mTts null it does nothing.
	 */
	private void startSpeak(){
		if (mTts != null ) {
			mTts.stopSpeaking();
			int code = mTts.startSpeaking(getCurrentPageTxt(), synthesizerListener);
			if (code != 0) {
				// 21001: speech component not installed
				if(code == 21001){
					TtsApkInstaller.install((Activity) mContext);
				}else {
					MyToast.showToast("朗读失败（" + code + "）",1000);
				}	
			}	
		} 
	}
	
	private boolean ttsInitSuc=false;
	
	private SynthesizerListener synthesizerListener = new SynthesizerListener() {
		
		@Override
		public void onSpeakResumed() {
		}
		
		@Override
		public void onSpeakProgress(int percent, int beginPos,int endPos) {
			isSpeaking = true;
		}
		
		@Override
		public void onSpeakPaused() {
		}
		
		@Override
		public void onSpeakBegin() {
			isSpeaking = true;
		}
		
		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
		}
		
		// After a page is read without error the host is asked to turn the page and calls onFinish
		// when the next one is ready, which speaks it; this loop runs until nextPage returns true.
		@Override
		public void onCompleted(SpeechError error) {
			if(error == null){
				if (listener!=null) {
					boolean over = listener.nextPage(new OnNextPageLoadListener() {
						
						@Override
						public void onFinish() {
							startSpeak();
						}
					});
					if (over) {
						// The closing phrase is spoken with no listener, so its completion does
						// not trigger another page turn.
						mTts.startSpeaking("朗读完毕", null);
						isSpeaking = false;
					}
				}
			}else if(error != null){
				MyToast.showToast(error.getPlainDescription(true),1000);
				isSpeaking = false;
			}
			
		}
		
		@Override
		public void onBufferProgress(int percent, int beginPos, int endPos,String info) {
		}
	};
	
	/**
	 * Resets with params null first, then sets engine, voice and speed from ReadSettingConfig,
	 * with speed sent as a decimal string and audio also written to msc/tts.wav on external
	 * storage; it affects only the next startSpeaking.
	 */
	private void updateSpeechParams(){
		if (mTts!=null) {
			mTts.setParameter("params", null);
			mTts.setParameter("engine_type","local");
			mTts.setParameter("voice_name",ReadSettingConfig.getSpeechVoice());
			mTts.setParameter("speed", ReadSettingConfig.getSpeechSpeed()+"");
			mTts.setParameter("stream_type", "3");
			mTts.setParameter("request_audio_focus", "true");
			mTts.setParameter("audio_format", "wav");
			mTts.setParameter("tts_audio_path", Environment.getExternalStorageDirectory()+"/msc/tts.wav");
		}
	}
	
	/**
	 * Destroys the synthesizer and clears ttsInitSuc, so the next speak tap goes through creation
	 * in initSpeech again.
	 */
	public void stopSpeech(){
		if (mTts!=null) {
			mTts.stopSpeaking();
			mTts.destroy();
			mTts = null;
			ttsInitSuc = false;
		}
	}
	
	/**
	 * Set when speech begins or reports progress; cleared by the stop button, errors and the
	 * book's end.
	 */
	private boolean isSpeaking = false;
	
	public boolean isSpeaking(){
		return isSpeaking;
		
	}
	
	/**
	 * The stop button is wired once, but the speed bar and voice list are rebound on each call;
	 * opening the panel pauses speech.
	 */
	public void showSpeechSetView(){
		if (speechView==null) {
			speechView = findViewById(R.id.layout_speech_set);
			speechView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
				}
			});
			TextView stopView = speechView.findViewById(R.id.stop_speech);
			stopView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mTts.stopSpeaking();
					isSpeaking = false;
					hide();
					listener.onStopSpeech();
				}
			});
		}
		speechView.startAnimation(showActionBottom);
		speechView.setVisibility(View.VISIBLE);
		
		SeekBar seekBar = findViewById(R.id.speech_seekbar);
		seekBar.setProgress(ReadSettingConfig.getSpeechSpeed());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				updateSpeechParams();
				startSpeak();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int value,boolean fromUser) {
				// Each drag position is stored at once, but only releasing the bar applies it and
				// restarts the page.
				ReadSettingConfig.setSpeechSpeed(value);
				
			}
		});
		
		
		UnRollListView listView = findViewById(R.id.speak_list);
		// Voices come from the speech utility's installed tts resources; an extra item is appended
		// whose null id opens the engine's own settings instead of choosing a voice.
		String resource = SpeechUtility.getUtility().getParameter("tts");
		final ArrayList<VoiceAdapter.VoiceItem> list = VoiceAdapter.VoiceItem.parse(resource);
		if (!Utils.isEmpty(list)) {
			list.add(new VoiceAdapter.VoiceItem());
			listView.setVisibility(View.VISIBLE);
			listView.setOrientation(0);
			final VoiceAdapter adapter = new VoiceAdapter(mContext);
			adapter.setSelectId(ReadSettingConfig.getSpeechVoice());
			adapter.setDataList(list);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new UnRollListView.OnItemClickListener() {

				@Override
				public void onItemClick(ViewGroup parent, View itemView,int position, long itemId) {
					VoiceAdapter.VoiceItem item = list.get(position);
					if (item.id!=null) {
						ReadSettingConfig.setSpeechVoice(item.id);
						adapter.setSelectId(item.id);
						updateSpeechParams();
						startSpeak();
					}else{
						SpeechUtility.getUtility().openEngineSettings("tts");
					}
				}
			});
		}else {
			listView.setVisibility(View.GONE);
		}
		
		if (mTts!=null) {
			mTts.pauseSpeaking();
		}
		isShowing = true;
	}
	
	public void pauseSpeak(){
		if (mTts!=null) {
			mTts.pauseSpeaking();
		}
	}
	
	public void resumeSpeak(){
		if (mTts!=null) {
			mTts.resumeSpeaking();
		}
	}
	
	/**
	 * Speed buttons change the stored auto-read speed by one per tap, and the shown number is
	 * always read back from ReadSettingConfig.
	 */
	private void initAutoReadSetView(){
		if (autoReadSetView==null) {
			autoReadSetView = findViewById(R.id.layout_auto_read_set);
			autoReadSetView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
				}
			});
			TextView stopTv = autoReadSetView.findViewById(R.id.stop_auto_read);
			stopTv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listener.onStopAutoRead();
				}
			});
			
			TextView decreaseTv = autoReadSetView.findViewById(R.id.auto_read_decrease);
			decreaseTv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					ReadSettingConfig.setAutoSpeed(ReadSettingConfig.getAutoSpeed()-1);
					updateReadSpeedTv();
				}
			});
			
			TextView increaseTv = autoReadSetView.findViewById(R.id.auto_read_increase);
			increaseTv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					ReadSettingConfig.setAutoSpeed(ReadSettingConfig.getAutoSpeed()+1);
					updateReadSpeedTv();
				}
			});
		}
		// Runs on every show so the number matches the stored speed.
		updateReadSpeedTv();
	}
	
	private void updateReadSpeedTv(){
		TextView speedTv = findViewById(R.id.auto_read_speed_tv);
		speedTv.setText(ReadSettingConfig.getAutoSpeed()+"");
	}
	
	/**
	 * Unlike the progress and settings panels, this one leaves the bars' visibility unchanged.
	 */
	public void showAutoReadSetView(){
		initAutoReadSetView();
		autoReadSetView.startAnimation(showActionBottom);
		autoReadSetView.setVisibility(View.VISIBLE);
		isShowing = true;
	}
	
	/**
	 * Passed to Listener.nextPage; its onFinish restarts speech on the new page.
	 */
	public interface OnNextPageLoadListener{
		
		public void onFinish();
	}
	
	private Listener listener = null;
	
	public void setListener(Listener listener){
		this.listener = listener;
	}
	
	/**
	 * Host callbacks for every action the controller cannot finish itself; several handlers call
	 * it without a null check, so setListener should come before the controls are used.
	 */
	public interface Listener{
		
		public void changeTheme();
		
		public void changeOrientation(boolean isPortrait);
		
		public void onChangeTxtSize();
		
		public void onChangeBright();
		
		public void onAddMark();
		
		public void onDelMark(BookMarkItem item);
		
		public void onChapterSelect(BookChapterItem item);
		
		public void onChapterSelect(ChapterItem item);
		
		public void onMarkSelect(BookMarkItem item);
		
		/**
		 * visible chooses showing or hiding; delay is true when another screen opens and false
		 * when speech starts.
		 */
		public void onShowController(boolean visible,boolean delay);
		
		public void onSwitchCharSet();
		
		public String getCurrentPageTxt();
		
		
		/**
		 * A true result is treated as the book's end, where speech says its closing phrase and
		 * stops; on false the given listener's onFinish continues speech.
		 */
		public boolean nextPage(OnNextPageLoadListener listener);
		
		/**
		 * isSave is false for live updates during drags and steps and true once, on release.
		 */
		public void setProgress(float progress,boolean isSave);
		
		/**
		 * Read before the progress panel is shown and at the start of each step-button press.
		 */
		public float getProgress();
		
		public void setNightMode(boolean isNight);
		
		
		public void onStopSpeech();
		
		public void onBack();
		
		public void onStartAutoRead();
		
		public void onStopAutoRead();
	}
}
