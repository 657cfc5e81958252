/*
 * Handles start-up for analytics reporting; init here only logs the app's package name.
 */
package com.garrenor.lib;

import android.content.Context;

/**
 * Stand-in for the app's analytics reporter: the analytics service behind it is not rebuilt, so
 * starting it only logs.
 */
public class MtaReporter {

	private static final String TAG = "MtaReporter";

	public static void init(Context context) {
		Mlog.i(TAG, "init " + context.getPackageName());
	}
}
