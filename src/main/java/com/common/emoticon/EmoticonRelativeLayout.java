/*
 * Root layout that infers keyboard changes from changes in its own height and passes them to the
 * registered panel.
 */
package com.common.emoticon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 根布局：高度明显变小说明软键盘弹起，变回来说明收起，通知表情面板
 */
public class EmoticonRelativeLayout extends RelativeLayout {

	private EmoticonPopupable popupable;

	public EmoticonRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEmoticonInputPopupView(EmoticonPopupable popupable) {
		this.popupable = popupable;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// This is 100dp in pixels, so on a density 2 screen the height must change by 200px. The
		// first layout (oldh 0), width changes such as rotation, and smaller shifts are ignored; a
		// shrink means the keyboard is shown.
		int threshold = (int) (100 * getResources().getDisplayMetrics().density);
		if (popupable == null || oldh == 0 || w != oldw || Math.abs(h - oldh) < threshold) {
			return;
		}
		popupable.onSoftInputChanged(h < oldh);
	}
}
