package com.garrenor.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;

/**
 * 书城各页的 ViewPager；页内的 CustomGallery 滑动时请求它不拦截触摸
 */
public class CusViewPager extends ViewPager {

	public CusViewPager(Context context) {
		super(context);
	}
}
