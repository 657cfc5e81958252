/*
 * Holder filled by DataManager.getFindData with the newest feed id and two tip strings; maxId
 * stays 0 and the tips null until set.
 */
package com.garrenor.data;

/**
 * 书友页的提示：最新的新鲜事 id 和两行提示文字
 */
public class FindItem {

	private int maxId;
	private String newThingsTips;
	private String friendTips;

	public int getMaxId() {
		return maxId;
	}

	public void setMaxId(int maxId) {
		this.maxId = maxId;
	}

	public String getNewThingsTips() {
		return newThingsTips;
	}

	public void setNewThingsTips(String newThingsTips) {
		this.newThingsTips = newThingsTips;
	}

	public String getFriendTips() {
		return friendTips;
	}

	public void setFriendTips(String friendTips) {
		this.friendTips = friendTips;
	}
}
