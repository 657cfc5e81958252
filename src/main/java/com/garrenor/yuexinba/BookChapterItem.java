/*
 * Holds one chapter's data in four public fields with no behaviour.
 */
package com.garrenor.yuexinba;

/**
 * 本地书的一个章节：标题、所在分卷和分卷内的字节位置
 */
public class BookChapterItem {
	public String bookId;
	public String content;
	public int pos;
	public int txtOrder;
}
