/*
 * Shows the latest comments for one book. A background request fetches them once at construction,
 * and the rows are built on the thread that created the view. While the view is attached, a
 * broadcast carrying a newly written comment inserts it at the top. Each row that has a server id
 * gets a digg button that counts one vote per account.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.emoticon.EmoticonTextView;
import com.garrenor.image.utils.ImageViewHelper;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.CommentUtils;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.Mlog;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一本书的最新评论：从服务器取来列出；WriteBookComment 发表成功后的广播到来时，新评论加在最前面
 */
public class BookDetailCommentView {
	private static final String TAG = "BookDetailCommentView";
	public static final String ACTION_ADD_COMMENT = "com.bookcommment.action.add.broadcast";

	private Activity mActivity;
	private String bookid;
	private String bookname;
	private View view;
	private LinearLayout listLayout;
	private TextView emptyTv;
	/**
	 * Bound to the Looper of the thread that constructs this view; parsed results are posted back
	 * through it.
	 */
	private Handler handler = new Handler();

	private BroadcastReceiver addReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			JSONObject comment = new JSONObject();
			try {
				// The broadcast carries no id, so optString("id") gives an empty string and the
				// new row's digg button is hidden.
				for (String key : new String[] { "nickname", "avatar", "avatar_url", "content", "date" }) {
					comment.put(key, intent.getStringExtra(key));
				}
			} catch (Exception e) {
				Mlog.e(TAG, "onReceive " + e);
			}
			addComment(comment, 0);
		}
	};

	public BookDetailCommentView(Activity activity, String bookid) {
		mActivity = activity;
		this.bookid = bookid;
		view = activity.getLayoutInflater().inflate(R.layout.book_detail_comment, null);
		listLayout = view.findViewById(R.id.comment_lv);
		emptyTv = view.findViewById(R.id.empty_tv);
		view.findViewById(R.id.btn_comment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the bookname field at click time, so a name set by setBookName after
				// construction is still used.
				SwitchPage.goWriteComment(mActivity, BookDetailCommentView.this.bookid, bookname);
			}
		});
		// 显示期间才收新评论的广播
		view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				IntentFilter filter = new IntentFilter(ACTION_ADD_COMMENT);
				if (Build.VERSION.SDK_INT >= 33) {
					// From API 33 the receiver is registered as not exported, so broadcasts from
					// other apps do not reach it.
					mActivity.registerReceiver(addReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					mActivity.registerReceiver(addReceiver, filter);
				}
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				// Detaching unregisters, so a view that is removed from the page, e.g. by
				// BookDetail's removeAllViews, stops receiving.
				mActivity.unregisterReceiver(addReceiver);
			}
		});
		loadComments();
	}

	public void setBookName(String bookname) {
		this.bookname = bookname;
	}

	public void setViewTitle(String title) {
		((TextView) view.findViewById(R.id.tv_title)).setText(title);
	}

	public void setCommentBtnInvisible() {
		view.findViewById(R.id.btn_comment).setVisibility(View.INVISIBLE);
	}

	public View getView() {
		return view;
	}

	/** book_comment.php 回复 {"errCode","data":[{id, nickname, avatar, avatar_url, content, date, up}]}，新的在前 */
	private void loadComments() {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				String result = HttpRequest.getResultForHttpGet(UrlBuilder.getBookCommentUrl(bookid), 3);
				try {
					// Parsing runs off the main thread; a null or malformed reply or a missing
					// data array is only logged, and the list stays unchanged.
					final JSONArray data = new JSONObject(result).getJSONArray("data");
					handler.post(new Runnable() {
						@Override
						public void run() {
							for (int i = 0; i < data.length(); i++) {
								// Appending at the current end keeps the server's order.
								addComment(data.optJSONObject(i), listLayout.getChildCount());
							}
							emptyTv.setVisibility(data.length() == 0 ? View.VISIBLE : View.GONE);
						}
					});
				} catch (Exception e) {
					Mlog.e(TAG, "loadComments " + e);
				}
			}
		});
	}

	private void addComment(final JSONObject comment, int index) {
		View row = mActivity.getLayoutInflater().inflate(R.layout.list_item_book_comment, null);
		((TextView) row.findViewById(R.id.nickname_tv)).setText(comment.optString("nickname"));
		((EmoticonTextView) row.findViewById(R.id.content_tv)).setText(comment.optString("content"));
		((TextView) row.findViewById(R.id.time_tv)).setText(comment.optString("date"));
		ImageViewHelper.setAvatar(comment.optString("avatar"), row.findViewById(R.id.avatar_iv),
				comment.optString("avatar_url"));
		final Button diggBtn = row.findViewById(R.id.btn_digg);
		final String cid = comment.optString("id");
		if (cid.length() == 0) {
			diggBtn.setVisibility(View.GONE);
		} else {
			diggBtn.setText("顶 " + comment.optInt("up"));
			diggBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 每个账号对一条评论只顶一次
					if (!CommentUtils.isHasUp(AppUtils.getAccount(), cid)) {
						CommentUtils.setHasUp(AppUtils.getAccount(), cid);
						CommentUtils.commentUp(cid, bookid);
						// The shown count is the loaded value plus one, and the per-account check
						// stops later taps from raising it again.
						diggBtn.setText("顶 " + (comment.optInt("up") + 1));
					}
				}
			});
		}
		// Index 0 puts a broadcast comment above the loaded ones, and any added row hides the
		// empty text.
		listLayout.addView(row, index);
		emptyTv.setVisibility(View.GONE);
	}
}
