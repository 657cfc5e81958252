/*
 * Settings screen for a read-aloud feature. onCreate wires the title-bar back button, its
 * surrounding layout (which forwards taps to it), and three setting rows. The voice row opens an
 * external text-to-speech settings activity by explicit component name. The speed and engine rows
 * both go through SwitchPage.goTingshuSetting. The back button and the hardware BACK key both
 * finish with the same slide-right transition.
 */
package com.garrenor.yuexinba;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garrenor.ui.MyDialogs;

public class TingshuSetting extends SlideActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_tingshu_setting);
		final Button btn_back = findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);				
			}});
		LinearLayout layout_btn_back = findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}});
		RelativeLayout layout_voice_set = findViewById(R.id.layout_voice_set);
		RelativeLayout layout_speed_set = findViewById(R.id.layout_speed_set);
		layout_voice_set.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				try {
					Intent intent=new Intent();
					// The target is named by explicit package and class, so startActivity throws
					// when that app is not installed; the catch shows a tip dialog instead of
					// letting the page crash.
					intent.setComponent(new ComponentName ("com.iflytek.tts","com.iflytek.tts.Settings"));
					startActivity(intent);
				} catch (Throwable e) {
					MyDialogs.ShowTipDialog(TingshuSetting.this, 2, "对不起，你手机不支持此设置", 0);
				}
			}});
		layout_speed_set.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				SwitchPage.goTingshuSetting(TingshuSetting.this);
			}});
		RelativeLayout layout_engine_set = findViewById(R.id.layout_voice_engine);
		layout_engine_set.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				SwitchPage.goTingshuSetting(TingshuSetting.this);
			}});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming BACK here means the right-slide animation plays, matching the title-bar
		// button; every other key returns false and is left unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return true; // 已处理
		}
		return false;
	}
	
}
