package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Stand-in for the iFlytek speech synthesizer (no engine can be had here): it "speaks" a text for a
 * time that grows with its length and the "speed" parameter (0..100), reporting begin, progress and
 * completion to the listener on the main thread; pause, resume and stop work on that clock.
 */
public class SpeechSynthesizer {
	private static final int TICK = 100;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final HashMap<String, String> params = new HashMap<String, String>();
	private SynthesizerListener listener;
	private int length;
	private long duration;
	private long spoken;
	private boolean speaking;
	/** each start and stop makes a new turn; callbacks of an old turn are dropped */
	private int turn;
	private boolean paused;

	public static SpeechSynthesizer createSynthesizer(Context context, final InitListener initListener) {
		SpeechSynthesizer synthesizer = new SpeechSynthesizer();
		synthesizer.handler.post(new Runnable() {
			@Override
			public void run() {
				if (initListener != null) {
					initListener.onInit(0);
				}
			}
		});
		return synthesizer;
	}

	/** "params" with null clears all parameters. */
	public boolean setParameter(String key, String value) {
		if ("params".equals(key) && value == null) {
			params.clear();
		} else {
			params.put(key, value);
		}
		return true;
	}

	/** 0 when speaking starts; an empty text completes with error 20009. */
	public int startSpeaking(String text, SynthesizerListener newListener) {
		stopSpeaking();
		listener = newListener;
		length = text == null ? 0 : text.length();
		int speed = 50;
		try {
			// Only "speed" is read back; voice, pitch, volume and other parameters are stored but
			// change nothing, unlike the real engine, where they shape the audio.
			speed = Math.max(0, Math.min(100, Integer.parseInt(params.get("speed"))));
		} catch (Exception e) {
		}
		// 2 characters a second at speed 0, 7 at 50, 12 at 100
		duration = length * 10000L / (20 + speed);
		spoken = 0;
		speaking = true;
		final int myTurn = turn;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (myTurn != turn) {
					return;
				}
				if (length == 0) {
					finish(new SpeechError(20009, "文本为空"));
					return;
				}
				if (listener != null) {
					listener.onSpeakBegin();
					listener.onBufferProgress(100, 0, length, null);
				}
				handler.postDelayed(tick, TICK);
			}
		});
		return 0;
	}

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			spoken += TICK;
			if (spoken >= duration) {
				finish(null);
				return;
			}
			if (listener != null) {
				int pos = (int) (length * spoken / duration);
				listener.onSpeakProgress((int) (100 * spoken / duration), pos, pos + 1);
			}
			handler.postDelayed(this, TICK);
		}
	};

	private void finish(SpeechError error) {
		SynthesizerListener done = listener;
		stopSpeaking();
		if (done != null) {
			done.onCompleted(error);
		}
	}

	public void pauseSpeaking() {
		if (speaking && !paused) {
			paused = true;
			handler.removeCallbacks(tick);
			if (listener != null) {
				listener.onSpeakPaused();
			}
		}
	}

	public void resumeSpeaking() {
		if (speaking && paused) {
			paused = false;
			if (listener != null) {
				listener.onSpeakResumed();
			}
			handler.postDelayed(tick, TICK);
		}
	}

	public void stopSpeaking() {
		handler.removeCallbacks(tick);
		turn++;
		listener = null;
		speaking = false;
		paused = false;
	}

	public boolean destroy() {
		stopSpeaking();
		return true;
	}
}
