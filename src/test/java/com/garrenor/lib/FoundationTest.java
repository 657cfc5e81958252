/*
 * Robolectric tests of the app's lower-level helpers against a stub backend that is started fresh
 * for each test. They cover which remote config values are kept and which survive a restart, the
 * crash handler's file and report with its once-a-minute limit, cached versus network fetches and
 * the failure tip, and link recognition in chat text. Tests that need the server's config call
 * fetchRemoteConfig first. tearDown stops the server unless a test has already stopped it and set
 * the field to null.
 */
package com.garrenor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.text.Spanned;

import com.garrenor.yuexinba.YueApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

	/**
	 * The stub backend for the current test. A test that stops it itself sets this to null, so
	 * tearDown does not stop it a second time.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Runs the app's deferred initialisation, then blocks until the "crash_gather" value starts
	 * with this server's base URL. That is the sign the stub's config has been applied, and the
	 * config reads and crash reports below depend on it.
	 */
	private void fetchRemoteConfig() {
		YueApplication.delayInit();
		Backend.waitFor(() -> AppConfig.getConfig("crash_gather", "").startsWith(server.baseUrl()));
	}

	@Test
	public void remoteConfigAnswersServerValuesAndMirroredKeysSurviveRestart() throws Exception {
		server.config.set("splash_ad_duration", "5000");
		server.config.set("app_recommend_mobisage_state", "1");
		fetchRemoteConfig();
		assertEquals(5000, AppConfig.getConfig("splash_ad_duration", 0));
		assertEquals(1, AppConfig.getConfig("app_recommend_mobisage_state", 0));

		// a new process starts with empty in-memory config: only the preference-mirrored keys remain
		AppConfig.setAppConfig(new JSONObject("{\"config_int\":{},\"config_string\":{}}"));
		// After the in-memory maps are emptied, the duration still reads 5000 and the crash URL
		// still reads back. The recommendation state falls to the default 0, so only the first two
		// are kept in preferences.
		assertEquals(5000, AppConfig.getConfig("splash_ad_duration", 0));
		assertEquals(server.baseUrl() + "db2/error_gather.php", AppConfig.getConfig("crash_gather", ""));
		assertEquals(0, AppConfig.getConfig("app_recommend_mobisage_state", 0));
	}

	@Test
	public void uncaughtExceptionWritesCrashFileAndPostsReportOncePerMinute() throws Exception {
		AppUtils.setAccount("reader1");
		fetchRemoteConfig();
		// The previous default handler is saved so the finally block can restore it; otherwise the
		// recording handler set below would stay in place for later tests.
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> passedOn = new ArrayList<Throwable>();
		try {
			// the platform's own handler, which CrashHandler hands the crash on to
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
			// The recording handler is installed before init, so it is the handler in place when
			// CrashHandler is set up, and passedOn shows each crash reaching it.
			CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
			crashInThread("boom");
			// The report is posted asynchronously, so the test waits until the server has recorded
			// exactly one crash before reading its fields.
			Backend.waitFor(() -> server.config.crashes().size() == 1);

			Map<String, String> report = server.config.crashes().get(0);
			assertEquals("reader1", report.get("account"));
			assertEquals(Build.MODEL, report.get("type"));
			assertEquals(String.valueOf(Build.VERSION.SDK_INT), report.get("sdk"));
			assertTrue(report.get("errmsg").contains("IllegalStateException: boom"));
			File crashFile = new File(FileUtils.getOldCommonDir() + "crash.txt");
			assertTrue(readFile(crashFile).contains("boom"));

			// a second crash within a minute is neither written nor reported
			crashInThread("again");
			// Even a suppressed second crash is still handed on to the previous handler; only the
			// file write and the report are skipped.
			assertEquals("again", passedOn.get(passedOn.size() - 1).getMessage());
			assertFalse(readFile(crashFile).contains("again"));
			// Leaves time for any late second report to arrive before checking that the count is
			// still one.
			Thread.sleep(300);
			assertEquals(1, server.config.crashes().size());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
	}

	@Test
	public void fetchFromUrlServesYoungCacheElseNetworkAndFailsWithTip() throws Exception {
		String url = server.baseUrl() + "get_config.php";
		boolean[] fromNet = new boolean[1];
		// With nothing cached, the call goes to the network and sets fromNet[0] to true. The
		// one-element array is the out-parameter that tells the caller where the text came from.
		String net = HttpRequest.fetchFromUrl(url, 1, 60000L, false, fromNet);
		assertTrue(fromNet[0]);
		assertTrue(net.contains("crash_gather"));

		// An entry written just now is younger than the 60000 ms limit, so the next fetch returns
		// "cached" and clears the flag.
		FsCache.getInstance().put(url, "cached");
		assertEquals("cached", HttpRequest.fetchFromUrl(url, 1, 60000L, false, fromNet));
		assertFalse(fromNet[0]);
		// After 20 ms the same entry is older than the 10 ms limit passed next, so that fetch goes
		// back to the network and returns the server's text again.
		Thread.sleep(20);
		assertEquals(net, HttpRequest.fetchFromUrl(url, 1, 10L, false, fromNet));
		assertTrue(fromNet[0]);

		int[] tips = new int[1];
		// The listener counts tips. With the server gone, both GETs answer "failed", but once the
		// main looper idles only one tip has been raised.
		HttpRequest.setNetExceptionListener(() -> tips[0]++);
		server.stop();
		// Nulling the field keeps tearDown from stopping this server again.
		server = null;
		assertEquals("failed", HttpRequest.getResultForHttpGet(url, 2, false));
		assertEquals("failed", HttpRequest.getResultForHttpGet(url, 2));
		Backend.idle(0);
		assertEquals(1, tips[0]);
		HttpRequest.setNetExceptionListener(null);
	}

	/**
	 * Throws on a separate thread and joins it, so the uncaught exception has reached the default
	 * handler before the caller goes on.
	 */
	private static void crashInThread(String msg) throws InterruptedException {
		Thread t = new Thread(() -> {
			throw new IllegalStateException(msg);
		});
		t.start();
		t.join();
	}
	@Test
	public void anchorWithQuotedHrefLinksToTheBareAddress() {
		// The anchor tags are dropped from the shown text, leaving "看这里", and the link span over
		// it carries the href without its quotes.
		Spanned s = (Spanned) new ChatUtils().recognizeHyperlink("看<a href=\"http://127.0.0.1/a\">这里</a>");
		assertEquals("看这里", s.toString());
		assertEquals("http://127.0.0.1/a", s.getSpans(0, s.length(), ChatUtils.TextURLSpan.class)[0].text);
	}

	private static String readFile(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
