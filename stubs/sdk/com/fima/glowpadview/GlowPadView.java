package com.fima.glowpadview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the GlowPadView widget (com.fima.glowpadview), which no registry serves: a ring
 * with a handle in the middle. Grabbing the handle and letting go, after a drag or a tap,
 * triggers target 0 and ends at once (no animation).
 */
public class GlowPadView extends View {

	public interface OnTriggerListener {
		void onGrabbed(View v, int handle);

		void onReleased(View v, int handle);

		void onTrigger(View v, int target);

		void onGrabbedStateChange(View v, int handle);

		void onFinishFinalAnimation();
	}

	private OnTriggerListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean pulsing = true;

	public GlowPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTriggerListener(OnTriggerListener listener) {
		this.listener = listener;
	}

	/** Shows the ring again after a release. */
	public void ping() {
		pulsing = true;
		invalidate();
	}

	public void stop() {
		pulsing = false;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int size = (int) (160 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthSpec), resolveSize(size, heightSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
		if (pulsing) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(r / 20);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(cx, cy, r * 0.9f, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
		canvas.drawCircle(cx, cy, r / 3, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (listener == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			listener.onGrabbed(this, 0);
			listener.onGrabbedStateChange(this, 1);
			return true;
		// The event's position is never read, so letting go anywhere triggers target 0, unlike the
		// real widget, which triggers only when the handle is released on a target.
		case MotionEvent.ACTION_UP:
			listener.onReleased(this, 0);
			listener.onGrabbedStateChange(this, 0);
			listener.onTrigger(this, 0);
			listener.onFinishFinalAnimation();
			return true;
		default:
			return true;
		}
	}
}
