package com.garrenor.lib;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.garrenor.yuexinba.YueApplication;

/**
 * 提示：任何线程都可调用，duration 为毫秒（超过 2 秒时显示长提示）
 */
public class MyToast {

	private static final Handler handler = new Handler(Looper.getMainLooper());

	public static void showToast(int resId, int duration) {
		showToast(YueApplication.getAppContext().getString(resId), duration);
	}

	public static void showToast(final String text, final int duration) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(YueApplication.getAppContext(), text,
						duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}
}
