/*
 * Produces a blurred copy of a bitmap and leaves the source unchanged. Each pass of blur averages
 * along rows and writes the result transposed. Calling it twice with width and height swapped
 * blurs the columns and restores the original layout, and three such rounds approximate a
 * Gaussian.
 */
package com.garrenor.lib;

import android.graphics.Bitmap;

/**
 * 模糊：对图片做三次横竖方向的均值模糊，近似高斯模糊
 */
public class GaussianBlurUtil {

	private static final int RADIUS = 8;
	private static final int ITERATIONS = 3;

	public static Bitmap BoxBlurFilter(Bitmap bmp) {
		if (bmp == null) {
			return null;
		}
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] in = new int[w * h];
		int[] out = new int[w * h];
		bmp.getPixels(in, 0, w, 0, 0, w, h);
		// After each pair of calls the data is back in `in`, in the original row-major layout,
		// ready for the next round and for setPixels.
		for (int i = 0; i < ITERATIONS; i++) {
			blur(in, out, w, h);
			blur(out, in, h, w);
		}
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(in, 0, w, 0, 0, w, h);
		return result;
	}

	/** 按行做均值模糊，结果转置写入 out */
	private static void blur(int[] in, int[] out, int width, int height) {
		for (int y = 0; y < height; y++) {
			int row = y * width;
			for (int x = 0; x < width; x++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				// The window covers up to 2*RADIUS+1 = 17 pixels and is clipped at the edges. n
				// counts the pixels actually used, so edge pixels are averaged correctly.
				for (int k = Math.max(0, x - RADIUS); k <= Math.min(width - 1, x + RADIUS); k++) {
					int p = in[row + k];
					a += p >>> 24;
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
					n++;
				}
				// Writing to x*height+y transposes the image, so this row becomes a column in out.
				out[x * height + y] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
			}
		}
	}
}
