package com.garrenor.lib;

import android.text.Layout;
import android.widget.TextView;

/**
 * 文字行数判断
 */
public class TextViewUtils {

	/** 排版后的文字超过 5 行 */
	public static boolean isMore5Lines(TextView tv) {
		Layout layout = tv.getLayout();
		return layout != null && layout.getLineCount() > 5;
	}
}
