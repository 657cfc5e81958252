package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Part of the backend stand-in (StubServer).
 * Version check (update_check.php?appver=: the newest version from version.tsv, newer than the
 * app's or not), the APK of that version (a zip holding its version) at fileUrl("yuexinba.apk")
 * and download.php, and feedback (feedback.php: account, content; kept in memory).
 */
public class SettingsApi {

	public volatile int versionCode;
	public volatile String versionName;
	public volatile String feature;
	private final List<Map<String, String>> feedbacks = new ArrayList<Map<String, String>>();

	SettingsApi(StubServer server) {
		Map<String, String> v = Tsv.read(server.data("version.tsv")).get(0);
		versionCode = Integer.parseInt(v.get("version_code"));
		versionName = v.get("version_name");
		feature = v.get("feature");
		server.files.put("yuexinba.apk", apk());
		server.route("update_check.php", req -> {
			boolean newer = versionCode > req.intParam("appver", 0);
			return StubServer.reply(0, "has_update", newer ? 1 : 0, "version", versionName, "feature",
					newer ? feature : "", "url", newer ? server.fileUrl("yuexinba.apk") : "");
		});
		server.route("download.php", req -> server.files.get("yuexinba.apk"));
		server.route("feedback.php", req -> {
			if (req.param("content").trim().isEmpty()) {
				return StubServer.reply(1);
			}
			synchronized (feedbacks) {
				feedbacks.add(new LinkedHashMap<String, String>(req.params));
			}
			return StubServer.reply(0);
		});
	}

	private byte[] apk() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bos)) {
			zip.putNextEntry(new ZipEntry("version.txt"));
			zip.write((versionCode + " " + versionName).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bos.toByteArray();
	}

	/** The feedback received so far. */
	public List<Map<String, String>> feedbacks() {
		synchronized (feedbacks) {
			return new ArrayList<Map<String, String>>(feedbacks);
		}
	}
}
