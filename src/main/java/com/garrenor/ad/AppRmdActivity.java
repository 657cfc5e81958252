/*
 * Shows one native ad, looked up by the "id" intent extra through MobisageNativeAdManager, as a
 * full-screen page with a chat-style tip, logo, image, title, star rating, description, player
 * count and a download button. onCreate finishes at once when the extra is empty or no loaded ad
 * matches it. Otherwise it fills the views from the ad's content map, routes clicks on the image
 * and the button to the ad, and attaches the ad to the content layout, which onDestroy detaches.
 * The back key, the title-bar button and the layout around that button all close the page with the
 * same slide-out animation.
 */
package com.garrenor.ad;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobisage.android.MobiSageAdNative;
import com.mobisage.android.MobiSageAdStatusListener;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.ui.RCImageView;
import com.garrenor.ui.SmilesTextView;
import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.SlideActivity;
import com.garrenor.yuexinba.YueApplication;

import java.util.HashMap;

public class AppRmdActivity extends SlideActivity {
	/**
	 * Set only when onCreate finds a matching ad; it stays null when the page finishes early,
	 * which is why onDestroy checks it.
	 */
	private MobiSageAdNative nativeAd;

    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.recommend_app); 
        
        Intent intent = getIntent();
        String id = intent.getStringExtra("id");
        // The nested else branches keep the rest of setup from running after finish(), since
        // finish() does not return from onCreate.
        if (TextUtils.isEmpty(id)) {
			finish();
		}else {
			nativeAd = MobisageNativeAdManager.getInstance(this).getNativeAdById(id);
			if (nativeAd==null) {
				finish();
			}else {
		    	initTitleBar();
		    	// A value of 1 selects tip variant 1; any other value falls back to variant 0.
		    	int sexy = AppUtils.getSexy(YueApplication.getAppContext());
		    	if (sexy==1) {
		    		initTipsView(1);
				}else {
					initTipsView(0);
				}
		    	float density =  getResources().getDisplayMetrics().density;
				HashMap<String, Object> hash = nativeAd.getContent();
				// title view
		       	ImageView logo_iv = findViewById(R.id.native_sample_item_lgo);
		       	ImageDownLoader.loadImage((String) hash.get("logo"),logo_iv,0);
		       	// The target image width is the screen width minus what AppUtils.dip2px returns
		       	// for 20 dp; for example, 1080 px minus 60 px gives 1020 px.
		       	int width = AppUtils.getScreenWidth(this) - AppUtils.dip2px(this, 20);
		       	ImageView image_iv = findViewById(R.id.native_sample_item_image);
		       	ViewGroup.LayoutParams params = image_iv.getLayoutParams();
		       	ImageDownLoader.loadImage((String)hash.get("image"),image_iv,params,width,0,0,0);
		       	TextView titleTv = findViewById(R.id.native_sample_item_title);
		       	titleTv.setText((String) hash.get("title"));
		       	
		       	int wholeStars = -1;
		       	double starValue = -1;
		           // wholeStars keeps the whole stars and starValue the full value, e.g. "3.5" gives 3 and
		           // 3.5: three full stars plus one half star.
		           wholeStars=(int)Double.parseDouble(hash.get("star").toString());
		           starValue=Double.parseDouble(hash.get("star").toString());
		           
		           // This view is built up front but is added only when the rating has a
		           // fractional part.
		           ImageView halfStarIv = new ImageView(this);//半颗星
		           // Every star is a 10 dp square, and this one params object is shared by all the
		           // star views.
		           ViewGroup.LayoutParams starParams = new ViewGroup.LayoutParams((int) (10*density), (int) (10*density));
		           halfStarIv.setLayoutParams(starParams);
		           halfStarIv.setBackgroundResource(R.drawable.star_2);
		           	LinearLayout starLayout = findViewById(R.id.native_sample_item_stars);
		               for (int i = 0; i < wholeStars; i++) {
		           
		                   ImageView starIv = new ImageView(this);
		                   starIv.setLayoutParams(starParams);
		                   starIv.setBackgroundResource(R.drawable.star);
		                   starLayout.addView(starIv);
		               }
		               
		               
		               // Any fractional part produces one half star, so 3.2 shows one just as 3.5
		               // does.
		               if (wholeStars!=starValue) {
		               	starLayout.addView(halfStarIv);
						}
						
		               
		               // With no whole stars, empty stars fill the five slots, after the half star
		               // if one was added.
		               if (wholeStars==0) {//没有星
		               	ImageView emptyStars[] = new ImageView[5];
		               	for (int i = 0; i < 5 - (wholeStars!=starValue ? 1 : 0); i++) {
		           
		                   emptyStars[i] = new ImageView(this);

		                   emptyStars[i].setLayoutParams(starParams);
		                   emptyStars[i].setBackgroundResource(R.drawable.star_none);
		                   starLayout.addView(emptyStars[i]);
		               	}
		           
						}else {//没有的星
							// Pads with empty stars up to five icons, e.g. 3 stars adds two, 3.5
							// adds one after the half star; 5 adds none.
							if (wholeStars<5) {
								ImageView emptyStars[] = new ImageView[5-wholeStars];
			              
		               	for (int i = 0; i < 5-wholeStars-(wholeStars!=starValue ? 1 : 0); i++) {
		           
		                   emptyStars[i] = new ImageView(this);
		                   emptyStars[i].setLayoutParams(starParams);
		                   emptyStars[i].setBackgroundResource(R.drawable.star_none);
		                   starLayout.addView(emptyStars[i]);
		                   
		               }
							}
		           
					}
		           
		           TextView brief= findViewById(R.id.native_sample_item_brief);	
		           brief.setText((String) hash.get("desc"));
		           
		           TextView people = findViewById(R.id.native_sample_item_people);	
		           // "person" is cast to Integer; a missing entry is printed as the text "null".
		           people.setText("有"+(Integer) hash.get("person")+"人正在玩");
		           
		           
		           final Button downloadBtn = findViewById(R.id.native_sample_item_downlaod_btn_bottom);
					// With no "adStatus" entry the label uses status 5; StringUtils.convertStatus
					// turns the status code into the button text.
					downloadBtn.setText(StringUtils.convertStatus(hash.get("adStatus")!=null?(Integer) hash.get("adStatus"):5));
					downloadBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The button and the image both hand the click to the ad, so either
							// one starts the same ad action.
							nativeAd.handleClick();
							
						}
					});
					
					image_iv.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							nativeAd.handleClick();
						}
					});
					
					// Updates are matched against this ad's "id", so only events for the shown ad
					// change the button; status 3 also calls Config.add_goldcion.
					nativeAd.setMobiSageAdStatusListener(new MobiSageAdStatusListener() {
						@Override
						public void updateAdStatus(int id, int adStatus) {
							if ((Integer) hash.get("id")==id) {
								downloadBtn.setText(StringUtils.convertStatus(adStatus));
								if (adStatus==3) {
									Config.add_goldcion(YueApplication.getAppContext());
								}
							}
						}
					});
				
		           View contentView = findViewById(R.id.layout_content);
		           // The ad is attached only after all views are filled; onDestroy undoes this.
		           nativeAd.attachToView((ViewGroup) contentView);
			//end adview inflated
			}
		}
  } 
    
    /**
     * Fills the chat-style tip. A sexy value of 0 takes the bage avatar settings and tip text, and
     * any other value takes the bamei ones; each text comes from AppConfig.getConfigTips, given a
     * config key and a string resource.
     */
    private void initTipsView(int sexy){
    	RCImageView avatarIv = findViewById(R.id.chatting_avatar_iv);
		SmilesTextView contentTv = findViewById(R.id.chatting_content_itv);
    	int avatarType;int iconIndex;String avatarPath;String content;
    	if (sexy==0) {
    		avatarType = Config.bage_avatar;
    		avatarPath = Config.bage_avatar_url;
    		content = AppConfig.getConfigTips("app_recommend_bage", R.string.app_recommend_bage);
		}else {
			avatarType = Config.bamei_avatar;
			avatarPath = Config.bamei_avatar_url;
			content = AppConfig.getConfigTips("app_recommend_bamei", R.string.app_recommend_bamei);
		}
    	
    	// avatarType 1 means avatarPath is an index into Config.avatar_icon: out of range falls back to
    	// 0, and a non-numeric value leaves the avatar unset. Otherwise avatarPath is loaded as an
    	// image URL.
    	if (avatarType==1) {
    		try {
				iconIndex=Integer.parseInt(avatarPath);
				if (iconIndex>=Config.avatar_icon.length||iconIndex<0) {
					iconIndex=0;
				}
				Bitmap bitmap=ImageDownLoader.getInstance().loadImage(Config.avatar_icon[iconIndex]);
				avatarIv.setImageBitmap(bitmap);
			} catch (NumberFormatException e) {
			}
    		
		}else {
			ImageDownLoader.loadImage(avatarPath, avatarIv, 0);
		}
		
		contentTv.setMultiText(content);
    }

/**
 * Only the back key is consumed, and it closes the page with the slide animation; any other key
 * returns false without reaching the superclass handler.
 */
public boolean onKeyDown(int keyCode, KeyEvent event) { 
    boolean handled=false; 
    switch (keyCode) { 
    case KeyEvent.KEYCODE_BACK:
    {  
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        handled=true; 
        break;  
    }  
    }  

	return handled;
}
	
	
    
    /**
     * Wires the back button and the wider layout around it; the layout forwards its clicks through
     * performClick, so both share one close path.
     */
    private void initTitleBar() {
		final Button btn_back = findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
		        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		LinearLayout layout_btn_back = findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}
		});
	}
	
	/**
	 * Detaches the ad only when onCreate found one, since an early finish leaves nativeAd null.
	 */
	protected void onDestroy() {
		super.onDestroy();
	  if (nativeAd!=null) { 
		  nativeAd.detachFromView();
	  }
	}
	
	
}
