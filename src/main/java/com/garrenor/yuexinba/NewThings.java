/*
 * Screen hosting a NewThingsListView whose nickname, avatar and background follow the login state.
 * updateLoginState runs on the main thread through mHandler: it reinitialises the list data, sets
 * the nickname, then calls updateUserHeader. That method loads a bitmap on a pool thread, posts it
 * unblurred, then posts a box-blurred copy, which replaces it as the background. The login
 * listener is registered in onCreate. onDestroy unregisters it, destroys the list view and drops
 * pending handler posts.
 */
package com.garrenor.yuexinba;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.GaussianBlurUtil;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.yuexinba.login.LoginManager;

public class NewThings extends SlideActivity {
	private RelativeLayout layout_all_newthing = null;
	private NewThingsListView newThingsListView;
	private Handler mHandler;
	private ImageView mBackgroundImg;

	/**
	 * Login and logout both trigger the same refresh.
	 */
	private LoginManager.OnLoginStateChangeListster onListener=new LoginManager.OnLoginStateChangeListster(){

		@Override
		public void onLogin() {
			updateLoginState();
		}

		@Override
		public void onLogout() {
			updateLoginState();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去标题栏
		setContentView(R.layout.newthings);

		// Created on the main thread before updateLoginState is first called, so every post below
		// runs on the UI thread.
		mHandler=new Handler();
		mBackgroundImg = (ImageView) this.findViewById(R.id.backgroung_img);
		layout_all_newthing = (RelativeLayout) findViewById(R.id.layout_all_newthings);
		// initialization
		newThingsListView = new NewThingsListView(this);
		layout_all_newthing.addView(newThingsListView.getView());
		layout_all_newthing.setVisibility(View.VISIBLE);

		updateLoginState();

		// go to publish Thing Page
		Button publishBtn = (Button) findViewById(R.id.titlebar_btn_punlish);
		publishBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Publishing requires login; otherwise the login screen opens instead.
				if (AppUtils.isLogined()) {
					SwitchPage.goNewThingPublish(NewThings.this);
				} else {//go to login
					SwitchPage.goLoginActivity(NewThings.this);
				}
			}
		});

		initTitleBack();

		TextView titleTv = (TextView) findViewById(R.id.titlebar_tv);
		titleTv.setText(R.string.shubanewthing);

		LoginManager.getInstance().registerOnLoginStateChangeListster(onListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void updateLoginState(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Data is reinitialised before the nickname is set, on each login-state change.
				newThingsListView.initData();

				if(AppUtils.isLogined()){
					newThingsListView.setNickname(AppUtils.getNickName());
				}else{
					// Placeholder nickname shown when logged out.
					newThingsListView.setNickname("未登录");
				}
				updateUserHeader();
			}
		});
	}

	private void updateUserHeader(){
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap avatarBm = null;
				Bitmap bitmap = null;

				if(AppUtils.isLogined()){
					int avatar_type=AppUtils.getAvatarType();
					String avatar=AppUtils.getAvatarUrl();
					// Avatar type 1 means the avatar string is an index into Config.avatar_icon.
					// An out-of-range index, such as 7 with five icons or -1, falls back to 0. A
					// non-numeric string is caught and leaves avatarBm null, so nothing is posted
					// for it.
					if(avatar_type==1){
						try{
							int avatarID=Integer.parseInt(avatar);
							if(avatarID>=Config.avatar_icon.length||avatarID<0){
								avatarID=0;
							}
							avatarBm=ImageDownLoader.getInstance().loadImage(Config.avatar_icon[avatarID]);
						}catch(NumberFormatException e){

						}
					}else{
						// Any other type treats the avatar string as an image source, loaded
						// synchronously on this pool thread.
						avatarBm=ImageDownLoader.getInstance().sycLoadImage(avatar);
					}

					final Bitmap avatarBp = avatarBm;
					// Shows the sharp image first, because the blur below runs on this pool thread
					// after the post.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if(null != avatarBp) {
								mBackgroundImg.setBackgroundDrawable(new BitmapDrawable(avatarBp));
								newThingsListView.setAvatar(avatarBp);
							}
						}
					});

					bitmap = GaussianBlurUtil.BoxBlurFilter(avatarBm);
				}else{
					// Logged-out users get the configured new_thing_bg image when it is non-empty,
					// otherwise the bundled new_bg drawable.
					String new_thing_bg=AppConfig.getConfig("new_thing_bg","");
					if(!TextUtils.isEmpty(new_thing_bg)){
						avatarBm=ImageDownLoader.getInstance().sycLoadImage(new_thing_bg);
					}else{
						avatarBm=ImageDownLoader.getInstance().loadImage(R.drawable.new_bg);
					}

					final Bitmap avatarBp = avatarBm;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if(null != avatarBp) {
								mBackgroundImg.setBackgroundDrawable(new BitmapDrawable(avatarBp));
								newThingsListView.setAvatar(avatarBp);
							}
						}
					});

					bitmap = GaussianBlurUtil.BoxBlurFilter(avatarBm);
				}

				final Bitmap blurredBitmap = bitmap;
				// Posted after the unblurred image on the same handler, so it runs later and
				// replaces the background with the blurred version.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(null != blurredBitmap) {
							mBackgroundImg.setBackgroundDrawable(new BitmapDrawable(blurredBitmap));
						}
					}
				});
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = false;
		// Back finishes with a slide-right animation. Other keys return false without calling the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out); 
			retval = true;
		}
		return retval;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LoginManager.getInstance().unregisterOnLoginStateChangeListster(onListener);
		if(newThingsListView!=null)
			newThingsListView.destroy();
		// Removes runnables still queued on mHandler so they do not touch views after destruction.
		mHandler.removeCallbacksAndMessages(null);
	}
}
