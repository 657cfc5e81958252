/*
 * Works out the app's storage directories under one root. It prefers app-specific external storage
 * and falls back to internal storage. Each getter creates its directory on demand and returns a
 * path ending in "/". Cached network files and downloaded txt volumes are named by the MD5 of
 * their URL, and FsCache and HttpRequest reuse md5 and readAll from here. Text files are written
 * through a temporary file and then renamed.
 */
package com.garrenor.lib;

import android.content.Context;
import android.os.Environment;

import com.garrenor.yuexinba.YueApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * 文件目录与读写：目录都以"/"结尾，取用时自动创建
 */
public class FileUtils {

	private static final String TAG = "FileUtils";

	/** 应用的数据根目录 */
	public static String getCommonRootDir() {
		Context c = YueApplication.getAppContext();
		File dir = c.getExternalFilesDir(null);
		// getExternalFilesDir returns null when external storage is unavailable, so internal files
		// are used instead.
		return mkdir((dir != null ? dir : c.getFilesDir()).getPath() + "/");
	}

	/** 旧版本用的外部存储目录（crash.txt 也写在这里） */
	public static String getOldCommonDir() {
		return mkdir(Environment.getExternalStorageDirectory().getPath() + "/yuexinba/");
	}

	public static String getTempDir() {
		return mkdir(getCommonRootDir() + "temp/");
	}

	/** 网络文件（图片等）在本地缓存的路径 */
	public static String getTempPath(String url) {
		// Hashing the URL gives one fixed file name per address, whatever characters the URL
		// contains.
		return getTempDir() + md5(url);
	}

	public static String getTxtDir() {
		return mkdir(getCommonRootDir() + "txt/");
	}

	/** 下载的书（分卷 txt）保存的路径 */
	public static String getTxtPath(String txtUrl) {
		return getTxtDir() + md5(txtUrl) + ".txt";
	}

	public static String getAdwoPath() {
		return mkdir(getCommonRootDir() + "adwo/");
	}

	public static String getMobisagePath() {
		return mkdir(getCommonRootDir() + "mobisage/");
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	/** 让图库不收录缓存的图片 */
	public static void hidePic() {
		try {
			// An empty .nomedia file makes the media scanner skip that directory. createNewFile
			// does nothing if the file already exists.
			new File(getTempDir(), ".nomedia").createNewFile();
			new File(getOldCommonDir(), ".nomedia").createNewFile();
		} catch (Exception e) {
			Mlog.e(TAG, "hidePic " + e);
		}
	}

	/**
	 * 把文本写到 dir/name（GBK，阅读页按 GBK 读取），失败返回 null，原因写入 err[0]
	 */
	public File write2SDTextFromString(String dir, String name, String text, String[] err) {
		try {
			// mkdirs creates the directory before createTempFile needs it there.
			new File(dir).mkdirs();
			File file = new File(dir, name);
			// 先写临时文件再改名：别的线程（如预加载同一章）查到这个文件时它总是完整的
			File tmp = File.createTempFile("write", ".tmp", new File(dir));
			FileOutputStream out = new FileOutputStream(tmp);
			out.write(text.getBytes("GBK"));
			out.close();
			// The temp file is in the same directory, so the rename is a move within one
			// filesystem. If it fails, the temp file is removed and the failure is reported
			// through err.
			if (!tmp.renameTo(file)) {
				tmp.delete();
				throw new IOException("rename " + tmp);
			}
			return file;
		} catch (Exception e) {
			// err is optional. Without it, a caller sees only the null return.
			if (err != null && err.length > 0) {
				err[0] = e.toString();
			}
			return null;
		}
	}

	/** 读完并关闭输入流 */
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// read returns -1 at end of stream, which ends the loop.
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		in.close();
		return bos.toByteArray();
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// BigInteger drops leading zero bytes, so %032x pads the result back to 32 hex digits.
			// Names therefore always have the same length.
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			// If MD5 or UTF-8 is unavailable, the hex string hash is used instead. It is shorter
			// and more likely to collide.
			return Integer.toHexString(s.hashCode());
		}
	}

	private static String mkdir(String path) {
		new File(path).mkdirs();
		return path;
	}
}
