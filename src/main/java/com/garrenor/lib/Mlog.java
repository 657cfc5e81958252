/*
 * Logs to logcat. Errors are also appended to one file per day under the app's logs/ directory,
 * and delLogFile removes files older than a week.
 */
package com.garrenor.lib;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志：输出到 logcat，错误另记到 logs/ 下按天的文件里，delLogFile 清除 7 天前的
 */
public class Mlog {

	public static void i(String tag, String msg) {
		// String.valueOf turns a null message into the text "null".
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
		Date now = new Date();
		try {
			File dir = new File(FileUtils.getCommonRootDir() + "logs/");
			dir.mkdirs();
			// Opening in append mode adds each error as a line of the day's yyyyMMdd.log. Any
			// write failure is ignored silently.
			FileWriter fw = new FileWriter(new File(dir, new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log"), true);
			fw.write(new SimpleDateFormat("HH:mm:ss", Locale.US).format(now) + " " + tag + ": " + msg + "\n");
			fw.close();
		} catch (Exception ex) {
		}
	}

	public static void delLogFile() {
		File[] files = new File(FileUtils.getCommonRootDir() + "logs/").listFiles();
		if (files == null) {
			return;
		}
		// 7 days is 604800000 ms. Age is judged by last modification, so the current day's file is
		// kept while it is still being written.
		long limit = System.currentTimeMillis() - 7L * 24 * 3600 * 1000;
		for (File f : files) {
			if (f.lastModified() < limit) {
				f.delete();
			}
		}
	}
}
