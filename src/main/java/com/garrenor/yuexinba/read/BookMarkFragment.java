/*
 * Lists one book's bookmarks and reports the tapped one through OnMarkSelectListener. onCreateView
 * returns the view at once, reads the marks from DBHelper on a pool thread, and posts the result
 * back through handler to fill the list. showList turns each mark into a row map for a
 * SimpleAdapter and keeps the original list, so a row position indexes straight into it.
 */
package com.garrenor.yuexinba.read;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.yuexinba.BookMarkItem;
import com.garrenor.yuexinba.DBHelper;
import com.garrenor.yuexinba.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 一本书的书签列表，点一个就打开那一页
 */
public class BookMarkFragment extends Fragment {

	private String bookId;
	private OnMarkSelectListener onMarkSelectListener;
	/**
	 * Created when the fragment is constructed, so it posts to the looper of that thread, which is
	 * normally the main thread, where showList must touch the views.
	 */
	private Handler handler = new Handler();

	public interface OnMarkSelectListener {
		public void onSelected(BookMarkItem item);
	}

	public void setOnMarkSelectListener(OnMarkSelectListener listener) {
		onMarkSelectListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// book_id must come in the arguments bundle; getArguments returning null here would throw.
		bookId = getArguments().getString("book_id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.book_mark_list, container, false);
		final ListView listView = view.findViewById(R.id.chapter_listview);
		listView.setEmptyView(view.findViewById(R.id.empty_tv));
		// The database query runs off the UI thread, and only the finished list crosses back
		// through handler.
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				final ArrayList<BookMarkItem> marks = DBHelper.getInstance().queryBookMark(bookId);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A null result leaves the list unset, so the empty view set above is what
						// shows.
						if (marks != null) {
							showList(listView, marks);
						}
					}
				});
			}
		});
		return view;
	}

	private void showList(ListView listView, final ArrayList<BookMarkItem> marks) {
		// The keys "content" and "time" must match the from array passed to SimpleAdapter, which
		// binds them to showmarktext and showtime.
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		for (BookMarkItem mark : marks) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("content", mark.getContent());
			row.put("time", mark.getAddTime());
			rows.add(row);
		}
		listView.setAdapter(new SimpleAdapter(listView.getContext(), rows, R.layout.marklistitem,
				new String[] { "content", "time" }, new int[] { R.id.showmarktext, R.id.showtime }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (onMarkSelectListener != null) {
					// Rows are built in the same order as marks, so position maps directly to the
					// chosen mark.
					onMarkSelectListener.onSelected(marks.get(position));
				}
			}
		});
	}
}
