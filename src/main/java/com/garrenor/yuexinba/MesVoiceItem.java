/*
 * Row model for the ringtone list: a fixed name plus a selection flag the list can toggle in
 * place.
 */
package com.garrenor.yuexinba;

/**
 * 消息铃声列表的一项：名字和是否选中
 */
public class MesVoiceItem {

	private String name;
	private boolean selected;

	public MesVoiceItem(String name, boolean selected) {
		this.name = name;
		this.selected = selected;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
