/*
 * Turns a press-and-hold on a button into a start event, a stream of change events and a stop
 * event for a listener.
 */
package com.garrenor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * 按住连续调整的按钮：按下时 onStart，按住期间反复 onChange，松开时 onStop
 */
public class NumberPickerButton extends Button {

	private static final long REPEAT_DELAY = 100;

	public interface OnChangedListener {
		void onStart();

		void onChange();

		void onStop();
	}

	private OnChangedListener onChangedListener;

	private final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			if (onChangedListener != null) {
				onChangedListener.onChange();
			}
			// Reposts itself every 100 ms even with no listener, so the loop keeps running until
			// removeCallbacks on release or cancel.
			postDelayed(this, REPEAT_DELAY);
		}
	};

	public NumberPickerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnChangedListener(OnChangedListener listener) {
		onChangedListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (onChangedListener != null) {
				onChangedListener.onStart();
			}
			// Running the repeater directly fires the first change at once, before the first
			// delay.
			repeater.run();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(repeater);
			if (onChangedListener != null) {
				onChangedListener.onStop();
			}
			break;
		}
		super.onTouchEvent(event);
		// Always consuming the event keeps the later move and up events coming to this button.
		return true;
	}
}
