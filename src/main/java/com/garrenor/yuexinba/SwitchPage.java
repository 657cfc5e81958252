/*
 * Central launcher for every screen: each go or goto method packs its arguments into an Intent as
 * named extras and, apart from the reading-list and text-to-speech helpers, hands it to startPage.
 * startPage decides how to launch. With an activity it starts from that activity with a slide-in
 * transition. With a null activity it starts from the application context in a new task. A missing
 * target activity becomes a short toast rather than a crash. Intents built on
 * YueApplication.getAppContext() can be launched with a null activity; those built on activity
 * need a real one.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.garrenor.data.NewThingsItem;
import com.garrenor.data.UserInfo;
import com.garrenor.lib.MyToast;
import com.garrenor.yuexinba.MyWebView.FavouriteActivity;
import com.garrenor.yuexinba.MyWebView.WebFavourite;
import com.garrenor.yuexinba.circle.FeedDetailActivity;
import com.garrenor.yuexinba.circle.MsgListActivity;
import com.garrenor.yuexinba.circle.PersonTimeline;
import com.garrenor.yuexinba.read.MoreSettingActivity;
import com.garrenor.yuexinba.read.ReadChapterListActivity;

import java.io.File;

/**
 * 页面跳转：每个页面的入口都在这里
 */
public class SwitchPage {

	private static final String TAG = "SwitchPage";

	/** 应用内浏览器打开网页 */
	public static void gotoWebView(Activity activity, String url) {
		Intent intent = new Intent(YueApplication.getAppContext(), FavouriteActivity.class);
		intent.putExtra("url", url);
		startPage(activity, intent);
	}

	/** 网页收藏/历史列表；faId 为打开它的网页在 YueApplication 里的 id，0 表示不是从网页来 */
	public static void gotoWebFavourite(Activity activity, int faId) {
		Intent intent = new Intent(YueApplication.getAppContext(), WebFavourite.class);
		intent.putExtra("faId", faId);
		startPage(activity, intent);
	}

