/*
 * Draws a reading line at progress out of 1000 of the height given to setSize, and shades the area
 * above it in a faint version of the paint colour.
 */
package com.garrenor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 自动阅读的读线：进度0..999对应从页顶到页底，读过的部分淡淡地盖上一层
 */
public class AutoReadView extends View {

	private int mWidth;
	private int mHeight;
	private int mProgress = 0;
	private Paint mPaint = new Paint();

	public AutoReadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSize(int w, int h) {
		mWidth = w;
		mHeight = h;
	}

	public void setColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With height 800 and progress 500, the line sits at y 400; width and height stay 0 until
		// setSize, which does not redraw.
		float y = (float) mHeight * mProgress / 1000;
		int color = mPaint.getColor();
		mPaint.setColor(Color.argb(40, Color.red(color), Color.green(color), Color.blue(color)));
		canvas.drawRect(0, 0, mWidth, y, mPaint);
		// Restoring the full colour lets the next draw take its faint shade from the colour
		// setColor chose.
		mPaint.setColor(color);
		canvas.drawRect(0, y, mWidth, y + 3, mPaint);
	}
}
