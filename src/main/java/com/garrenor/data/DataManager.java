package com.garrenor.data;

/**
 * 数据获取：阻塞式地向服务器请求并解析，调用方在工作线程里调用
 */
public class DataManager {

	private static final String TAG = "DataManager";

	// ---- foundation ----

	// ---- accounts ----

	// ---- feed ----

	// ---- reader ----

	// ---- shelf ----

	// ---- bookstore ----

	// ---- settings ----

	// ---- start ----
}
