/*
 * Rounds an image's corners by painting the four corner areas in a solid colour over the drawn
 * image; the colour starts as white and setColor changes it and redraws.
 */
package com.garrenor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片：四个角用 setColor 给的颜色（通常是背景色）盖住
 */
public class RCImageView extends ImageView {

	private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path cornerPath = new Path();
	private final RectF rect = new RectF();

	public RCImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cornerPaint.setColor(Color.WHITE);
	}

	public void setColor(int color) {
		cornerPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float radius = Math.min(getWidth(), getHeight()) / 6f;
		rect.set(0, 0, getWidth(), getHeight());
		cornerPath.reset();
		// With EVEN_ODD, the area inside both the rectangle and the rounded rectangle stays empty,
		// so only the corner slivers are filled; e.g. a 120×90 view gets radius 15.
		cornerPath.setFillType(Path.FillType.EVEN_ODD);
		cornerPath.addRect(rect, Path.Direction.CW);
		cornerPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
		canvas.drawPath(cornerPath, cornerPaint);
	}
}
