/*
 * Main-looper work is run only when these helpers step it with ShadowLooper.idleFor; each waiting
 * helper alternates looper steps with short real sleeps, giving background threads real time to
 * finish and post back. start writes the server's address into the app's preferences and calls
 * Config.setCgiPrefix, so it belongs before the app makes requests.
 */
package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts the backend stand-in on a free port, points the app at it, and runs the main looper for async work. */
public final class Backend {

	private Backend() {
	}

	/** A fresh stand-in (state seeded anew) that the app's Config.REQUEST_URL now points at. */
	public static StubServer start() throws Exception {
		// Port 0 lets the system pick a free port; the seed data is read from stubs/server/data
		// relative to the working directory.
		StubServer server = new StubServer(0, new File("stubs/server/data"));
		AppUtils.setValueToPrefrences("server_url", server.baseUrl());
		Config.setCgiPrefix();
		return server;
	}

	/** Runs the main looper until the condition holds (background threads post their results to it); the clock stands. */
	public static void waitFor(BooleanSupplier condition) {
		waitFor(condition, 0);
	}

	/** Like waitFor, but the app's clock runs too (for work posted with a delay). */
	public static void until(BooleanSupplier condition) {
		waitFor(condition, 50);
	}

	private static void waitFor(BooleanSupplier condition, long clockMs) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle(0);
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is wall-clock time: 15 s of real time, however far the looper's clock
			// has been moved.
			assertTrue("condition not reached in 15 s", System.currentTimeMillis() < end);
			// With clockMs 0 only tasks already due run and the looper clock stays put; the 20 ms
			// sleep gives background threads time to post.
			idle(clockMs);
			sleep(20);
		}
	}

	/** Runs what the main looper holds for the next ms of its time. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper through ms of its time in steps, letting background work post its results. */
	public static void run(int ms) {
		// Example: run(120) takes 3 steps (i = 0, 50, 100), advancing the looper 150 ms while
		// sleeping 30 ms of real time.
		for (int i = 0; i < ms; i += 50) {
			sleep(10);
			idle(50);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
