/*
 * Shows shelf history items in a grid as covers sized 80 by 110 dp. Items whose external value is
 * 1 or 5 get a placeholder with the book name over it. Every other item shows its cover URL, taken
 * from ImageDownLoader's cache when present, or a default cover until the download callback finds
 * the view again by its URL tag inside the grid. ViewCache finds each child view lazily and keeps
 * it for later binds.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUtils;
import com.garrenor.ui.ShelfCoverImageView;

import java.util.ArrayList;

public class ShelfHistoryAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Used only by the download callback to find the cover view by tag; when it is null a late
	 * download is dropped and the view keeps its default cover.
	 */
	private GridView gridView;
	private ArrayList<ShelfItem> bookinfoList;
	private LayoutInflater inflater;

	public ShelfHistoryAdapter(Context context, GridView gridView,
			ArrayList<ShelfItem> bookinfoList) {
		this.gridView = gridView;
		this.context = context;
		this.bookinfoList = bookinfoList;
		this.inflater = ((Activity) context).getLayoutInflater();
	}

	public ArrayList<ShelfItem> getBookinfoList() {
		return bookinfoList;
	}

	/**
	 * Swaps the list reference only; the grid shows the new list once notifyDataSetChanged runs.
	 */
	public void setBookinfoList(ArrayList<ShelfItem> bookinfoList) {
		this.bookinfoList = bookinfoList;
	}

	@Override
	public int getCount() {
		return bookinfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return bookinfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache viewCache = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grid_img_txt_item2, null);
			viewCache = new ViewCache(convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}

		ShelfItem item = bookinfoList.get(position);
		TextView bookname_tv = viewCache.getBookname_tv();
		ShelfCoverImageView imageview = viewCache.getImageview();

		ViewGroup.LayoutParams params = imageview.getLayoutParams();
		// The size is reapplied on every bind, converted from dp by AppUtils.dip2px.
		params.width = AppUtils.dip2px(context, 80);
		params.height = AppUtils.dip2px(context, 110);
		imageview.setLayoutParams(params);

		int external = item.getExternal();
		if (external == 1 || external == 5) {
			imageview.setBackgroundResource(R.drawable.bg_book_default_empty);
			imageview.setTag(null);// a late cover download for the view's last book then finds no view
			bookname_tv.setText(item.getName());
			bookname_tv.setVisibility(View.VISIBLE);
		} else {
			bookname_tv.setVisibility(View.GONE);
			String cover_url = item.getCoverUrl();

			// This tag is what findViewWithTag matches later; once a recycled view is retagged
			// with another URL, the old download no longer finds it, so a stale bitmap cannot land
			// there.
			imageview.setTag(cover_url);
			// Returns the cached bitmap if there is one; otherwise the listener fires when the
			// download ends, possibly after this view has been reused.
			Bitmap cachedImage = ImageDownLoader.getInstance().downloadImage(
					cover_url,
					new ImageDownLoader.OnImageLoaderListener() {

						@Override
						public void onImageLoader(Bitmap bitmap, String url) {
							if (gridView != null) {
								ShelfCoverImageView imageViewByTag = gridView
										.findViewWithTag(url);
								// A null bitmap, or no view still carrying this URL, leaves the
								// default cover in place.
								if (imageViewByTag != null && bitmap != null) {
									BitmapDrawable drawable = new BitmapDrawable(
											bitmap);
									imageViewByTag
											.setBackgroundDrawable(drawable);
								}
							}
						}
					});
			if (cachedImage != null) {
				BitmapDrawable drawable = new BitmapDrawable(cachedImage);
				imageview.setBackgroundDrawable(drawable);
			} else {
				imageview.setBackgroundResource(R.drawable.bg_book_default);
			}
		}

		return convertView;
	}

	/**
	 * Looks up each child view on its first request and keeps it, so findViewById runs at most
	 * once per child per inflated row.
	 */
	class ViewCache {
		private TextView bookname_tv;
		private ShelfCoverImageView imageview;
		private View baseView;

		public ViewCache(View baseView) {
			this.baseView = baseView;
		}

		public TextView getBookname_tv() {
			if (bookname_tv == null) {
				bookname_tv = baseView.findViewById(R.id.grid_item_tv);
			}
			return bookname_tv;
		}

		public ShelfCoverImageView getImageview() {
			if (imageview == null) {
				imageview = baseView.findViewById(R.id.gird_item_iv);
			}
			return imageview;
		}
	}

}
