/*
 * Installs itself as the process-wide default uncaught-exception handler and keeps the handler it
 * replaced. On each crash it stores the crash time. If the previous stored crash was over a minute
 * earlier, it writes a device and stack report to crash.txt, uploads a field map on a pool thread
 * and starts a tip dialog. If initRestartIntent has stored an activity and a pending intent, it
 * then arms a restart alarm and kills the process. Otherwise, and for any repeat crash within the
 * minute, the crash goes to the saved default handler, and init must run before a crash so
 * mContext is set.
 */
package com.garrenor.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garrenor.ui.MyDialogs;
import com.garrenor.yuexinba.Main;
import com.garrenor.yuexinba.YueApplication;

import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler { 
	
    public static final String TAG = "CrashHandler"; 
    //系统默认的UncaughtException处理类 
    private Thread.UncaughtExceptionHandler mDefaultHandler; 
    //CrashHandler实例 
    private static CrashHandler INSTANCE; 
    //程序的Context对象 
    private Context mContext; 
    
    public static final boolean DEBUG = true;
    
    /**
     * Both are set once by initRestartIntent, and the restart path runs only when both are
     * non-null.
     */
    private static PendingIntent RESTART_INTENT = null;
    private static Main ACTIVITY = null;
    
    /** 保证只有一个CrashHandler实例 */ 
    private CrashHandler(){ 
    } 
    /** 获取CrashHandler实例 ,单例模式 */ 
    public static CrashHandler getInstance(){ 
    	if(INSTANCE == null){ 
    		INSTANCE = new CrashHandler(); 
    	} 
    	return INSTANCE; 
    } 
    /** 
     * 初始化 
     * @param context 
     */ 
    public void init(Context context){ 
    	// Captured before the replacement; read afterwards it would be this object, and delegating
    	// to it would call back into this method.
    	mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler(); 
    	Thread.setDefaultUncaughtExceptionHandler(this); 
    	mContext = context; 
    } 
    /** 
     * 当UncaughtException发生时会转入该重写的方法来处理 
     */ 
    @Override
    public void uncaughtException(Thread thread, Throwable ex) { 
			long time = System.currentTimeMillis();
			// The previous time is read before it is overwritten, because both one-minute checks
			// below compare against it.
			long lastCrashTime = AppUtils.getLastCrashTime(mContext);
			AppUtils.setLastCrashTime(mContext, time);
			if (ex != null) {
				String result = "type:" + android.os.Build.MODEL + "sdk:" + android.os.Build.VERSION.SDK_INT + "build:" + android.os.Build.VERSION.RELEASE + "error msg:" + ex.getMessage() + ex.toString() + Log.getStackTraceString(ex);
				System.out.println(result);
				// 一分钟内重复崩溃时不再记录和上报
				if (time - lastCrashTime > 60 * 1000) {
					// FileWriter without the append flag replaces the old file, so only the latest
					// report is kept.
					try (FileWriter fw = new FileWriter(FileUtils.getOldCommonDir() + "crash.txt")) {
						fw.write(result, 0, result.length());
						fw.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}
					PackageManager packageManager = mContext.getPackageManager();
					PackageInfo pi = null;
					String versionCode = "";
					String app_ver = "";
					try {
						pi = packageManager.getPackageInfo(mContext.getPackageName(), 0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					if (pi != null) {
						versionCode = pi.versionCode + "";
						app_ver = pi.versionName + "";
					}
					final Map<String, String> map = new HashMap<String, String>();
					map.put("account", AppUtils.getAccount());
					map.put("type", android.os.Build.MODEL);
					map.put("sdk", android.os.Build.VERSION.SDK);
					map.put("build", versionCode);
					map.put("errmsg", Log.getStackTraceString(ex));
					map.put("app_ver", app_ver);
					map.put("app_which", "0");

					final String url = AppConfig.getConfig(
							"crash_gather",
							"https://crash.example/interface/db2/error_gather.php");
					// The upload runs off the crashing thread, which may be the main thread, where
					// Android rejects network calls.
					ThreadPoolUtils.execute(new Runnable() {
						@Override
						public void run() {
							HttpRequest.sendPOSTRequestStr(url, map, 2, false);
						}
					});
				}
			}
			if (time - lastCrashTime > 60 * 1000) {
				// handleException returns true, so this test is false and control reaches the
				// restart or fallback branch with the dialog thread already started.
				if (!handleException(ex) && mDefaultHandler != null) { 
					mDefaultHandler.uncaughtException(thread, ex); 
				} else if(ACTIVITY != null && RESTART_INTENT != null){
					try { //约1.6秒后重新启动程序
			            AlarmManager mgr = (AlarmManager)ACTIVITY.getSystemService(Context.ALARM_SERVICE);
			            // The RTC alarm fires RESTART_INTENT 1.6 s after the crash time, and the
			            // 1.5 s sleep keeps the process alive so the tip dialog can appear before
			            // the kill.
			            mgr.set(AlarmManager.RTC, time + 1600, CrashHandler.RESTART_INTENT);
			            Thread.sleep(1500);
			        } catch (Exception e) {
			        }
					YueApplication.releaseActivity();
		          	android.os.Process.killProcess(android.os.Process.myPid());
		          	Handler handler = new Handler();
		          	handler.postDelayed(new Runnable() {
		          		@Override
		          		public void run() {
		          			System.exit(0);
		          		}
		          	}, 100);
				} else {
					// Reached when initRestartIntent never stored both values; the tip is already
					// started and the crash is then passed on.
					if (mDefaultHandler == null) {
						mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
					} 
					if(mDefaultHandler != null){ 
						mDefaultHandler.uncaughtException(thread, ex); 
					}
				}
			} else {
				// Skipping the dialog and restart here keeps a crash right after a restart from
				// restarting the app again in a loop.
				if (mDefaultHandler == null) {
					mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
				} 
				if(mDefaultHandler != null){ 
					mDefaultHandler.uncaughtException(thread, ex); 
				}
			}
    } 
    
    /** 
     * 自定义错误处理,显示提示对话框. 
     * @param ex 
     * @return 始终返回true 
     */ 
    private boolean handleException(Throwable ex) { 
    	if (ex != null) { 
	        // A fresh thread with its own Looper is used because the crashed thread cannot process
	        // messages, and a dialog needs a Looper on its thread.
	        new Thread(){ 
	            @Override 
	            public void run() { 
	                Looper.prepare();
	                try {
	                    MyDialogs.ShowTipDialog(mContext, 1, "亲，软件出了点小差 /smile27", 0);
	                } catch(Exception e) {
	                }
	                Looper.loop(); 
	            } 
	        }.start(); 
    	} 
        return true; 
    } 
    
    /**
     * Only the first call stores anything; if building the intent throws, ACTIVITY stays set but
     * RESTART_INTENT stays null, so the restart branch is skipped.
     */
    public static void initRestartIntent(Main mainActivity) {
    	try {
    		if (ACTIVITY == null) {
    			ACTIVITY = mainActivity;
		        Intent intent = new Intent();
		        intent.setComponent(new ComponentName(Config.packageName, Config.packageName + ".Main"));
		        RESTART_INTENT = PendingIntent.getActivity(mainActivity.getBaseContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
    		}
    	} catch (Exception e) {
    	}
    }
}
