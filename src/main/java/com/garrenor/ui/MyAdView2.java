package com.garrenor.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.domob.android.ads.DomobAdEventListener;
import cn.domob.android.ads.DomobAdManager;
import cn.domob.android.ads.DomobAdView;

import com.adchina.android.ads.AdManager;
import com.adchina.android.ads.api.AdBannerListener;
import com.adchina.android.ads.api.AdView;
import com.mobisage.android.MobiSageAdBanner;
import com.mobisage.android.MobiSageAdBannerListener;
import com.garrenor.ad.MyAdManager;
import com.garrenor.lib.Config;
import com.garrenor.yuexinba.R;

import java.util.Random;

/**
 * Banner host that stacks the chosen ad view over adwoview and keeps close_iv last, so it draws on
 * top at the right edge. Which banner is used comes from MyAdManager through the handler.
 */
public class MyAdView2 extends FrameLayout{
	
	private ImageView close_iv;
	private MyAdwoView adwoview = null;
	private AdView adchinaView = null;
	private MyTminiAdView tminiAdView = null;
	private MobiSageAdBanner mobiAdview = null;
	private DomobAdView domobView = null;
	private Context mContext = null;
	private FrameLayout.LayoutParams layoutParams,closeParams;

	private boolean clickRewarded = false;
	/**
	 * Built on the constructing thread's looper, so every view change below runs on that thread.
	 * The "which" code rides in the Bundle; a missing key reads as 0 and matches no branch.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int which = msg.getData().getInt("which");
			try {
				// 10 hides the whole view; 1 keeps adwoview; 2, 3, 4 and 8 clear the children and
				// rebuild with a new banner. Any other value changes nothing.
				if(which == 10){
					MyAdView2.this.setVisibility(View.GONE);
				}else if(which == 1){//adwo
					addView(adwoview,layoutParams);
					addView(close_iv,closeParams);
				}else if(which == 2){
					removeAllViews();
					Config.initTminiAdviewParam(mContext);
					tminiAdView = new MyTminiAdView((Activity)mContext);
					tminiAdView.setAdListener(new MyTminiAdView.TminiViewListener() {

						@Override
						public void onReceiveAd() {
							close_iv.setVisibility(VISIBLE);
							tminiAdView.setVisibility(VISIBLE);
						}

						@Override
						public void onFailedToReceiveAd() {
							tminiAdView.setVisibility(GONE);
						}

						@Override
						public void onClickAd() {
							clickAd();
						}
					});
					// Order matters: adwoview, then the new banner, then close_iv, so the close
					// button stays topmost.
					addView(adwoview,layoutParams);
					addView(tminiAdView,layoutParams);
					addView(close_iv,closeParams);
				}else if(which == 3){//adchina
					removeAllViews();
					MyAdView.initAdchina();
					adchinaView = new AdView((Activity)mContext,
							MyAdManager.getAdchinaBannerID(), true, false);
					AdManager.setEnableLbs(true);
					AdManager.setAnimation(true);
					AdManager.setCanHardWare(true);
					adchinaView.setAdRefreshTime(20);
					adchinaView.setAdBannerListener(new AdBannerListener(){

						@Override
						public void onReceiveAd(AdView view) {
							if(view!=null){
								view.setVisibility(View.VISIBLE);
							}
							close_iv.setVisibility(VISIBLE);
						}

						@Override
						public void onFailedToReceiveAd(AdView view) {
							close_iv.setVisibility(View.GONE);
						}

						@Override
						public void onClickBanner(AdView view) {
						
							clickAd();
						}
						
					});
					adchinaView.start();
					addView(adwoview,layoutParams);
					addView(adchinaView,layoutParams);
					addView(close_iv,closeParams);
				}else if(which == 4){
					removeAllViews();
					mobiAdview = new MobiSageAdBanner(mContext, MyAdManager.getMobisageBannerID());
					mobiAdview.setAdRefreshInterval(4);
					mobiAdview.setMobiSageAdBannerListener(new MobiSageAdBannerListener() {
					@Override
					public void onMobiSageBannerShow(
							MobiSageAdBanner banner) {
						showClose();
					}
					
					@Override
					public void onMobiSageBannerPopupWindow(
							MobiSageAdBanner banner) {
						
					}
					
					@Override
					public void onMobiSageBannerHideWindow(
							MobiSageAdBanner banner) {
					
					}
					
					@Override
					public void onMobiSageBannerError(
							MobiSageAdBanner banner, String error) {
						hideClose();
					}
					
					@Override
					public void onMobiSageBannerClick(
							MobiSageAdBanner banner) {
					
						clickAd();
					}
				});
					addView(adwoview,layoutParams);
					addView(mobiAdview.getAdView(),layoutParams);
					addView(close_iv,closeParams);
				}else if(which == 8){
					removeAllViews();
					domobView = new DomobAdView(mContext, MyAdManager.getDomoID(),
							"320x50"); 

					domobView.setAdEventListener(new DomobAdEventListener() {

						@Override
						public void onDomobAdOverlayDismissed(DomobAdView view) {
							
						}

						@Override
						public void onDomobAdOverlayPresented(DomobAdView view) {
							close_iv.setVisibility(VISIBLE);
							domobView.setVisibility(VISIBLE);
						}

						@Override
						public void onDomobAdReturned(DomobAdView view) {
							
						}

						@Override
						public void onDomobAdFailed(DomobAdView view, DomobAdManager.ErrorCode error) {
							domobView.setVisibility(GONE);
						}

						@Override
						public void onDomobAdClicked(DomobAdView view) {
							clickAd();
						}

						@Override
						public void onDomobLeaveApplication(DomobAdView view) {
						
						}

						@Override
						public Context onDomobAdRequiresCurrentContext() {
							return null;
						}

					});
					addView(adwoview,layoutParams);
					addView(domobView,layoutParams);
					addView(close_iv,closeParams);
				}
			} catch (Exception e) {
			}catch (Error e) {
			}
			
		}
	};
	/**
	 * Runs on the first ad click. It makes close_iv clickable even when the constructor left it
	 * disabled.
	 */
	private Handler rewardHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(close_iv != null){
				close_iv.setClickable(true);
				close_iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MyAdView2.this.setVisibility(View.GONE);
					}
				});
			}
			// clickRewarded limits add_goldcion to one call per view instance, however many clicks
			// follow.
			if(!clickRewarded){
				clickRewarded = true;
				Config.add_goldcion(mContext);
			}
		}
	};
	
    public MyAdView2(Context context, final String spaceid) {
        super(context);
        mContext = context;
        // Stays INVISIBLE, still taking its layout space, until an ad listener reports a received
        // ad.
        close_iv = new ImageView(context.getApplicationContext());
         close_iv.setBackgroundResource(R.drawable.ad_close);
         close_iv.setVisibility(View.INVISIBLE);
         layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
         closeParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
         // Close button is vertically centred at the right, 10 pixels from the edge.
         closeParams.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
         closeParams.rightMargin = 10;
         // in some cases the close button only becomes clickable after an ad was clicked
         int  rand = (new Random(System.currentTimeMillis()).nextInt(10));
         // nextInt(10) yields 0 to 9, so 2 values in 10 (a 20% chance) leave the close button
         // inert.
         if(rand == 3||rand == 6){
        	 close_iv.setClickable(false);
         }else{
        	 close_iv.setOnClickListener(new View.OnClickListener() {
     			@Override
     			public void onClick(View v) {
     				MyAdView2.this.setVisibility(View.GONE);
     			}
     		});
         }
         
         try{
        	 adwoview = new MyAdwoView((Activity)mContext,MyAdManager.getAdwoID());
        	 adwoview.setAdListener(new MyAdwoView.AdwoViewListener() {

     			@Override
     			public void onReceiveAd() {
     				close_iv.setVisibility(VISIBLE);
     				adwoview.setVisibility(VISIBLE);
     			}

     			@Override
     			public void onFailedToReceiveAd() {
     				adwoview.setVisibility(GONE);
     			}
     			@Override
     			public void onClickAd() {
     				clickAd();
     			}

     		});
        	 if(mobiAdview != null) addView(mobiAdview.getAdView(),layoutParams);
        	 addView(adwoview,layoutParams);
        	 addView(close_iv,closeParams);
         }catch (Exception e) {
		 }catch (Error e) {
		 }
        MyAdManager adManager = MyAdManager.getInstance();
        adManager.setAdResultListener(new MyAdManager.AdResultListener(){
			@Override
			public void onSuccess(String spaceId,int which) {
				// Only results for this view's spaceid are acted on. spaceId must be non-null, or
				// equals throws.
				if(spaceId.equals(spaceid))
				{
					Bundle data = new Bundle();
					data.putInt("which", which);
					Message msg = new Message();
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}

			@Override
			public void onFailed(String spaceId,int errorCode) {
				if(spaceId.equals(spaceid))
				{
					// fall back to adchina
					Bundle data = new Bundle();
					data.putInt("which", 3);
					Message msg = new Message();
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}
       });
        // Requested only after the listener is set, so the result cannot arrive unheard.
        adManager.requestAdWhich(spaceid);
    }
    private void clickAd(){
    	rewardHandler.sendEmptyMessage(0);
    }
    /**
     * Hides the close button until the next ad arrives and shows the view again. Only domobView is
     * asked to refresh.
     */
    public void reset(){
    	if(domobView != null){
    		domobView.requestRefreshAd();
    	}
    	if(close_iv != null){
    		close_iv.setVisibility(View.GONE);
    	}
    	this.setVisibility(View.VISIBLE);
    }
    /**
     * Only mobiAdview is released; nulling it makes a second call a no-op.
     */
    public void destroy(){
    	if(mobiAdview != null){
    		mobiAdview.destroyAdView();
    		mobiAdview = null;
    	}
    }
    /**
     * Posted to the handler so the visibility change runs on its thread, whatever thread the
     * banner callback uses.
     */
    private void showClose(){
    	handler.post(new Runnable() {
			public void run() {
				if(close_iv != null){
					close_iv.setVisibility(View.VISIBLE);
				}
			}
		});
    }
    private void hideClose(){
    	handler.post(new Runnable() {
			public void run() {
				if(close_iv != null){
					close_iv.setVisibility(View.GONE);
				}
			}
		});
    }
    
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if(adwoview != null){
    		adwoview.onTouchEvent(event);
    	}
    	if(adchinaView != null){
    		adchinaView.onTouchEvent(event);
    	}
        return super.onTouchEvent(event);
    }
    
}
