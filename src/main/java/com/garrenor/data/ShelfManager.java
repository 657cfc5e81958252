/*
 * Deletes a book from the shelf along with the records and files tied to it. deleteBook either
 * clears the favourites entry at once or asks for confirmation first. delete removes database rows
 * on the calling thread and hands file and chapter-index cleanup to the thread pool. onFinish
 * fires once the synchronous part ends, so file deletion may still be running.
 */
package com.garrenor.data;

import android.app.Activity;
import android.app.DownloadManager;
import android.database.Cursor;
import android.view.View;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.DialogUtils;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.yuexinba.DBHelper;
import com.garrenor.yuexinba.DBHelper3;
import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.ShelfItem;

import java.io.File;

public class ShelfManager {
	
	public static interface OnResultListener{
		void onFinish();
	}

	public static void deleteBook(final Activity activity, final ShelfItem item,final OnResultListener onResultListener) {
		// Type 5 is cleared without a dialog: the fav0001 book row plus every stored favourite and
		// history URL. onResultListener is not called on this path.
		if (item.getExternal() == 5) {

			DBHelper.getInstance().deleteBook("fav0001");
			DBHelper3.getInstance().delFavouriteAllUrl();
			DBHelper3.getInstance().delHistoryAllUrl();
		} else {
			String tips = "确认要删除图书" + "《" + item.getName() + "》吗？";
			// Only the OK button deletes; cancelling does nothing and never calls the listener.
			DialogUtils.showConfirmDlg(activity, "删除提示", tips, activity.getString(R.string.ok),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							delete(activity, item, onResultListener);

						}
					}, activity.getString(R.string.cancel), new View.OnClickListener() {

						@Override
						public void onClick(View v) {

						}
					});

		}
	}

	private static void delete(final Activity activity, final ShelfItem item,final OnResultListener onResultListener) {
		// For type 1, cover URL is the DB key (the path, or a downloaded book's URL) and bookid the
		// file path. bookid is tried as a DownloadManager id; a non-numeric id is ignored.
		if (item.getExternal() == 1) {

			// The remaining steps run only if this row was found and deleted.
			if (DBHelper.getInstance().deleteLocalBook(item.getCoverUrl())) {

				DBHelper.getInstance().delBookMarkAll(item.getBookid());
				DownloadManager dm = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);

				try {
					long downloadid = Long.parseLong(item.getBookid());
					dm.remove(downloadid);
				} catch (NumberFormatException e) {

				}

				ThreadPoolUtils.execute(new Runnable() {

					@Override
					public void run() {

						if (item.getExternal() == 1) {
							
							// For a local book the chapter-search database is keyed by the bookid
							// hash plus m, unlike the plain bookid used for type 0.
							ChapterSearchDBHelper.getHelper(item.getBookid().hashCode()+"m", activity).delete();
							
							File f = new File(item.getBookid());
							f.delete();
						}

					}
				});

			}

		} else {
			// Other types are keyed by bookid; bookmarks are removed for all of them, and the
			// online-read record only for type 2.
			if (DBHelper.getInstance().deleteBook(item.getBookid())) {
				DBHelper.getInstance().delBookMarkAll(item.getBookid());
				if (item.getExternal() == 2) {
					DBHelper.getInstance().delOnlineReadItem(item.getBookid());
				}
				ThreadPoolUtils.execute(new Runnable() {

					@Override
					public void run() {

						if (item.getExternal() == 0) {
							// Each downloaded chapter file listed for the book is deleted before
							// its rows, because the rows hold the URLs the file paths are built
							// from.
							Cursor cur = DBHelper.getInstance().queryBookTxtDownload(item.getBookid());
							if (cur == null || cur.getCount() == 0) {
								if (cur != null) cur.close();
								return;
							}

							cur.moveToFirst();
							while (!cur.isAfterLast()) {

								String urlString = cur.getString(cur
										.getColumnIndex("txt_url"));
								if (urlString != null) {
									String path = FileUtils.getTxtPath(urlString);

									File f = new File(path);
									if (f != null) {
										f.delete();
									}
								}
								cur.moveToNext();
							}
							cur.close();

							DBHelper.getInstance().deleteBookTxt(item.getBookid());
							ChapterSearchDBHelper.getHelper(item.getBookid(), activity).delete();
						} else if (item.getExternal() == 2) {
							DBHelper.getInstance().delChapter(item.getBookid());
							String path = FileUtils.getTxtDir() + item.getBookid() + "/";
							AppUtils.delAllFile(path);
						}
					}
				});

			}
		}
		
		// Called whenever delete runs, even when no database row was removed.
		if(onResultListener != null){
			onResultListener.onFinish();
		}

	}
}
