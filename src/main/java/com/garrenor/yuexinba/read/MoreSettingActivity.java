/*
 * Provides the reader's "more settings" screen, covering line spacing, page-turn animation for
 * portrait and for landscape, landscape direction, volume-key page turning and how long the screen
 * stays on. Each group is a set of TextViews that act as radio buttons through their selected
 * state. A click deselects the sibling views, selects the tapped one and writes that option's code
 * into ReadSettingConfig. Line spacing, page style and keep-on changes also notify the static
 * onMoreSetListener, if one is set. At creation each group reads its current code and marks the
 * matching view; a code outside the listed ones leaves that group with nothing selected.
 */
package com.garrenor.yuexinba.read;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.SlideActivity;

public class MoreSettingActivity extends SlideActivity {

	/**
	 * Static, so it outlives any single instance of this screen; null means clicks still store the
	 * setting but notify nobody.
	 */
	public static OnMoreSetListener onMoreSetListener = null;

	/**
	 * The callbacks carry no value, so a receiver has to read the new setting itself.
	 */
	public interface OnMoreSetListener {
		void onScreenKeepOnChange();

		/**
		 * Fired by both the portrait and the landscape page-turn groups, so the receiver cannot
		 * tell from the call which orientation changed.
		 */
		void onPageStyleChange();

