/*
 * Book cover image that darkens itself while pressed by drawing a tint after the image is painted.
 */
package com.garrenor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 书架上的封面：按下时蒙一层半透明黑色
 */
public class ShelfCoverImageView extends ImageView {

	public ShelfCoverImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Press changes do not redraw the image by themselves, so this forces onDraw to add or
		// drop the tint.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isPressed()) {
			canvas.drawColor(0x55000000);
		}
	}
}
