/*
 * Binds one person's feed posts (NewThingsItem) to a ListView. Until setLoading(false) it shows a
 * single blank row, then one row per post with time, optional source, collapsible text, an
 * optional image, likes and a nested reply list. Image rows get a size from the post's width and
 * height and the memory-cached bitmap at bind time. Downloads happen only when the public
 * onScrollListener sees scrolling stop, finding each ImageView by its url tag. Callers supply the
 * owner via setUserInfo and the listeners; the nested ReplyListAdapter draws replies and resends
 * failed ones.
 */
package com.garrenor.yuexinba.circle;

import android.app.Activity;
import android.content.Context;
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
import com.garrenor.lib.DialogUtils;
import com.garrenor.lib.MyTextUtils;
import com.garrenor.lib.TextViewUtils;
import com.garrenor.lib.TimeUtils;
import com.garrenor.ui.NickNameSpan;
import com.garrenor.ui.UnRollListAdapter;
import com.garrenor.ui.UnRollListView;
import com.garrenor.yuexinba.LinkTouchMovementMethod;
import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.SwitchPage;
import com.garrenor.yuexinba.YueApplication;
import com.garrenor.yuexinba.message.ChatDialogUtils;

import java.util.ArrayList;

public class CirclePersonAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<NewThingsItem> arraylist;
	private Context m_context;
	private String nickName;
	/**
	 * Account of the person whose feed is shown; getView compares it with the logged-in account to
	 * decide whether the delete button appears.
	 */
	private String account;
	private Handler handler;

    private FeedOprateListener.OnLikeReplyClickListener onLikeReplyClickListener;
    /**
     * Starts true so getCount reports one blank row; setLoading only flips the flag, so the list
     * changes only on the next notifyDataSetChanged.
     */
    private boolean isLoading = true;//初始化的时候使用 因为网络获取等待的时候应该显示等待框
    private ListView listview;


    /**
     * Both values are written by onScroll and read by showImage, so they describe the last scroll
     * callback, not necessarily the current layout.
     */
    private int mFirstVisibleItem;//listview第一个可见item在数据列表中的index
    private int mVisibleItemCount;//listview可见item的总数

    /**
     * The context is cast to Activity here and in the long-press menu, so any other Context type
     * throws ClassCastException; the Handler binds to the constructing thread's looper.
     */
    public CirclePersonAdapter(ListView listview, ArrayList<NewThingsItem> arraylist, Context context) {
		this.listview = listview;
        this.arraylist = arraylist;
		m_context = context;
        handler = new Handler();
		inflater = ((Activity) m_context).getLayoutInflater();
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	@Override
	public int getCount() {
		// While loading, the count is 1 whatever arraylist holds, and getItem returns null for it.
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
		// Two view types keep the blank row's view from being recycled into a post row, which
		// would fail the ViewHolder cast on getTag().
		return isLoading ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (isLoading) {
			convertView = convertView == null ? inflater.inflate(R.layout.list_item_blank, null) : convertView;
		} else {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_person_newthings, null);
				holder = new ViewHolder();
				holder.time_tv = (TextView) convertView.findViewById(R.id.time_tv);
				holder.from_tv = (TextView) convertView.findViewById(R.id.from_tv);
				holder.layoutTxtContent = (LinearLayout) convertView.findViewById(R.id.layout_txt_content);
				holder.content_tv = (EmoticonTextView) convertView.findViewById(R.id.content_tv);
				holder.contentIv = (ImageView) convertView.findViewById(R.id.content_iv);
				holder.divider_view = convertView.findViewById(R.id.list_divider);
                holder.reply = (ImageView) convertView.findViewById(R.id.reply);


                holder.comment_container = (LinearLayout) convertView.findViewById(R.id.comment_container);
                holder.ll_like = (LinearLayout) convertView.findViewById(R.id.ll_like);
                holder.like_users = (TextView) convertView.findViewById(R.id.like_users);
                holder.ll_comment = (UnRollListView) convertView.findViewById(R.id.ll_comment);

                holder.delTv = (TextView) convertView.findViewById(R.id.del_tv);
                holder.moreTv = (TextView) convertView.findViewById(R.id.more_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Rows index arraylist directly by adapter position.
			final NewThingsItem item = arraylist.get(position);
            holder.time_tv.setText(TimeUtils.formatTime2(item.getDate()));
            // Only posts flagged isCommentFrom show the spanned source line; LinkMovementMethod
            // makes its spans clickable, and other rows hide it because views are recycled.
            if(item.isCommentFrom){
                holder.from_tv.setText(item.spannedFrom);
                holder.from_tv.setVisibility(View.VISIBLE);
                holder.from_tv.setMovementMethod(LinkMovementMethod.getInstance());
            }else{
                holder.from_tv.setVisibility(View.GONE);
            }


			if (!TextUtils.isEmpty(item.getContent())) {
                holder.content_tv.setVisibility(View.VISIBLE);
                holder.content_tv.setText(item.getContent());
				// Long-pressing the text block opens a menu anchored to the window's content view
				// whose copy entry puts the post text on the clipboard; if no content view is
				// found the press is still consumed.
				holder.layoutTxtContent.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						View content = ((Activity) m_context).getWindow().findViewById(android.R.id.content);
						if (content != null) {
							ChatDialogUtils.showListUpMenu(m_context, content, nickName, "复制", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									MyTextUtils.copy(item.getContent(), YueApplication.getAppContext());
								}
							}, null, null, null, null, 150);
						}
						return true;
					}
				});

                // Reset to the collapsed state before measuring, because a recycled holder may
                // still be expanded or showing the more label from another post.
                holder.content_tv.setMaxLines(5);
                holder.moreTv.setVisibility(View.GONE);

                // Posted so the check runs after the TextView has laid out its new text; measuring
                // right after setText would not yet know the line count.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (TextViewUtils.isMore5Lines(holder.content_tv)) {
                            holder.moreTv.setVisibility(View.VISIBLE);
                            holder.moreTv.setText(R.string.full_text);
                            holder.moreTv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The toggle reads its own label: showing the collapse string
                                    // means it is expanded, so a tap sets the full-text label and
                                    // 5 lines; otherwise it sets the collapse label and allows 100
                                    // lines.
                                    if (m_context.getResources().getString(R.string.shouqi).equals(holder.moreTv.getText())) {
                                        holder.moreTv.setText(R.string.full_text);
                                        holder.content_tv.setMaxLines(5);
                                    } else {
                                        holder.moreTv.setText(R.string.shouqi);
                                        holder.content_tv.setMaxLines(100);
                                    }
                                }
                            });
                        }
                    }
                });

              } else {
                // Clearing the listener stops a recycled row from copying the previous post's
                // text.
                holder.layoutTxtContent.setOnLongClickListener(null);
                holder.content_tv.setVisibility(View.GONE);
                   holder.moreTv.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(item.imgUrl)) {
                holder.contentIv.setVisibility(View.VISIBLE);
                // fillImageView tags the view with the url, which showImageView later uses to find
                // it once a download completes.
                fillImageView(holder.contentIv, item.imgUrl, item.width, item.height, R.drawable.msg_img);
                holder.contentIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.showFullImageDlg(YueApplication.getTopActivity(), item.imgUrl, nickName);
                    }
                });
            } else {
                holder.contentIv.setVisibility(View.GONE);
            }
            holder.divider_view.setVisibility(View.VISIBLE);



            // The delete button shows only when the feed owner is the logged-in account; INVISIBLE
            // rather than GONE keeps the row layout the same for other viewers.
            if (account != null &&
                    account.equals(AppUtils.getAccount()) && AppUtils.isLogined()) {
                holder.delTv.setVisibility(View.VISIBLE);
                holder.delTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onDeleteListener != null) {
                            onDeleteListener.onDeleteFeed(item);
                        }
                    }
                });
            } else {
                holder.delTv.setVisibility(View.INVISIBLE);
            }

            // The whole like/comment block is hidden only when both lists are empty; each part is
            // then shown or hidden on its own.
            if (item.isLikeEmpty() && item.isReplyEmpty()) {
                holder.comment_container.setVisibility(View.GONE);
            } else {
                holder.comment_container.setVisibility(View.VISIBLE);
                //点赞
                if (item.isLikeEmpty()) {
                    holder.ll_like.setVisibility(View.GONE);
                } else {
                    holder.ll_like.setVisibility(View.VISIBLE);
                    // The liker text is built once and cached on the item; it is checked again
                    // because formatting may still leave it null, in which case the previous text
                    // stays.
                    if (item.likeUserListBuilder == null) {
                        item.formatLikerList();
                    }

                    if (item.likeUserListBuilder != null) {
                        holder.like_users.setText(item.likeUserListBuilder);
                        holder.like_users.setMovementMethod(new LinkTouchMovementMethod(false));
                    }
                }
                //评论列表
                if (item.isReplyEmpty()) {
                    holder.ll_comment.setVisibility(View.GONE);
                } else {
                    holder.ll_comment.setVisibility(View.VISIBLE);
                    // One reply adapter is kept per holder and reused across posts; setting it on
                    // the list again after swapping data makes UnRollListView redraw.
                    if (holder.replyAdapter == null) {
                        holder.replyAdapter = new ReplyListAdapter(m_context);
                    }
                    holder.replyAdapter.setDataList(item.replyList);
                    holder.replyAdapter.setCid(item.getId());
                    holder.ll_comment.setAdapter(holder.replyAdapter);

                    holder.ll_comment.setOnItemClickListener(new UnRollListView.OnItemClickListener() {
                        @Override
                        public void onItemClick(ViewGroup parent, View view, int position, long id) {
                            // The reply is read from the adapter currently on the list, so the
                            // position maps into the replies of the post this row now shows.
                            ReplyListAdapter adapter = (ReplyListAdapter) holder.ll_comment.getAdapter();
                            final NewThingsItem.ReplyItem replyItem = (NewThingsItem.ReplyItem) adapter.getItem(position);
                            if (onReplyClickListener != null) {
                                onReplyClickListener.onClick(view, item, replyItem);
                            }
                        }
                    });
                    //删除评论
                    holder.ll_comment.setOnItemLongClickListener(new UnRollListView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(ViewGroup parent, View view, int position, long id) {
                            final ReplyListAdapter adapter = (ReplyListAdapter) holder.ll_comment.getAdapter();
                            final NewThingsItem.ReplyItem replyItem = (NewThingsItem.ReplyItem) adapter.getItem(position);
                            // Only the sender's own replies that already have a server id can be
                            // deleted; returning false leaves the long press unconsumed for the
                            // others.
                            if (replyItem.id != null && replyItem.sender != null
                                    && replyItem.sender.getAccount().equals(AppUtils.getAccount()) && AppUtils.isLogined()) {
                                if (onDeleteListener != null) {
                                    onDeleteListener.onDeleteComment(replyItem, new FeedOprateListener.OnResultListener() {
                                        @Override
                                        public void onConfirm() {
                                            // replyList is the same list passed to setDataList, so
                                            // removing the reply here and notifying the adapter
                                            // updates the nested list without rebinding the row.
                                            item.replyList.remove(replyItem);
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                                return true;
                            }
                            return false;
                        }
                    });
                }
            }

            // The reply button hands the whole post to the listener, not a particular reply.
            holder.reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onLikeReplyClickListener != null) {
                        onLikeReplyClickListener.onClick(v,item);
                    }
                }
            });
            // The background colour is set on every bind, together with the drawing cache
            // background colour.
            convertView.setBackgroundColor(m_context.getResources().getColor(R.color.white_full));
            convertView.setDrawingCacheBackgroundColor(m_context.getResources().getColor(R.color.white_full));
        }
		return convertView;
	}

    /**
     * nickName titles the copy menu and the full-image dialog; account drives the delete checks.
     * Call before rows are bound, since getView reads both.
     */
    public void setUserInfo(String nickName, String account) {
        this.nickName = nickName;
        this.account = account;
    }

    public void setOnLikeReplyClickListener(FeedOprateListener.OnLikeReplyClickListener onLikeReplyClickListener) {
        this.onLikeReplyClickListener = onLikeReplyClickListener;
    }

    public void setOnReplyClickListener(FeedOprateListener.OnReplyClickListener onReplyClickListener) {
        this.onReplyClickListener = onReplyClickListener;
    }

    /**
     * 评论回复子listview adapter
     */
    public static class ReplyListAdapter extends UnRollListAdapter {
        private ArrayList<NewThingsItem.ReplyItem> dataList;
        private Context mContext;
        /**
         * Id of the post these replies belong to; the retry path sends the comment to it.
         */
        String cid;
        boolean isOpenFriendPage;

        public ReplyListAdapter(Context context) {
            mContext = context;
        }

        public void setCid(String cid) {
            this.cid = cid;
        }

        public void setDataList(ArrayList<NewThingsItem.ReplyItem> dataList) {
            this.dataList = dataList;
        }

        /**
         * Tapping a nickname inside a reply opens that account's profile; mContext must be an
         * Activity for the cast.
         */
        private NickNameSpan.OnNickNameSpanCallBack onNickNameSpanCallBack = new NickNameSpan.OnNickNameSpanCallBack() {
            // 点昵称打开此人的资料页（自己、好友和陌生人都是 Personinfo）
            @Override
            public void onClickNickName(final String nickName, final String account) {
                SwitchPage.gotoPersonInfo((Activity) mContext, account, nickName, true);
            }
        };

        @Override
        public int getCount() {
            // With no data list set, the nested list shows nothing and getItem returns null.
            return null == dataList ? 0 : dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return null == dataList ? null : dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Holder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_new_thing_reply, null, false);
                holder = new Holder();
                holder.contentView = (TextView) convertView.findViewById(R.id.content);
                holder.layoutWait = (RelativeLayout) convertView.findViewById(R.id.layout_wait);
                holder.errorIv = (ImageView) convertView.findViewById(R.id.error_iv);
                holder.loadingBar = (ProgressBar) convertView.findViewById(R.id.progress);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            final NewThingsItem.ReplyItem item = (NewThingsItem.ReplyItem) getItem(position);

            // The callback is attached on every bind so nickname spans in richContent route to
            // this adapter's handler.
            item.setOnNickNameCallBack(onNickNameSpanCallBack);

            holder.contentView.setText(item.richContent);
            holder.contentView.setMovementMethod(new LinkTouchMovementMethod(true));
            final View view = convertView;

            // The TextView with a movement method takes the touches itself, so click and long
            // press are passed to the row view to reach the row's own handlers.
            holder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //触发外层item的点击事件
                    view.performClick();
                }
            });

            holder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    //触发外层item的长按事件
                    return view.performLongClick();
                }
            });
            // state: 1 发送中, 2 已完成, 3 发送失败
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
                // Retry marks the reply sending and swaps icon for spinner at once, then posts the
                // same content to the post cid; receiver is sent as null when the reply has none.
                holder.errorIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.state = 1;
                        holder.errorIv.setVisibility(View.INVISIBLE);
                        holder.loadingBar.setVisibility(View.VISIBLE);
                        String account = null;
                        if (item.receiver != null) {
                            account = item.receiver.getAccount();
                        }
                        NewthingModel.postComment(cid, account, item.content, new NewthingModel.OnCommentReplyListener() {
                            @Override
                            public void onSuc(String itemId) {
                                // On success the server id is stored, which is what later makes
                                // the reply deletable by its sender; failure returns it to state 3
                                // so the retry icon appears again.
                                item.state = 2;
                                item.id = itemId;
                                ReplyListAdapter.this.notifyDataSetChanged();
                            }

                            @Override
                            public void onFail() {
                                item.state = 3;
                                ReplyListAdapter.this.notifyDataSetChanged();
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
    }

	/**
	 * Used for deleting both posts and replies; when null, delete taps do nothing.
	 */
	private FeedOprateListener.OnDeleteListener onDeleteListener = null;

    private FeedOprateListener.OnReplyClickListener onReplyClickListener = null;

	public void setOnDeleteListener(FeedOprateListener.OnDeleteListener onDeleteListener) {
		this.onDeleteListener = onDeleteListener;
	}

	class ViewHolder {
		public TextView time_tv;
		public TextView from_tv;
		public EmoticonTextView content_tv;
		public ImageView contentIv;
		public TextView delTv;
        public TextView moreTv;
		public View divider_view;
        public ImageView reply;
		public LinearLayout layoutTxtContent;


        public LinearLayout ll_like;
        public TextView like_users;
        public UnRollListView ll_comment;
        public ReplyListAdapter replyAdapter;
        public LinearLayout comment_container;

	}

	/**
	 * Sizes are in dp with a fixed height of 120. Wide images get 120 times width over height:
	 * 800x400 gives 240x120 with FIT_XY, while 1200x400 gives 360, capped to 260 with CENTER_CROP.
	 * Tall images use the same formula with a floor of 80: 300x600 gives 60, raised to 80 with
	 * CENTER_CROP. Equal sides give 120x120. A positive width with zero height divides by zero.
	 */
	private void fillImageView(ImageView iv, String url, int width, int height, int resId) {
		iv.setTag(url);
		ViewGroup.LayoutParams params = iv.getLayoutParams();
		if (width > height) {
			params.height = AppUtils.dip2px(m_context, 120);
			int showWidth = width * 120 / height;
			if (showWidth > 260) {
				showWidth = 260;
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			params.width = AppUtils.dip2px(m_context, showWidth);
		} else if (width < height) {
			params.height = AppUtils.dip2px(m_context, 120);
			int showWidth = width * 120 / height;
			if (showWidth < 80) {
				showWidth = 80;
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			params.width = AppUtils.dip2px(m_context, showWidth);
		} else {
			params.width = AppUtils.dip2px(m_context, 120);
			params.height = AppUtils.dip2px(m_context, 120);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
		}

		iv.setLayoutParams(params);
		// Only the memory cache is consulted here; on a miss the placeholder stays until showImage
		// starts a download for the visible rows.
		Bitmap bp = ImageDownLoader.getInstance().getBitmapFromMemCache(url);
		if (bp != null) {
			iv.setImageBitmap(bp);
		} else {
			iv.setImageResource(resId);
		}
	}

	/**
	 * Set so the first onScroll with visible rows loads images even though scrolling has never
	 * reached the idle state.
	 */
	private boolean isFirstEnter = true;

	/**
	 * Must be installed on the ListView by the caller; idle loads images for the visible range,
	 * and any other state cancels pending downloads so fast flings do not queue every image.
	 */
	public AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		// 停止滚动时加载可见item的图片，滚动中取消下载任务
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				showImage(mFirstVisibleItem, mVisibleItemCount);
			} else {
				cancelTask();
			}
		}

		// 滚动时调用，firstVisibleItem第一个可见的item的位置，visibleItemCount当前可见的item个数，totalItemCount item的总数
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			mFirstVisibleItem = firstVisibleItem;
			mVisibleItemCount = visibleItemCount;
			// 首次进入时还没有滚动过，直接加载可见item的图片
			if (isFirstEnter && visibleItemCount > 0) {
				showImage(mFirstVisibleItem, mVisibleItemCount);
				isFirstEnter = false;
			}
		}
	};

	/**
	 * List position i maps to arraylist index i-1: with first 0 and count 3, indices -1, 0 and 1
	 * are tried and -1 is skipped by the bounds check, as are indices past the end.
	 */
	private void showImage(int firstVisibleItem, int visibleItemCount) {
        int size = arraylist.size();
		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
            int index = i - 1;
            if(index >= 0 && index < size){
                NewThingsItem item = arraylist.get(index);
                if (!TextUtils.isEmpty(item.imgUrl)) {
                    showImageView(listview, item.imgUrl, R.drawable.msg_img);
                }
            }
		}
	}

	private void showImageView(final ListView listview, String url, final int resId) {
		// When two visible rows share a url, findViewWithTag returns only the first view carrying
		// that tag.
		ImageView imageView = (ImageView) listview.findViewWithTag(url);
		if (imageView != null) {
			// downloadImage may return a bitmap at once; otherwise the callback fires later and
			// looks the view up again by url, because the row may have been recycled for another
			// image in between.
			Bitmap bp = ImageDownLoader.getInstance().downloadImage(url, new ImageDownLoader.OnImageLoaderListener() {
				@Override
				public void onImageLoader(Bitmap bitmap, String url) {
					final ImageView iv = (ImageView) listview.findViewWithTag(url);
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

	/**
	 * Cancels through the shared downloader instance, so it affects that instance's tasks rather
	 * than only this list's.
	 */
	private void cancelTask() {
		ImageDownLoader.getInstance().cancelTask();
	}

	/**
	 * For callers after the data changes, since no scroll event may follow to trigger loading.
	 */
	public void showVisibleImage() {
        showImage(mFirstVisibleItem, mVisibleItemCount);
    }

    /**
     * The visible count is kept from the last scroll; isFirstEnter is set after the immediate load
     * so the next onScroll, once new rows are bound, loads again.
     */
    public void showFirstPage(){
        mFirstVisibleItem = 0;
        showVisibleImage();
        // 新数据的行要等下一次布局才绑定：布局后的 onScroll 再显示一次
        isFirstEnter = true;
    }

}
