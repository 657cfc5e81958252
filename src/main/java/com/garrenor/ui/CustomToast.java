/*
 * Keeps a short toast visible for a chosen time by re-showing it every 800 ms until stopToast
 * runs.
 */
package com.garrenor.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

public class CustomToast {
	private Context context;
	private Toast toast = null;
	private Handler handler = null;

	public CustomToast(Context c) {
		context = c; 
		// Main-looper handler, so re-show posts run on the UI thread whatever thread calls
		// showTime.
		handler = new Handler(context.getMainLooper());
		toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
	}
	
	public void setView(View v) {
		toast.setView(v);
	}
	
	/**
	 * time is in ms: for 3000 the toast is shown at 0, 800, 1600 and 2400, then stopped at 3000.
	 */
	public void showTime(int time) {
		handler.post(toastRunnable);
		handler_hide_toast.sendEmptyMessageDelayed(0, time);		
	}
	
	public void stopToast() {
		handler.removeCallbacks(toastRunnable);
		toast.cancel();
	}
	
	// re-shows the toast every 800 ms until stopToast() is called
	private Runnable toastRunnable = new Runnable() {

		@Override
		public void run() {
			toast.show();
			handler.postDelayed(toastRunnable, 800);
		}
	};
	
	/**
	 * Created without a Looper, so it uses the constructing thread's looper; each message stops
	 * the toast.
	 */
	Handler handler_hide_toast = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			stopToast();
		}
	};
}
