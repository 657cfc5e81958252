/*
 * Gathers the app's small helpers. Every getter and setter goes through one private
 * SharedPreferences file and a fixed string key, so user profile, switches, launch flags and
 * splash data all share that store. It also holds screen and density helpers, book-id and URL
 * checks, recursive deletion, share and install intents, and the keep-awake and screen-off-time
 * controls. setScreenOffTime and restoreScreenOffTime work as a pair: the first records the system
 * value once, and the second puts it back and clears the record.
 */
package com.garrenor.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.garrenor.yuexinba.YueApplication;
import com.garrenor.yuexinba.read.BookReadHelper;

import java.io.File;

/**
 * 常用工具：偏好设置（全部存在同一个文件里）、用户资料、开关、屏幕与文件
 */
public class AppUtils {

	private static final String TAG = "AppUtils";
	/**
	 * This is the single preferences file behind every key in this class.
	 */
	private static final String PREF_NAME = "yuexinba";
	// 阅读页改动系统灭屏时间前的原值
	private static final String SYS_SCREEN_OFF = "sys_screen_off_time";

	/**
	 * Uses the application context, so these helpers can run from any component without being
	 * handed a Context.
	 */
	public static SharedPreferences getSharedPreferences() {
		return YueApplication.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static String getValueFromPrefrences(String key, String defValue) {
		return getSharedPreferences().getString(key, defValue);
	}

	public static int getValueFromPrefrences(String key, int defValue) {
		return getSharedPreferences().getInt(key, defValue);
	}

	public static long getValueFromPrefrences(String key, long defValue) {
		return getSharedPreferences().getLong(key, defValue);
	}

	public static boolean getValueFromPrefrences(String key, boolean defValue) {
		return getSharedPreferences().getBoolean(key, defValue);
	}

	/**
	 * commit() writes synchronously on the calling thread and blocks until the file is saved.
	 */
	public static void setValueToPrefrences(String key, String value) {
		getSharedPreferences().edit().putString(key, value).commit();
	}

	public static void setValueToPrefrences(String key, int value) {
		getSharedPreferences().edit().putInt(key, value).commit();
	}

	public static void setValueToPrefrences(String key, long value) {
		getSharedPreferences().edit().putLong(key, value).commit();
	}

	public static void setValueToPrefrences(String key, boolean value) {
		getSharedPreferences().edit().putBoolean(key, value).commit();
	}

	// ---------- 用户资料 ----------

	public static String getAccount() {
		return getValueFromPrefrences("account", "");
	}

	public static void setAccount(String account) {
		setValueToPrefrences("account", account);
	}

	/** 1 已登录，0 未登录 */
	public static int getLoginState() {
		return getValueFromPrefrences("login_state", 0);
	}

	public static void setLoginState(int state) {
		setValueToPrefrences("login_state", state);
	}

	public static boolean isLogined() {
		// Both conditions must hold. A stored state of 1 with an empty account still counts as
		// logged out.
		return getLoginState() == 1 && !TextUtils.isEmpty(getAccount());
	}

	public static String getNickName() {
		return getValueFromPrefrences("nickname", "");
	}

	public static void setNickName(String nickname) {
		setValueToPrefrences("nickname", nickname);
	}

	/** 1 内置头像（getAvatarUrl 为 Config.avatar_icon 的序号），0 自定义图片地址 */
	public static int getAvatarType() {
		// A default of 1 together with the default avatar url "0" means an unset profile shows the
		// first built-in icon.
		return getValueFromPrefrences("avatar", 1);
	}

	public static void setAvatarType(int type) {
		setValueToPrefrences("avatar", type);
	}

	public static String getAvatarUrl() {
		return getValueFromPrefrences("avatar_url", "0");
	}

	public static void setAvatarUrl(String url) {
		setValueToPrefrences("avatar_url", url);
	}

	/** 1 男，2 女 */
	public static int getSexy(Context context) {
		return getValueFromPrefrences("sexy", 1);
	}

	public static void setSexy(Context context, int sexy) {
		setValueToPrefrences("sexy", sexy);
	}

	public static void setMotto(String motto) {
		setValueToPrefrences("motto", motto);
	}

	public static void setFavAuthor(String favAuthor) {
		setValueToPrefrences("fav_author", favAuthor);
	}

	public static String getFavNovel() {
		return getValueFromPrefrences("fav_novel", "");
	}

	public static void setFavNovel(String favNovel) {
		setValueToPrefrences("fav_novel", favNovel);
	}

	// ---------- 设置 ----------

	public static int getMesSound() {
		return getValueFromPrefrences("mes_sound", 1);
	}

	public static void setMesSound(int sound) {
		setValueToPrefrences("mes_sound", sound);
	}

	public static boolean getHealthTip() {
		return getValueFromPrefrences("health_tip", true);
	}

	public static void setHealthTip(boolean on) {
		setValueToPrefrences("health_tip", on);
	}

	public static boolean getMesTip() {
		return getValueFromPrefrences("mes_tip", true);
	}

	public static void setMesTip(boolean on) {
		setValueToPrefrences("mes_tip", on);
	}

	/** 0 快速启动，1 经典启动 */
	public static int getLaunchSplashStyle() {
		return getValueFromPrefrences("launch_splash_style", 0);
	}

	public static void setLaunchSplashStyle(int style) {
		setValueToPrefrences("launch_splash_style", style);
	}

	// ---------- 启动标记 ----------

	public static boolean isApplicationFirstOpen(Context context) {
		// The first-open and first-launch flags use separate keys, so each can be set on its own.
		return !getValueFromPrefrences("app_opened", false);
	}

	public static void setApplicationOpened(Context context) {
		setValueToPrefrences("app_opened", true);
	}

	public static boolean isFirstLaunch(Context context) {
		return !getValueFromPrefrences("app_launched", false);
	}

	public static void setAppLaunched(Context context) {
		setValueToPrefrences("app_launched", true);
	}

	public static boolean isFirstLaunchForReport() {
		// This flag has the opposite sense: it defaults to true and the caller clears it.
		return getValueFromPrefrences("first_launch_report", true);
	}

	public static void setFirstLaunchForReport(boolean first) {
		setValueToPrefrences("first_launch_report", first);
	}

	// ---------- 闪屏 ----------

	public static String getFlashScreenPath() {
		return getValueFromPrefrences("flash_screen_path", "");
	}

	public static void setFlashScreenPath(String path) {
		setValueToPrefrences("flash_screen_path", path);
	}

	public static String getFlashScreenMottoContent() {
		return getValueFromPrefrences("flash_screen_motto", "");
	}

	public static void setFlashScreenMottoContent(String motto) {
		setValueToPrefrences("flash_screen_motto", motto);
	}

	public static String getSplashImgUrl() {
		return getValueFromPrefrences("splash_img_url", "");
	}

	public static void setSplashImgUrl(String url) {
		setValueToPrefrences("splash_img_url", url);
	}

	// ---------- 其它 ----------

	public static int getNotificationID() {
		return getValueFromPrefrences("notification_id", 0);
	}

	public static void setNotificationID(int id) {
		setValueToPrefrences("notification_id", id);
	}

	public static String getNewThingMaxId() {
		// The id is kept as a string and defaults to "0".
		return getValueFromPrefrences("new_thing_max_id", "0");
	}

	public static void setNewThingMaxId(String id) {
		setValueToPrefrences("new_thing_max_id", id);
	}

	public static void setNewThingTipVisible(boolean visible) {
		setValueToPrefrences("new_thing_tip_visible", visible);
	}

	public static long getLastCrashTime(Context context) {
		return getValueFromPrefrences("last_crash_time", 0L);
	}

	public static void setLastCrashTime(Context context, long time) {
		setValueToPrefrences("last_crash_time", time);
	}

	/** 外部存储的可用字节数，没有外部存储时为 -1 */
	public static long getAvailableExternalMemorySize(Context context) {
		// -1 tells the caller there is no mounted external storage.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return -1;
		}
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// The result is free bytes: available blocks times block size.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	public static int getScreenWidth(Context context) {
		return getMetrics(context).widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return getMetrics(context).heightPixels;
	}

