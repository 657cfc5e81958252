/*
 * Holds process-wide static settings that other code reads directly. setCgiPrefix builds the
 * server address and the common query string, and it must run before any request URL is built from
 * REQUEST_URL and cgifix. readConfig and saveConfig copy a few fields to and from AppUtils
 * preferences. getRemoteConfig and add_goldcion send background GETs through ThreadPoolUtils. The
 * version code and name are read lazily from the PackageManager and then cached. The resource
 * tables map stored numbers to drawables and sounds.
 */
package com.garrenor.lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.YueApplication;
import com.garrenor.yuexinba.download.DownloadBook;

import org.json.JSONObject;

/**
 * 全局配置：服务器地址、公共参数、本地保存的设置、远程配置、资源表
 */
public class Config {

	private static final String TAG = "Config";

	/**
	 * Also forms the FileProvider authority used by AppUtils.installApk.
	 */
	public static final String packageName = "com.garrenor.yuexinba";
	// 服务器接口地址，以"/"结尾；偏好 server_url 优先，否则取字符串资源 server_url
	public static String REQUEST_URL = "";
	// 每个请求都带的公共参数
	public static String cgifix = "";

	// 消息提示音：0 无声，n 为 mes_voice_ids[n-1]
	public static int mes_voice = 1;
	public static boolean health_tip = true;

	// 吧哥、吧妹的资料：avatar 1 表示 avatar_url 为内置头像序号，0 表示自定义图片地址
	public static int bage_avatar = 1;
	public static int bamei_avatar = 1;
	public static String bage_avatar_url = null;
	public static String bamei_avatar_url = null;
	public static String bage_name = null;
	public static String bamei_name = null;

	// 交给 DownloadService 的待下载书
	public static DownloadBook downloadBook = null;

	public static final int[] mes_voice_ids = { R.raw.mes_voice1, R.raw.mes_voice2, R.raw.mes_voice3,
			R.raw.mes_voice4, R.raw.mes_voice5, R.raw.mes_voice6 };

	/**
	 * This table has 36 entries. Stored avatar indexes are checked against its length before use.
	 */
	public static final int[] avatar_icon = { R.drawable.avatar_icon1, R.drawable.avatar_icon2,
			R.drawable.avatar_icon3, R.drawable.avatar_icon4, R.drawable.avatar_icon5, R.drawable.avatar_icon6,
			R.drawable.avatar_icon7, R.drawable.avatar_icon8, R.drawable.avatar_icon9, R.drawable.avatar_icon10,
			R.drawable.avatar_icon11, R.drawable.avatar_icon12, R.drawable.avatar_icon13, R.drawable.avatar_icon14,
			R.drawable.avatar_icon15, R.drawable.avatar_icon16, R.drawable.avatar_icon17, R.drawable.avatar_icon18,
			R.drawable.avatar_icon19, R.drawable.avatar_icon20, R.drawable.avatar_icon21, R.drawable.avatar_icon22,
			R.drawable.avatar_icon23, R.drawable.avatar_icon24, R.drawable.avatar_icon25, R.drawable.avatar_icon26,
			R.drawable.avatar_icon27, R.drawable.avatar_icon28, R.drawable.avatar_icon29, R.drawable.avatar_icon30,
			R.drawable.avatar_icon31, R.drawable.avatar_icon32, R.drawable.avatar_icon33, R.drawable.avatar_icon34,
			R.drawable.avatar_icon35, R.drawable.avatar_icon36 };

	// 表情：文字 "/smileNN" 对应 smile_drawable_id[NN]
	public static final int[] smile_drawable_id = { R.drawable.smiley_0, R.drawable.smiley_1, R.drawable.smiley_2,
			R.drawable.smiley_3, R.drawable.smiley_4, R.drawable.smiley_5, R.drawable.smiley_6, R.drawable.smiley_7,
			R.drawable.smiley_8, R.drawable.smiley_9, R.drawable.smiley_10, R.drawable.smiley_11,
			R.drawable.smiley_12, R.drawable.smiley_13, R.drawable.smiley_14, R.drawable.smiley_15,
			R.drawable.smiley_16, R.drawable.smiley_17, R.drawable.smiley_18, R.drawable.smiley_19,
			R.drawable.smiley_20, R.drawable.smiley_21, R.drawable.smiley_22, R.drawable.smiley_23,
			R.drawable.smiley_24, R.drawable.smiley_25, R.drawable.smiley_26, R.drawable.smiley_27,
			R.drawable.smiley_28, R.drawable.smiley_29, R.drawable.smiley_30, R.drawable.smiley_31,
			R.drawable.smiley_32, R.drawable.smiley_33, R.drawable.smiley_34, R.drawable.smiley_35,
			R.drawable.smiley_36, R.drawable.smiley_37, R.drawable.smiley_38, R.drawable.smiley_39,
			R.drawable.smiley_40, R.drawable.smiley_41, R.drawable.smiley_42, R.drawable.smiley_43,
			R.drawable.smiley_44, R.drawable.smiley_45, R.drawable.smiley_46, R.drawable.smiley_47,
			R.drawable.smiley_48, R.drawable.smiley_49, R.drawable.smiley_50, R.drawable.smiley_51,
			R.drawable.smiley_52, R.drawable.smiley_53, R.drawable.smiley_54, R.drawable.smiley_55,
			R.drawable.smiley_56, R.drawable.smiley_57, R.drawable.smiley_58, R.drawable.smiley_59,
			R.drawable.smiley_60, R.drawable.smiley_61, R.drawable.smiley_62, R.drawable.smiley_63,
			R.drawable.smiley_64, R.drawable.smiley_65, R.drawable.smiley_66, R.drawable.smiley_67 };

