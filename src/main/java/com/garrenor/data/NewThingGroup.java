/*
 * One feed page, written field by field from DataManager in the same package and read elsewhere
 * only through getters.
 */
package com.garrenor.data;

import com.garrenor.lib.ErrorCode;

import java.util.ArrayList;

/**
 * 新鲜事的一页：由 DataManager.parseNewThingsGroup 填写
 */
public class NewThingGroup {
	/**
	 * Starts as DATA_ERROR so a page that never parsed reports failure; dataList starts empty and
	 * the parser only replaces it with another list, so it is never null.
	 */
	int errCode = ErrorCode.DATA_ERROR;
	boolean hasMore;
	int newCount;
	ArrayList<NewThingsItem> dataList = new ArrayList<NewThingsItem>();
	// 需要缓存的一页（最新的一页）的 JSON 数组文本，其它页为 null
	String needCacheData;

	public int getErrCode() {
		return errCode;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	public int getNewCount() {
		return newCount;
	}

	public ArrayList<NewThingsItem> getDataList() {
		return dataList;
	}

	public String getNeedCacheData() {
		return needCacheData;
	}
}
