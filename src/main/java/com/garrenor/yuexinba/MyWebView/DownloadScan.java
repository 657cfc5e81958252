/*
 * Shows the public Downloads directory as a navigable file list with the current path in a label
 * above it. FileSelectView is given ".txt" and a true flag, and it reports folder changes and file
 * taps through a listener. Tapped .txt files open in ReadActivity, and every other file goes to
 * the system file manager through SwitchPage. The title-bar back button, its surrounding layout
 * and the hardware back key all close the page with the same push-right animation.
 */
package com.garrenor.yuexinba.MyWebView;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrenor.lib.AppUtils;
import com.garrenor.ui.FileSelectView;
import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.SlideActivity;
import com.garrenor.yuexinba.SwitchPage;
import com.garrenor.yuexinba.read.ReadActivity;

public class DownloadScan extends SlideActivity {
	private TextView title_tv;
	private TextView path_tv;
	private FileSelectView fileList;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.file_select);
		String rootPath = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS).getPath();

		title_tv = findViewById(R.id.title_tv);
		title_tv.setText("下载文件查看");
		path_tv = findViewById(R.id.path_tv);
		path_tv.setText(rootPath);
		LinearLayout layout = findViewById(R.id.layout_root);

		// The list starts at the Downloads root, the same path first written to path_tv, so the
		// label and the list agree before any navigation.
		fileList = new FileSelectView(this, rootPath, ".txt", true);
		fileList.setCacheColorHint(0);
		fileList.setDivider(getResources().getDrawable(R.drawable.devider_line));
		fileList.setDividerHeight(AppUtils.dip2px(this, 1));
		fileList.setSelector(R.drawable.selector_white_listrow);
		fileList.setFileSelectListener(new FileSelectView.FileSelectListener() {
			@Override
			public void refreshPath(String path) {
				// Called as the user moves between folders, so the label always shows the folder
				// being listed.
				path_tv.setText(path);
			}

			@Override
			public void clickFile(Bundle file) {
				String filePath = file.getString("path");
				String fileName = file.getString("name");
				// txt文件用阅读器打开，其他文件交给系统文件管理器
				if (filePath.endsWith(".txt")) {
					Intent intent = new Intent();
					intent.setClass(DownloadScan.this, ReadActivity.class);
					// ReadActivity receives route 7 plus the path and name copied from the
					// Bundle's "path" and "name" keys.
					intent.putExtra("route", 7);
					intent.putExtra("path", filePath);
					intent.putExtra("name", fileName);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				} else {
					SwitchPage.gotoSysFileManager(DownloadScan.this,
							filePath);
				}
			}
		});
		layout.addView(fileList);

		Button btn_find = findViewById(R.id.btn_find);
		// INVISIBLE hides the search button but keeps its space, so the title bar layout does not
		// shift.
		btn_find.setVisibility(View.INVISIBLE);
		final Button btn_back = findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
		LinearLayout layout_btn_back = findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The larger layout forwards taps to btn_back, so both share one exit path and one
				// animation.
				btn_back.performClick();
			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 返回键关闭页面并播放退出动画
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			// The transition is set right after finish() so the closing uses the push-right
			// animation; other keys return false and stay unhandled here.
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return true;
		}
		return false;
	}
}
