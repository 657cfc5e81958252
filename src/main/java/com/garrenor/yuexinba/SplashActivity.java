/*
 * Launch screen that leads to Main along one of three paths. On the first launch of the current
 * version it waits 1.3 s. When SplashManager wants a cover, it shows the saved bitmap, an optional
 * motto and a skip button for up to 3.5 s, or waits 0.4 s if no bitmap is saved. Otherwise it
 * shows a SplashAD from the com.qq.e ads library when the remote flag allows. The started flag in
 * startHome makes the timers, the skip button and the ad callbacks open Main only once.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrenor.ad.GDTConstants;
import com.garrenor.data.SplashManager;
import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;

/**
 * 广点通开屏全屏广告
 * 
 */
public class SplashActivity extends Activity implements SplashADListener {

	private static final String TAG = "SplashActivity";

	private ImageView splashIv;

	private ViewGroup container;

	private SplashAD splashAD;
	/**
	 * Counts arrivals for next: it is set on resume or on ad dismissal and cleared on pause, and
	 * next opens Main only when it is already set.
	 */
	private boolean canJump = false;
	/**
	 * Guards startHome so Main is launched and this activity finished at most once, even when a
	 * delayed runnable fires after a skip tap.
	 */
	private boolean started = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		Handler handler = new Handler();
		// The check and its mark are done together, so only the first start of this version takes
		// the short path.
		if (SplashManager.isCurVerFirst()) {
			SplashManager.setCurVerLaunched();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					startHome();
				}
			}, 1300);
		} else {
			if (SplashManager.needSplashCover()) {
				splashIv = (ImageView) this.findViewById(R.id.splash_iv);
				Bitmap bitmap = SplashManager.getSplashBitmap();
				if (bitmap != null) {
					splashIv.setVisibility(View.VISIBLE);
					splashIv.setImageBitmap(bitmap);
					TextView tv = (TextView) this.findViewById(R.id.flash_tv);
					if (!TextUtils.isEmpty(AppUtils
							.getFlashScreenMottoContent())) {
						tv.setText(AppUtils.getFlashScreenMottoContent());
						tv.setVisibility(View.VISIBLE);
					}

					Button btnSkip = (Button) this.findViewById(R.id.skipBtn);
					btnSkip.setVisibility(View.VISIBLE);
					btnSkip.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							startHome();
						}
					});
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							startHome();
						}
					}, 3500);
					// URL and time are stored only when a cover was actually shown.
					SplashManager.setLastSplashUrl();
					SplashManager.setLastSplashTime(System.currentTimeMillis());
				} else {
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							startHome();
						}
					}, 400);
				}
			} else {
				// The default of 1 enables the ad when the config has no value.
				int enableAdLoad = AppConfig.getConfig("splash_ad_enable", 1);
				if (enableAdLoad == 1) {
					// 广点通开屏广告
					container = (ViewGroup) this
							.findViewById(R.id.splash_container);
					// The ad reports back through this class's listener methods; a dismissal or a
					// failed load ends in startHome.
					splashAD = new SplashAD(this, container,
							GDTConstants.getAppID(), GDTConstants.getSplashID(),
							this);
				} else {
					startHome();
				}
			}
		}
	}

	/**
	 * 广告加载回调
	 */
	@Override
	public void onADPresent() {
		// A shown ad resets the failure count and stamps the same last-splash time that the cover
		// path writes.
		SplashManager.resetFailTime();
		SplashManager.setLastSplashTime(System.currentTimeMillis());
		Log.i("SplashActivity", "SplashADPresent");
	}

	/**
	 * 广告点击回调
	 */
	@Override
	public void onADClicked() {
		Log.i("SplashActivity", "SplashADClicked");
	}

	/**
	 * 广告展示回调，展示结束
	 */
	@Override
	public void onADDismissed() {
		Log.i("SplashActivity", "SplashADDismissed");
		next();
	}

	/**
	 * 无广告回调
	 */
	@Override
	public void onNoAD(int status) {
		Log.i("SplashActivity", "LoadSplashADFail, eCode=" + status);
		// Each failed load is counted before moving on.
		SplashManager.increaseFailTime();
		startHome();
	}

	/**
	 * Example: the ad is dismissed while paused, so canJump is false and next only sets it;
	 * onResume then sees true, calls next, and opens Main. Dismissal while resumed opens Main at
	 * once.
	 */
	private void next() {
		if (canJump) {
			startHome();
		} else {
			canJump = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared so a dismissal that arrives while paused only arms next instead of leaving the
		// screen.
		canJump = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (canJump) {
			next();
		}
		canJump = true;
	}

	/**
	 * 开屏页禁用返回键
	 */
	@Override
	public void onBackPressed() {
	}

	private void startHome() {
		if (!started) {
			started = true;
			Intent intent = new Intent(this, Main.class);
			// CLEAR_TOP removes any activities above an existing Main instance.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			SplashActivity.this.overridePendingTransition(R.anim.fade,
					R.anim.hold);
			finish();
		}
	}
}
