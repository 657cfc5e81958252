/*
 * Binds a list of BookItem records to rows inflated from item_list_book, one row per list entry.
 * getView reuses rows through a ViewHolder kept in each row's tag. It then fills the name, the
 * brief, an author-and-status line rendered from HTML, a latest-chapter line shown only for
 * unfinished books, and the cover image. The adapter keeps the caller's list reference without
 * copying it, so each call reads that list's current contents.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrenor.image.utils.ImageDownLoader;

import java.util.ArrayList;

public class BookListBaseAdapter1 extends BaseAdapter {
	private ArrayList<BookItem> arraylist;
	private LayoutInflater inflater;
	private ListView listview;

	public BookListBaseAdapter1(Context context, ListView listview,
			ArrayList<BookItem> arraylist) {
		this.listview = listview;
		this.arraylist = arraylist;
		// The context must be an Activity, or this cast throws ClassCastException.
		this.inflater = ((Activity) context).getLayoutInflater();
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
		// Ids are plain positions, so an id names a slot rather than a book and shifts if the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A null convertView means there is no row to reuse, so a new one is inflated and its
		// holder is attached with setTag. Reused rows get that holder back from getTag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_list_book, null);

			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// This is reset to hidden on every bind because a reused row may still show the chapter
		// line of an unfinished book. Only the else branch turns it back on.
		viewHolder.getBook_chapterinfo_tv().setVisibility(View.GONE);
		BookItem item = arraylist.get(position);
		String info_text;
		// Only a finish value of exactly "1" gets the black completed label. Any other value gets
		// the green serialized label and the chapter line, and a null finish throws
		// NullPointerException.
		if (item.getFinish().equals("1"))
			info_text = item.getAuthor() + " | "
					+ "<font size=\"3\" color=\"black\">全本</font>";
		else {
			info_text = item.getAuthor() + " | "
					+ "<font size=\"3\" color=\"#7CCD7C\">连载</font>";
			
			viewHolder.getBook_chapterinfo_tv().setText("最新章节："+item.getLast_chapter());
			viewHolder.getBook_chapterinfo_tv().setVisibility(View.VISIBLE);
		}

		viewHolder.getBook_info_tv().setText(Html.fromHtml(info_text));

		viewHolder.getBook_name_tv().setText(item.getName());

		viewHolder.getBook_brief().setText(item.getBrief());

		String cover_url = item.getCover_url();

		ImageView cover_iv = viewHolder.getBook_cover_iv();

		ImageDownLoader.loadImage(cover_url, cover_iv,
				R.drawable.bg_book_default);

		return convertView;
	}

	/**
	 * Caches the child views of one row. Each getter runs findViewById the first time it is called
	 * and returns the stored view after that, so each child is searched for at most once per row.
	 */
	class ViewHolder {
		private View baseView;

		private ImageView book_cover_iv;
		private TextView book_name_tv;
		private TextView book_info_tv;
		private TextView book_brief;
		private TextView book_chapterinfo_tv;

		public ViewHolder(View baseView) {
			book_cover_iv = null;
			book_name_tv = null;
			book_info_tv = null;
			book_brief = null;
			book_chapterinfo_tv =null;
			this.baseView = baseView;
		}

		public ImageView getBook_cover_iv() {
			if (book_cover_iv == null) {
				book_cover_iv = baseView
						.findViewById(R.id.item_list_book_covert);
			}
			return book_cover_iv;
		}

		public TextView getBook_name_tv() {
			if (book_name_tv == null) {
				book_name_tv = baseView
						.findViewById(R.id.item_list_book_bookname);
			}
			return book_name_tv;
		}

		public TextView getBook_info_tv() {
			if (book_info_tv == null) {
				book_info_tv = baseView
						.findViewById(R.id.item_list_book_info);
			}
			return book_info_tv;
		}

		public TextView getBook_brief() {
			if (book_brief == null) {
				book_brief = baseView
						.findViewById(R.id.item_list_book_des);
			}
			return book_brief;
		}
		public TextView getBook_chapterinfo_tv() {
			if (book_chapterinfo_tv == null) {
				book_chapterinfo_tv = baseView
						.findViewById(R.id.item_list_book_chapterinfo);
			}
			return book_chapterinfo_tv;
		}
	}
}
