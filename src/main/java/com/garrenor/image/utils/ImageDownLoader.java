/*
 * Loads bitmaps through three levels: an LruCache sized to an eighth of the heap, a local file
 * named by FileUtils.getTempPath for network addresses, then an HTTP download into that file.
 * downloadImage answers from memory at once or queues sycLoadImage on a three-thread pool and
 * posts the result to the main thread. The static ImageView helpers wrap it and tag the view with
 * its address so a reused view ignores a late result. cancelTask swaps in a fresh pool, and the
 * pool field is only read or replaced while holding the instance lock.
 */
package com.garrenor.image.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.HttpRequest;
import com.garrenor.yuexinba.YueApplication;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载：内存缓存 + 本地文件缓存（FileUtils.getTempPath(url)）+ 网络下载。
 * 地址不以 http 开头时当作本地文件读取。异步加载的结果在主线程回调。
 */
public class ImageDownLoader {

	private static final String TAG = "ImageDownLoader";

	public interface OnImageLoaderListener {
		void onImageLoader(Bitmap bitmap, String url);
	}

	private static ImageDownLoader instance;

	/**
	 * Keyed by address, or by "res:" plus a resource id, and sized in bytes rather than entry
	 * count.
	 */
	private final LruCache<String, Bitmap> memCache;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ExecutorService pool = Executors.newFixedThreadPool(3);
	// 书架上点开的书的封面，打开书的动画用
	private Bitmap shelfClickBitmap;

	private ImageDownLoader() {
		// Budget in bytes; for example, a 64MB heap allows 8MB of bitmaps.
		int size = (int) (Runtime.getRuntime().maxMemory() / 8);
		memCache = new LruCache<String, Bitmap>(size) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Counts each bitmap by its pixel bytes, so the budget above is measured in bytes.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	public static synchronized ImageDownLoader getInstance() {
		if (instance == null) {
			instance = new ImageDownLoader();
		}
		return instance;
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return key == null ? null : memCache.get(key);
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			memCache.put(key, bitmap);
		}
	}

	public void clearCache() {
		memCache.evictAll();
	}

	/** 取消还没开始的下载 */
	public synchronized void cancelTask() {
		// Queued tasks never run; running tasks are interrupted but may still finish and post
		// their result.
		pool.shutdownNow();
		pool = Executors.newFixedThreadPool(3);
	}

	public Bitmap getShelfClickBitmap() {
		return shelfClickBitmap;
	}

	public void setShelfClickBitmap(Bitmap bitmap) {
		shelfClickBitmap = bitmap;
	}

	/** 资源图片 */
	public Bitmap loadImage(int resId) {
		// The prefix keeps resource ids apart from address keys.
		String key = "res:" + resId;
		Bitmap bm = memCache.get(key);
		if (bm == null) {
			bm = BitmapFactory.decodeResource(YueApplication.getAppContext().getResources(), resId);
			// A failed decode returns null, which is not cached, so the next call tries again.
			addBitmapToMemoryCache(key, bm);
		}
		return bm;
	}

	/** 同一个加载，本地文件地址也可用 */
	public Bitmap loadImage(String path, OnImageLoaderListener listener) {
		return downloadImage(path, listener);
	}

	/**
	 * 内存里有就直接返回；否则返回 null，在后台加载完后回调 listener
	 */
	public Bitmap downloadImage(final String url, final OnImageLoaderListener listener) {
		Bitmap bm = getBitmapFromMemCache(url);
		// A memory hit is returned directly without calling the listener; a null address returns
		// null with no task and no callback.
		if (bm != null || url == null) {
			return bm;
		}
		// Locked so cancelTask cannot replace the pool between reading the field and using it.
		synchronized (this) {
			pool.execute(new Runnable() {
				@Override
				public void run() {
					// b may be null, and the listener is still called with it.
					final Bitmap b = sycLoadImage(url);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.onImageLoader(b, url);
							}
						}
					});
				}
			});
		}
		return null;
	}

	/**
	 * 同步加载（在工作线程调用）：内存、本地缓存文件、网络依次查找，网络图片存到 getTempPath(url)
	 */
	public Bitmap sycLoadImage(String url) {
		// downloadImage does not check for an empty address, so its listener receives null from
		// here.
		if (url == null || url.length() == 0) {
			return null;
		}
		Bitmap bm = getBitmapFromMemCache(url);
		if (bm != null) {
			return bm;
		}
		String path = url;
		if (AppUtils.isHttpUrl(url)) {
			path = FileUtils.getTempPath(url);
			// An existing temp file is reused whatever its age; a download result below 0 gives
			// null.
			if (!FileUtils.isFileExist(path) && HttpRequest.download(url, new File(path)) < 0) {
				return null;
			}
		}
		// Non-http addresses are decoded as file paths; a file that does not decode gives null and
		// is not cached.
		bm = BitmapFactory.decodeFile(path);
		addBitmapToMemoryCache(url, bm);
		return bm;
	}

	/** 把网络图片加载到 iv 上，加载中显示 defRes（0 为不显示） */
	public static void loadImage(String url, ImageView iv, int defRes) {
		loadImage(url, iv, null, 0, 0, defRes, 0);
	}

	/**
	 * 同上；width 大于 0 时按图片比例设置 iv 的宽高（height 为 0 时按比例算，maxHeight 为 0 时不限）
	 */
	public static void loadImage(final String url, final ImageView iv, final ViewGroup.LayoutParams params,
			final int width, final int height, int defRes, final int maxHeight) {
		if (iv == null) {
			return;
		}
		// The tag records which address the view last asked for; results for an older address are
		// dropped in the listener.
		iv.setTag(url);
		if (defRes != 0) {
			iv.setImageResource(defRes);
		}
		OnImageLoaderListener l = new OnImageLoaderListener() {
			@Override
			public void onImageLoader(Bitmap bitmap, String u) {
				if (bitmap == null || u == null || !u.equals(iv.getTag())) {
					return;
				}
				if (params != null && width > 0) {
					params.width = width;
					// With no height given, it follows the aspect ratio: width 300 on a 600x400
					// bitmap gives 200; Math.max prevents dividing by zero.
					int h = height > 0 ? height : width * bitmap.getHeight() / Math.max(1, bitmap.getWidth());
					// Then it is capped, so a maxHeight of 150 turns that 200 into 150.
					params.height = maxHeight > 0 ? Math.min(h, maxHeight) : h;
					iv.setLayoutParams(params);
				}
				iv.setImageBitmap(bitmap);
			}
		};
		Bitmap bm = getInstance().downloadImage(url, l);
		if (bm != null) {
			// downloadImage returns memory hits without calling the listener, so the listener runs
			// here directly to apply the size and the image.
			l.onImageLoader(bm, url);
		}
	}

	public static void loadImage(int resId, ImageView iv) {
		iv.setImageBitmap(getInstance().loadImage(resId));
	}
}
