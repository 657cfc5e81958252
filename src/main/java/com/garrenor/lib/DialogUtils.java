/*
 * Builds app dialogs by showing an AlertDialog and then swapping its window content for a custom
 * layout: a full-screen image viewer with a long-press save menu, a shared wait dialog, a
 * two-button confirm dialog and a menu of up to five items. Content is set after show(), so it
 * replaces the layout AlertDialog installs when first shown. The static fields carry the current
 * wait dialog and whether the last opened image has loaded.
 */
package com.garrenor.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.image.utils.ImageViewHelper;
import com.garrenor.ui.CustomAlertDialog;
import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.YueApplication;
import com.garrenor.yuexinba.message.ChatDialogUtils;

import java.util.ArrayList;

public class DialogUtils {

	/**
	 * The one wait dialog; showWait reuses it while it is showing, and hideWait dismisses and
	 * clears it.
	 */
	private static CustomAlertDialog dialog;

	/**
	 * Shared by every image viewer; it is reset on each open, set once a non-null bitmap arrives,
	 * and decides whether a long press offers saving.
	 */
	static boolean isLoadSuc = false;

	public static void showFullImageDlg(final Activity activity,
										final String url, final String title) {
		// Reset first so a bitmap loaded by an earlier viewer cannot enable saving in this one.
		isLoadSuc = false;
		if (activity != null && !activity.isFinishing()) {
			final AlertDialog showDialog = new AlertDialog.Builder(activity).create();
			showDialog.show();

			final Window window = showDialog.getWindow();
			window.setWindowAnimations(R.style.diagAnimation); // 添加动画
			window.setContentView(R.layout.layout_image_full);
			// The width is the full screen, and the height is the screen less the status bar, so
			// the dialog leaves the status bar uncovered.
			window.setLayout(AppUtils.getScreenWidth(YueApplication.getAppContext()),
					AppUtils.getScreenHeight(YueApplication.getAppContext()) - AppUiUtils.getStatusBarHeight(activity));

			ImageView bgIv = (ImageView) window.findViewById(R.id.bg_iv);
			ColorDrawable drawable = new ColorDrawable(Color.BLACK);
			bgIv.setBackgroundDrawable(drawable);

			final ImageView contentIv = (ImageView) window.findViewById(R.id.content_iv);
			final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentIv
					.getLayoutParams();
			// Both the bitmap returned here and any bitmap passed later to the listener are
			// applied, so the image shows whichever way it arrives, and either non-null result
			// enables saving.
			Bitmap bitmap = ImageDownLoader.getInstance().downloadImage(url, new ImageDownLoader.OnImageLoaderListener() {

				@Override
				public void onImageLoader(Bitmap bitmap, String url) {
					ImageViewHelper.setImageData(bitmap, contentIv, params, AppUtils.getScreenWidth(activity));
					if (bitmap != null) {
						isLoadSuc = true;
					}
				}
			});
			// Only a non-null bitmap marks the image as loaded.
			ImageViewHelper.setImageData(bitmap, contentIv, params, AppUtils.getScreenWidth(activity));
			if (bitmap != null) {
				isLoadSuc = true;
			}

			final RelativeLayout layout = (RelativeLayout) window.findViewById(R.id.layout);
			// Tapping the image or the layout around it closes the viewer.
			contentIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog.dismiss();
				}
			});
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog.dismiss();
				}
			});

			// Before the image loads, returning false leaves the touch to the click listener, so a
			// long press then just closes the viewer.
			contentIv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (isLoadSuc) {
						View view = window.findViewById(android.R.id.content);
						if (view != null) {
							// The menu is anchored to the window's content view and shows the
							// image title and a single save item, which saves by the image URL.
							ChatDialogUtils.showListUpMenu(
									activity, view, title, "保存到手机",
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											PhotoUtils.saveBitmapToSD(url);
										}
									}, null, null,
									null,
									null, 150);
						}
						return true;
					}
					return false;
				}
			});
		}
	}

	/**
	 * Creates a new dialog only when none is showing; otherwise it only updates the text of the
	 * one on screen. Back presses and outside touches cannot cancel it, so hideWait must be
	 * called.
	 */
	public static void showWait(Activity activity, String text) {

		if (dialog == null || !dialog.isShowing()) {
			dialog = new CustomAlertDialog(activity);
			dialog.show();

			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);

			Window window = dialog.getWindow();
			window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			window.setContentView(R.layout.layout_trans_wait_dlg);
		}

		TextView textView = (TextView) dialog.getWindow().findViewById(
				R.id.percent_tv);
		// INVISIBLE keeps the label's space, so the dialog keeps its size when the text is empty.
		if (TextUtils.isEmpty(text)) {
			textView.setVisibility(View.INVISIBLE);
		} else {
			textView.setVisibility(View.VISIBLE);
			textView.setText(text);
		}

	}

	/**
	 * Any Throwable from dismissing is swallowed; after a normal dismiss the field is cleared, so
	 * the next showWait builds a fresh dialog.
	 */
	public static void hideWait() {
		try {
			if (dialog != null) {
				dialog.dismiss();
			}
			dialog = null;
		} catch (Throwable ex) {
		}
	}

	/**
	 * Returns the shown dialog, or null without showing anything when the activity is null or
	 * finishing. Each button dismisses first and then calls its listener with the tapped row, and
	 * a null listener just closes the dialog.
	 */
	public static Dialog showConfirmDlg(Activity activity, String title,
			String content, String negitaveTxt,
			final View.OnClickListener negitaveOnClickListener,
			String positveTxt, final View.OnClickListener positveOnClickListener) {

		Dialog retDlg = null;

		if (activity != null && !activity.isFinishing()) {
			final AlertDialog dlg = new AlertDialog.Builder(activity).create();
			dlg.show();
			dlg.setCanceledOnTouchOutside(true);

			Window window = dlg.getWindow();
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			window.setContentView(R.layout.layout_confirm_dlg);

			LinearLayout layoutTitle = (LinearLayout) window
					.findViewById(R.id.layout_title);
			TextView titleTv = (TextView) window.findViewById(R.id.title_tv);
			// An empty or null title hides the whole title row, not only the text.
			if (!TextUtils.isEmpty(title)) {
				layoutTitle.setVisibility(View.VISIBLE);
				titleTv.setText(title);
			} else {
				layoutTitle.setVisibility(View.GONE);
			}

			TextView contentTv = (TextView) window.findViewById(R.id.content_tv);
			contentTv.setText(content);

			TextView menuTv1 = (TextView) window.findViewById(R.id.menu_tv1);
			menuTv1.setText(negitaveTxt);
			final RelativeLayout layout1 = (RelativeLayout) window.findViewById(R.id.layout_menu1);
			layout1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.dismiss();
					if (negitaveOnClickListener != null) {
						negitaveOnClickListener.onClick(layout1);
					}
				}
			});

			TextView menuTv2 = (TextView) window.findViewById(R.id.menu_tv2);
			menuTv2.setText(positveTxt);
			RelativeLayout layout2 = (RelativeLayout) window
					.findViewById(R.id.layout_menu2);
			layout2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.dismiss();
					if (positveOnClickListener != null) {
						positveOnClickListener.onClick(layout2);
					}
				}
			});

			retDlg = dlg;
		}

		return retDlg;
	}
	
	/**
	 * Receives the label text of the tapped menu row.
	 */
	public interface OnUpMentItemClickListener{
		void onItemClick(String action);
	}
	
	/**
	 * Copies the list into an array and delegates to the array version.
	 */
	public static void showUpMenuDlg(Activity activity, String title,
			ArrayList<String> itemList, OnUpMentItemClickListener onUpMentItemClickListener) {
		
		int size = itemList.size();
		String[] itemMenus = new String[size];
		for (int i = 0; i < size; ++i) {
			itemMenus[i] = itemList.get(i);
		}
		showUpMenuDlg(activity, title, itemMenus, onUpMentItemClickListener);
	}
	
	/**
	 * Shows nothing if the activity is null or finishing or there are no items. Items past the
	 * fifth are ignored; with three items, rows one to three and dividers two and three are
	 * visible.
	 */
	public static void showUpMenuDlg(Activity activity, String title,
			String[] itemMenus, final OnUpMentItemClickListener onUpMentItemClickListener) {

		if (activity != null && !activity.isFinishing()) {
			if (itemMenus != null && itemMenus.length > 0) {
				final AlertDialog dlg = new AlertDialog.Builder(activity).create();
				dlg.show();
				dlg.setCanceledOnTouchOutside(true);
	
				Window window = dlg.getWindow();
				window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				window.setContentView(R.layout.layout_up_menu);
				
				TextView titleTv = (TextView) window.findViewById(R.id.title_tv);
				if (!TextUtils.isEmpty(title)) {
					titleTv.setVisibility(View.VISIBLE);
					titleTv.setText(title);
				} else {
					titleTv.setVisibility(View.GONE);
				}
	
				TextView menuTv1 = (TextView) window.findViewById(R.id.menu_tv1);
				TextView menuTv2 = (TextView) window.findViewById(R.id.menu_tv2);
				TextView menuTv3 = (TextView) window.findViewById(R.id.menu_tv3);
				TextView menuTv4 = (TextView) window.findViewById(R.id.menu_tv4);
				TextView menuTv5 = (TextView) window.findViewById(R.id.menu_tv5);
	
				final RelativeLayout layout1 = (RelativeLayout) window.findViewById(R.id.layout_menu1);
				final RelativeLayout layout2 = (RelativeLayout) window.findViewById(R.id.layout_menu2);
				final RelativeLayout layout3 = (RelativeLayout) window.findViewById(R.id.layout_menu3);
				final RelativeLayout layout4 = (RelativeLayout) window.findViewById(R.id.layout_menu4);
				final RelativeLayout layout5 = (RelativeLayout) window.findViewById(R.id.layout_menu5);
	
				View devider2 = window.findViewById(R.id.devider_view2);
				View devider3 = window.findViewById(R.id.devider_view3);
				View devider4 = window.findViewById(R.id.devider_view4);
				View devider5 = window.findViewById(R.id.devider_view5);
	
				// Rows two to five and their dividers start hidden and are revealed below
				// according to the item count.
				devider2.setVisibility(View.GONE);
				devider3.setVisibility(View.GONE);
				devider4.setVisibility(View.GONE);
				devider5.setVisibility(View.GONE);
				layout2.setVisibility(View.GONE);
				layout3.setVisibility(View.GONE);
				layout4.setVisibility(View.GONE);
				layout5.setVisibility(View.GONE);
				
				// Always true after the length check above.
				if (itemMenus.length > 0) {
					menuTv1.setText(itemMenus[0]);
					// Each row's tag holds its label, and its click handler passes that tag back.
					layout1.setTag(itemMenus[0]);
				}
	
				if (itemMenus.length > 1) {
					devider2.setVisibility(View.VISIBLE);
					layout2.setVisibility(View.VISIBLE);
					menuTv2.setText(itemMenus[1]);
					layout2.setTag(itemMenus[1]);
				}
				
				if (itemMenus.length > 2) {
					devider3.setVisibility(View.VISIBLE);
					layout3.setVisibility(View.VISIBLE);
					menuTv3.setText(itemMenus[2]);
					layout3.setTag(itemMenus[2]);
				}
				
				if (itemMenus.length > 3) {
					devider4.setVisibility(View.VISIBLE);
					layout4.setVisibility(View.VISIBLE);
					menuTv4.setText(itemMenus[3]);
					layout4.setTag(itemMenus[3]);
				}
	
				if (itemMenus.length > 4) {
					devider5.setVisibility(View.VISIBLE);
					layout5.setVisibility(View.VISIBLE);
					menuTv5.setText(itemMenus[4]);
					layout5.setTag(itemMenus[4]);
				}
				
				// Here the listener runs before dismiss, unlike the confirm dialog, where
				// dismissal comes first.
				layout1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onUpMentItemClickListener != null) {
							onUpMentItemClickListener.onItemClick((String) layout1.getTag());
						}
						dlg.dismiss();
					}
				});
				layout2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onUpMentItemClickListener != null) {
							onUpMentItemClickListener.onItemClick((String) layout2.getTag());
						}
						dlg.dismiss();
					}
				});
				layout3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onUpMentItemClickListener != null) {
							onUpMentItemClickListener.onItemClick((String) layout3.getTag());
						}
						dlg.dismiss();
					}
				});
				layout4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onUpMentItemClickListener != null) {
							onUpMentItemClickListener.onItemClick((String) layout4.getTag());
						}
						dlg.dismiss();
					}
				});
				layout5.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onUpMentItemClickListener != null) {
							onUpMentItemClickListener.onItemClick((String) layout5.getTag());
						}
						dlg.dismiss();
					}
				});
			}
		}
	}
}
