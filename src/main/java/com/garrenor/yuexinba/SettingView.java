/*
 * Builds the settings page from R.layout.page_set and wires each row to an action: opening other
 * activities, sharing, clearing caches or chat history, or showing one of four option dialogs as
 * PopupWindows. Each option dialog keeps the user's pending choice in a field of this class and
 * copies it to AppUtils storage (and to Config where Config holds it) and to the row's label only
 * when OK is pressed; Cancel or a tap outside leaves the stored value untouched. Slow work runs on
 * ThreadPoolUtils and returns to the UI thread through a Handler. The host constructs it on the UI
 * thread, adds getView() to its layout, registers the two listeners and calls onResume() to
 * refresh the avatar.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrenor.ad.MyAdManager;
import com.garrenor.data.AppUpdateItem;
import com.garrenor.data.DataManager;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.CacheUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.ui.MyDialogs;
import com.garrenor.ui.RCImageView;
import com.garrenor.yuexinba.message.MessageDBHelper;
import com.garrenor.yuexinba.read.ReadActivity;

import java.util.ArrayList;

/**
 * Not itself a View: it owns the inflated rootView and the state shared by the click handlers
 * attached to its rows.
 */
public class SettingView {
	private View rootView = null;
	private RCImageView avatar_iv = null;
	/**
	 * Ringtone index chosen in the dialog but not yet confirmed; it indexes the R.array.mes_voice
	 * entries, and index 0 is the one entry that plays no preview.
	 */
	private int mes_voice = 0;//消息铃声
	/**
	 * Pending on/off choice inside the health-tip dialog; it reaches Config and AppUtils only when
	 * OK is pressed.
	 */
	private boolean b_health_tip = true;//健康提示
	/**
	 * Pending on/off choice inside the message-tip dialog; OK writes it to AppUtils only.
	 */
	private boolean b_mes_tip = true; //消息提示
	/**
	 * Pending launch style: 0 for the quick row and 1 for the classic row, the same values passed
	 * to setLaunchSplashStyle.
	 */
	private int launchStyle = 0;
	/**
	 * Stays null until the background update check finds a newer version, and is then handed to
	 * the update listener on click.
	 */
	private AppUpdateItem appUpdateItem = null;
	
