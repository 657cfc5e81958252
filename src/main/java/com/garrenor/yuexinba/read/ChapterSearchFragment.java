/*
 * Builds a table of contents by scanning text files for lines that start like "第…章/节/回". load
 * first tries the cache in ChapterSearchDBHelper; when it is empty it scans either the single
 * filePath or each volume DBHelper lists for bookId, and saves a non-empty result. onCreateView
 * runs load on a pool thread and posts the list back through handler. Each entry keeps the byte
 * offset of its line and its volume order, so the reader can jump straight to it.
 */
package com.garrenor.yuexinba.read;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garrenor.data.BookDBItem;
import com.garrenor.data.ChapterSearchDBHelper;
import com.garrenor.lib.Mlog;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.yuexinba.BookChapterItem;
import com.garrenor.yuexinba.DBHelper;
import com.garrenor.yuexinba.R;

import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 本地书的目录：在txt(或下载书的各卷)里找“第…章/节/回”开头的行；need_save时存进ChapterSearchDBHelper，下次直接读
 */
public class ChapterSearchFragment extends Fragment {
	private static final String TAG = "ChapterSearchFragment";
	private static final Pattern HEADING = Pattern
			.compile("^[\\s\u3000]*(第[0-9０-９零〇一二三四五六七八九十百千万两]+[章节回].*)");
	/**
	 * Order matters: GBK is tried first, and UTF-8 only when the GBK decoding does not match.
	 */
	private static final Charset[] CHARSETS = { Charset.forName("GBK"), Charset.forName("UTF-8") };

	private String bookId;
	private String filePath;
	private boolean needSave = true;
	private OnChapterSelectListener onChapterSelectListener;
	private Handler handler = new Handler();

	public interface OnChapterSelectListener {
		public void onSelected(BookChapterItem item);
	}

	public void setOnChapterSelectListener(OnChapterSelectListener listener) {
		onChapterSelectListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookId = getArguments().getString("book_id");
		filePath = getArguments().getString("file_path");
		// need_save defaults to true; false skips the cache entirely, both for reading and for
		// saving.
		needSave = getArguments().getBoolean("need_save", true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.book_search_chapter, container, false);
		final ListView listView = view.findViewById(R.id.chapter_listview);
		final View loading = view.findViewById(R.id.layout_loading);
		final View empty = view.findViewById(R.id.empty_tv);
		// The application context is taken on the UI thread before the background work, while
		// getActivity is still attached.
		final Context context = getActivity().getApplicationContext();
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				final ArrayList<BookChapterItem> list = load(context);
				handler.post(new Runnable() {
					@Override
					public void run() {
						loading.setVisibility(View.GONE);
						// The empty view is attached only after loading, so the "empty" text does
						// not flash while the scan runs.
						listView.setEmptyView(empty);
						showList(listView, list);
					}
				});
			}
		});
		return view;
	}

	private void showList(ListView listView, final ArrayList<BookChapterItem> list) {
		ArrayList<String> titles = new ArrayList<String>();
		for (BookChapterItem item : list) {
			titles.add(item.content);
		}
		listView.setAdapter(new ArrayAdapter<String>(listView.getContext(), R.layout.chapterlistitem,
				R.id.content_tv, titles));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (onChapterSelectListener != null) {
					onChapterSelectListener.onSelected(list.get(position));
				}
			}
		});
	}

	/** 本地书按路径的hash加"m"存目录，下载书按bookid */
	private ArrayList<BookChapterItem> load(Context context) {
		String key = TextUtils.isEmpty(filePath) ? bookId : filePath.hashCode() + "m";
		ChapterSearchDBHelper helper = needSave ? ChapterSearchDBHelper.getHelper(key, context) : null;
		// An empty cached list is treated like a miss and triggers a rescan.
		ArrayList<BookChapterItem> list = helper == null ? null : helper.query(bookId);
		if (list == null || list.isEmpty()) {
			list = new ArrayList<BookChapterItem>();
			if (!TextUtils.isEmpty(filePath)) {
				search(filePath, 1, list);
			} else {
				for (BookDBItem item : DBHelper.getInstance().getBookTxtInfo(bookId)) {
					// Each volume is scanned with its own txtOrder, and pos is an offset within
					// that volume's file.
					search(item.path, item.txtOrder, list);
				}
			}
			// Only non-empty results are saved, so a book with no matching headings is rescanned
			// every time it opens.
			if (helper != null && !list.isEmpty()) {
				helper.insert(list, key);
			}
		}
		return list;
	}

	/** 逐行找章节标题，行以GBK或UTF-8读出都试；pos是行首的字节位置 */
	private void search(String path, int txtOrder, ArrayList<BookChapterItem> list) {
		try {
			RandomAccessFile raf = new RandomAccessFile(path, "r");
			// The mapping stays usable after the file is closed, so only buf is read from here on.
			MappedByteBuffer buf = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, raf.length());
			raf.close();
			int len = buf.limit();
			int start = 0;
			// Running i up to len treats the end of the file as a line end, so a final heading
			// with no trailing newline is still checked.
			for (int i = 0; i <= len; i++) {
				if (i < len && buf.get(i) != '\n') {
					continue;
				}
				// Only lines of 1 to 119 bytes are tried; empty lines and long paragraphs are
				// skipped as body text.
				if (i - start > 0 && i - start < 120) {
					byte[] line = new byte[i - start];
					for (int j = 0; j < line.length; j++) {
						line[j] = buf.get(start + j);
					}
					for (Charset cs : CHARSETS) {
						Matcher m = HEADING.matcher(new String(line, cs));
						// The first charset that matches adds the entry, and the break stops the
						// same line from being added twice.
						if (m.find()) {
							BookChapterItem item = new BookChapterItem();
							item.bookId = bookId;
							item.content = m.group(1).trim();
							item.pos = start;
							item.txtOrder = txtOrder;
							list.add(item);
							break;
						}
					}
				}
				start = i + 1;
			}
		} catch (Exception e) {
			Mlog.e(TAG, "search " + path + ": " + e);
		}
	}
}
