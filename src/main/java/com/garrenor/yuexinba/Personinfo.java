/*
 * Shows a user's profile, first from the intent extras and then from the server. onCreate fills
 * user from the extras and draws it, then fetches full data on a pool thread and passes it to
 * handler, which replaces user and draws again.
 */
package com.garrenor.yuexinba;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrenor.data.DataManager;
import com.garrenor.data.UserInfo;
import com.garrenor.image.utils.ImageViewHelper;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.MyToast;
import com.garrenor.lib.ThreadPoolUtils;

/**
 * 个人资料页：头像、昵称、性别、签名、喜欢的作者和小说；可看 Ta 的新鲜事、发消息
 */
public class Personinfo extends SlideActivity {

	private static final String TAG = "Personinfo";
	private String account;
	private UserInfo user = new UserInfo();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 同时只留一个资料页
		YueApplication.finishPersonActivity();
		YueApplication.putPersoninfoActivity(YueApplication.createPersonInfoActivityId(), this);
		setContentView(R.layout.personinfo);
		initTitleBack();
		account = getIntent().getStringExtra("account");
		user.setAccount(account);
		user.setNickname(getIntent().getStringExtra("nickname"));
		String avatar = getIntent().getStringExtra("avatar");
		if (avatar != null) {
			// Avatar flag: a URL that isHttpUrl accepts is stored as 0, anything else as 1.
			user.setAvatar(AppUtils.isHttpUrl(avatar) ? "0" : "1");
			user.setAvatar_url(avatar);
		}
		show();
		// Chat is offered only when the caller asked for it and the profile is not the signed-in
		// account.
		boolean showChat = getIntent().getBooleanExtra("showChat", false) && !account.equals(AppUtils.getAccount());
		View send_btn = findViewById(R.id.send_mes_btn);
		send_btn.setVisibility(showChat ? View.VISIBLE : View.GONE);
		send_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SwitchPage.gotoChat(Personinfo.this, account, user.getNickname(), user.getAvatar_url());
			}
		});
		findViewById(R.id.layout_last_feed).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any avatar flag other than 0, including none, is passed as 1.
				SwitchPage.goPersonTimeLine(Personinfo.this, account, user.getNickname(),
						"0".equals(user.getAvatar()) ? 0 : 1, user.getAvatar_url(), false);
			}
		});
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				handler.obtainMessage(0, DataManager.getUserInfo(account)).sendToTarget();
			}
		});
	}

	/**
	 * Built with the activity on the main thread. A null result keeps the extras data and only
	 * shows a toast. Otherwise the server data replaces user entirely, unless the page is closing.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				MyToast.showToast(R.string.load_personinfo_failed, 1000);
			} else if (!isFinishing()) {
				user = (UserInfo) msg.obj;
				show();
			}
		}
	};

	private void show() {
		((TextView) findViewById(R.id.titlebar_tv)).setText(user.getNickname());
		((TextView) findViewById(R.id.nickname_tv)).setText(user.getNickname());
		// Without an avatar URL, the image keeps its layout default.
		if (user.getAvatar_url() != null) {
			ImageViewHelper.setAvatar(user.getAvatar(), findViewById(R.id.avatar_iv), user.getAvatar_url());
		}
		// 2 shows female and any other nonempty value male; an empty value leaves the field as it
		// is.
		if (!TextUtils.isEmpty(user.getSexy())) {
			((TextView) findViewById(R.id.sexy_tv)).setText("2".equals(user.getSexy()) ? R.string.female
					: R.string.male);
		}
		((TextView) findViewById(R.id.motto_content_tv)).setText(user.getMotto());
		((TextView) findViewById(R.id.favourit_author_content_tv)).setText(user.getFavAuthor());
		((TextView) findViewById(R.id.favourit_novel_content_tv)).setText(user.getFavNovel());
	}
}