	/** 系统浏览器 */
	public static void goBrowser(Activity activity, String url) {
		// Any installed app that handles ACTION_VIEW for this URI may answer; when none does,
		// startPage shows the open-failed toast.
		startPage(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** 交给系统按文件类型打开 */
	public static void gotoSysFileManager(Activity activity, String path) {
		File file = new File(path);
		// The extension comes from the file name only: "Book.TXT" gives "TXT", which is
		// lower-cased to "txt" so the MIME lookup matches. A name without an extension gives an
		// empty string.
		String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// An unknown extension makes the lookup return null, so the wildcard type lets the system
		// offer every viewer instead of none.
		intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		startPage(activity, intent);
	}

	/** activity 为 null（没有打开的页面）时从应用启动 */
	public static void startPage(Activity activity, Intent intent) {
		try {
			if (activity == null) {
				// Android requires a new task when an activity is started from a non-Activity
				// context such as the application.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				YueApplication.getAppContext().startActivity(intent);
			} else {
				activity.startActivity(intent);
				// Must come after startActivity for this transition to apply to the page just
				// started.
				activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		} catch (ActivityNotFoundException e) {
			// Only ActivityNotFoundException is caught, so a missing handler app becomes a toast
			// instead of a crash.
			MyToast.showToast(R.string.open_failed, 1000);
		}
	}

	public static void goLoginActivity(Activity activity) {
		startPage(activity, new Intent(YueApplication.getAppContext(), Login.class));
	}

	/** showChat：页面上显示“发消息” */
	public static void gotoPersonInfo(Activity activity, UserInfo userInfo, boolean showChat) {
		// Passes avatar_url as the avatar, so the http-or-index rule of the full overload applies
		// to that field.
		gotoPersonInfo(activity, userInfo.getAccount(), userInfo.getNickname(), userInfo.getAvatar_url(), showChat);
	}

	public static void gotoPersonInfo(Activity activity, String account, String nickname, boolean showChat) {
		// No avatar is known here, so the avatar extra is null.
		gotoPersonInfo(activity, account, nickname, null, showChat);
	}

	/** avatar：以 http 开头为图片地址，否则为 Config.avatar_icon 的下标 */
	public static void gotoPersonInfo(Activity activity, String account, String nickname, String avatar,
			boolean showChat) {
		Intent intent = new Intent(YueApplication.getAppContext(), Personinfo.class);
		intent.putExtra("account", account);
		intent.putExtra("nickname", nickname);
		intent.putExtra("avatar", avatar);
		intent.putExtra("showChat", showChat);
		startPage(activity, intent);
	}

	public static void gotoNewThing(Activity activity) {
		// The intent is built on activity, so this needs a non-null activity even though startPage
		// itself accepts null.
		startPage(activity, new Intent(activity, NewThings.class));
	}

	public static void goNewThingPublish(Activity activity) {
		startPage(activity, new Intent(activity, NewThingsPublish.class));
	}

	/** avatar 为 1 时 avatarUrl 是 Config.avatar_icon 的下标，否则是图片地址 */
	public static void goPersonTimeLine(Activity activity, String account, String nickname, int avatar,
			String avatarUrl, boolean isAvatarClickable) {
		Intent intent = new Intent(activity, PersonTimeline.class);
		intent.putExtra("account", account);
		intent.putExtra("nickname", nickname);
		// An int extra, unlike the String avatar that gotoPersonInfo and gotoChat send, so
		// PersonTimeline must read it as an int.
		intent.putExtra("avatar", avatar);
		intent.putExtra("avatarUrl", avatarUrl);
		intent.putExtra("isAvatarClickable", isAvatarClickable);
		startPage(activity, intent);
	}

	/** sender 可为 null：有则默认回复此人 */
	public static void goFeedDetailActivity(Activity activity, NewThingsItem item, UserInfo sender) {
		Intent intent = new Intent(activity, FeedDetailActivity.class);
		intent.putExtra(FeedDetailActivity.DATA, item);
		intent.putExtra(FeedDetailActivity.SENDER, sender);
		startPage(activity, intent);
	}

	public static void goCircleMsgListActivity(Activity activity) {
		startPage(activity, new Intent(activity, MsgListActivity.class));
	}

	public static void goWriteComment(Activity activity, String bookId, String bookName) {
		Intent intent = new Intent(activity, WriteBookComment.class);
		intent.putExtra("bookid", bookId);
		intent.putExtra("name", bookName);
		startPage(activity, intent);
	}

	/** 阅读时的目录和书签 */
	public static void goReadChapterListActivity(Context context, String bookId, String filePath,
			String name, boolean needSave) {
		Intent intent = new Intent(context, ReadChapterListActivity.class);
		intent.putExtra(ReadChapterListActivity.BOOK_ID, bookId);
		intent.putExtra(ReadChapterListActivity.FILE_PATH, filePath);
		intent.putExtra(ReadChapterListActivity.BOOK_TITLE, name);
		intent.putExtra(ReadChapterListActivity.NEED_SAVE, needSave);
		// Started directly on context rather than through startPage, so any Context can open it
		// and no transition animation is applied.
		context.startActivity(intent);
	}

	/** 阅读的更多设置 */
	public static void goReadMoreSetActivity(Activity activity) {
		startPage(activity, new Intent(activity, MoreSettingActivity.class));
	}

	public static void gotoBookDetail(Activity activity, String bookid) {
		Intent intent = new Intent(activity, BookDetail.class);
		intent.putExtra("bookid", bookid);
		startPage(activity, intent);
	}

	public static void gotoShareBookList(Activity activity) {
		startPage(activity, new Intent(activity, ShareBookList.class));
	}

	/** avatar：以 http 开头为图片地址，否则为 Config.avatar_icon 的下标 */
	public static void gotoChat(Activity activity, String account, String nickname, String avatar) {
		Intent intent = new Intent(YueApplication.getAppContext(), ChattingActivity.class);
		intent.putExtra("account", account);
		intent.putExtra("nickname", nickname);
		intent.putExtra("avatar", avatar);
		startPage(activity, intent);
	}

	public static void gotoOnLineFriend(Activity activity) {
		startPage(activity, new Intent(YueApplication.getAppContext(), OnLineFriend.class));
	}

	/** 系统的文字转语音设置 */
	public static void goTingshuSetting(Activity activity) {
		// Called straight on activity with the system TTS settings action, so activity must not be
		// null and no transition is applied.
		activity.startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
	}

}
