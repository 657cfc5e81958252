/*
 * Checks the running platform against API level 11 (Honeycomb).
 */
package com.garrenor.lib;

import android.os.Build;

/**
 * 系统版本判断
 */
public class AndroidUtils {

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
