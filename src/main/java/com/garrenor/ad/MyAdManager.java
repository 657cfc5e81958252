/*
 * Asks the server on a pool thread which ad source should fill a slot, then posts the answer to
 * the main thread for the single registered listener. The listener is read when the posted task
 * runs, not when the request starts, so a listener swapped or cleared in between gets or misses
 * the result. The static helpers read ids and the share link from AppConfig and clear
 * notifications.
 */
package com.garrenor.ad;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garrenor.lib.AppConfig;
import com.garrenor.lib.Config;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;

import org.json.JSONObject;

/**
 * 广告位管理：向服务器查询每个广告位由哪个广告平台投放（which，10 为不投放；横幅位 4 安沃、
 * 5 广点通、6/7 两者都放，全屏位 2 安沃、3/4 广点通），结果在主线程回调唯一的监听者
 */
public class MyAdManager {

	private static final String TAG = "MyAdManager";
	private static MyAdManager instance = null;

	public interface AdResultListener {
		void onSuccess(String spaceId, int which);

		void onFailed(String spaceId, int errorCode);
	}

	private AdResultListener listener = null;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	public static synchronized MyAdManager getInstance() {
		if (instance == null) {
			instance = new MyAdManager();
		}
		return instance;
	}

	/** 只保留一个监听者，后设的替换先设的 */
	public void setAdResultListener(AdResultListener listener) {
		this.listener = listener;
	}

	public void requestAdWhich(final String spaceId) {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				String url = Config.REQUEST_URL + "get_ad_which.php?space=" + spaceId + "&" + Config.cgifix;
				String result = HttpRequest.getResultForHttpGet(url, 2, false);
				// Defaults for a missing or non-JSON reply: a missing errCode makes getInt throw,
				// leaving -1, which reaches onFailed.
				int errCode = -1;
				int which = 10;
				try {
					JSONObject obj = new JSONObject(result);
					errCode = obj.getInt("errCode");
					// optInt keeps 10 when the field is absent, even if errCode is 0.
					which = obj.optInt("which", 10);
				} catch (Exception e) {
				}
				final int err = errCode;
				final int w = which;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						// With no listener set, the result is dropped without notice.
						if (listener == null) {
							return;
						}
						if (err == 0) {
							listener.onSuccess(spaceId, w);
						} else {
							listener.onFailed(spaceId, err);
						}
					}
				});
			}
		});
	}

	public static String getAdwoID() {
		return AppConfig.getConfig(AppConfig.SharedPreferencesKey.YUE_ID_ADWO, "");
	}

	public static String getMobisageNativeID() {
		return AppConfig.getConfig("yue_mobisage_native", "");
	}

	/** 分享出去的应用下载地址 */
	public static String getAdShareUrl() {
		// Falls back to the download page under Config.REQUEST_URL when no link is configured.
		return AppConfig.getConfig("app_share_url", Config.REQUEST_URL + "download.php");
	}

	/** 退出时清掉广告下载等通知 */
	public static void cancelNotification(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancelAll();
		}
	}
}
