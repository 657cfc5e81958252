/*
 * Text view whose setMultiText simply passes the string to the emoticon-aware setText of its
 * parent class.
 */
package com.garrenor.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.common.emoticon.EmoticonTextView;

/**
 * 显示带表情和链接的多行提示文本
 */
public class SmilesTextView extends EmoticonTextView {

	public SmilesTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMultiText(String text) {
		setText(text);
	}
}
