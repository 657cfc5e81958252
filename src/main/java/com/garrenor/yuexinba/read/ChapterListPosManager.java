package com.garrenor.yuexinba.read;

import java.util.HashMap;

/**
 * Per-book state keyed by book id, held only in memory for the process lifetime. Maps are created
 * on first set. Unknown ids read back as page 1 and position 0.
 */
public class ChapterListPosManager {

	private static HashMap<String, Integer> posMap = null;
	private static HashMap<String, Integer> pageMap = null;

	public static int getPage(String id) {
		int result = 1;
		if (pageMap != null) {
			Object obj = pageMap.get(id);
			if (obj != null) {
				result = (Integer) obj;
			}
		}
		return result;
	}

	public static void setPage(String id, int page) {
		if (pageMap == null) {
			pageMap = new HashMap<String, Integer>();
		}
		pageMap.put(id, page);
	}
	
	public static int getPos(String id) {
		int result = 0;
		if (posMap != null) {
			Object obj = posMap.get(id);
			if (obj != null) {
				result = (Integer) obj;
			}
		}
		return result;
	}

	public static void setPos(String id, int pos) {
		if (posMap == null) {
			posMap = new HashMap<String, Integer>();
		}
		posMap.put(id, pos);
	}
	
}
