/*
 * Drives automatic reading as a lazily created singleton. A Handler loop posts NEXT every delay
 * ms, and each tick adds the words read at the current speed to readNum and reports progress.
 * Reaching maxNum calls onTurnPage and ends the loop. start seeds readNum from the chapter skip
 * offset and stop clears it, while pause and resume only cancel or restart ticks. Speed and
 * maximum are both scaled by 1000 so the integer step per tick keeps precision.
 */
package com.garrenor.yuexinba.read;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 自动阅读：按设定速度定时推进阅读进度，读完时通知翻页
 */
public class AutoReadManager {
	public interface OnProgressListener {
		public void onProgress(int progress);

		public void onTurnPage();
	}

	private boolean isReading;
	private static final int NEXT = 1;
	/**
	 * Tick interval in milliseconds, and the time unit in the step formula.
	 */
	private int delay = 15;
	/**
	 * Words per second times 1000; speed 20 gives 20000, so each 15 ms tick adds 20000*15/1000 =
	 * 300.
	 */
	private int speedNum = 0;
	/**
	 * Chapter length in words times 1000.
	 */
	private int maxNum = 100000;
	private int readNum = 0;
	/**
	 * Skip point in the same scaled units, used as readNum's starting value.
	 */
	private int offset = 0;

	private static AutoReadManager instance = null;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case NEXT:
				// Reschedules only while advanceProgress returns true, so after onTurnPage the loop
				// stays idle until start or resume.
				if (advanceProgress()) {
					handler.sendEmptyMessageDelayed(NEXT, delay);
				}
				break;
			}

		}
	};

	private OnProgressListener onProgressListener = null;

	private AutoReadManager() {
		speedNum = ReadSettingConfig.getAutoSpeed() * 1000;
	}

	public boolean isReading() {
		return isReading;
	}
	
	public void setSpeed(int speed){
		speedNum = speed * 1000;
	}

	public static AutoReadManager getInstance() {
		// Not synchronized, so lazy creation relies on calls from one thread.
		if (instance == null) {
			instance = new AutoReadManager();
		}
		return instance;
	}

	public void reset() {
		readNum = offset;
		if (onProgressListener != null) {
			// Reports 0 even when offset is nonzero.
			onProgressListener.onProgress(0);
		}
	}

	// 当前绘制章节的跳过量
	public void setSkip(float offsetPercent) {
		// offsetPercent 0.25 with maxNum 100000 gives 25000, so call setMaxNum before this.
		this.offset = (int) (maxNum * offsetPercent);
	}

	public void start() {
		this.readNum = offset;
		// Clears pending ticks so a restart never runs two loops at once.
		handler.removeCallbacksAndMessages(null);
		handler.sendEmptyMessage(NEXT);
		isReading = true;
	}

	public void stop() {
		readNum = 0;
		handler.removeCallbacksAndMessages(null);
		isReading = false;
	}

	/**
	 * Keeps readNum and isReading, so resume continues from the same point.
	 */
	public void pause() {
		handler.removeCallbacksAndMessages(null);
	}

	public void resume() {
		handler.removeCallbacksAndMessages(null);
		handler.sendEmptyMessage(NEXT);
	}

	private boolean advanceProgress() {
		boolean success = true;
		try {
			// 速度 n字/s 时间 delay ms

			// 读取的数量
			readNum += speedNum * delay/1000;

			if (readNum >= maxNum) {
				if (onProgressListener != null) {
					onProgressListener.onTurnPage();
				}
				success = false;
			} else {
				// Progress runs 0 to 999: readNum 50000 of maxNum 100000 gives 500.
				int progress = (int) (readNum * 1000L / maxNum);
				if (onProgressListener != null) {
					onProgressListener.onProgress(progress);
				}
			}

		} catch (Exception e) {
			// A listener exception is only logged; success stays true, so the loop keeps ticking.
			Log.i("murphymao", e.getLocalizedMessage());
		}
		return success;
	}

	// 字数x1000
	public void setMaxNum(int num) {
		Log.i("murphymao", "setMaxNum:" + num);
		this.maxNum = num*1000;
	}

	public void setOnProgressListener(OnProgressListener listener) {
		this.onProgressListener = listener;
	}

}
