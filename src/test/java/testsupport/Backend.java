package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts the backend stand-in on a free port, points the app at it, and waits for async work. */
public final class Backend {

	private Backend() {
	}

	/** A fresh stand-in (state seeded anew) that the app's Config.REQUEST_URL now points at. */
	public static StubServer start() throws Exception {
		StubServer server = new StubServer(0, new File("stubs/server/data"));
		AppUtils.setValueToPrefrences("server_url", server.baseUrl());
		Config.setCgiPrefix();
		return server;
	}

	/** Runs the main looper until the condition holds (background threads post their results to it). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("condition not reached in 15 s");
	}
}
