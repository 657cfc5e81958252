/*
 * Holds one feed entry and builds its clickable display text. The constructor and setFrom turn a
 * source string that contains a bracketed book title into an HTML link span. formatLikerList turns
 * the liker list into nickname spans, and ReplyItem builds the same kind of text for each reply.
 * The like helpers keep likerList and its built text in step for the logged-in account, and the
 * Parcelable methods carry only the scalar fields.
 */
package com.garrenor.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import com.common.emoticon.EmoticonUtil;
import com.common.emoticon.HyperLinkUtils;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Utils;
import com.garrenor.ui.NickNameSpan;
import com.garrenor.yuexinba.SwitchPage;
import com.garrenor.yuexinba.YueApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: NewThingsItem.java
 * @Description: 新鲜事item实体类
 */
public class NewThingsItem implements Parcelable {
	/**
	 * Both fields are set only by setFrom. When the source holds a book title, the flag is true
	 * and spannedFrom gets the parsed link; otherwise the flag is false and spannedFrom keeps
	 * whatever it held before.
	 */
	public boolean isCommentFrom = false;
	public Spanned spannedFrom;
	private String id;
	private String account;
	private String avatar;
	private String avatar_url;
	private String nickname;
	private String date;
	private String publisher;
	private String content;
	private String comment_num;
	private String from;
	public List<UserInfo> likerList = null;
	/**
	 * Derived from likerList by formatLikerList and null when there are no likers, so rebuild it
	 * after any change to the list.
	 */
	public SpannableStringBuilder likeUserListBuilder;
	public ArrayList<ReplyItem> replyList;
	public String imgUrl;
	public int width;
	public int height;
	public static final Parcelable.Creator <NewThingsItem> CREATOR = new Parcelable.Creator <NewThingsItem>() {
		@Override
		public NewThingsItem[] newArray(int size) {
			return new NewThingsItem[size];
		}

		@Override
		public NewThingsItem createFromParcel(Parcel source) {
			return new NewThingsItem(source);
		}
	};

	public NewThingsItem() {
		super();
	}

