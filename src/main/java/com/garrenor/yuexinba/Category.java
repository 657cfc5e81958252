/*
 * Shows one category's books in a two-page ViewPager driven by two tab buttons, with a title taken
 * from the launching Intent. onCreate reads the extras, wires the title-bar buttons, builds the
 * pager through initAdapter and then selects the left page. ShowLeft and ShowRight keep the button
 * highlight in step with the page. Button clicks move the pager, while page changes only update
 * the buttons.
 */
package com.garrenor.yuexinba;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrenor.ui.CategoryFragment;

import java.util.ArrayList;
import java.util.List;

public class Category extends SlideActivity {
	private Button btn_left;
	private Button btn_right;
	private ViewPager viewPager;
	/**
	 * Counts consecutive onPageScrolled reports at page 0 with zero offset, and any other report
	 * resets it.
	 */
	private int times;
	private String categoryId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		closeSlideBack();
		
		super.onCreate(savedInstanceState);
		// This must run before setContentView, because Android throws if a window feature is
		// requested after content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.category);
		Intent intent = getIntent();

		String title = intent.getStringExtra("title");
		// This is read before initAdapter, which hands the id to both fragments. A missing extra
		// gives null.
		categoryId = intent.getStringExtra("category");

		TextView title_tv = findViewById(R.id.title_tv);

		viewPager = findViewById(R.id.viewpager);

		title_tv.setText(title);

		btn_left = findViewById(R.id.left_button);
		btn_right = findViewById(R.id.right_button);

		btn_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowLeft(true);
			}
		});

		btn_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowRight(true);
			}
		});

		Button btn_search = findViewById(R.id.search_btn);
		btn_search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Category.this, BookSearch.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}
		});

		final Button btn_back = findViewById(R.id.titlebar_btn_back);

		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// overridePendingTransition is called right after finish so the exit uses the
				// push_right animations.
				finish();
				Category.this.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});

		LinearLayout layout_btn_back = findViewById(R.id.layout_btn_back);

		layout_btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Forwards taps on the wider layout to the back button so both run the same
				// finish-and-animate handler.
				btn_back.performClick();
			}
		});

		initAdapter();

		// This runs last because it needs the buttons found and the adapter set. It highlights the
		// left button and moves the pager to page 0.
		ShowLeft(true);
	}

	private void initAdapter() {

		final List<CategoryFragment> list = new ArrayList<CategoryFragment>();

		CategoryFragment newestFragment = new CategoryFragment();
		Bundle newestArgs = new Bundle();
		newestArgs.putString(CategoryFragment.CATEGORY_ID, categoryId);
		newestArgs.putInt(CategoryFragment.TYPE, CategoryFragment.TYPE_LAST);
		newestFragment.setArguments(newestArgs);

		CategoryFragment downloadsFragment = new CategoryFragment();
		Bundle downloadsArgs = new Bundle();
		downloadsArgs.putString(CategoryFragment.CATEGORY_ID, categoryId);
		downloadsArgs.putInt(CategoryFragment.TYPE, CategoryFragment.TYPE_DOWNLOAD);
		downloadsFragment.setArguments(downloadsArgs);

		// The add order fixes the page indexes: newest at 0 and downloads at 1, matching the
		// indexes used by ShowLeft and ShowRight.
		list.add(newestFragment);
		list.add(downloadsFragment);

		FragmentPagerAdapter adapter = new FragmentPagerAdapter(
				this.getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public Fragment getItem(int position) {
				return list.get(position);
			}
		};
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Passes false so only the button levels change, since the pager is already on
				// this page. Any position other than 0 selects the right button.
				if (position == 0)
					ShowLeft(false);
				else
					ShowRight(false);

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				// Four reports in a row of position 0, offset 0 and 0 pixels give times 1, 2, 3, 4
				// and call onBackPressed on the fourth. A report with any offset or another
				// position resets the count to 0.
				if (position == 0 && positionOffset <= 0 && positionOffsetPixels == 0) {
					times++;
					if (times >= 4) {// 在第一页连续右滑四次，关闭
						onBackPressed();
					}
				} else
					times = 0;

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private void ShowLeft(boolean change) {
		// The selected button's background gets level 1 and the other gets 0. change is true only
		// when the pager itself must move, as for button clicks and the first selection in
		// onCreate.
		btn_left.getBackground().setLevel(1);
		btn_right.getBackground().setLevel(0);
		if (change)
			viewPager.setCurrentItem(0, true);
	}

	private void ShowRight(boolean change) {
		btn_left.getBackground().setLevel(0);
		btn_right.getBackground().setLevel(1);
		if (change)
			viewPager.setCurrentItem(1, true);
	}
}
