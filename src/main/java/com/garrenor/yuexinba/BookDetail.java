/*
 * Loads one book's detail from the book store by id, or by name when opened from a link, then
 * fills the page, a comment block and related-book tiles. Adding to the shelf goes through
 * BookDownloadManager. Its broadcast for this book refreshes the add button and reports a failed
 * add, and if the user asked to read while waiting, it runs read() again. read() sends books for
 * which AppUtils.isSqBookId is true to ChapterListActivity and opens other books in the reader
 * only after their shelf row shows downloaded 1.
 */
package com.garrenor.yuexinba;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrenor.data.DataManager;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.MyDialogs;
import com.garrenor.yuexinba.download.BookDownloadManager;
import com.garrenor.yuexinba.read.ReadActivity;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 图书详情：封面、书名、作者、状态、简介、最新章节；加入书架、阅读、评论和相关推荐。
 * 由 bookid 打开，或由新鲜事里的 yue_book_detail://x.x.com/detail?type=2&bookname=… 链接按书名打开
 */
public class BookDetail extends SlideActivity {

	private static final String TAG = "BookDetail";

	private String bookid;
	private String bookname;
	private BookItem book;
	private WaitLoader loader;
	private Button btn_add;
	/** 分卷书下载完后要打开阅读 */
	private boolean readAfterDownload = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.book_detai);
		initTitleBack();
		bookid = getIntent().getStringExtra("bookid");
		Uri uri = getIntent().getData();
		if (uri != null) {
			// Either value may be null; both go to the detail URL builder, and the loaded book
			// later supplies the real id.
			bookname = uri.getQueryParameter("bookname");
		}
		loader = new WaitLoader(findViewById(R.id.layout_wait)) {
			@Override
			Object fetch() throws Exception {
				return DataManager.getBookStoreJson(UrlBuilder.makeBookDetailUrl(bookid, bookname));
			}

			@Override
			void show(Object data) throws Exception {
				JSONObject obj = (JSONObject) data;
				JSONObject detail = obj.getJSONObject("data");
				// The single detail object is wrapped in a one-element array so the shared list
				// parser can build the BookItem.
				book = DataManager.parseBookList(new org.json.JSONArray().put(detail)).get(0);
				// Replacing bookid with the server's id lets a page opened by name use it for the
				// shelf check, comments, downloads and the receiver; this must happen before
				// showBook.
				bookid = book.getId();
				showBook(detail.optString("category_name"), DataManager.parseBookList(obj.getJSONArray("relate")));
			}
		};
		btn_add = findViewById(R.id.btn_add);
		btn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addShelf();
			}
		});
		findViewById(R.id.book_online_read).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				read();
			}
		});
		// The receiver's null check ignores any broadcast that arrives before the book has loaded.
		registerReceiver(downloadReceiver, new IntentFilter("com.shelf.action.download.broadcast"));
		loader.load();
	}

	private void showBook(String category, ArrayList<BookItem> relate) {
		((TextView) findViewById(R.id.title_tv)).setText(book.getName());
		((TextView) findViewById(R.id.book_name)).setText(book.getName());
		((TextView) findViewById(R.id.book_author)).setText(getString(R.string.auhtor) + book.getAuthor());
		((TextView) findViewById(R.id.book_type)).setText(getString(R.string.book_type) + category);
		((TextView) findViewById(R.id.book_state)).setText(getString(R.string.book_state)
				+ ("1".equals(book.getFinish()) ? getString(R.string.book_finish) : getString(R.string.book_need_update)));
		((TextView) findViewById(R.id.last_chapter_name)).setText(getString(R.string.last_chapter) + book.getLast_chapter());
		((TextView) findViewById(R.id.book_introduce)).setText(book.getBrief());
		ImageDownLoader.loadImage(book.getCover_url(), findViewById(R.id.book_covert), R.drawable.bg_book_default);
		showAddState();

		LinearLayout layout_comment = findViewById(R.id.layout_comment);
		// Clearing first keeps a repeated show from stacking a second comment block or duplicate
		// tiles.
		layout_comment.removeAllViews();
		BookDetailCommentView commentView = new BookDetailCommentView(this, bookid);
		commentView.setBookName(book.getName());
		layout_comment.addView(commentView.getView());

		LinearLayout layout_recommend = findViewById(R.id.layout_recommend);
		layout_recommend.removeAllViews();
		for (final BookItem item : relate) {
			View v = getLayoutInflater().inflate(R.layout.relate_recommend, layout_recommend, false);
			((TextView) v.findViewById(R.id.name_tv)).setText(item.getName());
			ImageDownLoader.loadImage(item.getCover_url(), v.findViewById(R.id.cover_iv), R.drawable.bg_book_default);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SwitchPage.gotoBookDetail(BookDetail.this, item.getId());
				}
			});
			layout_recommend.addView(v);
		}
	}

	private void showAddState() {
		boolean onShelf = DBHelper.getInstance().isExistBook(bookid);
		btn_add.setEnabled(!onShelf);
		btn_add.setText(onShelf ? R.string.add_shelfed : R.string.add_shelf);
	}

	/** BookDownloadManager 加书架行：分卷书(external 0)并下载，章节书(external 2) */
	private void addShelf() {
		// Nothing happens before the detail has loaded or when the shelf already has the book, so
		// a second tap cannot start another download.
		if (book == null || DBHelper.getInstance().isExistBook(bookid)) {
			return;
		}
		BookDownloadManager.download(this, bookid);
		btn_add.setEnabled(false);
		btn_add.setText(R.string.add_shelfed);
	}

	/** 章节书进章节目录；分卷书下载完成后从读到的那一卷打开 */
	private void read() {
		if (book == null) {
			return;
		}
		if (AppUtils.isSqBookId(bookid)) {
			Intent intent = new Intent(this, ChapterListActivity.class);
			intent.putExtra("bookid", bookid);
			intent.putExtra("name", book.getName());
			SwitchPage.startPage(this, intent);
			return;
		}
		ShelfItem item = null;
		for (ShelfItem s : DBHelper.getInstance().queryShelfByName()) {
			// If several shelf rows share the id, the last one wins.
			if (bookid.equals(s.getBookid())) {
				item = s;
			}
		}
		if (item != null && item.getDownloaded() == 1) {
			openReader(item.getCurPos());
		} else {
			readAfterDownload = true;
			if (item == null) {
				addShelf();
			} else if (item.getDownloaded() == 0) {
				// 上次下载失败，重新下载
				BookDownloadManager.download(this, bookid);
			}
			// The tip shows in every case where the book is not downloaded, including a row with
			// some other downloaded value, where no new download starts.
			MyDialogs.ShowTipDialog(this, 2, "正在下载中，下载完成后自动打开", 0);
		}
	}

	private void openReader(int txtOrder) {
		Intent intent = new Intent(this, ReadActivity.class);
		intent.putExtra("route", 2);
		intent.putExtra("bookid", bookid);
		intent.putExtra("name", book.getName());
		intent.putExtra("position", txtOrder);
		SwitchPage.startPage(this, intent);
	}

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (book == null || !bookid.equals(intent.getStringExtra("bookid"))) {
				return;
			}
			// The button must be refreshed first, because the failure tip below checks whether it
			// is still enabled, that is, whether the database still lacks the book.
			showAddState();
			// 没能加到书架：书架不认得这本书，不会提示
			if (intent.getIntExtra("status", 0) == 0 && btn_add.isEnabled()) {
				MyDialogs.ShowTipDialog(BookDetail.this, 2, "亲，图书《" + book.getName() + "》下载失败了。/smile21", 0);
			}
			// After a successful download, read() runs again; if the shelf row now shows
			// downloaded 1, it opens the reader at that row's saved position.
			if (readAfterDownload && intent.getIntExtra("status", 0) == 1) {
				readAfterDownload = false;
				read();
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Unregisters the receiver and drops queued loader work, so neither touches the destroyed
		// page.
		unregisterReceiver(downloadReceiver);
		loader.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
