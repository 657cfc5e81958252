package com.garrenor.lib;

/**
 * 网络请求失败时的提示回调（HttpRequest.setNetExceptionListener）
 */
public interface NetExceptionListener {
	void onShow();
}
