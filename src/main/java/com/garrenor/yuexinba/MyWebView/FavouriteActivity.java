/*
 * Hosts an in-app browser page registered in YueApplication under an id from createFaActivityId,
 * so screens such as WebFavourite can close it by that id. Page loads drive the progress bar and
 * title and are recorded in the history table. The more menu saves the current page as a
 * favourite, opens the favourites list with this page's id, or opens the download list. Back first
 * walks the WebView's history and only then closes the page; onDestroy unregisters the id and
 * destroys the WebView.
 */
package com.garrenor.yuexinba.MyWebView;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.MyToast;
import com.garrenor.yuexinba.DBHelper;
import com.garrenor.yuexinba.DBHelper3;
import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.SlideActivity;
import com.garrenor.yuexinba.SwitchPage;
import com.garrenor.yuexinba.YueApplication;
import com.garrenor.yuexinba.download.BookDownloadManager;

/**
 * 应用内浏览器：后退、刷新，更多菜单里收藏本页、打开收藏、查看下载；看过的网页记入历史
 */
public class FavouriteActivity extends SlideActivity {

	private static final String TAG = "FavouriteActivity";
	private WebView webView;
	private TextView title_tv;
	private ProgressBar progressBar;
	private PopupWindow morePopup;
	/**
	 * Id under which this page is registered in YueApplication; 0 when the URL was rejected.
	 */
	private int faId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String url = getIntent().getStringExtra("url");
		// The id is taken before the URL is checked, so a rejected URL has to cancel it again and
		// reset faId.
		faId = YueApplication.createFaActivityId();
		if (!AppUtils.isHttpUrl(url)) {
			YueApplication.cancelFaActivityId();
			faId = 0;
			MyToast.showToast(R.string.invalid_url, 1000);
			finish();
			return;
		}
		// Registered only after the URL passes, so finishFaActivity can find this page from the
		// favourites list.
		YueApplication.putFaActivity(faId, this);
		// 网页要左右滑动，不用滑动返回
		closeSlideBack();
		setContentView(R.layout.page_webview);
		initTitleBack();
		title_tv = findViewById(R.id.titlebar_tv);
		progressBar = findViewById(R.id.progressBar);
		webView = findViewById(R.id.myview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				title_tv.setText(getPageTitle());
				// Every finished load, reloads included, goes into history under the title or the
				// URL fallback.
				DBHelper3.getInstance().addUrl(DBHelper3.URL_HISTORY, getPageTitle(), url);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
			}
		});
		findViewById(R.id.webview_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		findViewById(R.id.webview_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
		findViewById(R.id.webview_more_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMoreMenu(v);
			}
		});
		webView.loadUrl(url);
	}

	private String getPageTitle() {
		String title = webView.getTitle();
		// Falls back to the URL when the page has no title, so untitled pages still get a label.
		return TextUtils.isEmpty(title) ? webView.getUrl() : title;
	}

	private void goBack() {
		// Steps back through the WebView's own history first; only at its start does the page
		// close, with the slide-out animation.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}

	private void showMoreMenu(View anchor) {
		View menu = LayoutInflater.from(this).inflate(R.layout.webview_more_uppopup_menu, null);
		// The true flag makes the popup focusable, so it takes touches and, with the background
		// set below, dismisses when the user taps outside it.
		morePopup = new PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				true);
		morePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		menu.findViewById(R.id.layout_add_favourite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				morePopup.dismiss();
				// Saves the current URL, which after browsing can differ from the one the page
				// opened with.
				DBHelper3.getInstance().addUrl(DBHelper3.URL_FAVOURITE, getPageTitle(), webView.getUrl());
				addShelfTile();
				MyToast.showToast(R.string.add_favourite_suc, 1000);
			}
		});
		menu.findViewById(R.id.layout_open_favourite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				morePopup.dismiss();
				SwitchPage.gotoWebFavourite(FavouriteActivity.this, faId);
			}
		});
		menu.findViewById(R.id.btn_scan_list).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				morePopup.dismiss();
				SwitchPage.startPage(FavouriteActivity.this, new Intent(FavouriteActivity.this, DownloadScan.class));
			}
		});
		morePopup.showAsDropDown(anchor);
	}

	/** 书架上的“网页收藏”格子（external 5），第一次收藏时放上 */
	private void addShelfTile() {
		// The fixed id is the key that keeps this tile unique on the shelf; a result of 0 is the
		// case where the tile gets added.
		if (DBHelper.getInstance().isExistShelf("fav0001") == 0) {
			BookDownloadManager.addShelf(this, BookDownloadManager.shelfRow(5, "fav0001",
					getString(R.string.web_favourite_tile), "", "", 0, 0, 1));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so it walks page history instead of closing the page at once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Unregisters this page so finishFaActivity can no longer reach a destroyed activity.
		if (YueApplication.faActivityList != null) {
			YueApplication.faActivityList.remove(faId);
		}
		// webView is still null when onCreate returned early on a bad URL.
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}
}
