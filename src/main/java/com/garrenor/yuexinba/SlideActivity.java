/*
 * Base activity that wraps each subclass layout in a SlideOutFrameLayout so a slide gesture
 * finishes the activity with a right-push animation, the same exit used by the back key and the
 * title-bar back button. closeSlideBack and slideBackEnabled are read only inside setContentView,
 * so subclasses must set them before calling it.
 */
package com.garrenor.yuexinba;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garrenor.ui.SlideOutFrameLayout;

public class SlideActivity extends CommonActivity implements SlideOutFrameLayout.SlideBackObserver {
	private SlideOutFrameLayout mSlideLayout = null;
	View mCustmPanel;
	protected boolean slideBackEnabled = true;

	private boolean closeSlideBack = false;

	/**
	 * Final so subclasses cannot skip the wrapping.
	 */
	@Override
	public final void setContentView(int layoutResID) {

		// The subclass layout is inflated into the frame's ViewStub, so its views sit inside the
		// slide layout and findViewById still finds them.
		if (!closeSlideBack) {

			ViewGroup parent = (ViewGroup) LayoutInflater.from(this).inflate(
					R.layout.activity_frame_base_content, null);
			mSlideLayout = (SlideOutFrameLayout) parent
					.findViewById(R.id.frame_base_activity_content);

			ViewStub custmStub = (ViewStub) mSlideLayout
					.findViewById(R.id.customPanel);
			custmStub.setLayoutResource(layoutResID);
			// Keeps the root view inflated from the subclass layout.
			mCustmPanel = custmStub.inflate();

			if (slideBackEnabled) {
				mSlideLayout.enableSlideBack();
				mSlideLayout.setOnSlideBackListener(this);
			}

			super.setContentView(parent);
		} else {
			// With slide-back closed the layout is set directly and mSlideLayout stays null.
			super.setContentView(layoutResID);
		}
	}

	public void closeSlideBack() {
		this.closeSlideBack = true;
	}

	@Override
	public void onSlideBack() {
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	protected void initTitleBack() {
		final Button btn_back = (Button) findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SlideActivity.this.finish();
				SlideActivity.this.overridePendingTransition(
						R.anim.push_right_in, R.anim.push_right_out);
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

	@Override
	public void onBackPressed() {
		// Back takes the same finish-and-animate path as a slide.
		onSlideBack();
	}
}
