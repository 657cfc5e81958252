/*
 * Profile of one account, passed between screens as a Parcelable. Feed parsing fills only the four
 * identity fields; a full profile also sets sexy, motto and the two favourites, which stay null on
 * feed users. writeToParcel and CREATOR must handle the fields in the same order, so a new field
 * goes in at the same position in both.
 */
package com.garrenor.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户资料。avatar "1" 表示 avatar_url 为内置头像序号，"0" 表示 avatar_url 为图片地址；sexy "1" 男
 */
public class UserInfo implements Parcelable {

	private String account;
	private String nickname;
	private String avatar;
	private String avatar_url;
	private String sexy;
	private String motto;
	private String favAuthor;
	private String favNovel;

	public UserInfo() {
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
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

	public String getSexy() {
		return sexy;
	}

	public void setSexy(String sexy) {
		this.sexy = sexy;
	}

	public String getMotto() {
		return motto;
	}

	public void setMotto(String motto) {
		this.motto = motto;
	}

	public String getFavAuthor() {
		return favAuthor;
	}

	public void setFavAuthor(String favAuthor) {
		this.favAuthor = favAuthor;
	}

	public String getFavNovel() {
		return favNovel;
	}

	public void setFavNovel(String favNovel) {
		this.favNovel = favNovel;
	}

	@Override
	public int describeContents() {
		// No field holds a file descriptor, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A Parcel stores values by position, not by name, so this order must match
		// createFromParcel exactly.
		dest.writeString(account);
		dest.writeString(nickname);
		dest.writeString(avatar);
		dest.writeString(avatar_url);
		dest.writeString(sexy);
		dest.writeString(motto);
		dest.writeString(favAuthor);
		dest.writeString(favNovel);
	}

	public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
		@Override
		public UserInfo createFromParcel(Parcel in) {
			UserInfo u = new UserInfo();
			// Read back in the order writeToParcel wrote them; writeString and readString carry
			// null strings through unchanged.
			u.account = in.readString();
			u.nickname = in.readString();
			u.avatar = in.readString();
			u.avatar_url = in.readString();
			u.sexy = in.readString();
			u.motto = in.readString();
			u.favAuthor = in.readString();
			u.favNovel = in.readString();
			return u;
		}

		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};
}
