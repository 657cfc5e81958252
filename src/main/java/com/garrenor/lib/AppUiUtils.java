/*
 * Looks up the system status bar height through the platform's own dimen resource.
 */
package com.garrenor.lib;

import android.content.Context;

/**
 * 界面尺寸
 */
public class AppUiUtils {

	/** 状态栏高度（像素），取不到时为 0 */
	public static int getStatusBarHeight(Context context) {
		// getIdentifier returns 0 when no such resource exists, so the method then returns 0.
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
