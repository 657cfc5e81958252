package com.garrenor.lib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.garrenor.yuexinba.YueApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 选图与存图
 */
public class PhotoUtils {

	/** 选中的图片要保存到的文件 */
	public static String getPhotoPath() {
		return FileUtils.getTempDir() + "photo_" + System.currentTimeMillis() + ".jpg";
	}

	/** 打开相册选图，选中的图写到 path */
	public static Intent getSelectAlbumIntent(String path) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
		return intent;
	}

	/** 相册返回的图片；extra[0] 为图片的字节数 */
	public static Bitmap getSelectPicBitmap(Intent data, int[] extra) {
		if (data == null) {
			return null;
		}
		if (data.getData() != null) {
			try {
				InputStream in = YueApplication.getAppContext().getContentResolver().openInputStream(data.getData());
				byte[] bytes = FileUtils.readAll(in);
				if (extra != null && extra.length > 0) {
					extra[0] = bytes.length;
				}
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			} catch (Exception e) {
				Mlog.e("PhotoUtils", "getSelectPicBitmap " + e);
				return null;
			}
		}
		return data.getParcelableExtra("data");
	}

	/** 把已下载的图片存到相册目录 */
	public static void saveBitmapToSD(String url) {
		String src = AppUtils.isHttpUrl(url) ? FileUtils.getTempPath(url) : url;
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "yuexinba");
		File dest = new File(dir, FileUtils.md5(url) + ".jpg");
		try {
			dir.mkdirs();
			InputStream in = new FileInputStream(src);
			FileOutputStream out = new FileOutputStream(dest);
			out.write(FileUtils.readAll(in));
			out.close();
			MyToast.showToast(AppConfig.getConfig("photo_preview_save_success", "图片已保存到 " + dest.getPath()), 2000);
		} catch (Exception e) {
			MyToast.showToast(AppConfig.getConfig("photo_preview_save_error", "图片保存失败"), 2000);
		}
	}
}
