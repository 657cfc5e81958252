/*
 * Runs a two-pass launch as a JUnit test that main can also run on its own. start writes the
 * server URL preference, then for each pass calls launch, which follows the chain of started
 * activities, and save, which draws a window into a PNG. Between passes the top activity is
 * finished and backend work runs for 100 ms, so the second launch sees what the first one stored.
 * The Config qualifiers fix the screen size that every saved bitmap takes.
 */
package com.garrenor.yuexinba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.garrenor.lib.AppUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import testsupport.Backend;

/**
 * The start command (README): starts the app as Android does, from the manifest's MAIN/LAUNCHER
 * intent, under Robolectric, pointed at the backend stand-in by the server_url preference
 * (-Dserver=…/interface/); runs the main looper through the splash to Main, saves PNGs of what the
 * splash showed (target/splash-N.png) and of the screen (target/screen-N.png) and prints the
 * activity on top. It launches twice: the first launch, then a later one whose splash shows the
 * picture and motto fetched during the first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	/**
	 * Lets the test run outside a build tool. Each failure's trace is printed first, and the exit
	 * status is 0 only when every test passed.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// The server system property wins over the default of port 8080 on localhost. setCgiPrefix
		// is called after the write, so anything it derives from the preferences sees the new URL.
		AppUtils.setValueToPrefrences("server_url", System.getProperty("server", "http://127.0.0.1:8080/interface/"));
		com.garrenor.lib.Config.setCgiPrefix();
		for (int n = 1; n <= 2; n++) {
			Activity top = launch(n);
			File png = new File("target/screen-" + n + ".png");
			save(top, png);
			System.out.println("launch " + n + ": top activity " + top.getComponentName().getClassName()
					+ ", screen saved to " + png);
			top.finish();
			// Gives queued backend work 100 ms to settle after the finish, before the next pass
			// starts the launcher again.
			Backend.run(100);
		}
	}

	/**
	 * Draws the decor view into an ARGB_8888 bitmap the size of that view and writes it as PNG.
	 * The view must already be laid out, because createBitmap throws on a zero width or height.
	 */
	private static void save(Activity act, File png) throws Exception {
		View screen = act.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Starts the launcher activity, then each activity it starts, until Main has run for 4 s; saves the splash as it hands over. */
	private static Activity launch(int n) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Activity act = null;
		// Stops once Main has been on top for more than 4000 ms, or after 20000 ms in all. ms is
		// reset to 0 on each new activity, so both limits count from the latest start. Example:
		// once Main is built, ms goes 100, 200, … and the loop ends at 4100.
		for (int ms = 0; ms < 20000 && !(act instanceof Main && ms > 4000); ms += 100) {
			// A non-null intent means something asked for a new activity. The splash is saved just
			// before it is replaced, so the PNG shows what it displayed at hand-over.
			if (intent != null) {
				if (act instanceof SplashActivity) {
					File png = new File("target/splash-" + n + ".png");
					save(act, png);
					System.out.println("launch " + n + ": splash saved to " + png);
				}
				// Builds the named class with the intent that was really started and takes it
				// through setup, so it runs as if Android had started it.
				act = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class), intent).setup().get();
				ms = 0;
			}
			Backend.run(100);
			// getNextStartedActivity consumes the queue, so each started intent is followed only
			// once. While it returns null, act stays in place for another 100 ms tick.
			intent = shadowOf(act).getNextStartedActivity();
		}
		return act;
	}
}
