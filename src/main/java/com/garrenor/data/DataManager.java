/*
 * Blocking fetch-and-parse helpers for profiles, feed pages, chapter info, reading history, book
 * lists, update checks and splash data. Each builds a URL by hand or with UrlBuilder, gets the
 * reply text through HttpRequest, parses it with org.json and maps it into data objects. Most
 * catch every exception, log it with Mlog and return null. The book-store calls share
 * getBookStoreJson, which turns a non-zero errCode into an exception, so one catch covers network,
 * parse and server errors alike. Only chapter info goes through the file cache, under the rule
 * kept in getChapterItem.
 */
package com.garrenor.data;

import android.net.Uri;

import com.garrenor.lib.Config;
import com.garrenor.lib.ErrorCode;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.Mlog;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.yuexinba.BookItem;
import com.garrenor.yuexinba.ChapterItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 数据获取：阻塞式地向服务器请求并解析，调用方在工作线程里调用
 */
public class DataManager {

	private static final String TAG = "DataManager";

	/** 用户资料（getpersoninfo.php），失败返回 null */
	public static UserInfo getUserInfo(String account) {
		// Uri.encode stops characters such as & or spaces in the account from breaking the query
		// string.
		String url = Config.REQUEST_URL + "getpersoninfo.php?account=" + Uri.encode(account);
		return parseUserInfo(HttpRequest.getResultForHttpGet(url, 2, false));
	}

	/** {"errCode":0,"data":[{account,nickname,sexy,motto,avatar,avatar_url,fav_author,fav_novel}]}；其他返回 null */
	public static UserInfo parseUserInfo(String result) {
		try {
			JSONObject json = new JSONObject(result);
			// getInt throws when errCode is missing, which also ends in null.
			if (json.getInt("errCode") != 0) {
				return null;
			}
			// Only the first element of data is read; an empty array throws and gives null.
			JSONObject j = json.getJSONArray("data").getJSONObject(0);
			// j is never null here because getJSONObject throws instead, so parseFeedUser always
			// returns a user to fill further.
			UserInfo user = parseFeedUser(j);
			user.setSexy(j.optString("sexy"));
			user.setMotto(j.optString("motto"));
			user.setFavAuthor(j.optString("fav_author"));
			user.setFavNovel(j.optString("fav_novel"));
			return user;
		} catch (Exception e) {
			Mlog.e(TAG, "parseUserInfo " + e);
			return null;
		}
	}

	/** 新鲜事一页：{"errCode","hasMore","newCount","data":[条目],"cache":1 表示这是最新一页}；从不返回 null */
	public static NewThingGroup parseNewThingsGroup(String result) {
		NewThingGroup group = new NewThingGroup();
		try {
			JSONObject json = new JSONObject(result);
			JSONArray data = json.optJSONArray("data");
			// A reply without a data array keeps the empty list from NewThingGroup; only a page
			// marked cache 1 keeps its raw array text for caching.
			if (data != null) {
				group.dataList = parseItemList(data);
				if (json.optInt("cache") == 1) {
					group.needCacheData = data.toString();
				}
			}
			group.hasMore = json.optBoolean("hasMore");
			group.newCount = json.optInt("newCount");
			// Defaults to DATA_ERROR when absent, so a page with data but no errCode still reads
			// as failed.
			group.errCode = json.optInt("errCode", ErrorCode.DATA_ERROR);
		} catch (Exception e) {
			// A reply that is exactly "failed" counts as a network error; any other unparsable
			// reply keeps DATA_ERROR.
			group.errCode = "failed".equals(result) ? ErrorCode.NET_ERROR : group.errCode;
			Mlog.e(TAG, "parseNewThingsGroup " + e);
		}
		return group;
	}

	public static ArrayList<NewThingsItem> parseItemList(JSONArray array) {
		ArrayList<NewThingsItem> list = new ArrayList<NewThingsItem>();
		for (int i = 0; i < array.length(); i++) {
			// optJSONObject gives null for entries that are not objects; parseFeedItem passes that
			// back and the entry is skipped.
			NewThingsItem item = parseFeedItem(array.optJSONObject(i));
			if (item != null) {
				list.add(item);
			}
		}
		return list;
	}

