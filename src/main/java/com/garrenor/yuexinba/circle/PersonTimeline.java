/*
 * Shows one person's timeline screen: it reads the account, nickname and avatar details from the
 * launching intent, embeds a CirclePersonView, and then loads that view's data and the avatar. The
 * avatar bitmap is fetched on a worker pool and posted back through mHandler, first as the header
 * image and background, then replaced by a blurred copy. A static lastId keeps the previous
 * screen's account, which decides how earlier timeline screens are trimmed; each instance
 * registers under a fresh id and unregisters in onDestroy.
 */
package com.garrenor.yuexinba.circle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.Config;
import com.garrenor.lib.GaussianBlurUtil;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.SlideActivity;
import com.garrenor.yuexinba.YueApplication;

public class PersonTimeline extends SlideActivity {
	// 新鲜事回复里点昵称时（NewThingsBaseAdapter）用的键
	public static final String KEY_ACCOUNT = "account", KEY_NICKNAME = "nickname",
			KEY_IS_FRIEND_TIME_LINE = "isAvatarClickable";

	private CirclePersonView circlePersonView;
	private ImageView mBackgroundImg;
	private Handler mHandler;
	private int activityId;
	private RelativeLayout layout_all_newthing = null;
	private String account = null,nickname,avatarUrl;
	private boolean isAvatarClickable = false;
	private int avatar;
	/**
	 * Static, so it is shared by every instance; it holds the account of the most recently created
	 * screen and starts as null.
	 */
	private static String lastId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题
		setContentView(R.layout.newthings);
		// Must run before the CirclePersonView is built, because its constructor takes account.
		parseIntent();

		mHandler = new Handler();
		mBackgroundImg = (ImageView) findViewById(R.id.backgroung_img);
		layout_all_newthing = (RelativeLayout) findViewById(R.id.layout_all_newthings);
		circlePersonView = new CirclePersonView(this, account);
		layout_all_newthing.addView(circlePersonView.getView());
		layout_all_newthing.setVisibility(View.VISIBLE);
		// The handler belongs to the main thread, so this runnable runs after onCreate returns,
		// which means setNickname below is applied before initData.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				circlePersonView.initData();
				updateUserHeader();
			}
		});
		
		circlePersonView.setNickname(nickname, avatar, avatarUrl, isAvatarClickable);
		((TextView) findViewById(R.id.titlebar_tv))
				.setText(R.string.person_new_thing);
		findViewById(R.id.titlebar_btn_punlish).setVisibility(View.GONE);
		initTitleBack();
		
		// A null account always takes the else branch, which calls finishTimelineActivity with 2.
		if(account!=null&&account.equals(lastId)){
			YueApplication.removeLastTimelineActivity();
		}else
			YueApplication.finishTimelineActivity(2);
		
		lastId = account;
		activityId = YueApplication.createTimelineActivityId();
		YueApplication.putTimelingActivity(activityId, this);
	}
	
	private void parseIntent(){
		Intent intent = getIntent();
		account = intent.getStringExtra("account");
		nickname = intent.getStringExtra("nickname");
		avatar = intent.getIntExtra("avatar", 0);
		avatarUrl = intent.getStringExtra("avatarUrl");
		isAvatarClickable = intent.getBooleanExtra("isAvatarClickable", false);
	}

	private void updateUserHeader() {
		ThreadPoolUtils.execute(new Runnable() {
			public void run() {
				Bitmap avatarBm=null;
				// When avatar is 1, avatarUrl holds an index into Config.avatar_icon. For example,
				// "3" loads icon 3, "-1" or an out-of-range value falls back to icon 0, and
				// non-numeric text is caught, leaving avatarBm null.
				if(avatar == 1){
					try{
						int avatarID = Integer.parseInt(avatarUrl);
						if(avatarID>=Config.avatar_icon.length||avatarID<0)avatarID = 0;
						avatarBm=ImageDownLoader.getInstance().loadImage(Config.avatar_icon[avatarID]);
					}catch(NumberFormatException e){}
				}else
					avatarBm=ImageDownLoader.getInstance().sycLoadImage(avatarUrl);
				final Bitmap avatarBp=avatarBm;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Both posts skip the update when there is no bitmap, so the existing
						// background is kept.
						if(avatarBp!=null){
							mBackgroundImg.setBackgroundDrawable(new BitmapDrawable(avatarBp));
							circlePersonView.setAvatar(avatarBp);
						}
					}
				});
				// The blur runs on the worker thread after the sharp image was queued, so the
				// sharp image shows first and is then replaced.
				final Bitmap blurredBitmap= GaussianBlurUtil.BoxBlurFilter(avatarBm);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if(blurredBitmap!=null)
							mBackgroundImg.setBackgroundDrawable(new BitmapDrawable(blurredBitmap));
					}
				});
			};
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Other keys return false, leaving them to default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			handled = true;
		}
		return handled;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		YueApplication.removeTimelineActivity(activityId);
	}

}
