/*
 * Asks the user in a confirm dialog whether to download the speech component, and starts an APK
 * download on confirm. The URL, prompt text and download name come from AppConfig, falling back to
 * the speech SDK's component URL and built-in text.
 */
package com.garrenor.yuexinba.read;

import android.app.Activity;
import android.view.View;

import com.iflytek.cloud.SpeechUtility;
import com.garrenor.lib.ApkDownloadManager;
import com.garrenor.lib.AppConfig;
import com.garrenor.lib.DialogUtils;
import com.garrenor.lib.FileUtils;

public class TtsApkInstaller {
	public static void install(final Activity activity) {
		String defaultUrl = SpeechUtility.getUtility().getComponentUrl();
		final String url = AppConfig.getConfig("tts_url", defaultUrl);
		
		DialogUtils.showConfirmDlg(activity, "下载提示", 
				AppConfig.getConfig("ttf_tips", "人声朗读需要安装讯飞语记！ 是否下载安装？"), "取消", null, "确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String filePath = FileUtils.getCommonRootDir() + "SpeechService.apk";
				ApkDownloadManager.getInstance().start(url, AppConfig.getConfig("tts_name", "讯飞语记"), filePath);
			}
		});
	}
}
