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
	private DomobAdView mAdview = null;
	private Context mContext = null;
	private FrameLayout.LayoutParams layoutParams,layoutParams2;

	private boolean b_click = false;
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
					addView(close_iv,layoutParams2);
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
							ClickAd();
						}
					});
					// Order matters: adwoview, then the new banner, then close_iv, so the close
					// button stays topmost.
					addView(adwoview,layoutParams);
					addView(tminiAdView,layoutParams);
					addView(close_iv,layoutParams2);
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
						
							ClickAd();
						}
						
					});
					adchinaView.start();
					addView(adwoview,layoutParams);
					addView(adchinaView,layoutParams);
					addView(close_iv,layoutParams2);
				}else if(which == 4){
					removeAllViews();
					mobiAdview = new MobiSageAdBanner(mContext, MyAdManager.getMobisageBannerID());
					mobiAdview.setAdRefreshInterval(4);
					mobiAdview.setMobiSageAdBannerListener(new MobiSageAdBannerListener() {
					@Override
					public void onMobiSageBannerShow(
							MobiSageAdBanner arg0) {
						showClose();
					}
					
					@Override
					public void onMobiSageBannerPopupWindow(
							MobiSageAdBanner arg0) {
						
					}
					
					@Override
					public void onMobiSageBannerHideWindow(
							MobiSageAdBanner arg0) {
					
					}
					
					@Override
					public void onMobiSageBannerError(
							MobiSageAdBanner arg0, String arg1) {
						hideClose();
					}
					
					@Override
					public void onMobiSageBannerClick(
							MobiSageAdBanner arg0) {
					
						ClickAd();
					}
				});
					addView(adwoview,layoutParams);
					addView(mobiAdview.getAdView(),layoutParams);
					addView(close_iv,layoutParams2);
				}else if(which == 8){
					removeAllViews();
					mAdview = new DomobAdView(mContext, MyAdManager.getDomoID(),
							"320x50"); 

					mAdview.setAdEventListener(new DomobAdEventListener() {

						@Override
						public void onDomobAdOverlayDismissed(DomobAdView arg0) {
							
						}

						@Override
						public void onDomobAdOverlayPresented(DomobAdView arg0) {
							close_iv.setVisibility(VISIBLE);
							mAdview.setVisibility(VISIBLE);
						}

						@Override
						public void onDomobAdReturned(DomobAdView arg0) {
							
						}

						@Override
						public void onDomobAdFailed(DomobAdView arg0, DomobAdManager.ErrorCode arg1) {
							mAdview.setVisibility(GONE);
						}

						@Override
						public void onDomobAdClicked(DomobAdView arg0) {
							ClickAd();
						}

						@Override
						public void onDomobLeaveApplication(DomobAdView arg0) {
						
						}

						@Override
						public Context onDomobAdRequiresCurrentContext() {
							return null;
						}

					});
					addView(adwoview,layoutParams);
					addView(mAdview,layoutParams);
					addView(close_iv,layoutParams2);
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
	private Handler handler_add = new Handler(){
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
			// b_click limits add_goldcion to one call per view instance, however many clicks
			// follow.
			if(!b_click){
				b_click = true;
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
         layoutParams2 = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
         // Close button is vertically centred at the right, 10 pixels from the edge.
         layoutParams2.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
         layoutParams2.rightMargin = 10;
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
        	 String Adwo_PID = MyAdManager.getAdwoID();
        	 adwoview = new MyAdwoView((Activity)mContext,Adwo_PID);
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
     				ClickAd();
     			}

     		});
        	 if(mobiAdview != null) addView(mobiAdview.getAdView(),layoutParams);
        	 addView(adwoview,layoutParams);
        	 addView(close_iv,layoutParams2);
         }catch (Exception e) {
		 }catch (Error e) {
		 }
        MyAdManager addm = MyAdManager.getInstance();
        addm.setAdResultListener(new MyAdManager.AdResultListener(){
			@Override
			public void onSuccess(String spacid,int which) {
				// Only results for this view's spaceid are acted on. spacid must be non-null, or
				// equals throws.
				if(spacid.equals(spaceid))
				{
					Bundle b = new Bundle();
					b.putInt("which", which);
					Message msg = new Message();
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}

			@Override
			public void onFailed(String spacid,int which) {
				if(spacid.equals(spaceid))
				{
					// fall back to adchina
					Bundle b = new Bundle();
					b.putInt("which", 3);
					Message msg = new Message();
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}
       });
        // Requested only after the listener is set, so the result cannot arrive unheard.
        addm.requestAdWhich(spaceid);
    }
    private void ClickAd(){
    	handler_add.sendEmptyMessage(0);
    }
    /**
     * Hides the close button until the next ad arrives and shows the view again. Only mAdview is
     * asked to refresh.
     */
    public void reset(){
    	if(mAdview != null){
    		mAdview.requestRefreshAd();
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
