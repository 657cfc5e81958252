/*
 * Binds each ShelfItem of a shelf list into a recycled row view, and wires the row's buttons to
 * open other screens, delete the book, start a download or check the server for new chapters.
 * getView keeps a ViewCache as the row's tag, resets state a recycled row may still show, then
 * fills the row according to the item's external and downloaded codes. An update check runs on a
 * pool thread under lock, rewrites chapter rows through DBHelper, starts one MyDownloadTxtFile per
 * returned chapter, and reports each outcome as a Message to handler_update_result. That handler
 * and handler_downloadBook run on the looper of the thread that built the adapter, where they show
 * tips, change the list and send the shelf update broadcast.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrenor.data.ShelfManager;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.MyDownloadTxtFile;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.ui.DotProgressBar;
import com.garrenor.ui.LinearLayoutAnimation;
import com.garrenor.ui.MyDialogs;
import com.garrenor.yuexinba.download.BookDownloadManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the caller's list object itself, so the set and remove calls made by the click handlers
 * change the list the caller holds.
 */
public class ShelfListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ListView listView;
	private ArrayList<ShelfItem> bookinfoList;

	private Activity context;
	private DBHelper helper = null;
	/**
	 * Chapter count of the most recent successful update response; it is reassigned and read only
	 * inside the synchronized block.
	 */
	private int updatetxtnum = 0;
	/**
	 * Reset to false when an update check starts and set to true by any chapter download that
	 * fails, which can happen after the lock has been released.
	 */
	private boolean showerror = false;

	public static String handle_more = "handle_more";

	/**
	 * Passed back unchanged as the which extra of every shelf update broadcast this adapter sends.
	 */
	private int which;

	/**
	 * Lets only one update check of this adapter run at a time, because updatetxtnum and
	 * showerror are shared by all rows.
	 */
	private Object lock = new Object();

	/**
	 * The Activity supplies the inflater and the context for dialogs, activity starts and
	 * broadcasts; helper is the shared DBHelper instance, and the update code checks it for null
	 * before each use.
	 */
	public ShelfListAdapter(ListView listView,
			ArrayList<ShelfItem> bookinfoList, Activity context, int which) {
		super();
		this.listView = listView;
		this.bookinfoList = bookinfoList;
		this.context = context;
		this.helper = DBHelper.getInstance();
		this.which = which;
		this.inflater = context.getLayoutInflater();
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
		// Ids are just positions, so they shift when a book is removed from the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewCache viewCache;
		if (convertView == null) {
			// The ViewCache is stored as the tag so later binds of this recycled view skip the
			// view lookups.
			convertView = inflater.inflate(R.layout.list_item_shelf, null);
			viewCache = new ViewCache(convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}
		// Captured for the listeners below; it is the position at bind time, so it no longer
		// matches if the list shrinks before a listener fires.
		final int pos = position;
		final ShelfItem item = bookinfoList.get(position);
		ImageView book_covert_iv = viewCache.getBook_covert_iv();
		ImageView book_update_iv = viewCache.getBook_update_iv();
		TextView local_book_name_tv = viewCache.getLocal_book_name_tv();
		TextView book_name_tv = viewCache.getBook_name_tv();
		TextView book_author_tv = viewCache.getBook_author_tv();
		TextView progress_tv = viewCache.getProgress_tv();
		DotProgressBar read_progressbar = viewCache.getRead_progressbar();
		Button btn_update = viewCache.getBtn_update();
		Button btn_comment = viewCache.getBtn_comment();
		Button btn_detail = viewCache.getBtn_detail();
		Button btn_delete = viewCache.getBtn_delete();
		final LinearLayout layout_handle_more = viewCache
				.getLayout_handle_more();
		layout_handle_more.setTag(item);
		final ImageView handle_more_iv = viewCache.getHandle_more_iv();
		// The two tags join the same strings in opposite order, so the toggle listener can find
		// this row's icon and its action bar separately by tag; for name Alpha and cover url u the
		// bar is tagged Alphau and the icon uAlpha.
		handle_more_iv.setTag(item.getCoverUrl() + item.getName());
		final LinearLayout layout_book_handle = viewCache
				.getLayout_book_handle();
		layout_book_handle.setTag(item.getName() + item.getCoverUrl());

		RelativeLayout layout_downloading = viewCache.getLayout_downloading();
		TextView tv_loading = viewCache.getLoading_tv();
		ProgressBar progressBar = viewCache.getLoading_progressBar();

		// A recycled row may still show another book's state, so the cover, the local name, the
		// update icon and the chapter update text are reset before filling.
		book_covert_iv
				.setBackgroundResource(R.drawable.bg_book_default_empty);
		local_book_name_tv.setVisibility(View.GONE);
		book_update_iv.setVisibility(View.GONE);
		viewCache.chapterUpdateTv.setVisibility(View.GONE);

		// Toggles the row's action bar with a 60dp height animation and records the open state on
		// the item so it survives rebinding.
		layout_handle_more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is set again on every bind, so this reads the item now bound to the row;
				// the views are then looked up by tag in the list, with the views captured at bind
				// time as the fallback.
				final ShelfItem boundItem = (ShelfItem) layout_handle_more
						.getTag();
				LinearLayout layout = null;
				ImageView imageView = null;
				if (boundItem != null) {
					layout = (LinearLayout) listView.findViewWithTag(boundItem
							.getName() + boundItem.getCoverUrl());
					imageView = (ImageView) listView.findViewWithTag(boundItem
							.getCoverUrl() + boundItem.getName());
				}
				if (layout == null)
					layout = layout_book_handle;
				if (imageView == null)
					imageView = handle_more_iv;
				// GONE means collapsed, so the bar expands; it is made visible only once the
				// animation starts.
				if (layout.getVisibility() == View.GONE) {
					item.setMore(true);
					imageView.setBackgroundResource(R.drawable.ic_book_cancel);
					LinearLayoutAnimation animation = new LinearLayoutAnimation(
							layout, true, AppUtils.dip2px(context, 60));
					layout.startAnimation(animation);
					animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							LinearLayout layout = null;
							if (boundItem != null)
								layout = (LinearLayout) listView
										.findViewWithTag(boundItem.getName()
												+ boundItem.getCoverUrl());
							if (layout == null)
								layout = layout_book_handle;
							layout.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});
				} else {
					item.setMore(false);
					imageView.setBackgroundResource(R.drawable.ic_book_handle);
					LinearLayoutAnimation animation = new LinearLayoutAnimation(
							layout, false, AppUtils.dip2px(context, 60));
					// When collapsing, the bar stays visible while it shrinks and is set GONE in
					// onAnimationEnd.
					layout.setAnimation(animation);
					animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The lookup is repeated at the end because the row may have been
							// rebound while the animation ran.
							LinearLayout layout = (LinearLayout) listView
									.findViewWithTag(boundItem.getName()
											+ boundItem.getCoverUrl());
							if (layout == null)
								layout = layout_book_handle;
							layout.setVisibility(View.GONE);
						}
					});
				}
			}
		});
		// An open bar is shown directly at a 60dp height, with no animation, when the row is
		// bound.
		if (item.isMore()) {
			layout_book_handle.setVisibility(View.VISIBLE);
			handle_more_iv.setBackgroundResource(R.drawable.ic_book_cancel);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout_book_handle
					.getLayoutParams();
			layoutParams.height = AppUtils.dip2px(context, 60);
			layout_book_handle.setLayoutParams(layoutParams);
			layout_book_handle.requestLayout();
		} else {
			layout_book_handle.setVisibility(View.GONE);
			handle_more_iv.setBackgroundResource(R.drawable.ic_book_handle);
		}
		book_name_tv.setText(item.getName());

		// Re-enabled on each bind because the branches below disable them for some items and the
		// buttons may be recycled.
		btn_update.setEnabled(true);
		btn_comment.setEnabled(true);
		btn_detail.setEnabled(true);

		final int external = item.getExternal();
		// external 1 gets a default cover, a local name label, disabled update, comment and detail
		// buttons, and progress from its own fields; any other value shows the author and loads
		// the cover from its url, and 0 and 2 also read progress from the database.
		if (external == 1) {
			book_covert_iv.setImageBitmap(ImageDownLoader.getInstance()
					.loadImage(R.drawable.bg_book_default_empty));
			book_author_tv.setText("本地图书");
			local_book_name_tv.setText(item.getName());
			local_book_name_tv.setVisibility(View.VISIBLE);

			btn_update.setEnabled(false);
			btn_comment.setEnabled(false);
			btn_detail.setEnabled(false);

			// Progress is curPos over txtnum as a fraction; for curPos 30 and txtnum 80 it is
			// 0.375, shown as 37.5%.
			float percentage = ((float) item.getCurPos()) / item.getTxtnum();
			String percentText = Float.toString(percentage * 100);
			// The text is cut to four characters: a fraction of 0.0625 gives 6.25 and stays whole,
			// while a third gives 33.33… and shows as 33.3.
			if (percentText.length() >= 4) {
				percentText = percentText.substring(0, 4);
			}
			progress_tv.setText(percentText + "%");
			if (read_progressbar != null) {
				read_progressbar.setPercentage(percentage);
			}
		} else {
			book_author_tv.setText(item.getAuthor());

			if (external == 0) {
				// For external 0 the update flag either shows the update icon or disables the
				// update button; the disable is undone below when downloaded is 0.
				if (item.getUpdateFlag() == 1) {
					book_update_iv.setVisibility(View.VISIBLE);
				} else {
					btn_update.setEnabled(false);
				}
			} else if (external == 2 && item.getUpdateFlag() == 1) {
				viewCache.chapterUpdateTv.setVisibility(View.VISIBLE);
			}

			if (external == 0) {
				// This stored value is a fraction, handled like the local case, with the same
				// four-character text.
				float percentage = DBHelper.getInstance().queryInReadProgress(
						item.getBookid());
				String percentText = Float.toString(percentage * 100);
				if (percentText.length() >= 4) {
					percentText = percentText.substring(0, 4);
				}
				progress_tv.setText(percentText + "%");
				if (read_progressbar != null) {
					read_progressbar.setPercentage(percentage);
				}
			} else if (external == 2) {
				// This value is already a percentage, so it is printed as is and divided by 100
				// for the dot bar: 40 shows as 40.0% and sets the bar to 0.4.
				float percentage = DBHelper.getInstance().queryOnlineBookPro(
						item.getBookid());
				progress_tv.setText(percentage + "%");
				if (read_progressbar != null) {
					read_progressbar.setPercentage(percentage / 100);
				}
			}

			String cover_url = item.getCoverUrl();
			ImageDownLoader.loadImage(cover_url, book_covert_iv,
					R.drawable.bg_book_default);
		}

		// downloaded picks the button label and whether the progress area replaces the toggle
		// icon: 0 and 1 show the icon, 2 an indeterminate spinner, 3 the stored download fraction.
		int downloaded = item.getDownloaded();
		if (downloaded == 1) {
			btn_update.setText("更新");
			layout_downloading.setVisibility(View.GONE);
			handle_more_iv.setVisibility(View.VISIBLE);
		} else if (downloaded == 0) {
			btn_update.setText("下载");
			btn_update.setEnabled(true);
			layout_downloading.setVisibility(View.GONE);
			handle_more_iv.setVisibility(View.VISIBLE);
		} else if (downloaded == 2) {
			btn_update.setText("下载");
			btn_update.setEnabled(false);
			handle_more_iv.setVisibility(View.GONE);
			layout_downloading.setVisibility(View.VISIBLE);
			progressBar.setIndeterminate(true);
			tv_loading.setText(context.getString(R.string.downloading));
		} else if (downloaded == 3) {
			btn_update.setText("下载");
			btn_update.setEnabled(false);
			handle_more_iv.setVisibility(View.GONE);
			layout_downloading.setVisibility(View.VISIBLE);
			// A download fraction of 0.25 shows as 25.0% with the bar set to 25.
			String percentText = Float.toString(item.getDownloadProgress() * 100);
			if (percentText.length() >= 4) {
				percentText = percentText.substring(0, 4);
			}
			tv_loading.setText(percentText + "%");
			progressBar.setIndeterminate(false);
			progressBar.setProgress((int) (item.getDownloadProgress() * 100));
		}
		// Rows with external 2 always get the cache label and an enabled button, overriding the
		// choices made above.
		if (external == 2) {
			btn_update.setText(R.string.cache);
			btn_update.setEnabled(true);
		}
		final String bookid = item.getBookid();
		final String name = item.getName();
		final String cover_url = item.getCoverUrl();
		// The handler reads external and downloaded as captured at bind time, so a click before
		// the next rebind acts on those values.
		btn_update.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (external == 2) {
					Intent intent = new Intent();
					intent.putExtra("bookid", bookid);
					intent.putExtra("name", name);
					intent.setClass(context, OffLineCache.class);
					context.startActivity(intent);
					context.overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
					notifyDataSetChanged();
				} else if (external == 1) {
					ShelfView.downloadWebBook(context, bookid, cover_url, name);
					notifyDataSetChanged();
				} else if (external == 0) {
					// A book not yet downloaded is queued through handler_downloadBook and marked
					// downloaded 2, so the rebind triggered below shows the spinner and disables
					// the button.
					if (downloaded == 0) {
						MyDialogs.ShowTipDialog(context, 2, "正在下载中... /smile67",
								Toast.LENGTH_SHORT);
						Bundle downloadArgs = new Bundle();
						downloadArgs.putString("bookid", bookid);
						Message msg = new Message();
						msg.setData(downloadArgs);
						handler_downloadBook.sendMessage(msg);
						item.setDownloaded(2);
						bookinfoList.set(pos, item);
					} else if (downloaded == 1) {
						MyDialogs.ShowTipDialog(context, 2, "正在更新中... /smile67",
								Toast.LENGTH_SHORT);
						// An already downloaded book gets its update check on a pool thread,
						// because the check makes an HTTP request and waits for its result.
						ThreadPoolUtils.execute(new Runnable() {

							@Override
							public void run() {
								// state ends as 0 when chapters were queued, 1 for any failure and
								// 2 when the server answers errCode 5; only nonzero states are
								// reported here, since each chapter download reports state 0
								// itself.
								synchronized (lock) {
									showerror = false;
									int state = 1;
									int storedTxtnum = 0;
									if (helper != null) {
										storedTxtnum = helper
												.getBookTxtNum(bookid);
									}
									// A stored count of 0 gives no value to send, so the check
									// fails without a request.
									if (storedTxtnum == 0) {
										state = 1;
									} else {
										final int oldTxtnum = storedTxtnum;
										// For book id b7 with 120 stored chapters the request ends
										// in book_update.php?bookid=b7&txtnum=120.
										String url = Config.REQUEST_URL
												+ "book_update.php?bookid="
												+ bookid + "&txtnum="
												+ storedTxtnum;
										// The request sends the current chapter count. A "failed"
										// result leaves state at 1, so a failure is
										// reported.
										try {
											String result = HttpRequest
													.getResultForHttpGet(url, 5);
											if (!result.equals("failed")) {
												JSONObject jsonobj = new JSONObject(
														result);
												int errCode = jsonobj
														.getInt("errCode");
												// errCode 0 means the data array lists the chapters
												// to fetch, each with a txt_order and a url.
												if (errCode == 0) {
													state = 0;
													JSONArray jsonarray = jsonobj
															.getJSONArray("data");
													// Every chapter in this array must report a finished
													// download before the update counts as done.
													updatetxtnum = jsonarray
															.length();
													// This update's chapter count and finished count; another book's update doesn't touch them.
													final int[] count = { updatetxtnum, 0 };
													for (int i = 0; i < updatetxtnum; i++) {
														JSONObject jsondata = (JSONObject) jsonarray
																.opt(i);
														String txtorder = jsondata
																.getString("txt_order");
														String txturl = jsondata
																.getString("url");
														try {
															int order = Integer
																	.parseInt(txtorder);
															// Any row for that chapter is deleted before the new
															// one is inserted, so a chapter listed again ends up
															// with one row, marked not downloaded and at
															// position 0.
															if (helper != null)
																helper.delBookTxtOrder(
																		bookid,
																		order);
															ContentValues values = new ContentValues();
															values.put(
																	"bookid",
																	bookid);
															values.put(
																	"txt_order",
																	order);
															values.put(
																	"txt_url",
																	txturl);
															values.put(
																	"downloaded",
																	0);
															values.put(
																	"cur_pos", 0);
															values.put("size",
																	0);
															if (helper != null)
																helper.insertBookTxt(values);
															// start() is called inside the loop, so each chapter
															// begins downloading before the next entry is
															// parsed, and its listener may run after the lock is
															// released.
															MyDownloadTxtFile myDownload = new MyDownloadTxtFile(
																	bookid,
																	order,
																	txturl);
															myDownload
																	.setRetListener(new MyDownloadTxtFile.RetListener() {

																		@Override
																		public void downloadError() {
																			// Each failed chapter sends its own failure tip.
																			// its finished count then never reaches count[0], so no
																			// success is shown.
																			showerror = true;
																			Bundle report = new Bundle();
																			report.putInt(
																					"state",
																					1);
																			report.putString(
																					"name",
																					name);
																			Message msg = new Message();
																			msg.setData(report);
																			handler_update_result
																					.sendMessage(msg);
																		}

																		@Override
																		public void downloaded(
																				String bookid,
																				int txt_order,
																				int size) {
																			// Stores the downloaded size for the chapter, then
																			// reports state 0 with what the handler needs to
																			// finish the update.
																			if (helper != null)
																				helper.updateBookTxt(
																						bookid,
																						txt_order,
																						size);
																			Bundle report = new Bundle();
																			report.putInt(
																					"state",
																					0);
																			report.putString(
																					"name",
																					name);
																			report.putString(
																					"bookid",
																					bookid);
																			// The new total chapter count: with 120 stored and 3
																			// returned, each report carries 123, which is saved
																			// once all three have arrived.
																			report.putInt(
																					"txtnum",
																					count[0]
																							+ oldTxtnum);
																			report.putInt(
																					"pos",
																					pos);
																			Message msg = new Message();
																			msg.setData(report);
																			// The count array rides in msg.obj so the handler
																			// can tally this update's finished chapters.
																			msg.obj = count;
																			handler_update_result
																					.sendMessage(msg);
																		}
																	});
															myDownload.start();
														} catch (NumberFormatException e) {
															// A txt_order that is not a number ends the loop and
															// marks the check failed.
															state = 1;
															break;
														}
													}
												} else if (errCode == 5) {
													// errCode 5 clears the book's update flag and is
													// later shown with the same success tip as a
													// finished update.
													state = 2;
													if (helper != null)
														helper.cancelBookUpdateFlag(bookid);
												} else {
													state = 1;
												}
											}
										} catch (JSONException e) {
											// Malformed JSON or a missing field ends in a failure
											// report.
											e.printStackTrace();
											state = 1;
										}
									}
									// Sent through the adapter's handler so the tip is shown on
									// the thread that owns the views.
									if (state != 0) {
										Bundle report = new Bundle();
										report.putInt("state", state);
										report.putString("name", name);
										Message msg = new Message();
										msg.setData(report);
										handler_update_result.sendMessage(msg);
									}
								}
							}
						});
					} 
					notifyDataSetChanged();
				}
			}
		});
		// The comment screen gets the book id and name; the detail screen below gets only the id.
		btn_comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("bookid", bookid);
				intent.putExtra("name", name);
				intent.setClass(context, WriteBookComment.class);
				context.startActivity(intent);
				context.overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				notifyDataSetChanged();
			}
		});
		btn_detail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("bookid", bookid);
				intent.setClass(context, BookDetail.class);
				context.startActivity(intent);
				context.overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				notifyDataSetChanged();
			}
		});
		btn_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The list is refreshed before the deletion starts and again in onFinish after the
				// row is removed.
				notifyDataSetChanged();
				ShelfManager.deleteBook(context, item,
						new ShelfManager.OnResultListener() {

							@Override
							public void onFinish() {
								try {
									// Removes by the position captured at bind time; an exception
									// here, such as a position past the end, is ignored so the
									// broadcast is still sent.
									bookinfoList.remove(pos);
									notifyDataSetChanged();
								} catch (Exception e) {
								}
								Intent intent = new Intent();
								// Announces that the shelf changed, with which as an extra.
								intent.setAction("com.shelf.action.update.broadcast");
								intent.putExtra("which", which);
								context.sendBroadcast(intent);
							}
						});
			}
		});
		return convertView;
	}

	/**
	 * Holds a row's child views; each getter finds its view on first use and keeps it for later
	 * binds of the same row, while chapterUpdateTv is found in the constructor and read directly
	 * as a field.
	 */
	class ViewCache {
		private View baseView;

		private ImageView book_covert_iv;
		private ImageView book_update_iv;
		public TextView chapterUpdateTv;
		private TextView local_book_name_tv;
		private TextView book_name_tv;
		private TextView book_author_tv;
		private TextView progress_tv;
		private DotProgressBar read_progressbar;
		private Button btn_update;
		private Button btn_comment;
		private Button btn_detail;
		private Button btn_delete;
		public int position;
		private RelativeLayout layout_downloading;
		private TextView tv_loading;
		private ProgressBar progressbar_loading;
		private LinearLayout layout_handle_more;
		private LinearLayout layout_book_handle;
		private ImageView handle_more_iv;

		public ViewCache(View baseView) {
			this.baseView = baseView;
			chapterUpdateTv = (TextView) baseView.findViewById(R.id.chapter_update);
		}

		public ImageView getBook_covert_iv() {
			if (book_covert_iv == null) {
				book_covert_iv = (ImageView) baseView
						.findViewById(R.id.book_covert_iv);
			}
			return book_covert_iv;
		}

		public ImageView getBook_update_iv() {
			if (book_update_iv == null) {
				book_update_iv = (ImageView) baseView
						.findViewById(R.id.book_update_iv);
			}
			return book_update_iv;
		}

		public TextView getLocal_book_name_tv() {
			if (local_book_name_tv == null) {
				local_book_name_tv = (TextView) baseView
						.findViewById(R.id.local_book_name_tv);
			}
			return local_book_name_tv;
		}

		public TextView getBook_name_tv() {
			if (book_name_tv == null) {
				book_name_tv = (TextView) baseView
						.findViewById(R.id.book_name_tv);
			}
			return book_name_tv;
		}

		public TextView getBook_author_tv() {
			if (book_author_tv == null) {
				book_author_tv = (TextView) baseView
						.findViewById(R.id.book_author_tv);
			}
			return book_author_tv;
		}

		public TextView getProgress_tv() {
			if (progress_tv == null) {
				progress_tv = (TextView) baseView
						.findViewById(R.id.progress_tv);
			}
			return progress_tv;
		}

		public DotProgressBar getRead_progressbar() {
			if (read_progressbar == null) {
				read_progressbar = (DotProgressBar) baseView
						.findViewById(R.id.read_progressbar);
			}
			return read_progressbar;
		}

		public Button getBtn_update() {
			if (btn_update == null) {
				btn_update = (Button) baseView.findViewById(R.id.btn_update);
			}
			return btn_update;
		}

		public Button getBtn_comment() {
			if (btn_comment == null) {
				btn_comment = (Button) baseView.findViewById(R.id.btn_comment);
			}
			return btn_comment;
		}

		public Button getBtn_detail() {
			if (btn_detail == null) {
				btn_detail = (Button) baseView.findViewById(R.id.btn_detail);
			}
			return btn_detail;
		}

		public Button getBtn_delete() {
			if (btn_delete == null) {
				btn_delete = (Button) baseView.findViewById(R.id.btn_delete);
			}
			return btn_delete;
		}

		public LinearLayout getLayout_handle_more() {
			if (layout_handle_more == null) {
				layout_handle_more = (LinearLayout) baseView
						.findViewById(R.id.layout_handle_more);
			}
			return layout_handle_more;
		}

		public ImageView getHandle_more_iv() {
			if (handle_more_iv == null) {
				handle_more_iv = (ImageView) baseView
						.findViewById(R.id.handle_more_iv);
			}
			return handle_more_iv;
		}

		public LinearLayout getLayout_book_handle() {
			if (layout_book_handle == null) {
				layout_book_handle = (LinearLayout) baseView
						.findViewById(R.id.layout_book_handle);
			}
			return layout_book_handle;
		}

		public RelativeLayout getLayout_downloading() {
			if (layout_downloading == null) {
				layout_downloading = (RelativeLayout) baseView
						.findViewById(R.id.layout_downloading);
			}
			return layout_downloading;
		}

		public TextView getLoading_tv() {
			if (tv_loading == null) {
				tv_loading = (TextView) baseView.findViewById(R.id.loading_tv);
			}
			return tv_loading;
		}

		public ProgressBar getLoading_progressBar() {
			if (progressbar_loading == null) {
				progressbar_loading = (ProgressBar) baseView
						.findViewById(R.id.downloading_progressBar);
			}
			return progressbar_loading;
		}
	}

	/**
	 * Hands the message's bookid to BookDownloadManager.download; a Handler built with no
	 * arguments uses the looper of the thread that creates the adapter.
	 */
	private Handler handler_downloadBook = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String bookid = msg.getData().getString("bookid");
			BookDownloadManager.download(context, bookid);
		}
	};

	/**
	 * Turns update outcomes into tips: state 0 arrives once per finished chapter, state 1 for any
	 * failure and state 2 for the errCode 5 answer.
	 */
	private Handler handler_update_result = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle report = msg.getData();
			int state = report.getInt("state");
			String name = report.getString("name");
			if (state == 0) {
				// One count array is shared by all chapters of a single update, and every
				// increment happens here, one message at a time on the handler's thread.
				int[] count = (int[]) msg.obj;
				// The book counts as updated only when every chapter from its own update check
				// has reported.
				if (++count[1] == count[0]) {
					String bookid = report.getString("bookid");
					// txtnum is the new total sent with the chapter report; it replaces the stored
					// count, and the update flag is cleared.
					int txtnum = report.getInt("txtnum");
					int pos = report.getInt("pos");
					if (helper != null) {
						helper.updateBookTxtNum(bookid, txtnum);
						helper.cancelBookUpdateFlag(bookid);
						// pos is checked against the current size because books may have been
						// removed since the row was bound.
						if (pos < getCount()) {
							ShelfItem item = bookinfoList.get(pos);
							item.setUpdateFlag(0);
							bookinfoList.set(pos, item);
							notifyDataSetChanged();
						}
						MyDialogs.ShowTipDialog(context, 2, "亲，图书《" + name
								+ "》更新成功了。/smile13", Toast.LENGTH_SHORT);
						Intent intent = new Intent();
						intent.setAction("com.shelf.action.update.broadcast");
						intent.putExtra("which", which);
						context.sendBroadcast(intent);
					} else {
						// With no DBHelper nothing is saved, so a finished download still shows
						// the failure tip.
						MyDialogs.ShowTipDialog(context, 2, "亲，图书《" + name
								+ "》更新失败了，你再试试吧！/smile21",
								Toast.LENGTH_SHORT);
					}
				}
			} else if (state == 1) {
				MyDialogs.ShowTipDialog(context, 2, "亲，图书《" + name
						+ "》更新失败了，你再试试吧！/smile21", Toast.LENGTH_SHORT);
			} else if (state == 2) {
				MyDialogs.ShowTipDialog(context, 2, "亲，图书《" + name + "》更新成功了。/smile13", Toast.LENGTH_SHORT);
			}
		}
	};
}
