/*
 * Shows avatars and pictures in ImageViews: setAvatar chooses between a built-in avatar drawable
 * and an image address, and setImageData sizes the view to match the bitmap's shape.
 */
package com.garrenor.image.utils;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrenor.lib.Config;
import com.garrenor.yuexinba.R;

/**
 * 头像与大图的显示
 */
public class ImageViewHelper {

	/**
	 * type "1"：url 为内置头像序号（越界或无法解析时用 0）；否则 url 为图片地址
	 */
	public static void setAvatar(String type, ImageView iv, String url) {
		if ("1".equals(type)) {
			int id = 0;
			try {
				id = Integer.parseInt(url);
			} catch (Exception e) {
			}
			// A null or non-numeric url is caught by the parse and leaves id at 0; an index past
			// the 36 entries, such as "40", also falls back to 0.
			if (id < 0 || id >= Config.avatar_icon.length) {
				id = 0;
			}
			ImageDownLoader.loadImage(Config.avatar_icon[id], iv);
		} else {
			ImageDownLoader.loadImage(url, iv, R.drawable.default_person);
		}
	}

	/** 按宽度 width 等比显示图片，bitmap 为 null 时不变 */
	public static void setImageData(Bitmap bitmap, ImageView iv, ViewGroup.LayoutParams params, int width) {
		if (bitmap == null || iv == null) {
			return;
		}
		params.width = width;
		// This keeps the aspect ratio. For example, width 720 with a 1000x500 bitmap gives
		// 720*500/1000 = 360. max(1, …) stops a zero-width bitmap from dividing by zero.
		params.height = width * bitmap.getHeight() / Math.max(1, bitmap.getWidth());
		iv.setLayoutParams(params);
		iv.setImageBitmap(bitmap);
	}
}
