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

/**
 * Shows one native ad chosen by the "id" extra and finishes at once when the id is empty or no
 * loaded ad carries it.
 */
public class AppRmdActivity extends SlideActivity {
	private MobiSageAdNative nativeAd;

    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.recommend_app); 
        
        Intent intent = getIntent();
        String id = intent.getStringExtra("id");
        if (TextUtils.isEmpty(id)) {
			finish();
		}else {
			nativeAd = MobisageNativeAdManager.getInstance(this).getNativeAdById(id);
			if (nativeAd==null) {
				finish();
			}else {
		    	initTitleBar();
		    	// Only a value of 1 selects the second tips variant; every other value falls back
		    	// to 0.
		    	int sexy = AppUtils.getSexy(YueApplication.getAppContext());
		    	if (sexy==1) {
		    		initTipsView(1);
				}else {
					initTipsView(0);
				}
		    	float density =  getResources().getDisplayMetrics().density;
				HashMap<String, Object> hash = nativeAd.getContent();
				// title view
		       	ImageView logo_iv = (ImageView) findViewById(R.id.native_sample_item_lgo);
		       	String logo_url = (String) hash.get("logo");
		       	ImageDownLoader.loadImage(logo_url,logo_iv,0);
		       	// Screen width minus a 20dp margin, the same margin the ad manager uses for its ad
		       	// width.
		       	int width = AppUtils.getScreenWidth(this) - AppUtils.dip2px(this, 20);
		       	ImageView image_iv = (ImageView) findViewById(R.id.native_sample_item_image);
		       	android.view.ViewGroup.LayoutParams params = image_iv.getLayoutParams();
		       	ImageDownLoader.loadImage((String)hash.get("image"),image_iv,params,width,0,0,0);
		       	TextView titleTv = (TextView) findViewById(R.id.native_sample_item_title);
		       	String myTitle = (String) hash.get("title");
		       	titleTv.setText(myTitle);
		       	
		       	int zheng = -1;
		       	double beishu = -1;
		           // zheng keeps the whole stars and beishu the full value, e.g. "3.5" gives 3 and
		           // 3.5: three full stars plus one half star.
		           zheng=(int)Double.parseDouble(hash.get("star").toString());
		           beishu=Double.parseDouble(hash.get("star").toString());
		           
		           ImageView extIv = null;//半颗星
		           extIv = new ImageView(this);
		           // One 10dp-square LayoutParams is shared by every star view; at density 2 that
		           // is 20x20 px.
		           ViewGroup.LayoutParams lay = new ViewGroup.LayoutParams((int) (10*density), (int) (10*density));
		           extIv.setLayoutParams(lay);
		           extIv.setBackgroundResource(R.drawable.star_2);
		           	LinearLayout starLayout = (LinearLayout) findViewById(R.id.native_sample_item_stars);
		               for (int i = 0; i < zheng; i++) {
		           
		                   ImageView starIv = new ImageView(this);
		                   starIv.setLayoutParams(lay);
		                   starIv.setBackgroundResource(R.drawable.star);
		                   starLayout.addView(starIv);
		               }
		               
		               
		               // The half star is added only when the rating has a fractional part.
		               if (zheng!=beishu) {
		               	starLayout.addView(extIv);
						}
						
		               
		               // With no whole stars, empty stars fill the five slots, after the half star
		               // if one was added.
		               if (zheng==0) {//没有星
		               	ImageView imageViewList2[] = new ImageView[5];
		               	for (int i = 0; i < 5 - (zheng!=beishu ? 1 : 0); i++) {
		           
		                   imageViewList2[i] = new ImageView(this);

		                   imageViewList2[i].setLayoutParams(lay);
		                   imageViewList2[i].setBackgroundResource(R.drawable.star_none);
		                   starLayout.addView(imageViewList2[i]);
		               	}
		           
						}else {//没有的星
							// Pads with empty stars up to five icons, e.g. 3 stars adds two, 3.5
							// adds one after the half star; 5 adds none.
							if (zheng<5) {
								ImageView imageViewList2[] = new ImageView[5-zheng];
			              
		               	for (int i = 0; i < 5-zheng-(zheng!=beishu ? 1 : 0); i++) {
		           
		                   imageViewList2[i] = new ImageView(this);
		                   imageViewList2[i].setLayoutParams(lay);
		                   imageViewList2[i].setBackgroundResource(R.drawable.star_none);
		                   starLayout.addView(imageViewList2[i]);
		                   
		               }
							}
		           
					}
		           
		           TextView brief= (TextView) findViewById(R.id.native_sample_item_brief);	
		           String myType = (String) hash.get("desc");
		           brief.setText(myType);
		           
		           TextView people = (TextView) findViewById(R.id.native_sample_item_people);	
		           // "person" is cast to Integer.
		           people.setText("有"+(Integer) hash.get("person")+"人正在玩");
		           
		           
		           final Button download2 = (Button) findViewById(R.id.native_sample_item_downlaod_btn_bottom);
					// A missing "adStatus" shows the text for status 5.
					download2.setText(StringUtils.convertStatus(hash.get("adStatus")!=null?(Integer) hash.get("adStatus"):5));
					download2.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							nativeAd.handleClick();
							
						}
					});
					
					image_iv.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							nativeAd.handleClick();
						}
					});
					
					nativeAd.setMobiSageAdStatusListener(new MobiSageAdStatusListener() {
						@Override
						public void updateAdStatus(int id, int adStatus) {
							// The callback can report other ads, so the button changes only when
							// the id matches this ad's "id"; status 3 also calls
							// Config.add_goldcion.
							if ((Integer) hash.get("id")==id) {
								download2.setText(StringUtils.convertStatus(adStatus));
								if (adStatus==3) {
									Config.add_goldcion(YueApplication.getAppContext());
								}
							}
						}
					});
				
		           // Attached here and detached in onDestroy.
		           View view_conetnt = findViewById(R.id.layout_content);
		           nativeAd.attachToView((ViewGroup) view_conetnt);
			//end adview inflated
			}
		}
  } 
    
    /**
     * 0 picks the bage avatar and tip; any other value picks bamei.
     */
    private void initTipsView(int sexy){
    	RCImageView user_img_iv = (RCImageView) findViewById(R.id.chatting_avatar_iv);
		SmilesTextView contentTv = (SmilesTextView) findViewById(R.id.chatting_content_itv);
    	int status;int id;String tx_path;String content;
    	if (sexy==0) {
    		status = Config.bage_avatar;
    		tx_path = Config.bage_avatar_url;
    		content = AppConfig.getConfigTips("app_recommend_bage", R.string.app_recommend_bage);
		}else {
			status = Config.bamei_avatar;
			tx_path = Config.bamei_avatar_url;
			content = AppConfig.getConfigTips("app_recommend_bamei", R.string.app_recommend_bamei);
		}
    	
    	// Status 1 means tx_path is an index into Config.avatar_icon: out of range falls back to
    	// 0, and a non-numeric value leaves the avatar unset. Otherwise tx_path is loaded as an
    	// image URL.
    	if (status==1) {
    		try {
				id=Integer.parseInt(tx_path);
				if (id>=Config.avatar_icon.length||id<0) {
					id=0;
				}
				Bitmap bitmap=ImageDownLoader.getInstance().loadImage(Config.avatar_icon[id]);
				user_img_iv.setImageBitmap(bitmap);
			} catch (NumberFormatException e) {
			}
    		
		}else {
			ImageDownLoader.loadImage(tx_path, user_img_iv, 0);
		}
		
		contentTv.setMultiText(content);
    }

/**
 * Back closes with the slide-right animation; other keys return false without reaching the
 * superclass handler.
 */
public boolean onKeyDown(int keyCode, KeyEvent event) { 
    boolean ret=false; 
    switch (keyCode) { 
    case KeyEvent.KEYCODE_BACK:
    {  
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        ret=true; 
        break;  
    }  
    }  

	return ret;
}
	
	
    
    /**
     * The back button and its surrounding layout both close the screen; the layout just forwards
     * its click.
     */
    private void initTitleBar() {
		final Button btn_back = (Button) findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
		        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		LinearLayout layout_btn_back = (LinearLayout) findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}
		});
	}
	
	/**
	 * nativeAd stays null when onCreate finished early, so detach only when an ad was found.
	 */
	protected void onDestroy() {
		super.onDestroy();
	  if (nativeAd!=null) { 
		  nativeAd.detachFromView();
	  }
	}
	
	
}
