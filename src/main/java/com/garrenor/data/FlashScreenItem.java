/*
 * Holder filled by DataManager.sycGetFlashScreenData with the splash image address and its line of
 * text.
 */
package com.garrenor.data;

/**
 * 闪屏：图片地址和一句话
 */
public class FlashScreenItem {

	private String imgUrl;
	private String motto;

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getMotto() {
		return motto;
	}

	public void setMotto(String motto) {
		this.motto = motto;
	}
}
