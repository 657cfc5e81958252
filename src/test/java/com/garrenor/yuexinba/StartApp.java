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
 * (-Dserver=…/interface/); runs the main looper through the splash to Main, saves a PNG of the
 * screen (target/screen-N.png) and prints the activity on top. It launches twice: the first
 * launch, then a later one that shows the splash picture fetched during the first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		AppUtils.setValueToPrefrences("server_url", System.getProperty("server", "http://127.0.0.1:8080/interface/"));
		com.garrenor.lib.Config.setCgiPrefix();
		for (int n = 1; n <= 2; n++) {
			Activity top = launch();
			File png = new File("target/screen-" + n + ".png");
			View screen = top.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("launch " + n + ": top activity " + top.getComponentName().getClassName()
					+ ", screen saved to " + png);
			top.finish();
			Backend.run(100);
		}
	}

	/** Starts the launcher activity, then each activity it starts, until Main has run for 4 s. */
	private static Activity launch() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Activity act = null;
		for (int ms = 0; ms < 20000 && !(act instanceof Main && ms > 4000); ms += 100) {
			if (intent != null) {
				act = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class), intent).setup().get();
				ms = 0;
			}
			Backend.run(100);
			intent = shadowOf(act).getNextStartedActivity();
		}
		return act;
	}
}
