package com.garrenor.lib;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * 文字复制
 */
public class MyTextUtils {

	public static void copy(String text, Context context) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}
}
