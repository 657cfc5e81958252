/*
 * Maps a native ad's download status code to the label on its action button; any unknown code
 * shows the free-download label.
 */
package com.garrenor.ad;

/**
 * 推荐应用按钮上的文字
 */
public class StringUtils {

	/** 原生广告的状态：1 下载中，2 已下载未安装，3 已安装，4 下载失败，其他 未下载 */
	public static String convertStatus(int adStatus) {
		switch (adStatus) {
		case 1:
			return "下载中";
		case 2:
			return "立即安装";
		case 3:
			return "打开";
		case 4:
			return "重新下载";
		default:
			return "免费下载";
		}
	}
}
