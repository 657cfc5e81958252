package com.garrenor.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 把一个 View 的高度从 0 展开到 height 像素，或从 height 收起到 0
 */
public class LinearLayoutAnimation extends Animation {

	private final View view;
	private final boolean expand;
	private final int height;

	public LinearLayoutAnimation(View view, boolean expand, int height) {
		this.view = view;
		this.expand = expand;
		this.height = height;
		setDuration(300);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = (int) (height * (expand ? interpolatedTime : 1 - interpolatedTime));
		view.setLayoutParams(params);
	}
}
