/*
 * Decides when to show the splash screen and which image it uses, keeping all state in app
 * preferences. getSplashScreenData fetches and caches the image and its motto in the background.
 * needSplash and needSplashCover gate the display, and the setters record what was last shown so
 * the gates change on later launches.
 */
package com.garrenor.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.ThreadPoolUtils;

public class SplashManager {

	/** 两次显示闪屏页面之间的最小时间间隔 */
	private static final long DURATION = AppConfig.getConfig("splash_ad_duration", 7200000);
	/** 当前版本是否 第一次启动 */
	private static final String IS_NEW_FIRST = "is_new_first";
	/** 存放最后一次闪屏图的url */
	private static final String LAST_SPLASH_URL = "last_splash_url";
	/** 存放上次显示闪屏页面的时间 */
	private static final String LAST_FLASH_TIME = "last_flash_time";
	/** 连续获取闪屏图片失败的次数 */
	private static final String SPLASH_AD_CONTINUE_FAIL = "splash_ad_continue_fail";

	/**
	 * 获取当前版本闪屏页图片相关 信息
	 */
	public static void getSplashScreenData() {
		ThreadPoolUtils.execute(new Runnable() {

			public void run() {
				// Runs on a pool thread. The image is downloaded only after its URL and local path
				// are saved, so the file may not exist yet when needSplashCover checks it.
				FlashScreenItem item = DataManager.sycGetFlashScreenData();
				if(item != null){					
					AppUtils.setSplashImgUrl(item.getImgUrl());
					String imgpath = FileUtils.getTempPath(item.getImgUrl());
					AppUtils.setFlashScreenPath(imgpath);
					AppUtils.setFlashScreenMottoContent(item.getMotto());
					ImageDownLoader.getInstance().sycLoadImage(item.getImgUrl());
				}

			}
		});

	}

	/**
	 * 获取 闪屏图
	 * 
	 * @return 异常 或者没有图 时 返回空
	 */
	public static Bitmap getSplashBitmap() {
		String imgPath = AppUtils.getFlashScreenPath();
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(imgPath) && FileUtils.isFileExist(imgPath)) {

			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opt.inInputShareable = true;
			opt.inPurgeable = true;
			// Decode errors are swallowed, so a corrupt file gives null just like a missing one.
			try {
				bitmap = BitmapFactory.decodeFile(imgPath, opt);
			} catch (Exception e) {
			}

		}

		return bitmap;
	}

	/**
	 * 需要显示闪屏页面
	 */
	public static boolean needSplash() {
		boolean result = true;
		long now = System.currentTimeMillis();
		// A missing stored time reads as 0, so the first launch passes. If the splash was shown an
		// hour ago, 3600000 is under 7200000 and the splash is skipped.
		if (now - getLastSplashTime() < DURATION) {
			result = false;
		}

		return result;
	}

	/**
	 * 是否需要显示 闪屏页背景图
	 */
	public static boolean needSplashCover() {
		boolean result = false;
		String lastUrl = getLastSplashUrl();
		String imgUrl = AppUtils.getSplashImgUrl();
		// True only for a fetched image that differs from the last one shown and is already on
		// disk. Call setLastSplashUrl after showing it, which turns this off until the URL
		// changes.
		if (imgUrl != null && !imgUrl.equals(lastUrl) ) {
			String imgPath = AppUtils.getFlashScreenPath();
			if (!TextUtils.isEmpty(imgPath) && FileUtils.isFileExist(imgPath)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * 获取最后一次闪屏页的url
	 */
	private static String getLastSplashUrl() {
		return AppUtils.getValueFromPrefrences(LAST_SPLASH_URL, null);
	}

	/**
	 * 记录闪屏页图片的url，判断闪屏图片是否 更换过
	 */
	public static void setLastSplashUrl() {
		AppUtils.setValueToPrefrences(LAST_SPLASH_URL, AppUtils.getSplashImgUrl());
	}

	private static long getLastSplashTime() {
		return AppUtils.getValueFromPrefrences(LAST_FLASH_TIME, 0L);
	}

	/**
	 * 记录上次显示闪屏页面的时间
	 * 
	 * @param time
	 */
	public static void setLastSplashTime(long time) {
		AppUtils.setValueToPrefrences(LAST_FLASH_TIME, time);
	}

	/**
	 * 是否是当前版本第一次启动应用
	 */
	public static boolean isCurVerFirst() {
		// The key includes the app version, so each new version counts as a first launch until
		// setCurVerLaunched is called.
		return AppUtils.getValueFromPrefrences(IS_NEW_FIRST + Config.getAppver(), true);
	}

	public static void setCurVerLaunched() {
		AppUtils.setValueToPrefrences(IS_NEW_FIRST + Config.getAppver(), false);
	}

	/**
	 * 累加连续失败次数，达到上限后清零并记录本次时间
	 */
	public static void increaseFailTime() {

		int time = AppUtils.getValueFromPrefrences(SPLASH_AD_CONTINUE_FAIL, 0);
		// Counts 1 to 4 are stored. The fifth consecutive failure resets the counter and stamps
		// the splash time, which keeps needSplash false for one full DURATION.
		if (time >= 4) {
			resetFailTime();
			setLastSplashTime(System.currentTimeMillis());
		} else {
			AppUtils.setValueToPrefrences(SPLASH_AD_CONTINUE_FAIL, ++time);
		}
	}

	public static void resetFailTime() {
		AppUtils.setValueToPrefrences(SPLASH_AD_CONTINUE_FAIL, 0);
	}

}
