/*
 * Reads and writes the reader's display, page-turn, speech and auto-read preferences in the shared
 * preferences returned by AppUtils, each under a fixed key with a fallback default on read. The
 * stored read_mode decides the background, the text colour and which per-mode brightness key is
 * used. Background and text colour are both looked up by the stored readbg_new index into parallel
 * static arrays. The only in-memory state is a cached animation type, which the orientation and
 * animation-type setters clear so the next read recomputes it.
 */
package com.garrenor.yuexinba.read;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;

import com.garrenor.lib.AppUtils;
import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.YueApplication;

public class ReadSettingConfig {
	/**
	 * Text colours are indexed by the same stored "readbg_new" value as backgrounds, so both arrays
	 * must keep the same length and order.
	 */
	public static int[] colors = new int[] {
		Color.BLACK, Color.BLACK, Color.BLACK, Color.GRAY,
		Color.BLACK, Color.BLACK,Color.BLACK, Color.BLACK
	};
	/**
	 * Indexed by readbg_new in getBgResId, and bg_thumbs below holds the matching preview images
	 * in the same order, so valid indices are 0 to 7.
	 */
	public static int[] backgrounds = new int[] {
		R.drawable.read_bg_0, R.drawable.read_bg_1, R.drawable.read_bg_2, R.drawable.read_bg_3,
		R.drawable.read_bg_4, R.drawable.read_bg_5, R.drawable.read_bg_6, R.drawable.read_bg_7
	};
	public static int[] bg_thumbs = new int[] {
		R.drawable.commonsetting_bg_0, R.drawable.commonsetting_bg_1, 
		R.drawable.commonsetting_bg_2, R.drawable.commonsetting_bg_3, 
		R.drawable.commonsetting_bg_4, R.drawable.commonsetting_bg_5, 
		R.drawable.commonsetting_bg_6, R.drawable.commonsetting_bg_7
	};
	
	/**
	 * Cached result of getAnimationType, where -1 means not yet computed; each setter that can
	 * change the answer writes -1 back.
	 */
	private static int animationType = -1;
	
	public static boolean isNightMode() { return getNightMode()==0;}
	
	/**
	 * A stored 1 is rewritten to 2 with a synchronous commit, so later calls see day mode. When
	 * nothing is stored, the default 2 also means day mode.
	 */
	private static int getNightMode(){
		// 0: 夜间模式
		// 1: 老的白天模式 已删除
		// 2: 白天模式
		int read_mode = AppUtils.getSharedPreferences().getInt("read_mode", 2);
		if(read_mode==1) {
			AppUtils.getSharedPreferences().edit().putInt("read_mode", 2).commit();
		}
		
		return read_mode;
	}
	
	public static void setNightMode(boolean night) {
		AppUtils.getSharedPreferences().edit().putInt("read_mode", night?0 : 2).commit();
	}
	
	/**
	 * Only an orientation equal to SCREEN_ORIENTATION_PORTRAIT picks the portrait value, and any
	 * other stored orientation uses the landscape key. The result stays cached until a setter
	 * resets the field.
	 */
	public static int getAnimationType() {
		if(animationType==-1) {
			if(getOrientation()==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				animationType = getPortraitAnimationType(); 
			}else{
				animationType = getLandscapeAnimationType();
			}
		}
		
		return animationType;
	}
	
	public static void setPortraitAnimationType(int type) {
		AppUtils.getSharedPreferences()
		.edit().putInt("animationtype", type).apply();
		
		animationType = -1;
	}
	
	public static void setLandscapeAnimationType(int type) {
		AppUtils.getSharedPreferences()
		.edit().putInt("animationtype_landscape", type).apply();
		
		animationType = -1;
	}
	
	public static int getPortraitAnimationType() {
		return AppUtils.getSharedPreferences()
				.getInt("animationtype", 0);
	}
	
	public static int getLandscapeAnimationType() {
		return AppUtils.getSharedPreferences()
				.getInt("animationtype_landscape", 0);
	}
	
