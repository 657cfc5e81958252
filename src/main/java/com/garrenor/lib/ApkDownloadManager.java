/*
 * Downloads APK files through the system DownloadManager, keeps one TaskInfo per download URL in
 * taskMap, and installs each file once it finishes. start decides between three paths: install an
 * already finished file that still exists, show only a "downloading" toast for a URL still in
 * flight, or enqueue a new request. Enqueuing starts a handler loop that polls every unfinished
 * task once a second. The loop maps the system status onto the TASK_ constants and reports state
 * changes and progress to weakly held listeners. isCheck keeps at most one loop scheduled, and the
 * loop ends once every recorded task has reached TASK_DWONLOAD_SUC.
 */
package com.garrenor.lib;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.SwitchPage;
import com.garrenor.yuexinba.YueApplication;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ApkDownloadManager {
    
    private static ApkDownloadManager _instance = null;
    
    /**
     * Creates the shared instance on the first call and returns that same object afterwards; the
     * null check has no locking around it.
     */
    public static ApkDownloadManager getInstance() {
        if (_instance == null) {
            _instance = new ApkDownloadManager();
        }
        return _instance;
    }
    
    /**
     * The url argument is the key given to start, newState is one of the TASK_ codes, and progress
     * is a whole percentage from 0 to 100.
     */
    public interface OnDownloadListener {
        void onDownloadStateChanged(String url, int newState);
        void onDownloadProgressChanged(String url, int progress);
    }

    /**
     * Keyed by download URL, so there is at most one task per URL; a new enqueue for the same URL
     * overwrites the older entry.
     */
    private HashMap<String, TaskInfo> taskMap = new HashMap<String, TaskInfo>();
    
    /**
     * Created on the first registration; weak references mean registering does not keep a listener
     * alive, and cleared references stay in the list.
     */
    private ArrayList<WeakReference<OnDownloadListener>> listenerList;
    
    /**
     * True while a polling message is pending or being handled, so start never schedules a second
     * loop.
     */
    private boolean isCheck = false;
    
    /**
     * Toasts are posted to the main looper, so start can be called from any thread.
     */
    private Handler mUihandler = new Handler(Looper.getMainLooper());
    
    /**
     * State codes stored in TaskInfo.lastState and passed to listeners; the poller compares
     * against lastState so each code is reported only when it changes.
     */
    public static  int TASK_ADD_SUC = 0;
    public static  int TASK_DWONLOAD_SUC = 1;
    public static int TASK_DOWNLOAD_FAILED = 2;
    public static int TASK_DOWNLOAD_PAUSE = 3;
    public static int TASK_DOWNLOAD_RUNNING = 4;
    
    /**
     * taskId is the id returned by enqueue and used for polling queries, lastState is the last
     * mapped status, and storePath is the destination file that gets installed.
     */
    public class TaskInfo {
        public long taskId;
        public int lastState;
        public String storePath;
        public String name;
    }
    
    /**
     * Example paths: a URL whose last state is TASK_DOWNLOAD_PAUSE only gets a toast; a failed
     * URL, an unknown URL, or a finished one whose file is gone is downloaded again. A finished
     * URL whose file exists is installed and no toast is shown.
     */
    public void start(final String url, final String name, String fileStorePath) {
        TaskInfo info = taskMap.get(url);
        if (info != null && info.lastState == TASK_DWONLOAD_SUC) {
            if (FileUtils.isFileExist(fileStorePath)) {
                AppUtils.installApk(fileStorePath);
                return;
            } else {
                taskMap.remove(url); // 文件已被删除，重新下载
                if (taskMap.containsKey(url)) {
                    if (info == null || info.lastState != TASK_DOWNLOAD_FAILED) {
                        mUihandler.post(new Runnable() {

                            @Override
                            public void run() {
                                String tips = YueApplication.getAppContext().getString(R.string.downloading);
                                if (!TextUtils.isEmpty(name)) {
                                    tips = name + YueApplication.getAppContext().getString(R.string.downloading);
                                }
                                MyToast.showToast(tips, 1000);
                            }
                        });
                        return;
                    }
                }
            }
        } else {
            // Any recorded state other than failed means the download is still in progress, so
            // only the toast is shown. A failed entry falls through and is enqueued again.
            if (taskMap.containsKey(url)) {
                if (info == null || info.lastState != TASK_DOWNLOAD_FAILED) {
                    mUihandler.post(new Runnable() {

                        @Override
                        public void run() {
                            String tips = YueApplication.getAppContext().getString(R.string.downloading);
                            if (!TextUtils.isEmpty(name)) {
                                tips = name + YueApplication.getAppContext().getString(R.string.downloading);
                            }
                            MyToast.showToast(tips, 1000);
                        }
                    });
                    return;
                }
            }
        }
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // Either mobile data or Wi‑Fi may carry the download, but roaming is excluded.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(false);
            request.setShowRunningNotification(true);
            request.setVisibleInDownloadsUi(true);
            // Any leftover file at the destination is removed first, so the path later passed to
            // installApk holds only the new download.
            File file = new File(fileStorePath);
            if (file != null && file.exists()) {
                file.delete();
            }
            request.setDestinationUri(Uri.fromFile(file));
            request.setTitle(name);
            DownloadManager downloadManager = (DownloadManager) YueApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
            // The returned id is the only link between this entry and the system download; the
            // poller queries by it.
            long taskId = downloadManager.enqueue(request);
            TaskInfo taskInfo = new TaskInfo();
            taskInfo.taskId = taskId;
            taskInfo.lastState = TASK_ADD_SUC;
            taskInfo.storePath = fileStorePath;
            taskInfo.name = name;
            // Replaces any older entry for the URL, including a failed one, and resets its state
            // to TASK_ADD_SUC.
            taskMap.put(url, taskInfo);
            // A loop that is already running picks up the new entry on its next pass, so only an
            // idle manager sends the first message.
            if (!isCheck) {
                isCheck = true;
                handlerCheckloading.sendEmptyMessage(0);
            }
        } catch (Throwable t) {
            // If building or enqueuing the request throws, the URL is opened in a browser from the
            // top activity and no entry is recorded.
            SwitchPage.goBrowser(YueApplication.getTopActivity(), url);
        }
        // The toast is shown after both a successful enqueue and the browser fallback.
        mUihandler.post(new Runnable() {

            @Override
            public void run() {
                String tips = YueApplication.getAppContext().getString(R.string.downloading);
                if (!TextUtils.isEmpty(name)) {
                    tips = name + YueApplication.getAppContext().getString(R.string.downloading);
                }
                MyToast.showToast(tips, 1000);
            }
        });
    }
    
    /**
     * Counts every entry not yet in the success state, including paused, running and failed ones;
     * the poller reschedules itself while this is above zero.
     */
    private int getCurrentTaskRunNum() {
        int ret = 0;
        Iterator<Map.Entry<String, TaskInfo>> iter = taskMap.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry<String, TaskInfo> entry = iter.next();
          String key = entry.getKey();
          TaskInfo taskInfo = entry.getValue();
          if (taskInfo != null && taskInfo.lastState != TASK_DWONLOAD_SUC) {
              ret++;
          }
        }
        return ret;
    }
    
    /**
     * One pass checks every entry that has neither succeeded nor failed. It reports a state change
     * only on transition and sends progress on every pass while a task is running.
     */
    private Handler handlerCheckloading = new Handler() {
        @Override  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);
            try {
                DownloadManager.Query query = new DownloadManager.Query();
                Iterator<Map.Entry<String, TaskInfo>> iter = taskMap.entrySet().iterator();
                DownloadManager downloadManager = (DownloadManager) YueApplication.getAppContext().getSystemService(YueApplication.getAppContext().DOWNLOAD_SERVICE);
                while (iter.hasNext()) {
                    Map.Entry<String, TaskInfo> entry = iter.next();
                    String key = entry.getKey();
                    TaskInfo taskInfo = entry.getValue();
                    if (taskInfo != null) {
                        // Succeeded and failed tasks are never queried again, so their install or
                        // removal step runs at most once.
                        if(taskInfo.lastState != TASK_DWONLOAD_SUC && taskInfo.lastState != TASK_DOWNLOAD_FAILED) {
                            query.setFilterById(taskInfo.taskId);
                            Cursor c = downloadManager.query(query);
                            if (c != null && c.moveToFirst()) {
                                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));  
                                switch (status) {  
                                // Paused and pending downloads are both reported as
                                // TASK_DOWNLOAD_PAUSE.
                                case DownloadManager.STATUS_PAUSED:
                                case DownloadManager.STATUS_PENDING:
                                    int lastState = TASK_DOWNLOAD_PAUSE;
                                    if (lastState != taskInfo.lastState) {
                                        notifyDownloadStateChanged(key, lastState);
                                    }
                                    taskInfo.lastState = TASK_DOWNLOAD_PAUSE;
                                    break;
                                case DownloadManager.STATUS_RUNNING:
                                    long totalSize = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                    long downloadSize = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                    lastState = TASK_DOWNLOAD_RUNNING;
                                    if (lastState != taskInfo.lastState) {
                                        notifyDownloadStateChanged(key, lastState);
                                    }
                                    taskInfo.lastState = TASK_DOWNLOAD_RUNNING;
                                    // Example: 2,500,000 of 10,000,000 bytes gives 25; an unknown
                                    // total of zero or less leaves progress at 0.
                                    long percent = 0;
                                    if (totalSize > 0) {
                                        percent = downloadSize * 100 / totalSize;
                                    }
                                    // Progress is sent every second while running, even when the
                                    // value has not changed.
                                    notifyDownloadProgressChanged(key, (int)percent);
                                    break;
                                case DownloadManager.STATUS_SUCCESSFUL:
                                    lastState = TASK_DWONLOAD_SUC;
                                    if (lastState != taskInfo.lastState) {
                                        notifyDownloadStateChanged(key, lastState);
                                        // Installation happens only on the transition into
                                        // success, so it runs once per task.
                                        AppUtils.installApk(taskInfo.storePath);
                                    }
                                    taskInfo.lastState = TASK_DWONLOAD_SUC;
                                    break;
                                case DownloadManager.STATUS_FAILED:
                                    lastState = TASK_DOWNLOAD_FAILED;
                                    if (lastState != taskInfo.lastState) {
                                        notifyDownloadStateChanged(key, lastState);
                                        // The failed system download is removed once. The entry
                                        // stays with TASK_DOWNLOAD_FAILED so that a later start
                                        // re-enqueues it.
                                        downloadManager.remove(taskInfo.taskId);
                                    }
                                    taskInfo.lastState = TASK_DOWNLOAD_FAILED;
                                    break;
                                default:
                                    break;  
                                }
                            }
                            // The cursor is closed whether or not it returned a row.
                            if (c != null) {
                                c.close();
                            }
                        }
                    }
                }
                // Polls again one second later; otherwise the flag is cleared so the next start
                // begins a fresh loop.
                if (getCurrentTaskRunNum() > 0) {
                    isCheck = true;
                    handlerCheckloading.sendEmptyMessageDelayed(0, 1000);
                } else {
                    isCheck = false;
                }
            } catch (Throwable t) {
                
            }
        }  
    };
    
    /**
     * Compares by identity against the live references, so registering the same object twice adds
     * it only once.
     */
    public void registerDownloadListener(OnDownloadListener onDownloadListener) {
        if (listenerList == null) {
            listenerList = new ArrayList<WeakReference<OnDownloadListener>> ();
        }
        boolean exist = false;
        for (int i = listenerList.size() - 1; i >= 0; i--) {
            WeakReference<OnDownloadListener> weakRef = listenerList.get(i);
            OnDownloadListener listener = weakRef.get();
            if (listener == onDownloadListener) {
                exist = true;
            }
        }
        if (!exist) {
            listenerList.add(new WeakReference<OnDownloadListener>(onDownloadListener));
        }
    }
    
    /**
     * Calls listeners from the end of the list backwards and skips cleared references without
     * removing them. It runs on whichever thread calls it, which for the poller is the handler's
     * thread.
     */
    public void notifyDownloadStateChanged(String url, int newState) {
        if (listenerList != null) {
            for (int i = listenerList.size() - 1; i >= 0; i--) {
                WeakReference<OnDownloadListener> weakRef = listenerList.get(i);
                OnDownloadListener listener = weakRef.get();
                if (listener != null) {
                    listener.onDownloadStateChanged(url, newState);
                }
            }
        }
    }
    
    public void notifyDownloadProgressChanged(String url, int progress) {
        if (listenerList != null) {
            for (int i = listenerList.size() - 1; i >= 0; i--) {
                WeakReference<OnDownloadListener> weakRef = listenerList.get(i);
                OnDownloadListener listener = weakRef.get();
                if (listener != null) {
                    listener.onDownloadProgressChanged(url, progress);
                }
            }
        }
    }
}
