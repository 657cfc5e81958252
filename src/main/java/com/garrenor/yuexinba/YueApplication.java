/*
 * Sets up the application: installs the crash handler, stores a static context, reads config on
 * first launch and offers a deferred init for remote config and background file cleanup. It also
 * keeps static registries of open pages in SparseArrays keyed by increasing ids: one for
 * CommonActivity, and separate ones for FavouriteActivity, PersonTimeline and Personinfo pages. A
 * page is expected to take an id from the matching create method, register under it with put, and
 * later be finished or removed by that id. The last three arrays are built lazily inside their
 * create methods, so a put made before the first create is silently dropped.
 */
package com.garrenor.yuexinba;

import android.app.Application;
import android.content.Context;
import android.util.SparseArray;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.CrashHandler;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.Mlog;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.yuexinba.MyWebView.FavouriteActivity;
import com.garrenor.yuexinba.circle.PersonTimeline;

public class YueApplication extends Application {

	private static final String TAG = "YueApplication";
	public static Context mContext = null;
	public static int launchSplashStyle = 0;
	public static boolean on = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// 配置异常捕获
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(this);
		// Assigned before appInit; getAppContext and delayInit return or use null until onCreate
		// has run.
		mContext = this;

		appInit(mContext);
	}

	/**
	 * 应用初始化：配置cgi前缀，首次启动时读取配置
	 */
	private static void appInit(Context context) {
		// 设置配置默认头
		Config.setCgiPrefix();

		// The first-open flag is set only after readConfig, so later launches skip the local read.
		if (AppUtils.isApplicationFirstOpen(context)) {
			Config.readConfig();
			AppUtils.setApplicationOpened(context);
		}
	}

	public static Context getAppContext() {
		return mContext;
	}

	public static void delayInit() {
		Config.getRemoteConfig(mContext);
		// Cleanup runs on a pool thread so file work does not block the caller.
		ThreadPoolUtils.execute(new Runnable() {

			@Override
			public void run() {
				FileUtils.hidePic();
				Mlog.delLogFile();
			}
		});
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Mlog.i(TAG, "onLowMemory");
		// Dropping the image cache is the one memory release here before asking the VM to collect.
		ImageDownLoader.getInstance().clearCache();
		System.gc();
	}

	/**
	 * SparseArray keeps keys sorted, so with ids 1, 2 and 3 registered, valueAt(size - 1) in
	 * getTopActivity is the page with id 3.
	 */
	public static SparseArray<CommonActivity> activityList = new SparseArray<CommonActivity>();
	public static int activityId = 1;

	public synchronized static int createActivityId() {
		// Post-increment returns the current value, so the first call gives 1 and leaves the
		// counter at 2; synchronized keeps concurrent callers from sharing an id.
		return activityId++;
	}

	public static void putActivity(int actId, CommonActivity act) {
		if (activityList != null) {
			activityList.put(actId, act);
		}
	}

	public static void finishActivity(int actId) {
		if (activityList != null) {
			CommonActivity act = activityList.get(actId);
			// An unknown id is ignored; a found page is both finished and unregistered.
			if (act != null) {
				act.finish();
				activityList.remove(actId);
			}
		}
	}

	public static CommonActivity getTopActivity() {
		if (activityList != null && activityList.size() > 0) {
			CommonActivity act = activityList.valueAt(activityList.size() - 1);
			// Only the highest-id entry is checked; if it is finishing, null is returned without
			// looking at lower ids.
			if (act != null && !act.isFinishing()) {
				return act;
			}
		}
		return null;
	}

	public static void removeActivity(int actId) {
		if (activityList != null) {
			activityList.remove(actId);
		}
	}

	public static void releaseActivity() {
		if (activityList != null) {
			int length = activityList.size();
			// Each registered page is finished, but the entries stay in the array.
			for (int i = 0; i < length; i++) {
				CommonActivity act = activityList.valueAt(i);
				if (act != null) {
					act.finish();
				}
			}

		}
	}

	// ///////for FaActivitys/////////////////////////
	public static SparseArray<FavouriteActivity> faActivityList = null;
	public static int faActivityId = 1;

	public synchronized static int createFaActivityId() {
		if (faActivityList == null) {
			faActivityList = new SparseArray<FavouriteActivity>();
		}
		return faActivityId++;
	}

	public synchronized static void cancelFaActivityId() {
		// Steps the counter back, so if the last create returned 4 the next one returns 4 again.
		faActivityId--;
	}

	public static void putFaActivity(int actId, FavouriteActivity act) {
		if (faActivityList != null) {
			faActivityList.put(actId, act);
		}
	}

	public static void finishFaActivity(int actId) {
		if (faActivityList != null) {
			FavouriteActivity act = faActivityList.get(actId);
			if (act != null) {
				act.finish();
				faActivityList.remove(actId);
			}
		}
	}

	public static SparseArray<PersonTimeline> personTimeLingActivityList = null;
	public static int personTimelineActivityId = 1;

	public synchronized static int createTimelineActivityId() {
		if (personTimeLingActivityList == null) {
			personTimeLingActivityList = new SparseArray<PersonTimeline>();
		}
		return personTimelineActivityId++;
	}

	public static void putTimelingActivity(int actId, PersonTimeline act) {
		if (personTimeLingActivityList != null) {
			personTimeLingActivityList.put(actId, act);
		}
	}

	/*
	 * 结束除最后remian个之外的timeline页
	 */
	public static void finishTimelineActivity(int remian) {
		if (personTimeLingActivityList != null) {
			// Starting at size - 1 - remian keeps the remian highest ids: with 5 pages and remian
			// 2, indices 2, 1 and 0 are finished. If remian is at least the size, nothing is
			// finished. Entries stay in the array.
			for (int i = personTimeLingActivityList.size() - 1 - remian; i >= 0; i--) {
				PersonTimeline act = personTimeLingActivityList.valueAt(i);
				if (act != null) {
					act.finish();
				}
			}
		}
	}

	/*
	 * 移除最后一个activity
	 */
	public static void removeLastTimelineActivity() {
		if (personTimeLingActivityList != null
				&& personTimeLingActivityList.size() > 0) {
			// Drops the highest-id entry without finishing its page.
			personTimeLingActivityList
					.removeAt(personTimeLingActivityList.size() - 1);
		}
	}

	public static void removeTimelineActivity(int actId) {
		if (personTimeLingActivityList != null) {
			personTimeLingActivityList.remove(actId);
		}
	}

	public static SparseArray<Personinfo> personInfoActivityList = null;
	public static int personInfoActivityId = 1;

	public synchronized static int createPersonInfoActivityId() {
		if (personInfoActivityList == null) {
			personInfoActivityList = new SparseArray<Personinfo>();
		}
		return personInfoActivityId++;
	}

	public static void putPersoninfoActivity(int actId, Personinfo act) {
		if (personInfoActivityList != null) {
			personInfoActivityList.put(actId, act);
		}
	}

	/*
	 * 结束所有个人信息页并清空列表
	 */
	public static void finishPersonActivity() {
		if (personInfoActivityList != null) {
			for (int i = personInfoActivityList.size() - 1; i >= 0; i--) {
				Personinfo act = personInfoActivityList.valueAt(i);
				if (act != null) {
					act.finish();
				}
			}
			// The array is emptied after finishing, but personInfoActivityId is not reset, so
			// later ids keep increasing.
			personInfoActivityList.clear();
		}
	}
}
