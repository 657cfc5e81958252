package com.garrenor.lib;

import java.util.Collection;

/**
 * 判空
 */
public class Utils {

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}
}
