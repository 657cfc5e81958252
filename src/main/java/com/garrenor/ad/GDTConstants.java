/*
 * Reads the ad app id and slot ids from AppConfig, each falling back to an empty string when the
 * setting is not stored.
 */
package com.garrenor.ad;

import com.garrenor.lib.AppConfig;

/**
 * 广点通的应用id和广告位id，来自远程配置
 */
public class GDTConstants {

	public static String getAppID() {
		return AppConfig.getConfig(AppConfig.SharedPreferencesKey.YUE_GDT_APPID, "");
	}

	public static String getSplashID() {
		return AppConfig.getConfig(AppConfig.SharedPreferencesKey.YUE_GDT_SPLASH, "");
	}

	public static String getBannerID() {
		return AppConfig.getConfig(AppConfig.SharedPreferencesKey.YUE_GDT_BANNER, "");
	}
}