	/** 一条新鲜事：点赞人 "likers"，回复 "replies"（sender，回复某人时还有 receiver） */
	public static NewThingsItem parseFeedItem(JSONObject j) {
		if (j == null) {
			return null;
		}
		// Every field uses optString, so missing keys become empty strings instead of failing the
		// item.
		NewThingsItem item = new NewThingsItem(j.optString("id"), j.optString("account"), j.optString("avatar"),
				j.optString("avatar_url"), j.optString("nickname"), j.optString("date"), j.optString("content"),
				j.optString("comment_num"), j.optString("from"), j.optString("publisher"));
		item.imgUrl = j.optString("img_url");
		// Image width and height are 0 when not given.
		item.width = j.optInt("width");
		item.height = j.optInt("height");
		JSONArray likers = j.optJSONArray("likers");
		// Entries that are not objects become null users, because parseFeedUser returns null for
		// them.
		for (int i = 0; likers != null && i < likers.length(); i++) {
			item.addLikeUser(parseFeedUser(likers.optJSONObject(i)));
		}
		JSONArray replies = j.optJSONArray("replies");
		for (int i = 0; replies != null && i < replies.length(); i++) {
			JSONObject r = replies.optJSONObject(i);
			NewThingsItem.ReplyItem reply = new NewThingsItem.ReplyItem();
			reply.id = r.optString("id");
			reply.content = r.optString("content");
			reply.sender = parseFeedUser(r.optJSONObject("sender"));
			// receiver stays null when the reply has no receiver object.
			reply.receiver = parseFeedUser(r.optJSONObject("receiver"));
			reply.buildRichContent();
			item.addReplyItem(reply);
		}
		return item;
	}

	private static UserInfo parseFeedUser(JSONObject j) {
		if (j == null) {
			return null;
		}
		UserInfo user = new UserInfo();
		user.setAccount(j.optString("account"));
		user.setNickname(j.optString("nickname"));
		user.setAvatar(j.optString("avatar"));
		user.setAvatar_url(j.optString("avatar_url"));
		return user;
	}

	/** 章节信息的缓存时间；不知道下一章（NextChapterId 为 "0"）的不缓存，以便取到新章节 */
	private static final long CHAPTER_CACHE_TIME = 1800000L;

	/** 章节信息 {"errCode":0,"data":{章节}}；失败返回 null */
	public static ChapterItem getChapterInfo(String bookId, String chapterId) {
		return getChapterItem(UrlBuilder.makeGetChapterInfoUrl(bookId, chapterId));
	}

	public static boolean hasChapterInfoCache(String bookId, String chapterId) {
		String url = UrlBuilder.makeGetChapterInfoUrl(bookId, chapterId);
		// Any result other than "failed" counts as a cached entry still within CHAPTER_CACHE_TIME.
		return !"failed".equals(FsCache.hasValidCacheData(url, CHAPTER_CACHE_TIME));
	}

	/** 阅读进度 progress（百分数）所在的章节；失败返回 null */
	public static ChapterItem getProChapterInfo(String bookId, String progress) {
		return getChapterItem(UrlBuilder.makeGetProChapterInfo(bookId, progress));
	}

	private static ChapterItem getChapterItem(String url) {
		// A one-element array lets fetchFromUrl report whether the text came from the network
		// rather than the cache.
		boolean[] isFromNet = new boolean[1];
		// CHAPTER_CACHE_TIME is 1800000 ms, which is 30 minutes.
		String result = HttpRequest.fetchFromUrl(url, 2, CHAPTER_CACHE_TIME, false, isFromNet);
		try {
			JSONObject obj = new JSONObject(result);
			if (obj.getInt("errCode") != 0) {
				return null;
			}
			ChapterItem item = parseChapterItem(obj.getJSONObject("data"));
			// Only fresh network replies are stored, and only when the next chapter is known; a
			// chapter with NextChapterId "0", such as the latest chapter of an unfinished book, is
			// fetched again each time so a newly added chapter appears.
			if (isFromNet[0] && !"0".equals(item.getNextId())) {
				FsCache.getInstance().put(url, result);
			}
			return item;
		} catch (Exception e) {
			Mlog.e(TAG, "getChapterItem " + e);
			return null;
		}
	}

	/** 章节目录和章节信息里的一章 */
	public static ChapterItem parseChapterItem(JSONObject o) throws JSONException {
		// getString throws on any missing key, so a partial chapter fails the whole call.
		ChapterItem item = new ChapterItem();
		item.setChapterName(o.getString("BookChapter"));
		item.setContentUrl(o.getString("ContentURL"));
		item.setCurId(o.getString("ChapterId"));
		item.setNextId(o.getString("NextChapterId"));
		item.setPreId(o.getString("PreChapterId"));
		item.setPercent(o.getString("Percent"));
		return item;
	}

