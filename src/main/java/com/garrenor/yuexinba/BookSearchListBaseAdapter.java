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

/**
 * Search result adapter. Keywords found in the author and the book name are wrapped in red font
 * markup.
 */
public class BookSearchListBaseAdapter extends BaseAdapter {
	private ArrayList<BookItem> arraylist;
	private LayoutInflater inflater;
	private ArrayList<String> keyWords_list;
	private ListView listview;

	public BookSearchListBaseAdapter(Context context, ListView listview,
			ArrayList<BookItem> arraylist, ArrayList<String> keyWords_list) {
		this.listview = listview;
		this.arraylist = arraylist;
		this.keyWords_list = keyWords_list;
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
		
		viewHolder.getBook_chapterinfo_tv().setVisibility(View.GONE);
		// The author is highlighted before the status markup is appended, so keywords never match
		// inside that markup.
		String info_text = item.getAuthor();
		// For a null author highlightKeywords returns null, and the concatenation below prints it as
		// "null".
		info_text = highlightKeywords(info_text);
		if (item.getFinish().equals("1"))
			info_text = info_text + " | "
					+ "<font size=\"3\" color=\"black\">全本</font>";
		else {
			info_text = info_text + " | "
					+ "<font size=\"3\" color=\"#7CCD7C\">连载</font>";
			
			viewHolder.getBook_chapterinfo_tv().setText("最新章节："+item.getLast_chapter());
			viewHolder.getBook_chapterinfo_tv().setVisibility(View.VISIBLE);
		}
		
		viewHolder.getBook_info_tv().setText(Html.fromHtml(info_text));
		String bookname = item.getName();
		bookname = highlightKeywords(bookname);
		// The name goes through fromHtml so the inserted red font tags render instead of showing
		// as text.
		viewHolder.getBook_name_tv().setText(Html.fromHtml(bookname));

		viewHolder.getBook_brief().setText(item.getBrief());

		String cover_url = item.getCover_url();

		ImageDownLoader.loadImage(cover_url, viewHolder.getBook_cover_iv(),
				R.drawable.bg_book_default);

		return convertView;
	}

	// 将关键字标红
	private String highlightKeywords(String str) {
		// Keywords are applied in list order. Each one replaces every case-sensitive match in the
		// output of the previous one, between markers made markup at the end. Example: keyword "a" turns "Java"
		// into "J<font…>a</font>v<font…>a</font>".
		String marked;
		for (int i = 0; i < keyWords_list.size(); i++) {
			// A null string or keyword makes replace throw; that keyword is then skipped and the
			// string is left as it was.
			try {
				marked = "\u0001" + keyWords_list.get(i) + "\u0002";
				str = str.replace(keyWords_list.get(i), marked);
			} catch (Throwable t) {

			}
		}
		return str == null ? null : str.replace("\u0001", "<font size=\"3\" color=\"red\">").replace("\u0002", "</font>");
	}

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
			book_chapterinfo_tv = null;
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
