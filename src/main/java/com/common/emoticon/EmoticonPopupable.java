/*
 * Contract between an input panel, the EmoticonEditText it serves, and EmoticonRelativeLayout,
 * which reports the keyboard showing and hiding through onSoftInputChanged.
 */
package com.common.emoticon;

import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 绑定在 EmoticonEditText 上的表情面板，可在表情和软键盘之间切换
 */
public interface EmoticonPopupable {

	/** 面板放进的父布局 */
	void setParentView(ViewGroup parent);

	/**
	 * @param counter 显示剩余字数
	 * @param maxLength 字数上限
	 */
	void bindEmoticonEditText(EmoticonEditText editText, TextView counter, int maxLength);

	/** 以表情模式打开 */
	void show();

	boolean isShowing();

	/** 打开中且显示的是软键盘而不是表情 */
	boolean isSoftInputMode();

	void dismiss();

	/** EmoticonRelativeLayout 发现软键盘弹起或收起时调用 */
	void onSoftInputChanged(boolean shown);
}
