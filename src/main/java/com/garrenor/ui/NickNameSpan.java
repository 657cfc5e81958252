/*
 * Renders a user's nickname as tappable text in a fixed colour with no underline, and on tap
 * passes the span's UserInfo to a callback whose three forms are all invoked.
 */
package com.garrenor.ui;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.garrenor.data.UserInfo;

/**
 * 可点击的昵称：按下时显示灰色背景，点击交给回调
 */
public class NickNameSpan extends ClickableSpan {

	private final UserInfo userInfo;
	private final OnNickNameSpanCallBack callBack;
	private boolean isPressed;

	/**
	 * 调用者各自实现其中一种形式，点击时三种都会被调用
	 */
	public interface OnNickNameSpanCallBack {
		default void onClick(UserInfo userInfo) {
		}

		default void onClick(View widget, String account, String nickname) {
		}

		default void onClickNickName(String nickname, String account) {
		}
	}

	public NickNameSpan(UserInfo userInfo, OnNickNameSpanCallBack callBack) {
		this.userInfo = userInfo;
		this.callBack = callBack;
	}

	public void setPressed(boolean isPressed) {
		this.isPressed = isPressed;
	}

	@Override
	public void onClick(View widget) {
		// A tap does nothing unless both the callback and the user are set; otherwise the three
		// callback forms run in this fixed order.
		if (callBack != null && userInfo != null) {
			callBack.onClick(userInfo);
			callBack.onClick(widget, userInfo.getAccount(), userInfo.getNickname());
			callBack.onClickNickName(userInfo.getNickname(), userInfo.getAccount());
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(Color.parseColor("#00B2EE"));
		ds.setUnderlineText(false);
		// setPressed only stores the flag, so the pressed background appears or clears the next
		// time the text is redrawn.
		ds.bgColor = isPressed ? Color.parseColor("#FFC6C6C6") : 0x00000000;
	}
}