	/**
	 * Night mode always gets the night drawable. Otherwise the stored readbg_new index selects
	 * from backgrounds, for example index 3 yields read_bg_3, so the stored index must lie within
	 * 0 to 7.
	 */
	public static int getBgResId() {
		int read_mode = getNightMode();
		int i = read_mode==0? R.drawable.read_bg_night : 0;
		
		if(i==0) {
			int readbg = AppUtils.getSharedPreferences().getInt("readbg_new", 0);
            i = ReadSettingConfig.backgrounds[readbg];
        }
		return i;
	}
	
	public static int getReadBgIndex() {
		return AppUtils.getSharedPreferences().getInt("readbg_new", 0);
	}
	
	public static void setReadBgIndex(int index) {
		AppUtils.getSharedPreferences().edit()
		.putInt("readbg_new", index)
		.commit();
	}
	
	/**
	 * Brightness is kept per mode under light plus the mode number, so night uses light0 with
	 * default 14 and day uses light2 with default 50. system_bright defaults to true, so until it
	 * is turned off this returns -1 whatever level is stored.
	 */
	public static int getScreenBright(Activity activity) {
		int readMode = getNightMode();
		int bright = (readMode==0? 14 : 50);
		bright = AppUtils.getSharedPreferences().getInt("light"+readMode, bright);
		
		if(isSystemBright()) {
			// -1: follow the system brightness
			bright = -1;
		}
		return bright;
	}
	
	/**
	 * Unlike getScreenBright, this ignores the system_bright flag and always returns the stored or
	 * default level.
	 */
	public static int getBright() {
		int readMode = getNightMode();
		// Same per-mode key and defaults as getScreenBright.
		int bright = (readMode==0? 14 : 50);

		bright = AppUtils.getSharedPreferences().getInt("light"+readMode, bright);
		
		return bright;
	}
	
	/**
	 * Writes to the key of the mode that is current at call time, so a level set in night mode
	 * leaves the day level unchanged.
	 */
	public static void setBright(int bright) {
		int readMode = getNightMode();
		AppUtils.getSharedPreferences().edit().putInt("light"+readMode, bright).commit();
	}
	
	public static boolean isSystemBright() {
		return AppUtils.getSharedPreferences().getBoolean("system_bright", true);
	}
	
	public static void setSystemBright(boolean open) {
        AppUtils.getSharedPreferences().edit()
    		.putBoolean("system_bright", open)
    		.apply();
    }
	
	/**
	 * Night mode always gives gray. In day mode the colour comes from colors at the stored
	 * background index, for example index 3 gives gray and index 0 gives black.
	 */
	public static int getTextColor(){
		int nightMode = getNightMode();
		int color = nightMode==0? Color.GRAY : 0;
		
		if(color==0)
		{
			int readbgIndex = AppUtils.getSharedPreferences().getInt("readbg_new", 0);
			color = colors[readbgIndex];
		}			
		
		return color;

	}

	public static int getLineSpaceState(){
		return AppUtils.getSharedPreferences().getInt("line_size_state", 1);
	}
	
	/**
	 * State 0 maps to 7dp, state 2 to 17dp and any other value to 12dp, converted to pixels. Both
	 * the pixel size and the state are stored, so getLineSpace needs no conversion, and its 12dp
	 * fallback matches the default state 1.
	 */
	public static void setLineSpaceState(int state) {
		int size;
		if (state == 0) {
			size = AppUtils.dip2px(YueApplication.getAppContext(), 7f);
		} else if (state == 2) {
			size = AppUtils.dip2px(YueApplication.getAppContext(), 17f);
		} else {
			size = AppUtils.dip2px(YueApplication.getAppContext(), 12f);
		}
		
		AppUtils.getSharedPreferences().edit()
			.putInt("linesize", size).apply();
		
		AppUtils.getSharedPreferences().edit()
			.putInt("line_size_state", state).apply();
	}
	
