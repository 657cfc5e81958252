package com.garrenor.yuexinba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Start-area test helpers: run the app's time, start Main, read what it shows. */
final class Run {

	private Run() {
	}

	/** Runs the main looper through ms of its time, letting background work post its results. */
	static void run(int ms) {
		for (int i = 0; i < ms; i += 50) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	static Main main() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/** The class name of the activity a started last, or null. */
	static String next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
	}

	/** Whether a tip (MyDialogs' toast with a face, or a plain toast) holding this text was shown. */
	static boolean tipped(String text) {
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			TextView tv = t.getView() == null ? null : (TextView) t.getView().findViewById(R.id.toast_content_tv);
			if (tv != null && tv.getText().toString().contains(text)) {
				return true;
			}
		}
		return ShadowToast.showedToast(text);
	}

	/** The window opened last (a popup or dialog). */
	static View window() {
		List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
		return views.get(views.size() - 1);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}
}