	/**
	 * This is sized from smile_drawable_id. Static initializers run in textual order, so that
	 * array already exists with 68 entries at this point.
	 */
	public static final String[] smile_mes_str = new String[smile_drawable_id.length];
	static {
		for (int i = 0; i < smile_mes_str.length; i++) {
			// %02d pads to two digits. For example, index 5 gives "/smile05" and index 67 gives
			// "/smile67", so each text token matches the drawable at the same index.
			smile_mes_str[i] = String.format("/smile%02d", i);
		}
	}

	/**
	 * A value of -1 marks "not read yet" for getAppver.
	 */
	private static int appver = -1;
	private static String verName = null;

	/**
	 * 设置服务器地址和公共参数
	 */
	public static void setCgiPrefix() {
		// A server_url saved in preferences overrides the one built into the resources.
		String url = AppUtils.getValueFromPrefrences("server_url", "");
		if (TextUtils.isEmpty(url)) {
			url = YueApplication.getAppContext().getString(R.string.server_url);
		}
		REQUEST_URL = url;
		// For example, version code 42 on SDK 28 gives "appver=42&platform=android&sdk=28".
		cgifix = "appver=" + getAppver() + "&platform=android&sdk=" + Build.VERSION.SDK_INT;
	}

	/**
	 * 读取本地保存的设置
	 */
	public static void readConfig() {
		mes_voice = AppUtils.getMesSound();
		health_tip = AppUtils.getHealthTip();
		// A null default stays null when the key was never written.
		bage_name = AppUtils.getValueFromPrefrences("bage_name", null);
		bamei_name = AppUtils.getValueFromPrefrences("bamei_name", null);
		bage_avatar = AppUtils.getValueFromPrefrences("bage_avatar", 1);
		bamei_avatar = AppUtils.getValueFromPrefrences("bamei_avatar", 1);
		bage_avatar_url = AppUtils.getValueFromPrefrences("bage_avatar_url", null);
		bamei_avatar_url = AppUtils.getValueFromPrefrences("bamei_avatar_url", null);
	}

	/**
	 * 保存设置
	 */
	public static void saveConfig() {
		// Only these two settings are saved. The bage and bamei fields are read in readConfig but
		// not written back here.
		AppUtils.setMesSound(mes_voice);
		AppUtils.setHealthTip(health_tip);
	}

	/**
	 * 在工作线程中拉取远程配置：{"config_int":{…},"config_string":{…}}
	 */
	public static void getRemoteConfig(Context context) {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				// Makes 2 attempts. tip is false, so a failure shows no network-error notice.
				String result = HttpRequest.getResultForHttpGet(REQUEST_URL + "get_config.php?" + cgifix, 2, false);
				// HttpRequest returns the string "failed" when every attempt fails.
				if (!result.equals("failed")) {
					try {
						JSONObject obj = new JSONObject(result);
						// A response without errCode is treated as success, because optInt then
						// returns 0.
						if (obj.optInt("errCode", 0) == 0) {
							AppConfig.setAppConfig(obj);
						}
					} catch (Exception e) {
						Mlog.e(TAG, "getRemoteConfig " + e);
					}
				}
			}
		});
	}

	public static int getAppver() {
		// The first call triggers readPackageInfo, which also fills in verName.
		if (appver < 0) {
			readPackageInfo();
		}
		return appver;
	}

	public static String getVerName() {
		if (verName == null) {
			readPackageInfo();
		}
		return verName;
	}

	private static void readPackageInfo() {
		try {
			Context c = YueApplication.getAppContext();
			PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			appver = pi.versionCode;
			verName = pi.versionName;
		} catch (Exception e) {
			// On failure the values become 0 and "". These no longer look unread, so the lookup is
			// not retried.
			appver = 0;
			verName = "";
		}
	}

	/**
	 * 使用说明的地址
	 */
	public static String getInstructionUrl() {
		// The result depends on setCgiPrefix having already filled REQUEST_URL and cgifix.
		return REQUEST_URL + "get_instruction.php?" + cgifix;
	}

	/**
	 * 点击广告、安装推荐应用加积分
	 */
	public static void add_goldcion(Context context) {
		// Nothing is sent for a user who is not logged in.
		if (!AppUtils.isLogined()) {
			return;
		}
		// The URL is built on the calling thread, and only the request itself runs on the pool.
		// The result is ignored.
		final String url = REQUEST_URL + "add_goldcoin.php?account=" + AppUtils.getAccount() + "&" + cgifix;
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				HttpRequest.getResultForHttpGet(url, 2, false);
			}
		});
	}
}
