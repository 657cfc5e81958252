/*
 * A base activity that registers each instance with YueApplication under a fresh id in onCreate
 * and removes it under that same id in onDestroy. This keeps the registry to live pages only.
 */
package com.garrenor.yuexinba;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * 所有页面的基类：创建时登记到 YueApplication（getTopActivity 由此找到最上面的页面），销毁时移除
 */
public class CommonActivity extends FragmentActivity {

	private int activityId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityId = YueApplication.createActivityId();
		YueApplication.putActivity(activityId, this);
	}

	@Override
	protected void onDestroy() {
		YueApplication.removeActivity(activityId);
		super.onDestroy();
	}
}
