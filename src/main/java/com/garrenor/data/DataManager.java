package com.garrenor.data;

/**
 * 数据获取：阻塞式地向服务器请求并解析，调用方在工作线程里调用
 */
public class DataManager {

	private static final String TAG = "DataManager";

	// ---- foundation ----

	// ---- accounts ----
	/** 用户资料（getpersoninfo.php），失败返回 null */
	public static UserInfo getUserInfo(String account) {
		String url = com.garrenor.lib.Config.REQUEST_URL + "getpersoninfo.php?account=" + android.net.Uri.encode(account);
		return parseUserInfo(com.garrenor.lib.HttpRequest.getResultForHttpGet(url, 2, false));
	}

	/** {"errCode":0,"data":[{account,nickname,sexy,motto,avatar,avatar_url,fav_author,fav_novel}]}；其他返回 null */
	public static UserInfo parseUserInfo(String result) {
		try {
			org.json.JSONObject json = new org.json.JSONObject(result);
			if (json.getInt("errCode") != 0) {
				return null;
			}
			org.json.JSONObject j = json.getJSONArray("data").getJSONObject(0);
			UserInfo user = new UserInfo();
			user.setAccount(j.optString("account"));
			user.setNickname(j.optString("nickname"));
			user.setSexy(j.optString("sexy"));
			user.setMotto(j.optString("motto"));
			user.setAvatar(j.optString("avatar"));
			user.setAvatar_url(j.optString("avatar_url"));
			user.setFavAuthor(j.optString("fav_author"));
			user.setFavNovel(j.optString("fav_novel"));
			return user;
		} catch (Exception e) {
			com.garrenor.lib.Mlog.e(TAG, "parseUserInfo " + e);
			return null;
		}
	}

	// ---- feed ----
	/** 新鲜事一页：{"errCode","hasMore","newCount","data":[条目],"cache":1 表示这是最新一页}；从不返回 null */
	public static NewThingGroup parseNewThingsGroup(String result) {
		NewThingGroup group = new NewThingGroup();
		try {
			org.json.JSONObject json = new org.json.JSONObject(result);
			org.json.JSONArray data = json.optJSONArray("data");
			if (data != null) {
				group.dataList = parseItemList(data);
				if (json.optInt("cache") == 1) {
					group.needCacheData = data.toString();
				}
			}
			group.hasMore = json.optBoolean("hasMore");
			group.newCount = json.optInt("newCount");
			group.errCode = json.optInt("errCode", com.garrenor.lib.ErrorCode.DATA_ERROR);
		} catch (Exception e) {
			group.errCode = "failed".equals(result) ? com.garrenor.lib.ErrorCode.NET_ERROR : group.errCode;
			com.garrenor.lib.Mlog.e(TAG, "parseNewThingsGroup " + e);
		}
		return group;
	}

	public static java.util.ArrayList<NewThingsItem> parseItemList(org.json.JSONArray array) {
		java.util.ArrayList<NewThingsItem> list = new java.util.ArrayList<NewThingsItem>();
		for (int i = 0; i < array.length(); i++) {
			NewThingsItem item = parseFeedItem(array.optJSONObject(i));
			if (item != null) {
				list.add(item);
			}
		}
		return list;
	}

	/** 一条新鲜事：点赞人 "likers"，回复 "replies"（sender，回复某人时还有 receiver） */
	public static NewThingsItem parseFeedItem(org.json.JSONObject j) {
		if (j == null) {
			return null;
		}
		NewThingsItem item = new NewThingsItem(j.optString("id"), j.optString("account"), j.optString("avatar"),
				j.optString("avatar_url"), j.optString("nickname"), j.optString("date"), j.optString("content"),
				j.optString("comment_num"), j.optString("from"), j.optString("publisher"));
		item.imgUrl = j.optString("img_url");
		item.width = j.optInt("width");
		item.height = j.optInt("height");
		org.json.JSONArray likers = j.optJSONArray("likers");
		for (int i = 0; likers != null && i < likers.length(); i++) {
			item.addLikeUser(parseFeedUser(likers.optJSONObject(i)));
		}
		org.json.JSONArray replies = j.optJSONArray("replies");
		for (int i = 0; replies != null && i < replies.length(); i++) {
			org.json.JSONObject r = replies.optJSONObject(i);
			NewThingsItem.ReplyItem reply = new NewThingsItem.ReplyItem();
			reply.id = r.optString("id");
			reply.content = r.optString("content");
			reply.sender = parseFeedUser(r.optJSONObject("sender"));
			reply.receiver = parseFeedUser(r.optJSONObject("receiver"));
			reply.buildRichContent();
			item.addReplyItem(reply);
		}
		return item;
	}

