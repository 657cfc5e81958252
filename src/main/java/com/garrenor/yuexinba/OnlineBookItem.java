/*
 * Read-only holder for an online reading position set in the constructor; the no-argument
 * constructor gives txt_order 1, txt_file 1 and cur_pos 0.
 */
package com.garrenor.yuexinba;

/**
 * 在线阅读的位置：分卷(或章节id)、页码(或进度)、页内位置；没有记录时分卷为1
 */
public class OnlineBookItem {
	private int txt_order = 1;
	private int txt_file = 1;
	private int cur_pos = 0;

	public OnlineBookItem() {
	}

	public OnlineBookItem(int txt_order, int txt_file, int cur_pos) {
		this.txt_order = txt_order;
		this.txt_file = txt_file;
		this.cur_pos = cur_pos;
	}

	public int getTxt_order() {
		return txt_order;
	}

	public int getTxt_file() {
		return txt_file;
	}

	public int getCur_pos() {
		return cur_pos;
	}
}
