/*
 * Shows a small like/reply popup to the left of an anchor view, vertically centred on it.
 * showPopupWindow stores the callback, sets the like label from the current state and positions
 * the window. Tapping either button calls the matching callback, if one is set, then dismisses the
 * popup.
 */
package com.garrenor.ui;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.garrenor.lib.AppUtils;
import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.YueApplication;

public class CommentPopupWindow implements View.OnClickListener {

	/**
	 * Sizes in dp (185×37, 10 dp gap) converted to pixels per instance through the application
	 * context.
	 */
	private int mPopupWinWidth = AppUtils.dip2px(YueApplication.getAppContext(), 185); 
	private int mPopupWinHeight = AppUtils.dip2px(YueApplication.getAppContext(), 37);
	private int mPaddingWidth = AppUtils.dip2px(YueApplication.getAppContext(), 10);
	private PopupWindow mPopupWindow;
	
	/**
	 * Replaced on every showPopupWindow; null means taps only dismiss.
	 */
	private OnFeedReplyCallBack mReplyCallBack;
	
	private Button mLikeBtn;
	private Button mWriteBtn;
	
	public interface OnFeedReplyCallBack {
		/* like */
		void onFeedLike();
		/* reply */
		void onFeedReply();
	}

	public CommentPopupWindow(Context context) {
		mPopupWindow = new PopupWindow(context);
		View contentView = LayoutInflater.from(context).inflate(R.layout.circle_feed_comment_popup, null);
		mPopupWindow.setContentView(contentView);
		mPopupWindow.setWidth(mPopupWinWidth);
		mPopupWindow.setHeight(mPopupWinHeight);
		// Focusable and outside-touchable with a non-null background, so outside taps dismiss it
		// on older platform versions as well.
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(new PaintDrawable());
		
		mLikeBtn = contentView.findViewById(R.id.like);
		mLikeBtn.setOnClickListener(this);
		mWriteBtn = contentView.findViewById(R.id.write);
		mWriteBtn.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.like:
			if (mReplyCallBack != null) {
				mReplyCallBack.onFeedLike();
			}
			dismissPopupWindow();
			break;
		case R.id.write:
			if (mReplyCallBack != null) {
				mReplyCallBack.onFeedReply();
			}
			dismissPopupWindow();
			break;
		default :
			break;
		}
	}

	public void showPopupWindow(View anchor, boolean isCurrentLike, OnFeedReplyCallBack replyCallBack) {
		mReplyCallBack = replyCallBack;
		/* display like button status */
		mLikeBtn.setText(isCurrentLike? R.string.popup_window_cancel :R.string.popup_window_like);
		
		int location[] = new int[2];
		anchor.getLocationOnScreen(location);
		// Popup's right edge sits mPaddingWidth left of the anchor: anchor x 600, width 555, gap
		// 30 gives 15; vertically anchor y 400, height 90, popup 111 gives 389.
		int horizontalOffset =  location[0] - mPopupWindow.getWidth() - mPaddingWidth;
		int verticalOffset =  (int)(location[1] + anchor.getHeight() * 0.5F - mPopupWindow.getHeight() * 0.5F);
		// Gravity 0 makes the offsets screen coordinates from the top-left.
		mPopupWindow.showAtLocation(anchor, 0, horizontalOffset, verticalOffset);
		// The animation style is set after showing, and update() applies it to the open window.
		mPopupWindow.setAnimationStyle(R.style.PopupAnimation);
		mPopupWindow.update();
	
	}
	
	public void dismissPopupWindow() {
		if (mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}

	public boolean isShowing() {
		return mPopupWindow.isShowing();
	}

}
