/*
 * A Gallery that auto-advances and stops a parent CusViewPager from intercepting its touches. A
 * Handler message, first posted by scrollStart, steps one item every four seconds by simulating
 * D-pad presses. It bounces between the first and last item and reports the tracked position to
 * the indicator listener. Flings move one item within bounds and restart the timer at three
 * seconds. destroy ends the loop and nulls the handler, so a later scrollStart does nothing.
 */
package com.garrenor.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class CustomGallery extends Gallery {
	
	private CusViewPager mPager;
	
	public interface IndicatorListener   //点点接口
	{  
	    public void  ChangeIndicator(int position);    
	}  
	
	private IndicatorListener mIndicatorListener = null;

	private boolean b_close = false;
	/**
	 * The class keeps its own count of the shown item, updated with each simulated key press
	 * rather than read from the Gallery.
	 */
	private int pos = 0;
	private boolean direction_right = true;
	/**
	 * 
	 * 这个handler的作用是实现自动的切换，用到了按键事件来模拟左右切换，左右切换的时候还要调用一个设置指示器的点的方法
	 * 
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!b_close) {
				if (getAdapter().getCount() < 2)
					return; // 不到两张图时没有可轮播的
				// Reverses at either end: with 3 items pos runs 0,1,2,1,0,1 and so on.
				if (pos == 0)
					direction_right = true;
				else if (pos == getAdapter().getCount() - 1)
					direction_right = false;
				if (direction_right) {
					onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
					pos++;
				} else {
					onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
					pos--;
				}

				if (mIndicatorListener != null) {
					mIndicatorListener.ChangeIndicator(pos);
				}
				// The message reposts itself, so one scrollStart keeps the loop going until
				// b_close is set.
				mHandler.sendEmptyMessageDelayed(0, 4 * 1000);
			}
		}
	};
	
	
	public CustomGallery(Context context) {
		super(context);
	}

	public CustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CusViewPager getPager() {
		return mPager;
	}

	public void setPager(CusViewPager mPager) {
		this.mPager = mPager;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Asks the pager not to intercept during every touch phase, so horizontal drags move the
		// gallery instead of the pager.
		if (mPager != null) {
			mPager.requestDisallowInterceptTouchEvent(true);
		}
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mPager != null) {
			mPager.requestDisallowInterceptTouchEvent(true);
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mPager != null) {
			mPager.requestDisallowInterceptTouchEvent(true);
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * 
	 * 开启轮询
	 */
	public void scrollStart() {
		if (mHandler != null) {
			mHandler.sendEmptyMessageDelayed(0, 4000);
		}
	}

	/**
	 * 
	 * 设置指示器
	 */
	public void setIndicatorListener(IndicatorListener indicatorListener) {
		mIndicatorListener = indicatorListener;
	}

	/**
	 * 
	 * 重写滑动处理
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Cancels any pending auto-step so the fling and the timer do not both move the gallery.
		mHandler.removeMessages(0);
		if (isScrollingLeft(e1, e2)) {
			if (pos > 0) {
				onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
				pos--;
			}
		} else {
			if (pos < getAdapter().getCount() - 1) {
				onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
				pos++;
			}
		}
		if (mIndicatorListener != null) {
			mIndicatorListener.ChangeIndicator(pos);
		}
		mHandler.sendEmptyMessageDelayed(0, 3 * 1000);
		return true;
	}

	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		// A finger moving right brings earlier items into view, which counts here as scrolling
		// left.
		return e2.getX() > e1.getX();
	}

	public void destroy() {
		b_close = true;
		mHandler.removeMessages(0);
		mHandler = null;
	}

}
