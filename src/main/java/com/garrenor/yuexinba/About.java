/*
 * Shows the application's name followed by the version string from Config on a page with no title
 * bar.
 */
package com.garrenor.yuexinba;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.garrenor.lib.Config;

/**
 * 关于：应用名和版本
 */
public class About extends SlideActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_about);
		initTitleBack();
		TextView version_tv = findViewById(R.id.current_version_tv);
		version_tv.setText(getString(R.string.app_name) + " " + Config.getVerName());
	}
}
