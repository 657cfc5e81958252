/*
 * Loads a bitmap from a file path, returning null for a missing path or an undecodable file.
 */
package com.garrenor.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片文件读取
 */
public class ImageUtils {

	/** 读取图片文件，没有或无法解码时返回 null */
	public static Bitmap createBitmap(String path) {
		if (!FileUtils.isFileExist(path)) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}
}
