/*
 * Stores server responses as files keyed by URL hash in fscache/ and judges freshness by each
 * file's last-modified time. put and hasValidCacheData lock on the same singleton, so a read never
 * sees a half-written file from this class.
 */
package com.garrenor.lib;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 按 URL 缓存服务器返回的内容，每个 URL 一个文件，读取时按文件的年龄判断是否有效
 */
public class FsCache {

	private static FsCache instance;

	public static synchronized FsCache getInstance() {
		if (instance == null) {
			instance = new FsCache();
		}
		return instance;
	}

	private static File file(String url) {
		File dir = new File(FileUtils.getCommonRootDir() + "fscache/");
		dir.mkdirs();
		// The same md5 naming as FileUtils gives each URL exactly one cache file, and a later put
		// overwrites it.
		return new File(dir, FileUtils.md5(url));
	}

	public synchronized void put(String url, String data) {
		if (url == null || data == null) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(file(url));
			out.write(data.getBytes(StandardCharsets.UTF_8));
			out.close();
		} catch (Exception e) {
			Mlog.e("FsCache", "put " + e);
		}
	}

	/**
	 * 缓存的内容；没有缓存或已存了超过 maxAge 毫秒时返回 "failed"。maxAge 为 0 时不限年龄
	 */
	public static String hasValidCacheData(String url, long maxAge) {
		// This locks the singleton, the same monitor the synchronized put uses, even though the
		// method is static.
		synchronized (getInstance()) {
			File f = file(url);
			// For example, with maxAge 60000 and a file written 90 seconds ago, 90000 > 60000
			// gives "failed". Any maxAge of 0 or less skips the age check.
			if (!f.exists() || (maxAge > 0 && System.currentTimeMillis() - f.lastModified() > maxAge)) {
				return "failed";
			}
			try {
				return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			} catch (Exception e) {
				return "failed";
			}
		}
	}
}
