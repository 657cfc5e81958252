/*
 * Renders a ranked book list. Each row shows the name, brief, author/status line, latest-chapter
 * line and cover, plus a rank marker. Rows are reused through a ViewHolder stored in the row tag,
 * so every field a row can carry is reset before it is set for the new position. Rank comes only
 * from the position: the first three rows get badge images and the rest get a 1-based number.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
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

public class BookListBaseAdapter2 extends BaseAdapter {
	private ArrayList<BookItem> arraylist;
	private LayoutInflater inflater;
	/**
	 * Used in getView to load the rank badge drawables from resources.
	 */
	private Context mContext;
	private ListView listview;
	public BookListBaseAdapter2(Context context, ListView listview,
			ArrayList<BookItem> arraylist) {
		this.mContext = context;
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
		// Ids are plain positions, so they name slots rather than books.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_list_book, null);

			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		BookItem item = arraylist.get(position);

		// This is hidden on every bind because a reused row may still show the chapter line of an
		// unfinished book.
		viewHolder.getBook_chapterinfo_tv().setVisibility(View.GONE);
		String info_text;
		// Only a finish value of exactly "1" counts as completed. Any other value shows the
		// serialized label and chapter line, and a null finish throws NullPointerException.
		if (item.getFinish().equals("1"))
			info_text = item.getAuthor() + " | "
					+ "<font size=\"3\" color=\"black\">全本</font>";
		else {
			info_text = item.getAuthor() + " | "
					+ "<font size=\"3\" color=\"#7CCD7C\">连载</font>";

			viewHolder.getBook_chapterinfo_tv().setText(
					"最新章节：" + item.getLast_chapter());
			viewHolder.getBook_chapterinfo_tv().setVisibility(View.VISIBLE);
		}

		viewHolder.getBook_info_tv().setText(Html.fromHtml(info_text));

		viewHolder.getBook_name_tv().setText(item.getName());

		viewHolder.getBook_brief().setText(item.getBrief());

		// The rank marker is cleared of both drawable and text before the branch below, because a
		// reused row may carry a badge from rows 0 to 2 or a number from a later row. Each branch
		// then sets only one of the two.
		viewHolder.getBook_top_number().setVisibility(View.VISIBLE);

		viewHolder.getBook_top_number().setCompoundDrawables(null, null, null,
				null);
		viewHolder.getBook_top_number().setText("");

		// Positions 0, 1 and 2 pick the three badge drawables and set no text. Every later
		// position gets position + 1 as text, so position 5 shows "6".
		if (position == 0) {
			Drawable badge = mContext.getResources().getDrawable(
					R.drawable.top_list_top1);

			// setCompoundDrawables draws with the drawable's current bounds, so the bounds are set
			// to its minimum size first. Without this the badge would have empty bounds and not
			// show.
			badge.setBounds(0, 0, badge.getMinimumWidth(), badge.getMinimumHeight());
			viewHolder.getBook_top_number()
					.setCompoundDrawables(badge, null, null, null);
		} else if (position == 1) {

			Drawable badge = mContext.getResources().getDrawable(
					R.drawable.top_list_top2);

			badge.setBounds(0, 0, badge.getMinimumWidth(), badge.getMinimumHeight());
			viewHolder.getBook_top_number()
					.setCompoundDrawables(badge, null, null, null);

		} else if (position == 2) {
			Drawable badge = mContext.getResources().getDrawable(
					R.drawable.top_list_top3);

			badge.setBounds(0, 0, badge.getMinimumWidth(), badge.getMinimumHeight());
			viewHolder.getBook_top_number()
					.setCompoundDrawables(badge, null, null, null);

		} else
			viewHolder.getBook_top_number().setText(String.valueOf(position + 1));

		String cover_url = item.getCover_url();

		ImageDownLoader.loadImage(cover_url, viewHolder.getBook_cover_iv(),
				R.drawable.bg_book_default);

		return convertView;
	}

	/**
	 * Caches the child views of one row, looking each one up with findViewById only on the first
	 * call to its getter.
	 */
	class ViewHolder {
		private View baseView;

		private ImageView book_cover_iv = null;
		private TextView book_name_tv = null;
		private TextView book_top_number = null;
		private TextView book_info_tv = null;
		private TextView book_brief = null;
		private TextView book_chapterinfo_tv = null;

		public ViewHolder(View baseView) {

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

		public TextView getBook_top_number() {
			if (book_top_number == null) {
				book_top_number = baseView
						.findViewById(R.id.item_list_book_top_number);
			}
			return book_top_number;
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