	/** 在后台把读过的书记到账号的阅读记录里 */
	public static void asycSaveHistory(final String bookid) {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				// The reply is ignored, and a failed save is not retried.
				HttpRequest.getResultForHttpGet(UrlBuilder.makeSaveHistoryUrl(bookid), 2, false);
			}
		});
	}

	/** 账号的阅读记录，最近读的在前：每条 bookid、name、author、time；失败返回 null */
	public static ArrayList<HashMap<String, String>> getReadHistory() {
		try {
			JSONObject obj = new JSONObject(
					HttpRequest.getResultForHttpGet(UrlBuilder.makeGetHistoryUrl(), 2));
			JSONArray data = obj.getJSONArray("data");
			ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < data.length(); i++) {
				JSONObject o = data.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				for (String key : new String[] { "bookid", "name", "author", "time" }) {
					// getString throws on a missing key, so one incomplete record makes the whole
					// history null.
					map.put(key, o.getString(key));
				}
				list.add(map);
			}
			return list;
		} catch (Exception e) {
			Mlog.e(TAG, "getReadHistory " + e);
			return null;
		}
	}

	/** 取一页图书（"data" 数组），失败返回 null */
	public static ArrayList<BookItem> getBookList(String url) {
		try {
			// getBookStoreJson already rejects a non-zero errCode, so every failure here ends
			// logged and null.
			return parseBookList(getBookStoreJson(url).getJSONArray("data"));
		} catch (Exception e) {
			Mlog.e(TAG, "getBookList " + e);
			return null;
		}
	}

	/** 取书城接口的回复，errCode 非0或网络失败时抛出 */
	public static JSONObject getBookStoreJson(String url) throws Exception {
		String res = HttpRequest.getResultForHttpGet(url, 2);
		// A non-JSON reply, such as the network failure text, throws from the constructor.
		JSONObject obj = new JSONObject(res);
		if (obj.getInt("errCode") != 0) {
			throw new Exception("errCode " + obj.getInt("errCode"));
		}
		return obj;
	}

	public static ArrayList<BookItem> parseBookList(JSONArray arr)
			throws JSONException {
		ArrayList<BookItem> list = new ArrayList<BookItem>();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.getJSONObject(i);
			// Every field is required, so one book missing a key fails the whole page.
			list.add(new BookItem(o.getString("id"), o.getString("cover_url"),
					o.getString("name"), o.getString("author"), o.getString("finish"),
					o.getString("brief"), o.getString("last_chapter")));
		}
		return list;
	}

	/** 版本检查：{"errCode","has_update":0|1,"feature","url"}；失败返回 null */
	public static AppUpdateItem sycUpdateCheck(boolean isAuto) {
		try {
			JSONObject obj = getBookStoreJson(UrlBuilder.makeBookStoreUrl("update_check.php?auto="
					+ (isAuto ? 1 : 0)));
			AppUpdateItem item = new AppUpdateItem();
			// Anything other than 1, including a missing field, means no update.
			item.setHasUpdate(obj.optInt("has_update") == 1);
			item.setFeature(obj.optString("feature"));
			item.setDownloadUrl(obj.optString("url"));
			return item;
		} catch (Exception e) {
			Mlog.e(TAG, "sycUpdateCheck " + e);
			return null;
		}
	}

	/** 发现页提示：{"errCode","maxId","new_things_tips","friend_tips"}；失败返回 null */
	public static FindItem getFindData(String account) {
		try {
			JSONObject obj = getBookStoreJson(UrlBuilder.makeBookStoreUrl(
					"get_find_data.php?account=" + account));
			FindItem item = new FindItem();
			// maxId is required; the tips default to empty strings.
			item.setMaxId(obj.getInt("maxId"));
			item.setNewThingsTips(obj.optString("new_things_tips"));
			item.setFriendTips(obj.optString("friend_tips"));
			return item;
		} catch (Exception e) {
			Mlog.e(TAG, "getFindData " + e);
			return null;
		}
	}

	/** 闪屏图和格言：{"errCode","img_url","motto"}；没有或失败返回 null */
	public static FlashScreenItem sycGetFlashScreenData() {
		try {
			JSONObject obj = getBookStoreJson(UrlBuilder.makeBookStoreUrl("get_flash_screen.php"));
			FlashScreenItem item = new FlashScreenItem();
			// img_url is required, so a reply without an image gives null instead of an item with
			// no image.
			item.setImgUrl(obj.getString("img_url"));
			item.setMotto(obj.optString("motto"));
			return item;
		} catch (Exception e) {
			Mlog.e(TAG, "sycGetFlashScreenData " + e);
			return null;
		}
	}
}
