/*
 * Holds one bookmark record as plain fields: id, external, book id, text order, mark position,
 * content and add time. There is a getter and setter for each field, and a constructor fills all
 * seven.
 */
package com.garrenor.yuexinba;

public class BookMarkItem {
	private int id;

	private int external;

	private String bookid;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getExternal() {
		return external;
	}

	public void setExternal(int external) {
		this.external = external;
	}

	public String getBookid() {
		return bookid;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public int getTxtOrder() {
		return txt_order;
	}

	public void setTxtOrder(int txt_order) {
		this.txt_order = txt_order;
	}

	public int getMarkPos() {
		return mark_pos;
	}

	public void setMarkPos(int mark_pos) {
		this.mark_pos = mark_pos;
	}

	public String getAddTime() {
		return add_time;
	}

	public void setAddTime(String add_time) {
		this.add_time = add_time;
	}

	/**
	 * Content holds the marked text shown in lists. The constructor's content parameter fills the
	 * same field.
	 */
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	private int txt_order;

	private int mark_pos;

	private String add_time;

	private String content;

	/**
	 * Arguments put content before add_time, the reverse of the field declarations above. Both are
	 * Strings, so a swapped call still compiles while storing each value in the wrong field.
	 */
	public BookMarkItem(int id, int external, String bookid, int txt_order,
			int mark_pos, String content, String add_time) {
		this.id = id;
		this.external = external;
		this.bookid = bookid;
		this.txt_order = txt_order;
		this.mark_pos = mark_pos;
		this.content = content;
		this.add_time = add_time;
	}
}
