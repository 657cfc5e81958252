/*
 * Lets the user browse external storage for .txt files and puts the chosen file on the bookshelf
 * as a local book. FileSelectView does the browsing and reports back through its listener. A path
 * change updates the path label, and a file click goes to addBook, which checks the database for
 * that path before adding a shelf row and telling the user the result.
 */
package com.garrenor.yuexinba;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrenor.lib.AppUtils;
import com.garrenor.ui.FileSelectView;
import com.garrenor.ui.MyDialogs;
import com.garrenor.yuexinba.download.BookDownloadManager;

import java.io.File;

/**
 * 导入本地图书：浏览存储卡选一个 txt，作为本地书（external 1，bookid 与 cover_url 都是文件路径）加到书架
 */
public class FileSelect2 extends SlideActivity {

	private static final String TAG = "FileSelect2";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.file_select);
		String rootPath = Environment.getExternalStorageDirectory().getPath();
		((TextView) findViewById(R.id.title_tv)).setText(R.string.shelf_import);
		final TextView path_tv = findViewById(R.id.path_tv);
		path_tv.setText(rootPath);
		FileSelectView view = new FileSelectView(this, rootPath, ".txt", true);
		view.setCacheColorHint(0);
		view.setDivider(getResources().getDrawable(R.drawable.devider_line));
		view.setDividerHeight(AppUtils.dip2px(this, 1));
		view.setSelector(R.drawable.selector_white_listrow);
		view.setFileSelectListener(new FileSelectView.FileSelectListener() {
			@Override
			public void refreshPath(String path) {
				path_tv.setText(path);
			}

			@Override
			public void clickFile(Bundle file) {
				addBook(file.getString("path"), file.getString("name"));
			}
		});
		((LinearLayout) findViewById(R.id.layout_root)).addView(view);
		// The find button in the shared layout has no use here; INVISIBLE rather than GONE keeps
		// its space, so the title bar layout doesn't shift.
		findViewById(R.id.btn_find).setVisibility(View.INVISIBLE);
		initTitleBack();
	}

	private void addBook(String path, String name) {
		// The check ignores case, so "Novel.TXT" becomes the title "Novel"; only the last four
		// characters are cut.
		if (name.toLowerCase().endsWith(".txt")) {
			name = name.substring(0, name.length() - 4);
		}
		// Duplicates are detected by file path, not by name, so the same file can't be added
		// twice, but two files with the same name can.
		if (DBHelper.getInstance().isExistLocalBook(path)) {
			MyDialogs.ShowTipDialog(this, 2, "亲，图书《" + name + "》已经在书架上了/smile00", 0);
			return;
		}
		BookDownloadManager.addShelf(this, BookDownloadManager.shelfRow(1, path, name, "", path, 0, new File(path).length(), 1));
		MyDialogs.ShowTipDialog(this, 2, "图书《" + name + "》已加入书架/smile13", 0);
	}
}
