/*
 * Immutable pair of a carousel image URL and the id of the book it opens.
 */
package com.garrenor.yuexinba;

/**
 * 推荐页顶部轮播图的一项：图片和点开的图书
 */
public class GalleryItem {

	private String imgurl;
	private String bookid;

	public GalleryItem(String imgurl, String bookid) {
		this.imgurl = imgurl;
		this.bookid = bookid;
	}

	public String getImgurl() {
		return imgurl;
	}

	public String getBookid() {
		return bookid;
	}
}
