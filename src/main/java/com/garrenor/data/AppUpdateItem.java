/*
 * Plain holder filled by DataManager.sycUpdateCheck with whether an update exists, its feature
 * text and download link; all stay false or null until set.
 */
package com.garrenor.data;

/**
 * 版本更新检查的结果
 */
public class AppUpdateItem {

	private boolean hasUpdate;
	private String feature;
	private String downloadUrl;

	public boolean isHasUpdate() {
		return hasUpdate;
	}

	public void setHasUpdate(boolean hasUpdate) {
		this.hasUpdate = hasUpdate;
	}

	public String getFeature() {
		return feature;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
}
