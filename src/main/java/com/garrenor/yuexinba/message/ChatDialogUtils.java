/*
 * Shows a centred popup menu with a title and up to three text items. An item is hidden when its
 * text is empty. A non-empty item with a listener dismisses the popup before calling that
 * listener, while the title and items without a listener only display text.
 */
package com.garrenor.yuexinba.message;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrenor.lib.AppUtils;
import com.garrenor.yuexinba.R;

/**
 * 弹出的列表菜单：标题加最多三项，点一项先关闭菜单再回调
 */
public class ChatDialogUtils {

	public static void showListUpMenu(Context context, View anchor, String title, String text1,
			OnClickListener listener1, String text2, OnClickListener listener2, String text3,
			OnClickListener listener3) {
		showListUpMenu(context, anchor, title, text1, listener1, text2, listener2, text3, listener3, 0);
	}

	/**
	 * 文字为空的项不显示
	 * @param widthDp 菜单宽度（dp），0 为按内容
	 */
	public static void showListUpMenu(Context context, View anchor, String title, String text1,
			OnClickListener listener1, String text2, OnClickListener listener2, String text3,
			OnClickListener listener3, int widthDp) {
		View content = LayoutInflater.from(context).inflate(R.layout.uppopup_menu, null);
		// The last argument makes the popup focusable, so it takes key and touch input while open.
		PopupWindow popup = new PopupWindow(content,
				widthDp > 0 ? AppUtils.dip2px(context, widthDp) : ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set so outside touches can dismiss the popup; colour 0 is fully
		// transparent, so the layout keeps its own look.
		popup.setBackgroundDrawable(new ColorDrawable(0));
		popup.setOutsideTouchable(true);
		bindItem(popup, content, R.id.title_tv, title, null);
		bindItem(popup, content, R.id.menu_tv1, text1, listener1);
		bindItem(popup, content, R.id.menu_tv2, text2, listener2);
		bindItem(popup, content, R.id.menu_tv3, text3, listener3);
		// Centred in the anchor's window; the anchor supplies only the window, not a position.
		popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}

	private static void bindItem(final PopupWindow popup, View content, int id, String text,
			final OnClickListener listener) {
		TextView textView = content.findViewById(id);
		if (TextUtils.isEmpty(text)) {
			textView.setVisibility(View.GONE);
			return;
		}
		textView.setText(text);
		if (listener != null) {
			textView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
					listener.onClick(v);
				}
			});
		}
	}
}
