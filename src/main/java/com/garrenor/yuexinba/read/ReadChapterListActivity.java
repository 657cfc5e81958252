/*
 * Shows a book's chapter list and its bookmarks as the two pages of a ViewPager, with two title
 * buttons switching between them. Intent extras supply the book id, file path, title and need_save
 * flag. The chapter page is a ChapterSQFragment when AppUtils.isSqBookId accepts the id, and
 * otherwise a ChapterSearchFragment that also receives the path and flag. Picking a chapter or a
 * bookmark calls onBackPressed and then passes the item to the static onChapterMarkListener.
 * Swiping further left while resting on the first page also closes the screen.
 */
package com.garrenor.yuexinba.read;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrenor.lib.AppUtils;
import com.garrenor.yuexinba.BookChapterItem;
import com.garrenor.yuexinba.BookMarkItem;
import com.garrenor.yuexinba.ChapterItem;
import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.SlideActivity;
import com.garrenor.yuexinba.read.BookMarkFragment.OnMarkSelectListener;
import com.garrenor.yuexinba.read.ChapterSQFragment.OnSQChapterSelectListener;
import com.garrenor.yuexinba.read.ChapterSearchFragment.OnChapterSelectListener;

import java.util.ArrayList;
import java.util.List;

public class ReadChapterListActivity extends SlideActivity {

	private ViewPager viewPager;
	private Button btn_left;
	private Button btn_right;
	private String bookId;
	private String filePath;
	private String title;
	/**
	 * Stays true when the intent carries no need_save extra.
	 */
	private boolean needSave = true;
	
	public static final String BOOK_ID = "book_id";
	public static final String FILE_PATH = "file_path";
	public static final String BOOK_TITLE = "book_title";
	public static final String NEED_SAVE = "need_save";
	/**
	 * Counts consecutive scroll callbacks that report the pager resting on page 0 with no offset.
	 */
	private int restingScrolls;
	/**
	 * Static; it is set to null after a chapter pick, so a later chapter pick reaches nobody
	 * unless it is set again.
	 */
	public static OnChapterMarkListener onChapterMarkListener;
	
	public interface OnChapterMarkListener {
		/**
		 * Overloads: ChapterItem comes from the ChapterSQFragment path, BookChapterItem from the
		 * ChapterSearchFragment path.
		 */
		void onChapterSelect(ChapterItem item);

		void onChapterSelect(BookChapterItem item);

		void onMarkSelect(BookMarkItem item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		closeSlideBack();
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.read_chapter_list);
		Intent intent = getIntent();
		bookId = intent.getStringExtra(BOOK_ID);
		filePath = intent.getStringExtra(FILE_PATH);
		title = intent.getStringExtra(BOOK_TITLE);
		needSave = intent.getBooleanExtra(NEED_SAVE, true);
		initView();
	}

	private void initView() {
		TextView title_tv = findViewById(R.id.title_tv);
		viewPager = findViewById(R.id.viewpager);
		title_tv.setText(title);
		btn_left = findViewById(R.id.left_button);
		btn_right = findViewById(R.id.right_button);
		btn_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showLeft(true);
			}
		});
		btn_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showRight(true);
			}
		});
		
		final Button btn_back = findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		LinearLayout layout_btn_back = findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}
		});
		initAdapter();
		// Opens on the chapter page and highlights the left button to match.
		showLeft(true);
	}

	private void initAdapter () {
		// 构造适配器
		final List<Fragment> list = new ArrayList<Fragment>();
		if (AppUtils.isSqBookId(bookId)) {
			ChapterSQFragment chapterSQFragment = new ChapterSQFragment();
			Bundle bundle = new Bundle();
			bundle.putString("book_id", bookId);
			chapterSQFragment.setArguments(bundle);
			chapterSQFragment.setOnSQChapterSelectListener(new OnSQChapterSelectListener() {
				
				@Override
				public void onSelected(ChapterItem item) {
					// The screen is left first, then the item is forwarded, then the listener is
					// cleared.
					onBackPressed();
					if (onChapterMarkListener != null) {
						onChapterMarkListener.onChapterSelect(item);
					}
					onChapterMarkListener = null;
				}
			});
			list.add(chapterSQFragment);
		} else {
			ChapterSearchFragment chapterSearchFragment = new ChapterSearchFragment();
			Bundle bundle = new Bundle();
			bundle.putString("book_id", bookId);
			bundle.putString("file_path", filePath);
			bundle.putBoolean("need_save", needSave);
			chapterSearchFragment.setArguments(bundle);
			chapterSearchFragment.setOnChapterSelectListener(new OnChapterSelectListener() {
				
				@Override
				public void onSelected(BookChapterItem item) {
					onBackPressed();
					if (onChapterMarkListener != null) {
						onChapterMarkListener.onChapterSelect(item);
					}
					onChapterMarkListener = null;
				}
			});
			list.add(chapterSearchFragment);
		}
		
		BookMarkFragment bookMarkFragment = new BookMarkFragment();
		Bundle bundle = new Bundle();
		// Bookmarks are keyed by file path when one is given and by book id otherwise, both passed
		// under the same "book_id" argument.
		if (!TextUtils.isEmpty(filePath)) {
			bundle.putString("book_id", filePath);
		} else {
			bundle.putString("book_id", bookId);
		}
		bookMarkFragment.setArguments(bundle);
		bookMarkFragment.setOnMarkSelectListener(new OnMarkSelectListener() {
			@Override
			public void onSelected(BookMarkItem item) {
				// Unlike the chapter pickers, this does not clear onChapterMarkListener.
				onBackPressed();
				if (onChapterMarkListener != null) {
					onChapterMarkListener.onMarkSelect(item);
				}
			}
		});
		list.add(bookMarkFragment);
		// Backed by a fixed two-item list: position 0 is the chapter fragment and position 1 the
		// bookmark fragment.
		FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return list.get(position);
			}

			@Override
			public int getCount() {
				return list.size();
			}
		};
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Passes false so only the button highlight is synced; the pager has already
				// moved, and setting the item again is not needed.
				if (position == 0) {
					showLeft(false);
				} else {
					showRight(false);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int pixelOffset) {
				// Each callback at position 0 with zero offset raises the count, and any other
				// callback resets it; the fourth in a row, giving a count of 4, calls
				// onBackPressed.
				if (position == 0 && positionOffset <= 0 && pixelOffset == 0) {
					restingScrolls++;
					if (restingScrolls >= 4) {
						onBackPressed();
					}
				} else {
					restingScrolls = 0;
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}

	private void showLeft(boolean change) {
		// The active button's background gets level 1 and the other gets level 0.
		btn_left.getBackground().setLevel(1);
		btn_right.getBackground().setLevel(0);
		if (change) {
			// Scrolls smoothly to page 0; the resulting onPageSelected calls showLeft(false),
			// which only sets the same levels again.
			viewPager.setCurrentItem(0, true);
		}
	}

	private void showRight(boolean change) {
		btn_left.getBackground().setLevel(0);
		btn_right.getBackground().setLevel(1);
		if (change) {
			// Index 1 is the bookmark page.
			viewPager.setCurrentItem(1, true);
		}
	}
}
