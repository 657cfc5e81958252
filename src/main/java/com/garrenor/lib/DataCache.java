/*
 * Keeps strings as files in a dataCache folder, one file per key, named by the hex of the key's
 * hashCode plus ".cache". put writes a value, get reads it back, remove deletes it, and
 * hasValidCache checks that the file exists and, optionally, that its last-modified time is
 * recent. One lazily made instance serves all callers.
 */
package com.garrenor.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public class DataCache  {

	private String secondLevelCacheDir;

	private static DataCache _instance = null;

	private static final String SUFFIX = "cache";
	
	/**
	 * Strings of 15 characters or fewer are never stored, so 16 characters is the shortest value
	 * kept.
	 */
	public static final int CACHE_MIN_SIZE = 15; 

	private DataCache(boolean useSysCache) {
		secondLevelCacheDir = FileUtils.getCommonRootDir() + "dataCache";
		createDirectories();
	}

	public synchronized static DataCache getInstance() {
		if (_instance == null) {
			_instance = new DataCache(false);
		}
		return _instance;
	}

	private void createDirectories() {
		File file = new File(secondLevelCacheDir);
		file.mkdirs();
	}

	public boolean hasValidCache(String requestUrl) {
		boolean ret = false;

		File infoFile = getInfoFile(requestUrl);

		if (infoFile.exists()) {
			ret = true;
		}

		return ret;
	}

	/**
	 * expireTime is in milliseconds, so a file written 30 s ago passes with 60000; the absolute
	 * value also accepts file times ahead of the clock.
	 */
	public boolean hasValidCache(String requestUrl, long expireTime) {
		boolean ret = false;

		File infoFile = getInfoFile(requestUrl);

		if (infoFile.exists()) {
			long lastModified = infoFile.lastModified();
			Date nowTime = new Date();
			long lDateTime = nowTime.getTime();

			if (Math.abs(lDateTime - lastModified) <= expireTime) {
				ret = true;
			}
		}
		return ret;
	}

	public synchronized void remove(String requestUrl) {
		File infoFile = getInfoFile(requestUrl);
		if (infoFile.exists())
			infoFile.delete();
	}

	/**
	 * Returns null when the file is missing, unreadable or fails to read; lines are rejoined with
	 * "\n", so the result gains a trailing newline.
	 */
	public synchronized String get(String requestUrl) {
		String ret = null;

		InputStream instream = null;

		try {
			File infoFile = getInfoFile(requestUrl);

			if (infoFile.exists() && infoFile.canRead()) {
				instream = new FileInputStream(infoFile);
				ret = convertStreamToString(instream);
			}
		} catch (Exception ex) {

		} finally {
			if (instream != null) {
				try {
					instream.close();
				} catch (IOException ioex) {
				}
			}
		}

		return ret;
	}

	public synchronized void put(String requestUrl, String info) {
		
		// A rejected value leaves any earlier entry for the key in place.
		if (!DataCache.isValidString(info)) { 
			return;
		}
		
		// Recreated in case the folder was removed after construction.
		createDirectories();
		File infoFile = getInfoFile(requestUrl);

		FileOutputStream ostream = null;
		try {
			infoFile.createNewFile();
			if (infoFile.canWrite()) {
				ostream = new FileOutputStream(infoFile);
				ostream.write(info.getBytes());
			}

		} catch (Exception e) {
			
		} finally {
			if (ostream != null) {
				try {
					ostream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private File getInfoFile(String requestUrl) {

		// toHexString treats the hash as unsigned, so a hash of -1 gives "ffffffff.cache"; keys
		// with equal hashCodes share one file.
		String fileName = Integer.toHexString(requestUrl.hashCode()) + "."
				+ SUFFIX;

		return new File(secondLevelCacheDir + "/" + fileName);

	}

	private String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line + "\n");
		}
		return sb.toString();
	}
	
	public static boolean isValidString(String data) { 
		boolean flag = true; 
		if (data == null || data.length() <= DataCache.CACHE_MIN_SIZE) { 
			flag = false; 
		} 
		return flag; 
	} 
}