	private static DisplayMetrics getMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 rounds to the nearest pixel. For example, 16dp at density 2.75 gives 44.0 +
		// 0.5, which truncates to 44.
		return (int) (dp * getMetrics(context).density + 0.5f);
	}

	public static boolean isHttpUrl(String s) {
		return s != null && (s.startsWith("http://") || s.startsWith("https://"));
	}

	/** 按章节在线阅读的书，id 以 sq 开头 */
	public static boolean isSqBookId(String bookid) {
		// A null id counts as not sq, so isUnEncryBookId(null) is true.
		return bookid != null && bookid.startsWith("sq");
	}

	/** 非 sq 书的章节内容不做转义 */
	public static boolean isUnEncryBookId(String bookid) {
		return !isSqBookId(bookid);
	}

	/** 地址带 content_no_secret 参数时内容不做转义 */
	public static boolean isUnEncryUrl(String url) {
		// BookReadHelper.NO_SECRET is the marker searched for in the URL. A null url returns
		// false.
		return url != null && url.contains(BookReadHelper.NO_SECRET);
	}

	/** 还原 XML 转义的章节内容 */
	public static String UnscapeXml(String s) {
		if (s == null) {
			return null;
		}
		// &amp; is replaced last so text that was escaped twice is unescaped only once. For
		// example, "&amp;lt;" becomes "&lt;", not "<".
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	/** 分享书的时间，显示同 TimeUtils.formatTime */
	public static String ShowTime(String time) {
		return TimeUtils.formatTime(time);
	}

	/** 删除目录下的所有文件和子目录，目录本身保留 */
	public static void delAllFile(String path) {
		File[] files = new File(path).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			// Subdirectories are emptied first because File.delete() fails on a directory that
			// still has contents. Failed deletes are ignored.
			if (f.isDirectory()) {
				delAllFile(f.getPath());
			}
			f.delete();
		}
	}

	/** 系统分享：标题 title，正文 content 加链接 url，短信正文 smsContent */
	public static void share(Activity activity, String title, String content, String url, String imgPath,
			String smsContent) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, content + (TextUtils.isEmpty(url) ? "" : " " + url));
		// "sms_body" carries separate text for SMS apps that read that extra.
		intent.putExtra("sms_body", smsContent);
		activity.startActivity(Intent.createChooser(intent, title));
	}

	/** 安装下载好的 apk（通过 FileProvider 把文件交给安装程序） */
	public static void installApk(String path) {
		Context c = YueApplication.getAppContext();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The authority must match the FileProvider declared for this package, or getUriForFile
		// throws.
		intent.setDataAndType(FileProvider.getUriForFile(c, Config.packageName + ".fileprovider", new File(path)),
				"application/vnd.android.package-archive");
		// NEW_TASK is required because the intent starts from the application context. The read
		// grant lets the installer open the content URI.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		c.startActivity(intent);
	}

	/**
	 * This only changes the window flag, so it affects just this activity while it is shown.
	 */
	public static void setScreenOn(Activity activity, boolean on) {
		if (on) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/** 把系统灭屏时间改为 minute 分钟，第一次改动前记下原值 */
	public static void setScreenOffTime(Activity activity, int minute) {
		try {
			// -1 means no original value has been saved yet. Later calls therefore keep the first
			// recorded value instead of overwriting it with this class's own setting.
			if (getValueFromPrefrences(SYS_SCREEN_OFF, -1) == -1) {
				setValueToPrefrences(SYS_SCREEN_OFF,
						Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
			}
			// The system setting is in milliseconds. For example, 5 minutes is stored as 300000. A
			// missing write permission or setting throws, and the exception is only logged.
			Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, minute * 60000);
		} catch (Exception e) {
			Mlog.e(TAG, "setScreenOffTime " + e);
		}
	}

	/** 还原系统灭屏时间 */
	public static void restoreScreenOffTime(Activity activity) {
		// Without a saved value, nothing is restored.
		int old = getValueFromPrefrences(SYS_SCREEN_OFF, -1);
		if (old != -1) {
			try {
				Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, old);
				// Removing the key brings back the -1 state, so the next setScreenOffTime records
				// the system value again.
				getSharedPreferences().edit().remove(SYS_SCREEN_OFF).commit();
			} catch (Exception e) {
				Mlog.e(TAG, "restoreScreenOffTime " + e);
			}
		}
	}
}