	/**
	 * from goes through setFrom rather than a plain assignment so the book link is parsed here; a
	 * null from fails inside isCommentBook.
	 */
	public NewThingsItem(String id, String account, String avatar, String avatar_url, String nickname, String date,
			String content, String comment_num, String from, String publisher) {
		super();
		this.id = id;
		this.account = account;
		this.avatar = avatar;
		this.avatar_url = avatar_url;
		this.nickname = nickname;
		this.date = date;
		this.content = content;
		this.comment_num = comment_num;
		this.publisher = publisher;
		setFrom(from);
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getAvatar_url() {
		return avatar_url;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getComment_num() {
		return comment_num;
	}

	public void setComment_num(String comment_num) {
		this.comment_num = comment_num;
	}

	public String getFrom() {
		return from;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. from is assigned directly,
	 * so on a copy isCommentFrom and spannedFrom stay false and null until setFrom is called.
	 */
	public NewThingsItem(Parcel source) {
		id = source.readString();
		account = source.readString();
		avatar = source.readString();
		avatar_url = source.readString();
		nickname = source.readString();
		content = source.readString();
		from = source.readString();
		date = source.readString();
		publisher = source.readString();
		imgUrl = source.readString();
		width = source.readInt();
		height = source.readInt();
	}

	public void setFrom(String from) {
		if (isCommentBook(from)) {
			spannedFrom = Html.fromHtml(getHtmlCode(from));
			isCommentFrom = true;
		} else {
			isCommentFrom = false;
		}
		this.from = from;
	}

	private boolean isCommentBook(String from) {
		return from.indexOf("《") != -1 && from.indexOf("》") != -1;
	}

	/**
	 * Wraps the text between the first 《 and the first 》 in a custom-scheme book-detail link whose
	 * bookname value is that same text.
	 */
	private String getHtmlCode(String from) {
		int start = from.indexOf("《");
		int end = from.indexOf("》");
		String html = from;
		try {
			// For 评论了《三体》, start is 3 and end is 6, so the name is 三体 and the result is 评论了《, then
			// the link, then 》. If 》 comes before 《, substring throws and the input is returned
			// unchanged.
			String name = from.substring(start + 1, end);
			html = from.substring(0, start + 1) + "<a href=\"yue_book_detail://x.x.com/detail?type=2&bookname="
					+ name + "\">" + name + "</a>" + from.substring(end, from.length());
		} catch (Exception e) {
		}

		return html;

	}

	public String getPublisher() {

		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	/**
	 * Rebuilds likeUserListBuilder from scratch, joining nicknames with 、 and giving each name a
	 * NickNameSpan that opens that user's timeline. Null users and empty nicknames are skipped, so
	 * likers A, null, B give A、B. A list with only skipped entries leaves an empty builder, not
	 * null.
	 */
	public void formatLikerList() {
		if (likerList != null && likerList.size() > 0) {
			likeUserListBuilder = new SpannableStringBuilder();
		} else {
			likeUserListBuilder = null;
			return;
		}

		for (UserInfo userInfo : likerList) {
			if (userInfo != null && !TextUtils.isEmpty(userInfo.getNickname())) {
				// The separator is keyed on builder length, so it goes in only before the second
				// and later names and skipped entries add none.
				if (likeUserListBuilder.length() != 0) {
					likeUserListBuilder.append("、");
				}
				int start = likeUserListBuilder.length();
				likeUserListBuilder.append(userInfo.getNickname());
				likeUserListBuilder.setSpan(new NickNameSpan(userInfo, onNickNameCallBack), start,
						likeUserListBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * Default click handler for liker names: it works out an avatar flag from the URL, writes the
	 * flag back into the UserInfo, then opens that user's timeline on the current top activity.
	 */
	private NickNameSpan.OnNickNameSpanCallBack onNickNameCallBack = new NickNameSpan.OnNickNameSpanCallBack() {

		@Override
		public void onClick(UserInfo userInfo) {
           int avatar ;
			
			// Flag is 1 when the avatar URL is empty or does not start with http, otherwise 0;
			// ReplyItem repeats the same rule.
			if(TextUtils.isEmpty(userInfo.getAvatar_url())||!userInfo.getAvatar_url().startsWith("http")){
				userInfo.setAvatar("1");
				avatar=1;}else{
					userInfo.setAvatar("0");
					avatar=0;
				}
			
			
			SwitchPage.goPersonTimeLine(YueApplication.getTopActivity(), userInfo.getAccount(), userInfo.getNickname(),
					avatar, userInfo.getAvatar_url(), true);
		}
	};

	public void addLikeUser(UserInfo userInfo) {
		if (likerList == null) {
			likerList = new ArrayList <UserInfo>();
		}

		likerList.add(userInfo);
	}

	public void addReplyItem(ReplyItem item) {
		if (replyList == null) {
			replyList = new ArrayList <ReplyItem>();
		}

		replyList.add(item);
	}

	public boolean isLikeEmpty() {
		return Utils.isEmpty(likerList);
	}

	public boolean isReplyEmpty() {
		return Utils.isEmpty(replyList);
	}

	/**
	 * Scans for the current account and returns false when no account is stored or no liker was
	 * ever added.
	 */
	public boolean isLiked() {
		String account = AppUtils.getAccount();
		if (TextUtils.isEmpty(account) || likerList == null) {
			return false;
		}

		UserInfo info;
		for (int i = likerList.size() - 1; i >= 0; i--) {
			info = likerList.get(i);
			if (account.equals(info.getAccount())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Removes only the last entry matching the current account, then rebuilds the text; does
	 * nothing when no account is stored or nothing matches.
	 */
	public void removeLike() {
		String account = AppUtils.getAccount();
		if (TextUtils.isEmpty(account) || likerList == null) {
			return;
		}

		UserInfo info;
		for (int i = likerList.size() - 1; i >= 0; i--) {
			info = likerList.get(i);
			if (account.equals(info.getAccount())) {
				likerList.remove(i);
				formatLikerList();
				return;
			}
		}
	}

	/**
	 * Appends the current user, built from the stored account, nickname and avatar URL, then
	 * rebuilds the text. There is no duplicate check, so a second call adds the same account again
	 * and removeLike then removes one of the two.
	 */
	public void addLike() {
		if (!AppUtils.isLogined()) {
			return;
		}
		
		String account = AppUtils.getAccount();
		String nickname = AppUtils.getNickName();
		UserInfo info = new UserInfo();
		info.setAccount(account);
		info.setNickname(nickname);
		info.setAvatar_url(AppUtils.getAvatarUrl());
		if (TextUtils.isEmpty(account)) 
			return;
		

		addLikeUser(info);
		formatLikerList();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * This order is the format the Parcel constructor reads back; comment_num, the liker and reply
	 * lists and the built spans are not written.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(account);
		dest.writeString(avatar);
		dest.writeString(avatar_url);
		dest.writeString(nickname);
		dest.writeString(content);
		dest.writeString(from);
		dest.writeString(date);
		dest.writeString(publisher);
		dest.writeString(imgUrl);
		dest.writeInt(width);
		dest.writeInt(height);
	}

	public static class ReplyItem {
		public UserInfo sender;
		public UserInfo receiver;
		public String id;
		public String content;
		public SpannableStringBuilder richContent;
		public int state = 2;

		/**
		 * Produces sender回复receiver:content, with each name as a clickable NickNameSpan. Sender A,
		 * receiver B and content hi give A回复B:hi; with no receiver the result is A:hi. The content
		 * is turned into emoticon spans and then scanned for hyperlinks; if emoticon parsing
		 * returns null, the raw text is scanned instead.
		 */
		public void buildRichContent() {
			richContent = new SpannableStringBuilder();
			int start;
			if (sender != null && !TextUtils.isEmpty(sender.getNickname())) {
				start = richContent.length();
				richContent.append(sender.getNickname());
				richContent.setSpan(new NickNameSpan(sender, onNickNameSpanCallBack), start, richContent.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			if (receiver != null && !TextUtils.isEmpty(receiver.getNickname())) {
				richContent.append("回复");
				start = richContent.length();
				richContent.append(receiver.getNickname());
				richContent.setSpan(new NickNameSpan(receiver, onNickNameSpanCallBack), start, richContent.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			richContent.append(":");
			CharSequence cs = content;
			SpannableString span = EmoticonUtil.parseString2EmoticonSpannableString(
					YueApplication.getAppContext(), cs, 0, 0, 0.5f ,true);
			if (span != null) {
				cs = HyperLinkUtils.getherHyperLink(span);
			}else {
				cs = HyperLinkUtils.getherHyperLink(cs);
			}
			richContent.append(cs);

		}

		/**
		 * The spans read onNickNameCallBack at click time, so setOnNickNameCallBack takes effect
		 * whether it is called before or after buildRichContent.
		 */
		private NickNameSpan.OnNickNameSpanCallBack onNickNameSpanCallBack = new NickNameSpan.OnNickNameSpanCallBack() {

			@Override
			public void onClick(UserInfo userInfo) {
				// A registered callback takes over: both of its methods get the account and
				// nickname, and the default timeline navigation is skipped.
				if (onNickNameCallBack != null) {
					onNickNameCallBack.onClick(null, userInfo.getAccount(), userInfo.getNickname());
					onNickNameCallBack.onClickNickName(userInfo.getNickname(), userInfo.getAccount());
					return;
				}
				int avatar;
				if (TextUtils.isEmpty(userInfo.getAvatar_url()) || !userInfo.getAvatar_url().startsWith("http")) {
					userInfo.setAvatar("1");
					avatar = 1;
				} else {
					userInfo.setAvatar("0");
					avatar = 0;
				}

				SwitchPage.goPersonTimeLine(YueApplication.getTopActivity(), userInfo.getAccount(),
						userInfo.getNickname(), avatar, userInfo.getAvatar_url(), true);
			}
		};

		NickNameSpan.OnNickNameSpanCallBack onNickNameCallBack = null;

		public void setOnNickNameCallBack(NickNameSpan.OnNickNameSpanCallBack onNickNameCallBack) {
			this.onNickNameCallBack = onNickNameCallBack;
		}
	}
}