	private static UserInfo parseFeedUser(org.json.JSONObject j) {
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

	// ---- reader ----

	// ---- shelf ----
	/** 章节信息的缓存时间；不知道下一章（NextChapterId 为 "0"）的不缓存，以便取到新章节 */
	private static final long CHAPTER_CACHE_TIME = 1800000L;

	/** 章节信息 {"errCode":0,"data":{章节}}；失败返回 null */
	public static com.garrenor.yuexinba.ChapterItem getChapterInfo(String bookId, String chapterId) {
		return getChapterItem(com.garrenor.lib.UrlBuilder.makeGetChapterInfoUrl(bookId, chapterId));
	}

	public static boolean hasChapterInfoCache(String bookId, String chapterId) {
		String url = com.garrenor.lib.UrlBuilder.makeGetChapterInfoUrl(bookId, chapterId);
		return !"failed".equals(com.garrenor.lib.FsCache.hasValidCacheData(url, CHAPTER_CACHE_TIME));
	}

	/** 阅读进度 progress（百分数）所在的章节；失败返回 null */
	public static com.garrenor.yuexinba.ChapterItem getProChapterInfo(String bookId, String progress) {
		return getChapterItem(com.garrenor.lib.UrlBuilder.makeGetProChapterInfo(bookId, progress));
	}

	private static com.garrenor.yuexinba.ChapterItem getChapterItem(String url) {
		boolean[] isFromNet = new boolean[1];
		String result = com.garrenor.lib.HttpRequest.fetchFromUrl(url, 2, CHAPTER_CACHE_TIME, false, isFromNet);
		try {
			org.json.JSONObject obj = new org.json.JSONObject(result);
			if (obj.getInt("errCode") != 0) {
				return null;
			}
			com.garrenor.yuexinba.ChapterItem item = parseChapterItem(obj.getJSONObject("data"));
			if (isFromNet[0] && !"0".equals(item.getNextId())) {
				com.garrenor.lib.FsCache.getInstance().put(url, result);
			}
			return item;
		} catch (Exception e) {
			com.garrenor.lib.Mlog.e(TAG, "getChapterItem " + e);
			return null;
		}
	}

	/** 章节目录和章节信息里的一章 */
	public static com.garrenor.yuexinba.ChapterItem parseChapterItem(org.json.JSONObject o) throws org.json.JSONException {
		com.garrenor.yuexinba.ChapterItem item = new com.garrenor.yuexinba.ChapterItem();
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
		com.garrenor.lib.ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				com.garrenor.lib.HttpRequest.getResultForHttpGet(com.garrenor.lib.UrlBuilder.makeSaveHistoryUrl(bookid), 2, false);
			}
		});
	}

	/** 账号的阅读记录，最近读的在前：每条 bookid、name、author、time；失败返回 null */
	public static java.util.ArrayList<java.util.HashMap<String, String>> getReadHistory() {
		try {
			org.json.JSONObject obj = new org.json.JSONObject(
					com.garrenor.lib.HttpRequest.getResultForHttpGet(com.garrenor.lib.UrlBuilder.makeGetHistoryUrl(), 2));
			org.json.JSONArray data = obj.getJSONArray("data");
			java.util.ArrayList<java.util.HashMap<String, String>> list = new java.util.ArrayList<java.util.HashMap<String, String>>();
			for (int i = 0; i < data.length(); i++) {
				org.json.JSONObject o = data.getJSONObject(i);
				java.util.HashMap<String, String> map = new java.util.HashMap<String, String>();
				for (String key : new String[] { "bookid", "name", "author", "time" }) {
					map.put(key, o.getString(key));
				}
				list.add(map);
			}
			return list;
		} catch (Exception e) {
			com.garrenor.lib.Mlog.e(TAG, "getReadHistory " + e);
			return null;
		}
	}


	// ---- bookstore ----
	/** 取一页图书（"data" 数组），失败返回 null */
	public static java.util.ArrayList<com.garrenor.yuexinba.BookItem> getBookList(String url) {
		try {
			return parseBookList(getBookStoreJson(url).getJSONArray("data"));
		} catch (Exception e) {
			com.garrenor.lib.Mlog.e(TAG, "getBookList " + e);
			return null;
		}
	}

	/** 取书城接口的回复，errCode 非0或网络失败时抛出 */
	public static org.json.JSONObject getBookStoreJson(String url) throws Exception {
		String res = com.garrenor.lib.HttpRequest.getResultForHttpGet(url, 2);
		org.json.JSONObject obj = new org.json.JSONObject(res);
		if (obj.getInt("errCode") != 0) {
			throw new Exception("errCode " + obj.getInt("errCode"));
		}
		return obj;
	}

	public static java.util.ArrayList<com.garrenor.yuexinba.BookItem> parseBookList(org.json.JSONArray arr)
			throws org.json.JSONException {
		java.util.ArrayList<com.garrenor.yuexinba.BookItem> list = new java.util.ArrayList<com.garrenor.yuexinba.BookItem>();
		for (int i = 0; i < arr.length(); i++) {
			org.json.JSONObject o = arr.getJSONObject(i);
			list.add(new com.garrenor.yuexinba.BookItem(o.getString("id"), o.getString("cover_url"),
					o.getString("name"), o.getString("author"), o.getString("finish"),
					o.getString("brief"), o.getString("last_chapter")));
		}
		return list;
	}


	// ---- settings ----
	/** 版本检查：{"errCode","has_update":0|1,"feature","url"}；失败返回 null */
	public static AppUpdateItem sycUpdateCheck(boolean isAuto) {
		try {
			org.json.JSONObject obj = getBookStoreJson(com.garrenor.lib.Config.REQUEST_URL + "update_check.php?auto="
					+ (isAuto ? 1 : 0) + "&" + com.garrenor.lib.Config.cgifix);
			AppUpdateItem item = new AppUpdateItem();
			item.setHasUpdate(obj.optInt("has_update") == 1);
			item.setFeature(obj.optString("feature"));
			item.setDownloadUrl(obj.optString("url"));
			return item;
		} catch (Exception e) {
			com.garrenor.lib.Mlog.e(TAG, "sycUpdateCheck " + e);
			return null;
		}
	}

	// ---- start ----
	/** 发现页提示：{"errCode","maxId","new_things_tips","friend_tips"}；失败返回 null */
	public static FindItem getFindData(String account) {
		try {
			org.json.JSONObject obj = getBookStoreJson(com.garrenor.lib.Config.REQUEST_URL
					+ "get_find_data.php?account=" + account + "&" + com.garrenor.lib.Config.cgifix);
			FindItem item = new FindItem();
			item.setMaxId(obj.getInt("maxId"));
			item.setNewThingsTips(obj.optString("new_things_tips"));
			item.setFriendTips(obj.optString("friend_tips"));
			return item;
		} catch (Exception e) {
			com.garrenor.lib.Mlog.e(TAG, "getFindData " + e);
			return null;
		}
	}

	/** 闪屏图和格言：{"errCode","img_url","motto"}；没有或失败返回 null */
	public static FlashScreenItem sycGetFlashScreenData() {
		try {
			org.json.JSONObject obj = getBookStoreJson(com.garrenor.lib.Config.REQUEST_URL + "get_flash_screen.php?"
					+ com.garrenor.lib.Config.cgifix);
			FlashScreenItem item = new FlashScreenItem();
			item.setImgUrl(obj.getString("img_url"));
			item.setMotto(obj.optString("motto"));
			return item;
		} catch (Exception e) {
			com.garrenor.lib.Mlog.e(TAG, "sycGetFlashScreenData " + e);
			return null;
		}
	}
}
