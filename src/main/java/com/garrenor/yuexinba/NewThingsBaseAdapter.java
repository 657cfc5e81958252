/*
 * Binds a feed of posts to a ListView: while loading it shows one blank row, otherwise each row
 * shows author, time, source, text with a five-line collapse toggle, an optional picture, likers
 * and an inline reply list. Rows are recycled through ViewHolder, and reply, delete and like/reply
 * clicks are passed to listeners the owner sets. Content pictures are sized and filled from the
 * memory cache while binding, but downloads start only from the public onScrollListener when
 * scrolling stops, and the target view is found again by its url tag. The nested ReplyListAdapter
 * draws replies, shows their send state and retries failed sends.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.emoticon.EmoticonTextView;
import com.garrenor.data.NewThingsItem;
import com.garrenor.data.NewthingModel;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.DialogUtils;
import com.garrenor.lib.MyTextUtils;
import com.garrenor.lib.TextViewUtils;
import com.garrenor.lib.TimeUtils;
import com.garrenor.ui.NickNameSpan;
import com.garrenor.ui.UnRollListAdapter;
import com.garrenor.ui.UnRollListView;
import com.garrenor.yuexinba.circle.FeedOprateListener;
import com.garrenor.yuexinba.circle.PersonTimeline;
import com.garrenor.yuexinba.message.ChatDialogUtils;

import java.util.ArrayList;

public class NewThingsBaseAdapter extends BaseAdapter {
	/**
	 * Starts true, so a new adapter shows only the blank placeholder row until setLoading(false)
	 * is called.
	 */
	private boolean isLoading = true;
	private LayoutInflater inflater;
	private Handler handler;
	private ArrayList<NewThingsItem> arraylist;
	private Context m_context;
	private ListView listview;
	private FeedOprateListener.OnReplyClickListener onReplyClickListener = null;
	private FeedOprateListener.OnDeleteListener onDeleteListener = null;

	/**
	 * Arms a one-time image load on the next onScroll that reports visible rows, because no idle
	 * scroll-state change arrives when the list first appears.
	 */
	private boolean isFirstEnter = true;
	/**
	 * The visible range last reported by onScroll, used when scrolling stops or when
	 * showVisibleImage is called.
	 */
	private int mFirstVisibleItem;
	private int mVisibleItemCount;

	/**
	 * The context must be an Activity, because it is cast to get the inflater and later to reach
	 * the window and start pages. The Handler is bound to the constructing thread's looper, so it
	 * should be built on the UI thread.
	 */
	public NewThingsBaseAdapter(ListView listview,
			ArrayList<NewThingsItem> arraylist, Context context) {
		this.listview = listview;
		this.arraylist = arraylist;
		this.m_context = context;
		inflater = ((Activity) m_context).getLayoutInflater();
		handler = new Handler();
	}

	/**
	 * This changes getCount, getItem and the view type, so the list only reflects it after the
	 * adapter is notified of a data change.
	 */
	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	@Override
	public int getCount() {
		// While loading, one row is reported even if arraylist is empty, so the blank layout fills
		// the list.
		return isLoading ? 1 : arraylist.size();
	}

	@Override
	public Object getItem(int position) {
		return isLoading ? null : arraylist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is the blank row and type 1 a feed row; together with getViewTypeCount returning
		// 2, this keeps the list from handing a blank row's view to a feed row or the reverse.
		return isLoading ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isLoading) {
			// The blank layout holds no per-item data, so a recycled view is returned as is.
			convertView = convertView != null ? convertView : inflater.inflate(
					R.layout.list_item_blank, null);
		} else {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_newthings,
						null);
				viewHolder = new ViewHolder();
				viewHolder.avatar_iv = (ImageView) convertView
						.findViewById(R.id.avatar_iv);
				viewHolder.nickname_tv = (TextView) convertView
						.findViewById(R.id.nickname_tv);
				viewHolder.time_tv = (TextView) convertView
						.findViewById(R.id.time_tv);
				viewHolder.from_tv = (TextView) convertView
						.findViewById(R.id.from_tv);
				viewHolder.layoutTxtContent = (LinearLayout) convertView
						.findViewById(R.id.layout_txt_content);
				viewHolder.content_tv = (EmoticonTextView) convertView
						.findViewById(R.id.content_tv);
				viewHolder.contentIv = (ImageView) convertView
						.findViewById(R.id.content_iv);
				viewHolder.divider_view = convertView
						.findViewById(R.id.list_divider);
				viewHolder.reply = (ImageView) convertView
						.findViewById(R.id.reply);
				viewHolder.comment_container = (LinearLayout) convertView
						.findViewById(R.id.comment_container);
				viewHolder.ll_like = (LinearLayout) convertView
						.findViewById(R.id.ll_like);
				viewHolder.like_users = (TextView) convertView
						.findViewById(R.id.like_users);
				viewHolder.ll_comment = (UnRollListView) convertView
						.findViewById(R.id.ll_comment);
				viewHolder.delTv = (TextView) convertView
						.findViewById(R.id.del_tv);
				viewHolder.moreTv = (TextView) convertView
						.findViewById(R.id.more_tv);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Every branch below sets visibility both ways, because a recycled view may still show
			// the previous item's state.
			final NewThingsItem item = arraylist.get(position);

			String nickname = item.getNickname();
			viewHolder.nickname_tv.setText(nickname);

			viewHolder.time_tv.setText(TimeUtils.formatTime(item.getDate()));
			String from = item.getFrom();
			// When the source carries spans, LinkMovementMethod makes its links clickable; a plain
			// source is set as ordinary text.
			if (item.isCommentFrom) {
				viewHolder.from_tv.setText(item.spannedFrom);
				viewHolder.from_tv.setMovementMethod(LinkMovementMethod
						.getInstance());
			} else {
				viewHolder.from_tv.setText(from);
			}

			if (!TextUtils.isEmpty(item.getContent())) {
				viewHolder.layoutTxtContent
						.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								// The popup is anchored on the window's content view, and its
								// single action copies the post text to the clipboard through
								// MyTextUtils using the application context.
								View view = ((Activity) m_context).getWindow().
										findViewById(android.R.id.content);
								if (view != null) {
									ChatDialogUtils.showListUpMenu(m_context, view,
											item.getNickname(), "复制",
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													MyTextUtils.copy(item.getContent(), YueApplication.getAppContext());
												}
											}, null, null,
											null, null, 150);
								}
								return true;
							}
						});
				viewHolder.content_tv.setVisibility(View.VISIBLE);
				viewHolder.content_tv.setText(item.getContent());
				
				// Each bind starts collapsed at five lines with the toggle hidden; the posted
				// check shows the toggle only if the text is longer.
				viewHolder.content_tv.setMaxLines(5);
				viewHolder.moreTv.setVisibility(View.GONE);

				// measure after layout to decide whether the "full text" toggle is needed
				handler.post(new Runnable(){
					@Override
					public void run(){
					if (TextViewUtils.isMore5Lines(viewHolder.content_tv)) {
						viewHolder.moreTv.setVisibility(View.VISIBLE);
						viewHolder.moreTv.setText(R.string.full_text);
						viewHolder.moreTv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The toggle is driven by its own label: if it reads the collapse
								// string the text goes back to five lines, otherwise it expands to
								// 100 lines and the label switches to the collapse string.
								if (m_context.getResources().getString(R.string.shouqi).equals(viewHolder.moreTv.getText())) {
									viewHolder.moreTv.setText(R.string.full_text);
									viewHolder.content_tv.setMaxLines(5);
								} else {
									viewHolder.moreTv.setText(R.string.shouqi);
									viewHolder.content_tv.setMaxLines(100);
								}
							}
						});
					}
				}
				});

			} else {
				viewHolder.layoutTxtContent.setOnLongClickListener(null);
				viewHolder.content_tv.setVisibility(View.GONE);
				viewHolder.moreTv.setVisibility(View.GONE);
			}

			// fillImageView only sizes the view and uses a cached bitmap or the placeholder; the
			// download itself happens later in showImageView when scrolling stops.
			if (!TextUtils.isEmpty(item.imgUrl)) {
				viewHolder.contentIv.setVisibility(View.VISIBLE);
				fillImageView(viewHolder.contentIv, item.imgUrl, item.width,
						item.height, R.drawable.msg_img);
				viewHolder.contentIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogUtils.showFullImageDlg(YueApplication.getTopActivity(), item.imgUrl,
								item.getNickname());
					}
				});
			} else {
				viewHolder.contentIv.setVisibility(View.GONE);
			}

			// The delete action appears only for posts whose account equals the logged-in account
			// while logged in; otherwise it is INVISIBLE, so it still takes up its space in the
			// layout.
			if (item.getAccount() != null
					&& item.getAccount().equals(AppUtils.getAccount())
					&& AppUtils.isLogined()) {
				// 自己的
				viewHolder.delTv.setVisibility(View.VISIBLE);
				viewHolder.delTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onDeleteListener != null) {
							onDeleteListener.onDeleteFeed(item);
						}
					}
				});
			} else {
				// 非自己的
				viewHolder.delTv.setVisibility(View.INVISIBLE);
			}

			// 分割线
			viewHolder.divider_view.setVisibility(View.VISIBLE);

			viewHolder.avatar_iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An avatar value that is not a number falls back to 0 rather than blocking
					// navigation.
					int avatar = 0;
					try {
						avatar = Integer.parseInt(item.getAvatar());
					} catch (Throwable e) {
					}
					boolean isPublisher = false;
					// A publisher value of "1" marks the author as a publisher, and the negation
					// is passed to the timeline page as its last argument.
					if (item.getPublisher() != null
							&& item.getPublisher().equals("1")) {
						isPublisher = true;
					}
					SwitchPage.goPersonTimeLine((Activity) m_context,
							item.getAccount(), item.getNickname(), avatar,
							item.getAvatar_url(), !isPublisher);
				}
			});

			String avatar = item.getAvatar();
			String avatar_url = item.getAvatar_url();
			// An avatar of "1" means avatar_url holds an index into the built-in icons, so 5 with
			// fewer icons, or any negative number, becomes 0; a non-numeric index leaves the image
			// view as it was.
			if (avatar.equals("1")) {
				try {
					int avatarID = Integer.parseInt(avatar_url);
					if(avatarID>=Config.avatar_icon.length || avatarID<0)
						avatarID = 0;
					viewHolder.avatar_iv
							.setImageBitmap(ImageDownLoader.getInstance()
									.loadImage(Config.avatar_icon[avatarID]));
				} catch (NumberFormatException e) {
				}
			} else {
				ImageDownLoader.loadImage(avatar_url, viewHolder.avatar_iv,
						R.drawable.default_person);
			}

			// The container is hidden only when there are neither likers nor replies; otherwise
			// each part is shown or hidden on its own.
			if (item.isLikeEmpty() && item.isReplyEmpty()) {
				viewHolder.comment_container.setVisibility(View.GONE);
			} else {// 至少有点赞人或评论
				viewHolder.comment_container.setVisibility(View.VISIBLE);

				if (item.isLikeEmpty()) {
					viewHolder.ll_like.setVisibility(View.GONE);
				} else {
					viewHolder.ll_like.setVisibility(View.VISIBLE);
					// The formatted liker text is built once and kept on the item, so later binds
					// reuse it.
					if (item.likeUserListBuilder == null) {
						item.formatLikerList();
					}
					if (item.likeUserListBuilder != null) {
						viewHolder.like_users
								.setText(item.likeUserListBuilder);
						viewHolder.like_users
								.setMovementMethod(new LinkTouchMovementMethod(false));
					}
				}

				if (item.isReplyEmpty()) {
					viewHolder.ll_comment.setVisibility(View.GONE);
				} else {
					viewHolder.ll_comment.setVisibility(View.VISIBLE);
					// One reply adapter is kept per row holder and given the item's own replyList,
					// so removing a reply from that list and notifying the adapter updates the
					// row.
					if (viewHolder.replyAdapter == null) {
						viewHolder.replyAdapter = new ReplyListAdapter(m_context);
					}
					viewHolder.replyAdapter.setDataList(item.replyList);
					viewHolder.replyAdapter.setCid(item.getId());
					viewHolder.ll_comment
							.setAdapter(viewHolder.replyAdapter);
					viewHolder.ll_comment
							.setOnItemClickListener(new UnRollListView.OnItemClickListener() {
								@Override
								public void onItemClick(ViewGroup parent,
										View itemView, int position, long itemId) {
									// The reply is read back from the adapter now set on the list,
									// so the listener receives the reply belonging to the
									// currently bound post.
									ReplyListAdapter adapter = (ReplyListAdapter) viewHolder.ll_comment
											.getAdapter();
									NewThingsItem.ReplyItem replyItem = (NewThingsItem.ReplyItem) adapter
											.getItem(position);

									if (onReplyClickListener != null) {
										onReplyClickListener.onClick(itemView,
												item, replyItem);
									}

								}
							});

					viewHolder.ll_comment
							.setOnItemLongClickListener(new UnRollListView.OnItemLongClickListener() {
								@Override
								public boolean onItemLongClick(ViewGroup parent,
										View itemView, int position, long itemId) {
									boolean consumed = false;
									final ReplyListAdapter adapter = (ReplyListAdapter) viewHolder.ll_comment
											.getAdapter();
									final NewThingsItem.ReplyItem replyItem = (NewThingsItem.ReplyItem) adapter
											.getItem(position);
									// Only the user's own replies that already have a server id
									// are offered for deletion; a reply still being sent has no
									// id, so it returns false and the long click is not consumed.
									if (replyItem.id != null
											&& replyItem.sender != null
											&& replyItem.sender.getAccount()
													.equals(AppUtils.getAccount())
											&& AppUtils.isLogined()) {
										// 自己的评论
										if (onDeleteListener != null) {
											onDeleteListener.onDeleteComment(replyItem,
													new FeedOprateListener.OnResultListener() {
														@Override
														public void onConfirm() {
															// Runs only after the owner confirms deletion, so
															// the reply stays visible until then.
															item.replyList.remove(replyItem);
															adapter.notifyDataSetChanged();
														}
													});
										}
										consumed = true;
									}
									return consumed;
								}
							});
				}

			}

			viewHolder.reply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read at click time, so it may be set after rows have been
					// bound.
					if (onLikeReplyClickListener != null) {
						onLikeReplyClickListener.onClick(v, item);
					}
				}
			});

			// Setting the drawing-cache background to the same white keeps the row's cached image
			// the same colour as the row.
			convertView.setBackgroundColor(m_context.getResources().getColor(
					R.color.white_full));
			convertView
					.setDrawingCacheBackgroundColor(m_context.getResources()
							.getColor(R.color.white_full));
		}
		return convertView;
	}

	/**
	 * Declared next to its setter; it is null until setOnLikeReplyClickListener is called, and a
	 * null value makes the reply button do nothing.
	 */
	private FeedOprateListener.OnLikeReplyClickListener onLikeReplyClickListener;
	public void setOnLikeReplyClickListener(
			FeedOprateListener.OnLikeReplyClickListener onLikeReplyClickListener) {
		this.onLikeReplyClickListener = onLikeReplyClickListener;
	}

	public void setOnReplyClickListener(
			FeedOprateListener.OnReplyClickListener onReplyClickListener) {
		this.onReplyClickListener = onReplyClickListener;
	}

	public void setOnDeleteListener(FeedOprateListener.OnDeleteListener onDeleteListener) {
		this.onDeleteListener = onDeleteListener;
	}

	/**
	 * Sizes the view from the picture's proportions at a fixed 120dp height: 400x200 gives
	 * 400*120/200 = 240dp wide and FIT_XY; 1000x200 gives 600, capped at 260dp with CENTER_CROP;
	 * 100x400 gives 30, raised to 80dp with CENTER_CROP; equal sides give 120x120dp.
	 */
	private void fillImageView(ImageView iv, String url, int width, int height,
			int resId) {
		// The url tag is how showImageView and the download callback find this view again inside
		// the list.
		iv.setTag(url);
		ViewGroup.LayoutParams params = iv.getLayoutParams();
		if (width > height) {
			params.height =

			AppUtils.dip2px(m_context, 120.0F);

			int showWidth = width * 120 / height;
			if (showWidth > 260) {
				showWidth = 260;
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			params.width =

			AppUtils.dip2px(m_context, showWidth);
		} else if (width < height) {
			params.height =

			AppUtils.dip2px(m_context, 120.0F);

			int showWidth = width * 120 / height;
			if (showWidth < 80) {
				showWidth = 80;
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			params.width =

			AppUtils.dip2px(m_context, showWidth);
		} else {

			params.width =

			AppUtils.dip2px(m_context, 120.0F);

			params.height =

			AppUtils.dip2px(m_context, 120.0F);

			iv.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		iv.setLayoutParams(params);

		// Only the memory cache is checked here, so binding never starts a download and an
		// uncached picture shows the placeholder.
		Bitmap bp = ImageDownLoader.getInstance().getBitmapFromMemCache(url);
		if (bp != null) {
			iv.setImageBitmap(bp);
		} else {
			iv.setImageResource(resId);
		}
	}

	/**
	 * List position i is mapped to data index i - 1, so with first 0 and count 3 the indices are
	 * -1, 0 and 1, and -1 is skipped by the bounds check.
	 */
	private void showImage(int firstVisibleItem, int visibleItemCount) {
		int size = arraylist.size();
		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
			int index = i - 1;
			if (index >= 0 && index < size) {
				NewThingsItem item = arraylist.get(i - 1);
				if (!TextUtils.isEmpty(item.imgUrl)) {
					showImageView(listview, item.imgUrl, R.drawable.msg_img);
				}
			}
		}
	}

	private void showImageView(final ListView listview, final String url,
			final int resId) {
		// If no row currently carries this url tag, nothing is requested.
		ImageView imageView = (ImageView) listview.findViewWithTag(url);
		if (imageView != null) {
			// A non-null return is shown at once; otherwise the placeholder stays until the
			// listener fires, and the listener looks the view up by tag again so the bitmap lands
			// on whichever row shows that url then.
			Bitmap bp = ImageDownLoader.getInstance().downloadImage(url,
					new ImageDownLoader.OnImageLoaderListener() {

						@Override
						public void onImageLoader(Bitmap bitmap, String url) {
							ImageView iv = (ImageView) listview
									.findViewWithTag(url);
							if (iv != null) {
								if (bitmap != null) {
									iv.setImageBitmap(bitmap);
								} else {
									iv.setImageResource(resId);
								}
							}
						}
					});
			if (bp != null) {
				imageView.setImageBitmap(bp);
			} else {
				imageView.setImageResource(resId);
			}
		}
	}

	private void cancelTask() {
		ImageDownLoader.getInstance().cancelTask();
	}

	/**
	 * The owner must attach this listener to the list for content pictures to be downloaded at
	 * all.
	 */
	public AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Pictures load only when the list comes to rest; every other scroll state cancels
			// pending downloads so fast flings do not queue requests for rows already gone.
			if (scrollState == SCROLL_STATE_IDLE) {
				showImage(mFirstVisibleItem, mVisibleItemCount);
			} else {
				cancelTask();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			mFirstVisibleItem = firstVisibleItem;
			mVisibleItemCount = visibleItemCount;
			if (isFirstEnter && visibleItemCount > 0) {
				showImage(mFirstVisibleItem, mVisibleItemCount);
				isFirstEnter = false;
			}
		}
	};

	/**
	 * Lets the owner trigger loading for the last reported visible range, for example after new
	 * data arrives without a scroll.
	 */
	public void showVisibleImage() {
		showImage(mFirstVisibleItem, mVisibleItemCount);
	}

	public void showFirstPage() {
		// The count stays at its last reported value, so this assumes the same number of rows fits
		// on screen from the top.
		mFirstVisibleItem = 0;
		showVisibleImage();
		// 新数据的行要等下一次布局才绑定：布局后的 onScroll 再显示一次
		isFirstEnter = true;
	}

	/**
	 * Caches the row's child views so findViewById runs only when a row view is first inflated.
	 */
	class ViewHolder {
		public ImageView avatar_iv;// 头像
		public TextView nickname_tv;// 昵称
		public TextView time_tv;
		public TextView from_tv;
		public LinearLayout layoutTxtContent;// 文字+背景布局
		public EmoticonTextView content_tv;// 文字消息内容
		public ImageView contentIv;// 图片
		public View divider_view;// 分隔线
		public ImageView reply;
		public LinearLayout comment_container;
		public LinearLayout ll_like;
		public TextView like_users;
		public UnRollListView ll_comment;
		public TextView delTv;
		public TextView moreTv;
		public ReplyListAdapter replyAdapter;
	}

	public static class ReplyListAdapter extends UnRollListAdapter {
		private ArrayList<NewThingsItem.ReplyItem> dataList;
		private Context mContext;
		/**
		 * The post id that the reply list belongs to, used as the target when a failed reply is
		 * sent again.
		 */
		String cid;
		boolean isOpenFriendPage;

		public ReplyListAdapter(Context mContext) {
			this.mContext = mContext;
		}

		public void setCid(String cid) {
			this.cid = cid;
		}

		public void setDataList(ArrayList<NewThingsItem.ReplyItem> dataList) {
			this.dataList = dataList;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the adapter can be attached before setDataList is
			// called.
			return dataList == null ? 0 : dataList.size();
		}

		@Override
		public Object getItem(int i) {
			return dataList == null ? null : dataList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.list_item_new_thing_reply, null, false);
				holder = new Holder();
				holder.contentView = (TextView) convertView
						.findViewById(R.id.content);
				holder.layoutWait = (RelativeLayout) convertView
						.findViewById(R.id.layout_wait);
				holder.errorIv = (ImageView) convertView
						.findViewById(R.id.error_iv);
				holder.loadingBar = (ProgressBar) convertView
						.findViewById(R.id.progress);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			final NewThingsItem.ReplyItem item = (NewThingsItem.ReplyItem) getItem(position);

			// Each reply gets this adapter's nickname callback at bind time, so nickname spans in
			// its rich content open that user's timeline.
			item.setOnNickNameCallBack(onNickNameSpanCallBack);
			holder.contentView.setText(item.richContent);
			holder.contentView
					.setMovementMethod(new LinkTouchMovementMethod(true));
			final View view = convertView;
			// forward clicks on the text to the row itself
			holder.contentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					view.performClick();
				}
			});
			// Returns the row's own result, so whether the long click is consumed is decided by
			// the row's long-click handling.
			holder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return view.performLongClick();
				}
			});

			// State 1 is sending and shows the spinner, 2 is sent and hides the wait area, and 3
			// is failed and shows the error icon that retries on tap.
			if (item.state == 1) {
				holder.layoutWait.setVisibility(View.VISIBLE);
				holder.errorIv.setVisibility(View.INVISIBLE);
				holder.loadingBar.setVisibility(View.VISIBLE);
			} else if (item.state == 2) {
				holder.layoutWait.setVisibility(View.GONE);
			} else if (item.state == 3) {
				holder.layoutWait.setVisibility(View.VISIBLE);
				holder.errorIv.setVisibility(View.VISIBLE);
				holder.loadingBar.setVisibility(View.INVISIBLE);
				// retry sending the failed reply
				holder.errorIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The item is marked as sending before the request so a rebind during the
						// request also shows the spinner.
						item.state = 1;
						holder.errorIv.setVisibility(View.INVISIBLE);
						holder.loadingBar.setVisibility(View.VISIBLE);

						// The receiver account is sent only when the reply targets someone;
						// otherwise null is passed as a reply to the post itself.
						String account = null;
						if (item.receiver != null) {
							account = item.receiver.getAccount();
						}
						NewthingModel.postComment(cid, account, item.content,
								new NewthingModel.OnCommentReplyListener() {
									@Override
									public void onSuc(String id) {
										// Storing the returned id is what later makes this reply
										// eligible for deletion by long click.
										item.id = id;
										item.state = 2;
										notifyDataSetChanged();
									}

									@Override
									public void onFail() {
										item.state = 3;
										notifyDataSetChanged();
									}
								});
					}
				});
			}
			return convertView;
		}

		public class Holder {
			public TextView contentView;
			public RelativeLayout layoutWait;
			public ImageView errorIv;
			public ProgressBar loadingBar;
		}

		/**
		 * Opens the clicked user's timeline, passing the negation of isOpenFriendPage as the
		 * friend-timeline flag together with the account and nickname from the span.
		 */
		private NickNameSpan.OnNickNameSpanCallBack onNickNameSpanCallBack = new NickNameSpan.OnNickNameSpanCallBack() {
			@Override
			public void onClick(View widget, String account, String nickname) {
				Intent intent = new Intent(mContext, PersonTimeline.class);
				intent.putExtra(PersonTimeline.KEY_IS_FRIEND_TIME_LINE,
						!isOpenFriendPage);
				intent.putExtra(PersonTimeline.KEY_ACCOUNT, account);
				intent.putExtra(PersonTimeline.KEY_NICKNAME, nickname);
				mContext.startActivity(intent);
			}
		};
	}

}