	public static int getLineSpace() {
		return AppUtils.getSharedPreferences()
				.getInt("linesize", AppUtils.dip2px(YueApplication.getAppContext(),12f));
	}
	
	/**
	 * While default_txtsize is true, which it is until set otherwise, this returns 18dp in pixels
	 * and ignores any stored txtsize.
	 */
	public static int getTextSize(){
		return isDefaultTxtSize()? AppUtils.dip2px(YueApplication.getAppContext(),
                18) : AppUtils.getSharedPreferences()
				.getInt("txtsize", AppUtils.dip2px(YueApplication.getAppContext(),18));
	}
	
	public static void setTextSize(int size){
		AppUtils.getSharedPreferences().edit().putInt("txtsize", size).apply();
	}
	
	/**
	 * Turning the default on also stores 18dp, so a later switch to a custom size starts from the
	 * default value.
	 */
	public static void setDefaultTxtSize(boolean system) {
		AppUtils.getSharedPreferences().edit().putBoolean("default_txtsize", system).apply();
		
		if(system) {
			setTextSize(AppUtils.dip2px(YueApplication.getAppContext(),18));
		}
	}
	
	public static boolean isDefaultTxtSize() {
		return AppUtils.getSharedPreferences()
				.getBoolean("default_txtsize", true);
	}
	
	public static int getOrientation() {
		return AppUtils.getSharedPreferences().getInt("orientation", 
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	public static void setOrientation(int orientation) {
		AppUtils.getSharedPreferences().edit().putInt("orientation", orientation).apply();
		
		animationType = -1;
	}
	
	public static void setSpeechVoice(String voice) {
		AppUtils.getSharedPreferences().edit().putString("speech_voice", voice).apply();
	}
	
	public static String getSpeechVoice() {
		return AppUtils.getSharedPreferences().getString("speech_voice", "xiaoyan");
	}
	
	public static void setSpeechSpeed(int speed) {
		AppUtils.getSharedPreferences().edit().putInt("speech_speed", speed).apply();
	}
	
	public static int getSpeechSpeed() {
		return AppUtils.getSharedPreferences().getInt("speech_speed", 50);
	}
	
	public static int getAutoSpeed() {
		return AppUtils.getSharedPreferences().getInt("auto_read_speed", 22);
	}
	
	/**
	 * Clamps to 1 to 100 before storing, for example 0 becomes 1 and 150 becomes 100, then passes
	 * the same value to the AutoReadManager instance.
	 */
	public static void setAutoSpeed(int speed) {
		if(speed<1) speed = 1;
		else if(speed>100) speed = 100;
		
		AppUtils.getSharedPreferences().edit().putInt("auto_read_speed", speed).apply();

		// auto read
		AutoReadManager.getInstance().setSpeed(speed);
	}
	
	public static int getLandscapeState() {
		return AppUtils.getSharedPreferences().getInt("landscape_state", 0);
	}
	
	public static void setLandscapeState(int state) {
		AppUtils.getSharedPreferences().edit().putInt("landscape_state", state).apply();
	}
	
	private static final String VOLUME_PAGE_TURN = "volume_page_turn";
	public static void setVolumePageTurn(boolean open) {
		AppUtils.getSharedPreferences().edit().putBoolean(VOLUME_PAGE_TURN, open).apply();
	}
	
	public static boolean getVolumePageTurn() {
		return AppUtils.getSharedPreferences().getBoolean(VOLUME_PAGE_TURN, true);
	}
	
	private static final String SCREEN_ON = "screen_on_new";
	public static void setScreenOnMinute(int minutes) {
		AppUtils.getSharedPreferences().edit().putInt(SCREEN_ON, minutes).apply();
	}
	
	// 默认5分钟
	public static int getScreenOnMinute() {
		return AppUtils.getSharedPreferences().getInt(SCREEN_ON, 5);
	}
}
