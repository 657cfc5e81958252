package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Intent;

/**
 * 页面跳转：每个页面的入口都在这里
 */
public class SwitchPage {

	private static final String TAG = "SwitchPage";

	// ---- foundation ----

	// ---- browser ----

	// ---- accounts ----

	// ---- feed ----

	// ---- reader ----

	// ---- shelf ----

	// ---- bookstore ----

	// ---- chat ----

	// ---- settings ----

	// ---- start ----
}
