/*
 * Builds the recommend page: a book list whose header holds an auto-scrolling banner gallery with
 * dot indicators, share and contribute buttons and a more link. One request returns both banners
 * and books. show appends them, adds one dot per banner and starts the gallery. initData loads
 * only while the book list is empty and no load is running, and destroy stops both the loader and
 * the gallery.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garrenor.data.DataManager;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.CusViewPager;
import com.garrenor.ui.CustomGallery;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 书城"推荐"页：顶部自动轮播的图书横幅，吧友分享和投稿入口，编辑推荐列表("更多"进排行页)
 */
public class RecommendView {

	private static final String TAG = "RecommendView";

	/**
	 * Callback for the header's more link; with no listener set, the tap does nothing.
	 */
	public interface MoreListener {
		public void more();
	}

	private Activity activity;
	private View view;
	private CustomGallery gallery;
	private LinearLayout layout_indicator;
	private ArrayList<GalleryItem> banners = new ArrayList<GalleryItem>();
	private ArrayList<BookItem> list = new ArrayList<BookItem>();
	private BookListBaseAdapter1 adapter;
	private MoreListener moreListener;
	private WaitLoader loader;

	public RecommendView(Context context) {
		activity = (Activity) context;
		view = activity.getLayoutInflater().inflate(R.layout.page_recommend, null);
		final ListView listview = view.findViewById(R.id.recommend_lv);
		View header = activity.getLayoutInflater().inflate(R.layout.recommend_header, null);
		gallery = header.findViewById(R.id.gallery);
		layout_indicator = header.findViewById(R.id.layout_gallery_indicator);
		gallery.setAdapter(new GalleryBaseAdapter(banners, gallery, activity));
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				SwitchPage.gotoBookDetail(activity, banners.get(position).getBookid());
			}
		});
		gallery.setIndicatorListener(new CustomGallery.IndicatorListener() {
			@Override
			public void ChangeIndicator(int position) {
				// Highlights the dot at the gallery's position and resets all others; there is one
				// dot per banner.
				for (int i = 0; i < layout_indicator.getChildCount(); i++) {
					((ImageView) layout_indicator.getChildAt(i)).setImageResource(
							i == position ? R.drawable.indicator_select_nowpoint : R.drawable.indicator_point);
				}
			}
		});
		// 横幅在书城的翻页控件里，滑动横幅时不让外层翻页
		view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				// The gallery gets the enclosing CusViewPager only when the page is attached
				// directly to one.
				if (v.getParent() instanceof CusViewPager) {
					gallery.setPager((CusViewPager) v.getParent());
				}
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
			}
		});
		header.findViewById(R.id.more_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (moreListener != null) {
					moreListener.more();
				}
			}
		});
		header.findViewById(R.id.btn_sharebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SwitchPage.gotoShareBookList(activity);
			}
		});
		header.findViewById(R.id.btn_contribute).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SwitchPage.startPage(activity, new Intent(activity, WritePaper.class));
			}
		});
		// The header takes list position 0, so item clicks are shifted by the header count.
		listview.addHeaderView(header);
		adapter = new BookListBaseAdapter1(activity, listview, list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// With one header, position 3 is book 2; a negative index is the header itself and
				// is ignored.
				int index = position - listview.getHeaderViewsCount();
				if (index >= 0) {
					SwitchPage.gotoBookDetail(activity, list.get(index).getId());
				}
			}
		});
		loader = new WaitLoader(view.findViewById(R.id.layout_wait)) {
			@Override
			Object fetch() throws Exception {
				JSONObject obj = DataManager.getBookStoreJson(UrlBuilder.makeBookStoreUrl("recommend.php"));
				ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();
				// Both the banner and data arrays are required; a missing key or banner field
				// throws out of fetch.
				JSONArray arr = obj.getJSONArray("banner");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject o = arr.getJSONObject(i);
					items.add(new GalleryItem(o.getString("imgurl"), o.getString("bookid")));
				}
				// A two-element array with banners first, then books; show unpacks it in this
				// order.
				return new Object[] { items, DataManager.parseBookList(obj.getJSONArray("data")) };
			}

			@SuppressWarnings("unchecked")
			@Override
			void show(Object data) {
				Object[] result = (Object[]) data;
				banners.addAll((ArrayList<GalleryItem>) result[0]);
				list.addAll((ArrayList<BookItem>) result[1]);
				for (int i = 0; i < banners.size(); i++) {
					ImageView dot = new ImageView(activity);
					dot.setImageResource(i == 0 ? R.drawable.indicator_select_nowpoint : R.drawable.indicator_point);
					// setPadding takes pixels, so the dot spacing is 4 px on each side regardless
					// of screen density.
					dot.setPadding(4, 0, 4, 0);
					layout_indicator.addView(dot);
				}
				((GalleryBaseAdapter) gallery.getAdapter()).notifyDataSetChanged();
				adapter.notifyDataSetChanged();
				// Scrolling starts only once banners exist.
				gallery.scrollStart();
			}
		};
	}

	public void setMoreListener(MoreListener listener) {
		moreListener = listener;
	}

	public View GetView() {
		return view;
	}

	public void initData() {
		if (!loader.loading && list.isEmpty()) {
			loader.load();
		}
	}

	/**
	 * Removes pending loader callbacks and calls the gallery's own destroy.
	 */
	public void destroy() {
		loader.removeCallbacksAndMessages(null);
		gallery.destroy();
	}
}
