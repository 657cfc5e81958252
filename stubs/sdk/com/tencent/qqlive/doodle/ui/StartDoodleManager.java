package com.tencent.qqlive.doodle.ui;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Stand-in for the doodle (picture annotation) SDK, which can't be had: no drawing screen; the
 * picture it is given is saved as it is to a JPEG file in the app's cache folder, and the listener
 * gets that file's path at once (onDoodleError if it can't be written).
 */
public class StartDoodleManager {

	public interface OnDoodleFinishListener {
		void onDoodleFinish(String newPath, int index, ReportInfo reportInfo);

		void onDoodleError(int index);

		void onDoodleCancel(int index);
	}

	/** What the SDK reports about a doodle; the stand-in has nothing to report. */
	public static class ReportInfo {
	}

	public static void startDoodle(Activity activity, Bitmap bitmap, int index, int mode,
			OnDoodleFinishListener listener) {
		File file = new File(activity.getCacheDir(), "doodle_" + System.currentTimeMillis() + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			listener.onDoodleError(index);
			return;
		}
		listener.onDoodleFinish(file.getAbsolutePath(), index, new ReportInfo());
	}
}
