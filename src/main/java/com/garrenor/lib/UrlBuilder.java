package com.garrenor.lib;

import android.net.Uri;

/**
 * 拼接服务器接口地址：Config.REQUEST_URL + 接口 + 参数 + Config.cgifix
 */
public class UrlBuilder {

	private static final String TAG = "UrlBuilder";

	/** 新鲜事一页：dir 为 "up"（比 id 新的）或 "down"（比 id 旧的） */
	public static String getNewThingsUrl(String id, String dir) {
		return makeBookStoreUrl("newthings.php?id=" + id + "&dir=" + dir);
	}

	/** 某人的新鲜事 */
	public static String getPersonTimeLineUrl(String id, String dir, String account) {
		return getNewThingsUrl(id, dir) + "&person=" + Uri.encode(account);
	}

	/** mode 为 "add" 或 "cancel" */
	public static String getNewThingLikeUrl(String cid, String mode) {
		return makeBookStoreUrl("newthing_like.php?id=" + cid + "&mode=" + mode + "&account="
				+ Uri.encode(AppUtils.getAccount()));
	}

	public static String getPostNewThingComment() {
		return makeBookStoreUrl("newthing_comment.php");
	}

	public static String getFeedInfoUrl(String id) {
		return makeBookStoreUrl("newthing_info.php?id=" + id);
	}

	public static String makeDelFeedUrl(String id) {
		return makeBookStoreUrl("newthing_del.php?id=" + id + "&account=" + Uri.encode(AppUtils.getAccount()));
	}

	public static String makeDelFeedCommentUrl(String id) {
		return makeBookStoreUrl("newthing_comment_del.php?id=" + id + "&account="
				+ Uri.encode(AppUtils.getAccount()));
	}

	public static String getPicUploadUrl() {
		return makeBookStoreUrl("upload_pic.php");
	}

	/** 顶一条图书评论 */
	public static String getCommentUpUrl(String cId, String bookId) {
		return makeBookStoreUrl("book_comment_up.php?cid=" + cId + "&bookid=" + Uri.encode(bookId));
	}

	public static String getBookCommentUrl(String bookId) {
		return makeBookStoreUrl("book_comment.php?bookid=" + Uri.encode(bookId));
	}

	/** 圈子消息：别人对我的新鲜事的赞和评论，since 之后的 */
	public static String getCircleMsgUrl(String since) {
		return makeBookStoreUrl("circle_msg.php?since=" + since + "&account=" + Uri.encode(AppUtils.getAccount()));
	}

	/** 书的一页章节目录，页码从1开始 */
	public static String makeGetChaptersUrl(String bookId, int page) {
		return makeBookStoreUrl("get_chapters.php?bookid=" + Uri.encode(bookId) + "&page=" + page);
	}

	/** 按阅读进度（百分数）找章节 */
	public static String makeGetProChapterInfo(String bookId, String progress) {
		return makeBookStoreUrl("get_pro_chapter_info.php?bookid=" + Uri.encode(bookId) + "&progress="
				+ Uri.encode(progress));
	}

	public static String makeGetChapterInfoUrl(String bookId, String chapterId) {
		return makeBookStoreUrl("get_chapter_info.php?bookid=" + Uri.encode(bookId) + "&chapterid="
				+ Uri.encode(chapterId));
	}

	/** 下载一本书：书的信息和各分卷地址 */
	public static String makeBookDownloadUrl(String bookId) {
		return makeBookStoreUrl("book_download.php?bookid=" + Uri.encode(bookId));
	}

	public static String makeSaveHistoryUrl(String bookId) {
		return makeBookStoreUrl("save_read_history.php?account=" + Uri.encode(AppUtils.getAccount())
				+ "&bookid=" + Uri.encode(bookId));
	}

	public static String makeGetHistoryUrl() {
		return makeBookStoreUrl("get_read_history.php?account=" + Uri.encode(AppUtils.getAccount()));
	}

	/** 分类图书，最新在前，每页20本 */
	public static String makeGetBookByCapegoryUrl(String category, int page) {
		return makeBookStoreUrl("category_books.php?category=" + Uri.encode(category)
				+ "&order=0&page=" + page);
	}

	/** 分类图书，下载量高的在前 */
	public static String makeGetBookByCapegoryDownloadUrl(String category, int page) {
		return makeBookStoreUrl("category_books.php?category=" + Uri.encode(category)
				+ "&order=1&page=" + page);
	}

	/** 书城各页：recommend.php、new_books.php、rank.php?type=、categories.php、share_list.php、findbook_list.php */
	public static String makeBookStoreUrl(String page) {
		return Config.REQUEST_URL + page + (page.contains("?") ? "&" : "?") + Config.cgifix;
	}

	public static String makeSearchBookUrl(String key) {
		return makeBookStoreUrl("search_book.php?key=" + Uri.encode(key));
	}

	/** bookid 为空时按书名查 */
	public static String makeBookDetailUrl(String bookid, String bookname) {
		return makeBookStoreUrl("book_detail.php?bookid=" + Uri.encode(bookid)
				+ "&bookname=" + Uri.encode(bookname));
	}

	public static String makeShareAddBookUrl(String account, String coin, String shareAccount, String id) {
		return makeBookStoreUrl("share_add_book.php?account=" + Uri.encode(account) + "&coin=" + coin
				+ "&share_account=" + Uri.encode(shareAccount) + "&id=" + id);
	}

	public static String makeShareOnLineRead(String url, int page) {
		return makeBookStoreUrl("share_online_read.php?url=" + Uri.encode(url) + "&page=" + page);
	}

	public static String makeOnLineReadUrl(String bookid, int txtIndex, int page) {
		return makeBookStoreUrl("online_read.php?bookid=" + Uri.encode(bookid) + "&txt=" + txtIndex
				+ "&page=" + page);
	}

	/** 上报登录状态；goldCoin 为 1 时领取当天首次登录的积分 */
	public static String makeLoginStateUrl(String account, int goldCoin) {
		return makeBookStoreUrl("login_state.php?account=" + account + "&goldcoin=" + goldCoin);
	}

	public static String makeUnLoginStateUrl(String account) {
		return makeBookStoreUrl("unlogin.php?account=" + account);
	}

	public static String makeReportInstallUrl() {
		return makeBookStoreUrl("report_install.php");
	}

	public static String makeReportOpenUrl() {
		return makeBookStoreUrl("report_open.php");
	}

	/** 取比 lastId 新的通知 */
	public static String makeGetNotificationUrl(int lastId) {
		return makeBookStoreUrl("get_notification.php?lastid=" + lastId);
	}
}