	private TextView current_version_tv = null;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that runs this field initializer,
	 * so the object must be built on the UI thread for handleMessage to touch views.
	 */
	private Handler uiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			 super.handleMessage(msg);
			 switch (msg.what) {
				case UPDATE_MES_LIST:
					if(updateMeslistListener != null){
						// rootView is passed only to satisfy the View.OnClickListener signature;
						// the host uses the call as a signal that the chat history was wiped.
						updateMeslistListener.onClick(rootView);
					}
					break;
				default: break;
			}
		}
	};
	
	/**
	 * Callback for the version row. The item it receives is null when no update has been found
	 * yet.
	 */
	public interface OnUpdateClickListener{
		public void onClick(AppUpdateItem updateItem);
	}
	private OnUpdateClickListener updateClickListener = null;
	private View.OnClickListener updateMeslistListener = null;
	/**
	 * Message code sent from the chat-deletion worker to uiHandler.
	 */
	private final static int UPDATE_MES_LIST = 2; 
	
	/**
	 * All setup, including the network update check, starts here. The listeners can be registered
	 * afterwards because they are read only when a click or message arrives.
	 */
	public SettingView(final Activity activity){
		initView(activity);
	}
	
	private void initView(final Activity activity){
		// Inflated with a null parent, so the root's layout_ parameters are not applied until the
		// host adds the view to a container.
		rootView = activity.getLayoutInflater().inflate(R.layout.page_set, null);
		
		LinearLayout layout_set = (LinearLayout) rootView.findViewById(R.id.layout_set);
		
		//个人设置
		avatar_iv = (RCImageView) layout_set.findViewById(R.id.avatar_iv);
		avatar_iv.setColor(activity.getResources().getColor(R.color.white_full));
		//安装头像
		updateAvatar();
		
		RelativeLayout layout_perinfo = (RelativeLayout) layout_set.findViewById(R.id.layout_perinfo);
		layout_perinfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//判断是否已经登录
				if(!AppUtils.isLogined()){
					SwitchPage.goLoginActivity(activity);
				}else{
					Intent intent = new Intent();
					intent.putExtra("account", AppUtils.getAccount());
					intent.putExtra("fromSet", true);
					intent.setClass(activity, EditPersonInfo.class);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		});
		
		//阅读记录
		RelativeLayout layout_history = (RelativeLayout) layout_set.findViewById(R.id.layout_history);
		layout_history.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, ReadHistoryActivity.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		
		//信息铃声
		Config.mes_voice = AppUtils.getMesSound();
		// The stored ringtone index is used directly as an index into this array, so it must lie
		// between 0 and length-1.
		final String[] mes_voice_str = activity.getResources().getStringArray(R.array.mes_voice);
		final ArrayList<MesVoiceItem> voice_items = new ArrayList<MesVoiceItem>();
		// Builds one item per ringtone name and marks only the stored index as selected. This list
		// outlives every dialog, so the marks carry over from one opening to the next.
		for(int i = 0; i < mes_voice_str.length; i++){
			if(i == Config.mes_voice){
				voice_items.add(new MesVoiceItem(mes_voice_str[i], true));
			}else{
				voice_items.add(new MesVoiceItem(mes_voice_str[i], false));
			}
		}
		// Seeds the pending choice from the stored value once, when the page is built.
		mes_voice = Config.mes_voice;
		
		RelativeLayout layout_mes_voice = (RelativeLayout) layout_set.findViewById(R.id.layout_mes_voice);
		final TextView message_voice_tv = (TextView) layout_set.findViewById(R.id.message_voice_tv);
		message_voice_tv.setText(mes_voice_str[Config.mes_voice]);
		// Each click builds a new popup and adapter. Only voice_items and mes_voice are shared
		// between openings.
		layout_mes_voice.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.dialog_listview, null);
				
				//获取屏幕宽度
				WindowManager windowmanager = (WindowManager) activity
						.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics outMetrics = new DisplayMetrics();
				windowmanager.getDefaultDisplay().getMetrics(outMetrics);
				// Raw pixel width; for example, a 1080 px screen gives a popup 1020 px wide after
				// the 60 px is subtracted below.
				int width = outMetrics.widthPixels;
				
				// The height is fixed in dp and converted, so 340 dp becomes 1020 px at a density
				// of 3.
				int view_height = AppUtils.dip2px(activity, 340);
				//创建PopuWindow实例
				final PopupWindow popup = new PopupWindow(view, width-60, view_height);
				// Together with focusable and a background drawable, this lets a tap outside or
				// the back key close the popup, which counts as a cancel.
				popup.setOutsideTouchable(true);
				popup.setFocusable(true);
				popup.setBackgroundDrawable(new BitmapDrawable());
				// -1 asks PopupWindow for its default animation rather than none.
				popup.setAnimationStyle(-1);
				popup.showAtLocation((View) rootView.findViewById(R.id.layout_set),
						Gravity.CENTER, 0, 0);
				//标题
				TextView title_tv = (TextView) view.findViewById(R.id.dialog_title_tv);
				title_tv.setText(R.string.mes_sound_select);
				//列表
				ListView content_lv = (ListView) view.findViewById(R.id.dialog_content_lv);
				final MesVoiceBaseAdapter adapter_mes_voice = new MesVoiceBaseAdapter(voice_items, activity);
				content_lv.setAdapter(adapter_mes_voice);
				content_lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					public void onItemClick(AdapterView<?> parent, View row, int position,
							long id) {
						
						// Clears every other mark so only the tapped row shows as selected, then
						// redraws the list.
						for(int i = 0; i < voice_items.size(); i++){
							MesVoiceItem item = voice_items.get(i);
							if(i == position){
								item.setSelected(true);
							}else {
								item.setSelected(false);
							}
							voice_items.set(i, item);
						}
						adapter_mes_voice.notifyDataSetChanged();
						// Only the pending index changes here; Config and storage are untouched
						// until OK.
						mes_voice = position;
						//手机铃声预览
						if(position > 0){
							MediaPlayer mediaPlayer = MediaPlayer.create(activity, Config.mes_voice_ids[position-1]);
							// MediaPlayer.create returns null when the resource cannot be
							// prepared, and the preview is then skipped.
							if(mediaPlayer != null){
								// 播放完即释放
								mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									public void onCompletion(MediaPlayer mp) {
										// Each preview gets its own player, which releases itself
										// when playback ends.
										mp.release();
									}
								});
								mediaPlayer.start();
							}
						}
					}
				});
				//确定
				Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
				btn_ok.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						popup.dismiss();
						// Commits in order: the in-memory Config value, then persistent storage,
						// then the row label looked up with the same index.
						Config.mes_voice = mes_voice;
						AppUtils.setMesSound(mes_voice);
						message_voice_tv.setText(mes_voice_str[mes_voice]);
					}
				});
				//取消
				Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
				btn_cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						popup.dismiss();
					}
				});
			}
		});
		
		// The label shows classic only when the stored style is exactly 1; every other value shows
		// quick.
		final TextView launch_style_tv = (TextView) layout_set.findViewById(R.id.launch_style_tv);
		if(AppUtils.getLaunchSplashStyle() == 1){
			launch_style_tv.setText(R.string.launch_jindian);
		}else {
			launch_style_tv.setText(R.string.launch_quick);
		}
		
		RelativeLayout layout_launch_style = (RelativeLayout) layout_set.findViewById(R.id.layout_launch_stype);
		layout_launch_style.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.uppop_radio_btn, null);
				//标题
				TextView title_tv = (TextView) view.findViewById(R.id.title_tv);
				title_tv.setText(R.string.launch_style);
				//说明内容
				TextView content_tv = (TextView) view.findViewById(R.id.content_tv);
				content_tv.setText(R.string.launch_style_tips);
				//choice
				TextView item1_tv = (TextView) view.findViewById(R.id.item1_tv);
				TextView item2_tv = (TextView) view.findViewById(R.id.item2_tv);
				item1_tv.setText(R.string.launch_quick);
				item2_tv.setText(R.string.launch_jindian);
				
				//获取屏幕宽度
				WindowManager windowmanager = (WindowManager) activity
						.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics outMetrics = new DisplayMetrics();
				windowmanager.getDefaultDisplay().getMetrics(outMetrics);
				int width = outMetrics.widthPixels;
				
				int view_height = AppUtils.dip2px(activity, 200);
				//创建PopuWindow实例
				final PopupWindow popup = new PopupWindow(view, width-50, view_height);
				popup.setOutsideTouchable(true);
				popup.setFocusable(true);
				popup.setBackgroundDrawable(new BitmapDrawable());
				popup.setAnimationStyle(-1);
				popup.showAtLocation((View) rootView.findViewById(R.id.layout_set),
						Gravity.CENTER, 0, 0);	
				// The radio layout reuses ids named male and female. Here the male row stands for
				// quick (0) and the female row for classic (1).
				final ImageView on_iv = (ImageView) view.findViewById(R.id.male_iv);
				final ImageView off_iv = (ImageView) view.findViewById(R.id.female_iv);
				// Re-read on every opening, so a choice abandoned earlier with Cancel does not
				// carry into this dialog.
				launchStyle =  AppUtils.getLaunchSplashStyle();
				// Only the stored option is given the selected drawable; the other keeps the
				// layout's default until a row is tapped.
				if(AppUtils.getLaunchSplashStyle() == 1){
					off_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
				}else{
					on_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
				}
				//快速启动
				RelativeLayout layout_on = (RelativeLayout) view.findViewById(R.id.layout_male);
				layout_on.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						off_iv.setBackgroundResource(R.drawable.ic_privacy_normal);
						on_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
						launchStyle = 0;
					}
				});
				//经典启动
				RelativeLayout layout_off = (RelativeLayout) view.findViewById(R.id.layout_female);
				layout_off.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						on_iv.setBackgroundResource(R.drawable.ic_privacy_normal);
						off_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
						launchStyle = 1;
					}
				});
				//确定
				Button btn_ok = (Button) view.findViewById(R.id.ok);
				btn_ok.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						popup.dismiss();
						// Saves first, then reads the value back so the label reflects what
						// storage now returns.
						AppUtils.setLaunchSplashStyle(launchStyle);
						if(AppUtils.getLaunchSplashStyle() == 1){
							launch_style_tv.setText(R.string.launch_jindian);
						}else {
							launch_style_tv.setText(R.string.launch_quick);
						}
					}
				});
			}
		});
		
		//健康提示
		Config.health_tip = AppUtils.getHealthTip();
		// The label and Config.health_tip were both loaded from AppUtils just above, so all three
		// agree when the page opens.
		final TextView health_tip_tv = (TextView) layout_set.findViewById(R.id.health_tip_tv);
		if(Config.health_tip){
			health_tip_tv.setText(R.string.on);
		}else{
			health_tip_tv.setText(R.string.off);
		}
		RelativeLayout layout_health_tip = (RelativeLayout) layout_set.findViewById(R.id.layout_helath_tip);
		layout_health_tip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.uppop_radio_btn, null);
				//标题
				TextView title_tv = (TextView) view.findViewById(R.id.title_tv);
				title_tv.setText(R.string.health_tip);
				//说明内容
				TextView content_tv = (TextView) view.findViewById(R.id.content_tv);
				content_tv.setText(R.string.health_tip_more);
				//choice
				TextView item1_tv = (TextView) view.findViewById(R.id.item1_tv);
				TextView item2_tv = (TextView) view.findViewById(R.id.item2_tv);
				item1_tv.setText(R.string.on);
				item2_tv.setText(R.string.off);
				
				//获取屏幕宽度
				WindowManager windowmanager = (WindowManager) activity
						.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics outMetrics = new DisplayMetrics();
				windowmanager.getDefaultDisplay().getMetrics(outMetrics);
				int width = outMetrics.widthPixels;
				
				int view_height = AppUtils.dip2px(activity, 200);
				//创建PopuWindow实例
				final PopupWindow popup = new PopupWindow(view, width-50, view_height);
				popup.setOutsideTouchable(true);
				popup.setFocusable(true);
				popup.setBackgroundDrawable(new BitmapDrawable());
				popup.setAnimationStyle(-1);
				popup.showAtLocation((View) rootView.findViewById(R.id.layout_set),
						Gravity.CENTER, 0, 0);	
				final ImageView on_iv = (ImageView) view.findViewById(R.id.male_iv);
				final ImageView off_iv = (ImageView) view.findViewById(R.id.female_iv);
				// Resets the pending flag from Config each time the dialog opens, discarding any
				// choice left from a cancelled opening.
				b_health_tip = Config.health_tip;
				if(Config.health_tip){
					on_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
				}else{
					off_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
				}
				//开
				RelativeLayout layout_on = (RelativeLayout) view.findViewById(R.id.layout_male);
				layout_on.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						off_iv.setBackgroundResource(R.drawable.ic_privacy_normal);
						on_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
						b_health_tip = true;
					}
				});
				//关
				RelativeLayout layout_off = (RelativeLayout) view.findViewById(R.id.layout_female);
				layout_off.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						on_iv.setBackgroundResource(R.drawable.ic_privacy_normal);
						off_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
						b_health_tip = false;
					}
				});
				//确定
				Button btn_ok = (Button) view.findViewById(R.id.ok);
				btn_ok.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						popup.dismiss();
						// Writes the label, Config and storage together so the three stay in step.
						if(b_health_tip){
							health_tip_tv.setText(R.string.on);
							Config.health_tip = true;
							AppUtils.setHealthTip(true);
						}else{
							health_tip_tv.setText(R.string.off);
							Config.health_tip = false;
							AppUtils.setHealthTip(false);
						}
					}
				});
			}
		});
		
		//消息提示
		boolean b_mesTip = AppUtils.getMesTip();
		// The message-tip setting is not cached in Config; it is read from and written to AppUtils
		// directly.
		final TextView mes_tip_tv = (TextView) layout_set.findViewById(R.id.mes_tip_tv);
		if(b_mesTip){
			mes_tip_tv.setText(R.string.on);
		}else{
			mes_tip_tv.setText(R.string.off);
		}
		RelativeLayout layout_mes_tip = (RelativeLayout) layout_set.findViewById(R.id.layout_mes_tip);
		layout_mes_tip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.uppop_radio_btn, null);
				//标题
				TextView title_tv = (TextView) view.findViewById(R.id.title_tv);
				title_tv.setText(R.string.mes_tip);
				//说明内容
				TextView content_tv = (TextView) view.findViewById(R.id.content_tv);
				content_tv.setText(R.string.mes_tip_more);
				//choice
				TextView item1_tv = (TextView) view.findViewById(R.id.item1_tv);
				TextView item2_tv = (TextView) view.findViewById(R.id.item2_tv);
				item1_tv.setText(R.string.on);
				item2_tv.setText(R.string.off);
				
				//获取屏幕宽度
				WindowManager windowmanager = (WindowManager) activity
						.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics outMetrics = new DisplayMetrics();
				windowmanager.getDefaultDisplay().getMetrics(outMetrics);
				int width = outMetrics.widthPixels;
				
				int view_height = AppUtils.dip2px(activity, 200);
				//创建PopuWindow实例
				final PopupWindow popup = new PopupWindow(view, width-50, view_height);
				popup.setOutsideTouchable(true);
				popup.setFocusable(true);
				popup.setBackgroundDrawable(new BitmapDrawable());
				popup.setAnimationStyle(-1);
				popup.showAtLocation((View) rootView.findViewById(R.id.layout_set),
						Gravity.CENTER, 0, 0);	
				final ImageView on_iv = (ImageView) view.findViewById(R.id.male_iv);
				final ImageView off_iv = (ImageView) view.findViewById(R.id.female_iv);
				// Taken from storage on every opening, the same way the initial label is produced.
				b_mes_tip = AppUtils.getMesTip();
				if(AppUtils.getMesTip()){
					on_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
				}else{
					off_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
				}
				//开
				RelativeLayout layout_on = (RelativeLayout) view.findViewById(R.id.layout_male);
				layout_on.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						off_iv.setBackgroundResource(R.drawable.ic_privacy_normal);
						on_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
						b_mes_tip = true;
					}
				});
				//关
				RelativeLayout layout_off = (RelativeLayout) view.findViewById(R.id.layout_female);
				layout_off.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						on_iv.setBackgroundResource(R.drawable.ic_privacy_normal);
						off_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
						b_mes_tip = false;
					}
				});
				//确定
				Button btn_ok = (Button) view.findViewById(R.id.ok);
				btn_ok.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						popup.dismiss();
						// OK is the only place the pending flag is persisted; closing any other
						// way discards it.
						if(b_mes_tip){
							mes_tip_tv.setText(R.string.on);
							AppUtils.setMesTip(true);
						}else{
							mes_tip_tv.setText(R.string.off);
							AppUtils.setMesTip(false);
						}
					}
				});
			}
		});
		
		//使用说明
		RelativeLayout layout_instruction = (RelativeLayout) layout_set.findViewById(R.id.layout_direction);
		layout_instruction.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("route", 4);
				intent.putExtra("name", "使用说明");
				intent.setClass(activity, ReadActivity.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		//关于
		RelativeLayout layout_about = (RelativeLayout) layout_set.findViewById(R.id.layout_about);
		layout_about.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, About.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		//反馈
		RelativeLayout layout_feedback = (RelativeLayout) layout_set.findViewById(R.id.layout_feedback);
		layout_feedback.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, Feedback.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		//分享
		RelativeLayout layout_share = (RelativeLayout) layout_set.findViewById(R.id.layout_share);
		layout_share.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				AppUtils.share(activity, activity.getResources().getString(R.string.share_title),
						activity.getResources().getString(R.string.share_content),
						MyAdManager.getAdShareUrl(),null, activity.getResources().getString(R.string.share_content));
			}
		});
		//版本升级
		current_version_tv = (TextView) layout_set.findViewById(R.id.current_version_tv);
		// Initial label showing the installed version name in red; updateCheck replaces it with a
		// new-version notice if one is found.
		String html = "当前版本：<font size=\"3\" color=\"red\">"+Config.getVerName()+"</font>";
		current_version_tv.setText(Html.fromHtml(html));
		RelativeLayout layout_version_update = (RelativeLayout) layout_set.findViewById(R.id.layout_version_update);
		layout_version_update.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Nothing happens when no listener is registered. Before the check has found an
				// update, the listener receives null.
				if(updateClickListener != null){
					updateClickListener.onClick(appUpdateItem);
				}
			}
		});
		
		//清除缓存
		final TextView cache_extra_tv = (TextView) layout_set.findViewById(R.id.cache_extra_tv);
		// Created inside initView on the UI thread, so the worker's result is applied to
		// cache_extra_tv on that thread.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				 super.handleMessage(msg);
				 Bundle result = msg.getData();
				 // The result travels in the Bundle under the key "what", not in Message.what; the
				 // shown worker always puts 1 there.
				 if(result.getInt("what") == 1){
					 cache_extra_tv.setText("清除成功");
				 }else{
					 cache_extra_tv.setText("清除失败，请重试");
				 }
			}
		};
		
		RelativeLayout layout_clear_cache = (RelativeLayout) layout_set.findViewById(R.id.layout_clear_cache);
		layout_clear_cache.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// The in-progress text stays visible until the worker reports back.
				cache_extra_tv.setText("正在清理中，请稍候...");
				//清除缓存
				ThreadPoolUtils.execute(new Runnable() {			
					public void run() {
						// The message is sent only after clearTxtCache returns normally; if it
						// throws, no message is sent and the label keeps its in-progress text.
						CacheUtils.clearTxtCache();
						//返回成功
						Message msg = new Message();
						Bundle result = new Bundle();
						result.putInt("what", 1);
						msg.setData(result);
						handler.sendMessage(msg);		
					}
				});
			}
		});
		
		// 清空聊天记录
		 RelativeLayout layout_clear_chat_log = (RelativeLayout) layout_set
		 .findViewById(R.id.layout_clear_chat_log);
		 layout_clear_chat_log.setOnClickListener(new View.OnClickListener() {
		 
			 public void onClick(View v) {
				 // Without a login the user gets only a tip dialog, and no confirmation popup is
				 // built.
				 if(!AppUtils.isLogined()){//未登录
					 MyDialogs.ShowTipDialog(activity, 2,
							 "亲，你没有登录，不能进行该操作", Toast.LENGTH_SHORT);
				 }else{
					 //是否删除所有的聊天记录
					 LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					 View view = inflater.inflate(R.layout.dialog_confirm, null);
					 //获取屏幕宽度
					 WindowManager windowmanager = (WindowManager) activity
						 .getSystemService(Context.WINDOW_SERVICE);
					 DisplayMetrics outMetrics = new DisplayMetrics();
					 windowmanager.getDefaultDisplay().getMetrics(outMetrics);
					 int width = outMetrics.widthPixels;
					 int view_height = AppUtils.dip2px(activity, 180);
					 //创建PopuWindow实例
					 final PopupWindow popup = new PopupWindow(view, width-40, view_height);
					 popup.setOutsideTouchable(true);
					 popup.setFocusable(true);
					 popup.setBackgroundDrawable(new BitmapDrawable());
					 popup.setAnimationStyle(-1);
					 popup.showAtLocation((View) rootView.findViewById(R.id.layout_set),
						 Gravity.CENTER, 0, 0);
					 TextView title_tv = (TextView) view.findViewById(R.id.dialog_title_tv);
					 TextView content_tv = (TextView) view.findViewById(R.id.dialog_content_tv);
					 title_tv.setText("删除提示");
					 content_tv.setText("确认要删除所有聊天记录吗？");
					 Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
					 Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
					 
					 btn_ok.setOnClickListener(new View.OnClickListener(){			
						 public void onClick(View v) {
							 // The popup closes at once while deletion continues on a pool thread.
							 popup.dismiss();
							 ThreadPoolUtils.execute(new Runnable(){
								 public void run() {
									 MessageDBHelper.getInstance().delAllChatMsg();
									 // Sent only after the database delete returns, so the
									 // listener runs on the UI thread once the rows are gone.
									 uiHandler.sendEmptyMessage(UPDATE_MES_LIST);	 
								 }	
							 });
						 }
					 });
					 //取消
					 btn_cancel.setOnClickListener(new View.OnClickListener(){
						 public void onClick(View v) {
							 popup.dismiss();
						 }
					 });
				 }	
			 }		
		 });

		//版本检测
		updateCheck();
	}
	
	/**
	 * Returns the same inflated view every time; it is never rebuilt.
	 */
	public View getView(){
		return rootView;
	}
	
	/**
	 * Re-reads the avatar so a change made in the profile editor appears when the host resumes.
	 */
	public void onResume() {
		updateAvatar();
	}
	
	/**
	 * Needs avatar_iv to be bound, which initView does before the first call. A login state of 0
	 * shows the default picture. Otherwise avatar type 1 treats the stored URL as an index into
	 * Config.avatar_icon, and any other type downloads the URL.
	 */
	public void updateAvatar(){
		//初始化头像
		if(AppUtils.getLoginState() == 0){
			avatar_iv.setImageResource(R.drawable.default_person);
		}else {
			int avatarType = AppUtils.getAvatarType();
			String url = AppUtils.getAvatarUrl();
			if(avatarType == 1){
				try{
					// A non-numeric value throws NumberFormatException, which the catch below
					// swallows, leaving the current picture unchanged.
					int avatarID = Integer.parseInt(url);
					// An index out of range falls back to 0; for example, with five icons a stored
					// "7" or "-1" shows icon 0.
					if(avatarID >= Config.avatar_icon.length || avatarID < 0){
						avatarID = 0;
					}
					avatar_iv.setImageBitmap(   ImageDownLoader.getInstance().loadImage(Config.avatar_icon[avatarID]));
				}catch(NumberFormatException ex){
				}
			}else {
				// The default_person drawable is passed as the fallback picture for this download.
				ImageDownLoader.loadImage(url, avatar_iv,
						R.drawable.default_person);
			}
		}
	}
	
	/**
	 * Replaces any earlier listener; null disables the version row's action.
	 */
	public void setOnUpdateClickListener(OnUpdateClickListener onClickListener){
		updateClickListener = onClickListener;
	}
	
	/**
	 * Called from uiHandler after the chat history has been deleted.
	 */
	public void setUpdateMesListListener(View.OnClickListener onClickListener){
		updateMeslistListener = onClickListener;
	}
	
	/**
	 * Runs once, from initView. The result is stored and the label changes only when an item is
	 * returned and reports an update; a null result or no update leaves both as they were.
	 */
	private void updateCheck(){
		ThreadPoolUtils.execute(new Runnable() {
			public void run() {
				AppUpdateItem item =  DataManager.sycUpdateCheck(false);
				if(item != null){
					if(item.isHasUpdate()){
						// Set on the pool thread before the label update is posted, so a click
						// after the label changes finds the item.
						appUpdateItem = item;
						// View changes must happen on the UI thread, so the label update is posted
						// to uiHandler.
						uiHandler.post(new Runnable() {
							public void run() {
								String html = "<font size=\"3\" color=\"red\">有新版本</font>";
								current_version_tv.setText(Html.fromHtml(html));
							}
						});
						
					}
				}
			}
		});
	}
	
}