		void onLineSpaceChange();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is added, so this has to stay ahead of
		// setContentView or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_read_more_setting);
		final Button btn_back = findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				// Called right after finish so the slide-right animation replaces the default
				// close transition.
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		LinearLayout layout_btn_back = findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The wider layout area forwards its tap to the back button, so both share one
				// exit path and one animation.
				btn_back.performClick();
			}
		});
		// Each init method looks views up by id, so all of them must run after setContentView or
		// findViewById returns null and the first listener call throws.
		initLineSizeView();
		initLandscapePageView();
		initPortraitPageView();
		initLandscapeView();
		initKeyPageView();
		initKeepOnView();
	}

	/**
	 * 初始行间距设置
	 */
	private void initLineSizeView() {
		// Line-space codes: 0 is the smallest spacing, 1 the middle and 2 the largest, matching
		// the clicks below.
		final TextView lineSizeMax = findViewById(R.id.line_size_max);
		final TextView lineSizeMid = findViewById(R.id.line_size_mid);
		final TextView lineSizeMin = findViewById(R.id.line_size_min);
		lineSizeMax.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the siblings before selecting this view keeps exactly one option
				// highlighted after the tap.
				lineSizeMid.setSelected(false);
				lineSizeMin.setSelected(false);
				lineSizeMax.setSelected(true);
				ReadSettingConfig.setLineSpaceState(2);
				if (onMoreSetListener != null) {
					onMoreSetListener.onLineSpaceChange();
				}
			}
		});
		lineSizeMid.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lineSizeMid.setSelected(true);
				lineSizeMin.setSelected(false);
				lineSizeMax.setSelected(false);
				ReadSettingConfig.setLineSpaceState(1);
				if (onMoreSetListener != null) {
					onMoreSetListener.onLineSpaceChange();
				}

			}
		});
		lineSizeMin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lineSizeMid.setSelected(false);
				lineSizeMin.setSelected(true);
				lineSizeMax.setSelected(false);
				ReadSettingConfig.setLineSpaceState(0);
				if (onMoreSetListener != null) {
					onMoreSetListener.onLineSpaceChange();
				}
			}
		});
		// Restores the highlight from the stored code; for example, a stored 1 selects only the
		// middle option, while a value such as 5 selects none.
		if (ReadSettingConfig.getLineSpaceState() == 0) {
			lineSizeMin.setSelected(true);
		} else if (ReadSettingConfig.getLineSpaceState() == 1) {
			lineSizeMid.setSelected(true);
		} else if (ReadSettingConfig.getLineSpaceState() == 2) {
			lineSizeMax.setSelected(true);
		}
	}

	/**
	 * 初始竖屏翻页设置
	 */
	private void initPortraitPageView() {
		// Portrait page-turn codes run from 0 to 3 in the order these four views are declared.
		final TextView pageSmulti = findViewById(R.id.potrart_page_smulti);
		final TextView pageSimple = findViewById(R.id.potrart_page_simple);
		final TextView pageUpDown = findViewById(R.id.potrart_page_up_down);
		final TextView pageQuick = findViewById(R.id.potrart_page_quick);
		pageSmulti.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pageSimple.setSelected(false);
				pageUpDown.setSelected(false);
				pageQuick.setSelected(false);
				pageSmulti.setSelected(true);
				// Writes only the portrait setting; the landscape group further down keeps its own
				// code.
				ReadSettingConfig.setPortraitAnimationType(0);
				if (onMoreSetListener != null) {
					onMoreSetListener.onPageStyleChange();
				}
			}
		});
		pageSimple.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pageSimple.setSelected(true);
				pageUpDown.setSelected(false);
				pageQuick.setSelected(false);
				pageSmulti.setSelected(false);
				ReadSettingConfig.setPortraitAnimationType(1);
				if (onMoreSetListener != null) {
					onMoreSetListener.onPageStyleChange();
				}
				
			}
		});
		pageUpDown.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pageSimple.setSelected(false);
				pageUpDown.setSelected(true);
				pageQuick.setSelected(false);
				pageSmulti.setSelected(false);
				ReadSettingConfig.setPortraitAnimationType(2);
				if (onMoreSetListener != null) {
					onMoreSetListener.onPageStyleChange();
				}
			}
		});
		pageQuick.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pageSimple.setSelected(false);
				pageUpDown.setSelected(false);
				pageQuick.setSelected(true);
				pageSmulti.setSelected(false);
				ReadSettingConfig.setPortraitAnimationType(3);
				if (onMoreSetListener != null) {
					onMoreSetListener.onPageStyleChange();
				}
			}
		});
		// A code outside 0 to 3 leaves all four portrait options unselected.
		if (ReadSettingConfig.getPortraitAnimationType() == 0) {
			pageSmulti.setSelected(true);
		} else if (ReadSettingConfig.getPortraitAnimationType() == 1) {
			pageSimple.setSelected(true);
		} else if (ReadSettingConfig.getPortraitAnimationType() == 2) {
			pageUpDown.setSelected(true);
		} else if (ReadSettingConfig.getPortraitAnimationType() == 3) {
			pageQuick.setSelected(true);
		}
	}
	
	/**
	 * 初始化横屏翻页设置
	 */
	private void initLandscapePageView() {
		// Uses the same 0 to 3 codes as the portrait group but stores them under a separate
		// landscape setting.
		final TextView pageSmulti = findViewById(R.id.landscape_page_smulti);
		final TextView pageSimple = findViewById(R.id.landscape_page_simple);
		final TextView pageUpDown = findViewById(R.id.landscape_page_up_down);
		final TextView pageQuick = findViewById(R.id.landscape_page_quick);
		pageSmulti.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pageSimple.setSelected(false);
				pageUpDown.setSelected(false);
				pageQuick.setSelected(false);
				pageSmulti.setSelected(true);
				ReadSettingConfig.setLandscapeAnimationType(0);
				if (onMoreSetListener != null) {
					onMoreSetListener.onPageStyleChange();
				}
			}
		});
		pageSimple.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pageSimple.setSelected(true);
				pageUpDown.setSelected(false);
				pageQuick.setSelected(false);
				pageSmulti.setSelected(false);
				ReadSettingConfig.setLandscapeAnimationType(1);
				if (onMoreSetListener != null) {
					onMoreSetListener.onPageStyleChange();
				}
			}
		});
		pageUpDown.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pageSimple.setSelected(false);
				pageUpDown.setSelected(true);
				pageQuick.setSelected(false);
				pageSmulti.setSelected(false);
				ReadSettingConfig.setLandscapeAnimationType(2);
				if (onMoreSetListener != null) {
					onMoreSetListener.onPageStyleChange();
				}
			}
		});
		pageQuick.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pageSimple.setSelected(false);
				pageUpDown.setSelected(false);
				pageQuick.setSelected(true);
				pageSmulti.setSelected(false);
				ReadSettingConfig.setLandscapeAnimationType(3);
				if (onMoreSetListener != null) {
					onMoreSetListener.onPageStyleChange();
				}
			}
		});
		// A code outside 0 to 3 leaves all four landscape options unselected.
		if (ReadSettingConfig.getLandscapeAnimationType() == 0) {
			pageSmulti.setSelected(true);
		} else if (ReadSettingConfig.getLandscapeAnimationType() == 1) {
			pageSimple.setSelected(true);
		} else if (ReadSettingConfig.getLandscapeAnimationType() == 2) {
			pageUpDown.setSelected(true);
		} else if (ReadSettingConfig.getLandscapeAnimationType() == 3) {
			pageQuick.setSelected(true);
		}
	}
	
	/**
	 * 初始横屏方向设置
	 */
	private void initLandscapeView() {
		// Direction codes: 0 for normal landscape, 1 for reverse.
		final TextView landscapeNormal = findViewById(R.id.landscape_normal);
		final TextView landscapeReverse = findViewById(R.id.landscape_reverse);
		landscapeNormal.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				landscapeReverse.setSelected(false);
				landscapeNormal.setSelected(true);
				ReadSettingConfig.setLandscapeState(0);
				// The stored orientation is flipped only when it is currently reverse landscape;
				// for example, REVERSE_LANDSCAPE becomes LANDSCAPE, while a portrait orientation
				// is left unchanged.
				if (ReadSettingConfig.getOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
					ReadSettingConfig.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
		});
		landscapeReverse.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				landscapeNormal.setSelected(false);
				landscapeReverse.setSelected(true);
				ReadSettingConfig.setLandscapeState(1);
				// Mirror of the normal case: only a stored LANDSCAPE becomes REVERSE_LANDSCAPE.
				if (ReadSettingConfig.getOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					ReadSettingConfig.setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			}
		});
		// No listener fires for direction changes; the new value is seen only where the config is
		// read again.
		if (ReadSettingConfig.getLandscapeState() == 0) {
			landscapeNormal.setSelected(true);
		} else if (ReadSettingConfig.getLandscapeState() == 1) {
			landscapeReverse.setSelected(true);
		}
	}
	
	/**
	 * 初始按键翻页设置
	 */
	private void initKeyPageView() {
		final TextView keyPageOn = findViewById(R.id.key_page_on);
		final TextView keyPageOff = findViewById(R.id.key_page_off);
		keyPageOn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				keyPageOff.setSelected(false);
				keyPageOn.setSelected(true);
				// No callback fires here either, so the volume-key choice takes effect only where
				// ReadSettingConfig is read again.
				ReadSettingConfig.setVolumePageTurn(true);
			}
		});
		keyPageOff.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				keyPageOn.setSelected(false);
				keyPageOff.setSelected(true);
				ReadSettingConfig.setVolumePageTurn(false);
			}
		});
		if (ReadSettingConfig.getVolumePageTurn()) {
			keyPageOn.setSelected(true);
		} else {
			keyPageOff.setSelected(true);
		}
	}
	
	/**
	 * 保持屏幕常亮设置
	 */
	private void initKeepOnView() {
		// Keep-on options store minute counts of 1, 3, 5 and 10, plus -1 for the maximum option.
		final TextView minute1 = findViewById(R.id.keep_one_minute1);
		final TextView minute3 = findViewById(R.id.keep_one_minute3);
		final TextView minute5 = findViewById(R.id.keep_one_minute5);
		final TextView minute10 = findViewById(R.id.keep_one_minute10);
		final TextView minuteMax = findViewById(R.id.keep_one_minute_max);
		minute1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				minute1.setSelected(true);
				minute3.setSelected(false);
				minute5.setSelected(false);
				minute10.setSelected(false);
				minuteMax.setSelected(false);
				ReadSettingConfig.setScreenOnMinute(1);
				if (onMoreSetListener != null) {
					onMoreSetListener.onScreenKeepOnChange();
				}
			}
		});
		minute3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				minute1.setSelected(false);
				minute3.setSelected(true);
				minute5.setSelected(false);
				minute10.setSelected(false);
				minuteMax.setSelected(false);
				ReadSettingConfig.setScreenOnMinute(3);
				if (onMoreSetListener != null) {
					onMoreSetListener.onScreenKeepOnChange();
				}
			}
		});
		minute5.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				minute1.setSelected(false);
				minute3.setSelected(false);
				minute5.setSelected(true);
				minute10.setSelected(false);
				minuteMax.setSelected(false);
				ReadSettingConfig.setScreenOnMinute(5);
				if (onMoreSetListener != null) {
					onMoreSetListener.onScreenKeepOnChange();
				}
			}
		});
		minute10.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				minute1.setSelected(false);
				minute3.setSelected(false);
				minute5.setSelected(false);
				minute10.setSelected(true);
				minuteMax.setSelected(false);
				ReadSettingConfig.setScreenOnMinute(10);
				if (onMoreSetListener != null) {
					onMoreSetListener.onScreenKeepOnChange();
				}
			}
		});
		minuteMax.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				minute1.setSelected(false);
				minute3.setSelected(false);
				minute5.setSelected(false);
				minute10.setSelected(false);
				minuteMax.setSelected(true);
				// -1 marks the maximum option rather than a number of minutes.
				ReadSettingConfig.setScreenOnMinute(-1);
				if (onMoreSetListener != null) {
					onMoreSetListener.onScreenKeepOnChange();
				}
			}
		});
		// Any stored value other than 1, 3, 5, 10 or -1 leaves every keep-on option unselected.
		if (ReadSettingConfig.getScreenOnMinute() == 1) {
			minute1.setSelected(true);
		} else if (ReadSettingConfig.getScreenOnMinute() == 3) {
			minute3.setSelected(true);
		} else if (ReadSettingConfig.getScreenOnMinute() == 5) {
			minute5.setSelected(true);
		} else if (ReadSettingConfig.getScreenOnMinute() == 10) {
			minute10.setSelected(true);
		} else if (ReadSettingConfig.getScreenOnMinute() == -1) {
			minuteMax.setSelected(true);
		}
	}
	
}
