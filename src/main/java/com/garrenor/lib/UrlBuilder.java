package com.garrenor.lib;

/**
 * 拼接服务器接口地址：Config.REQUEST_URL + 接口 + 参数 + Config.cgifix
 */
public class UrlBuilder {

	private static final String TAG = "UrlBuilder";

	// ---- foundation ----

	// ---- accounts ----

	// ---- feed ----

	// ---- reader ----

	// ---- shelf ----

	// ---- bookstore ----

	// ---- chat ----

	// ---- settings ----

	// ---- start ----
}
