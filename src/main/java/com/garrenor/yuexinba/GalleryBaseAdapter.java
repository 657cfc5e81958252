/*
 * Supplies a CustomGallery with one view per GalleryItem. Each view is an inflated item_gallery
 * layout whose image view is sized to the full screen width and seven twentieths of that width in
 * height, then filled by ImageDownLoader from the item's image URL. The screen size is read once
 * in the constructor and reused for every view. Recycled views keep their ViewHolder in the view
 * tag, so the image view lookup happens once per view.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.ui.CustomGallery;

import java.util.ArrayList;

public class GalleryBaseAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<GalleryItem> arraylist;
	private CustomGallery gallery;
	private LayoutInflater inflater;
	private int width;
	private int height;
	
	public GalleryBaseAdapter(ArrayList<GalleryItem> arraylist, CustomGallery gallery, Context context){
		this.arraylist = arraylist;
		this.gallery = gallery;
		this.context = context;
		// The context must be an Activity, because it is cast to one to get the inflater.
		this.inflater = ((Activity)this.context).getLayoutInflater();
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		
		width = dm.widthPixels;
		// Integer math with the multiply first: a 1080-pixel-wide screen gives 1080*7/20 = 378
		// pixels high.
		height = width * 7 /20;
	}
	
	@Override
	public int getCount() {
		return arraylist.size();
	}

	@Override
	public Object getItem(int position) {
		return arraylist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View baseView;
		ViewHolder holder;
		if(convertView == null) {
			baseView = this.inflater.inflate(R.layout.item_gallery, null);
			holder = new ViewHolder(baseView);
			baseView.setTag(holder);
		} else {
			baseView = convertView;
			// A recycled view always carries the holder that was set when it was first inflated.
			holder = (ViewHolder)baseView.getTag();
		}
		GalleryItem gallery_item = arraylist.get(position);
		ImageView image_item = holder.getImageview();
		ViewGroup.LayoutParams params = image_item.getLayoutParams();
		params.width = width;
		params.height = height;
		image_item.setLayoutParams(params);
		ImageDownLoader.loadImage(gallery_item.getImgurl(), image_item, 0);
		return baseView;
	}
	
	class ViewHolder {
		private View baseView;
		private ImageView imageview;
		public ViewHolder(View baseView) {
			this.baseView = baseView;
		}
		
		public ImageView getImageview() {
			if(imageview == null) {
				imageview = baseView.findViewById(R.id.imageview);
			}
			return imageview;
		}
	}

}
