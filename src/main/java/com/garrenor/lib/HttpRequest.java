/*
 * Sends GET and POST requests over HttpURLConnection with fixed timeouts and retries. All paths go
 * through request, which returns the UTF-8 body of the first 200 response, or "failed" once every
 * attempt has failed. When tip is true, that failure also notifies the registered
 * NetExceptionListener on the main thread. fetchFromUrl reads FsCache first, and download streams
 * a body straight into a file.
 */
package com.garrenor.lib;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络请求：失败时重试，全部失败返回字符串 "failed"；tip 为 true 时还会通知 NetExceptionListener
 */
public class HttpRequest {

	private static final String TAG = "HttpRequest";
	public static final String FAILED = "failed";
	/**
	 * This is a single static listener, so a new registration replaces the old one.
	 */
	private static NetExceptionListener netExceptionListener;

	public static void setNetExceptionListener(NetExceptionListener listener) {
		netExceptionListener = listener;
	}

	public static String getResultForHttpGet(String url, int retries) {
		return getResultForHttpGet(url, retries, true);
	}

	public static String getResultForHttpGet(String url, int retries, boolean tip) {
		return request(url, null, retries, tip);
	}

	/** 不提示网络异常的 GET */
	public static String getResultForHttpGet2(String url, int retries) {
		return request(url, null, retries, false);
	}

	public static String sendPOSTRequestStr(String url, Map<String, String> params, int retries) {
		return sendPOSTRequestStr(url, params, retries, true);
	}

	public static String sendPOSTRequestStr(String url, Map<String, String> params, int retries, boolean tip) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Keys and values are URL-encoded, and a null value is sent as empty. For example,
				// {"a":"x y"} becomes "a=x+y".
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
		} catch (Exception e) {
			return FAILED;
		}
		return request(url, sb.toString(), retries, tip);
	}

	/**
	 * 先取 FsCache 里不超过 cacheTime 毫秒（0 为不限）的内容，没有再走网络。
	 * isFromNet[0] 告诉调用方结果是否来自网络（来自网络的由调用方写入 FsCache）
	 */
	public static String fetchFromUrl(String url, int retries, long cacheTime, boolean tip, boolean[] isFromNet) {
		// With cacheTime 0, any cached copy is used, whatever its age.
		String result = FsCache.hasValidCacheData(url, cacheTime);
		boolean fromNet = false;
		if (FAILED.equals(result)) {
			result = request(url, null, retries, tip);
			// fromNet stays false when the cache missed and the network also failed.
			fromNet = !FAILED.equals(result);
		}
		if (isFromNet != null && isFromNet.length > 0) {
			isFromNet[0] = fromNet;
		}
		return result;
	}

	/** 把 url 的内容存进 file，返回字节数，失败为 -1 */
	public static int download(String url, File file) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// A non-200 response returns before the output file is opened, so the file is left
			// untouched.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Mlog.i(TAG, url + " -> " + conn.getResponseCode());
				return -1;
			}
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			int size = 0;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				size += n;
			}
			out.close();
			in.close();
			return size;
		} catch (Exception e) {
			Mlog.i(TAG, url + " -> " + e);
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String request(String url, String postBody, int retries, boolean tip) {
		// retries is the total number of attempts, with at least one. For example, 0 gives 1
		// attempt and 2 gives 2 attempts.
		for (int i = 0; i < Math.max(1, retries); i++) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				if (postBody != null) {
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					out.write(postBody.getBytes("UTF-8"));
					out.close();
				}
				// Any status other than 200 is logged and retried. It is never returned as
				// content.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					return new String(FileUtils.readAll(conn.getInputStream()), "UTF-8");
				}
				Mlog.i(TAG, url + " -> " + conn.getResponseCode());
			} catch (Exception e) {
				Mlog.i(TAG, url + " -> " + e);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		// The listener is copied to a local so the posted Runnable uses the one set at failure
		// time.
		final NetExceptionListener l = netExceptionListener;
		if (tip && l != null) {
			// Posting to the main looper runs onShow on the UI thread, even when the request ran
			// on a worker thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					l.onShow();
				}
			});
		}
		return FAILED;
	}
}
