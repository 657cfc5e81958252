package com.garrenor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 用一排圆点显示阅读进度，已读部分的圆点着色
 */
public class DotProgressBar extends View {

	private static final int DOT_COUNT = 10;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float percentage;

	public DotProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param percentage 0..1，超出范围按边界处理
	 */
	public void setPercentage(float percentage) {
		this.percentage = percentage > 0 ? Math.min(percentage, 1f) : 0f;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float step = getWidth() / (float) DOT_COUNT;
		float radius = Math.min(step, getHeight()) / 3f;
		int filled = Math.round(percentage * DOT_COUNT);
		for (int i = 0; i < DOT_COUNT; i++) {
			paint.setColor(i < filled ? Color.parseColor("#FF8C00") : Color.parseColor("#D3D3D3"));
			canvas.drawCircle(step * i + step / 2, getHeight() / 2f, radius, paint);
		}
	}
}
