/*
 * Shows one account's personal timeline: a pull-to-refresh list with an avatar and nickname
 * header, a loading footer, and an inline comment editor. Inside initData, cached items are read
 * on a worker thread, then a network refresh runs from the newest id ("up"), and older pages are
 * fetched from the oldest id ("down") when the footer scrolls into view. Worker threads fill
 * arrayData_temp and post a code to uiHandler, which merges it into arrayData (the adapter's list)
 * on the UI thread and clears it. The flags loading, freshing, upMore, downMore and hasData are
 * shared between those threads and the handler. The constructor must run before initData, because
 * initData uses the list view that initListView builds.
 */
package com.garrenor.yuexinba.circle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.common.emoticon.EmoticonInputView;
import com.garrenor.data.DataManager;
import com.garrenor.data.NewThingGroup;
import com.garrenor.data.NewThingsItem;
import com.garrenor.data.NewthingModel;
import com.garrenor.data.UserInfo;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.DataCache;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.CircularImageView;
import com.garrenor.ui.CommentPopupWindow;
import com.garrenor.ui.MyDialogs;
import com.garrenor.ui.PullToRefreshBase;
import com.garrenor.ui.PullToRefreshListView;
import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.SwitchPage;
import com.garrenor.yuexinba.YueApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registered as the pull-to-refresh listener in initListView; onHeaderRefresh is the only callback
 * here with a body.
 */
public class CirclePersonView implements PullToRefreshBase.OnRefreshListener, AdapterView.OnItemClickListener {
	/**
	 * Numeric avatar value from setNickname, passed as a string when the header avatar opens the
	 * person page.
	 */
	private int avatar;
	private CircularImageView avatarIv;
	private ImageButton btnTop;
	private TextView nickNameTv;
	private TextView notifyView;
	private PullToRefreshListView pullToRefreshListview;// listView
	private ListView mListView;
	private LinearLayout mFooterLoadingLayout;
	private ProgressBar mFooterProgressBar;
	private TextView mFooterTextView;// 底部加载更多
	/**
	 * Written by onScroll as first visible position plus visible count; equal to totalnum when the
	 * last row (the footer) is on screen.
	 */
	private int lastVisibleIndex;
	private int totalnum;

	/**
	 * Built in the constructor as account + "person_timeline", so each account has its own cached
	 * timeline.
	 */
	private String cacheKey = "";
	/**
	 * Backing list handed to the adapter; it is changed only on the UI thread through uiHandler or
	 * the click listeners.
	 */
	private ArrayList<NewThingsItem> arrayData = null;
	/**
	 * Staging list filled by worker threads, then merged into arrayData and cleared by the
	 * handler.
	 */
	private ArrayList<NewThingsItem> arrayData_temp = null;
	private CirclePersonAdapter adapter = null;
	/**
	 * True while a "down" page request is queued or running; loadMore and preLoadMore return early
	 * while it is set.
	 */
	private boolean loading = false;
	/**
	 * Server hasMore from the last "up" refresh; when true, HEADER_REFRESH replaces the whole list
	 * instead of prepending.
	 */
	private boolean upMore = true;
	/**
	 * Enables paging at the footer; set once the list holds more than 10 items, then updated from
	 * each page's hasMore.
	 */
	private boolean downMore = false;
	private boolean init = false;
	private Activity mActivity;
	private String avatarUrl;
	private String nickname;
	private String account =null;
	/**
	 * Gates the avatar click; set only through setNickname.
	 */
	private boolean isAvatarClickable = false;
	private CommentPopupWindow mCommentPopupWindow;
	private EmoticonInputView inputView;
	public CirclePersonView(Activity activity, String account) {
		mActivity = activity;
		this.account = account ;
		cacheKey = account+"person_timeline";
		initListView();
	}

	/**
	 * Message codes for uiHandler's what field; the handler switch covers a subset of them.
	 */
	public class MessageInfo {
		public static final int HEADER_REFRESH = 0;// 顶部下拉刷新
		public static final int FOOTER_REFRESH = 1;// 底部下拉刷新
		public static final int HEAD_NO_DATA = 2;// 顶部下拉刷新没有数据
		public static final int HEAD_ERROR = 3;// 顶部下拉刷新发生错误
		public static final int NET_ERROR = 4;
		public static final int HEAD_FADE = 5;// 隐藏顶部提示
		public static final int GET_DATA_SUC = 6;
		public static final int FOOTER_NO_DATA = 7;
		public static final int FOOTER_ERROR = 8;
		public static final int FOOTER_FADE = 9;
		public static final int GET_DATA_ERROR = 10;
		public static final int SHOW_FULL_IMAGE = 11;
		public static final int GO_VIDEO_DETAIL = 12;
		public static final int MSG_SHOW_ROTATION_LOCK = 13;
		public static final int MSG_HIDE_ROTATION_LOCK = 14;
		public static final int MSG_PRE_LOAD_MORE_DATA = 15;
		public static final int MSG_DISMISS = 16;
	}

	/**
	 * The init flag makes repeat calls no-ops; the lists and adapter exist only after the first
	 * call, and the cache load starts last, after the listeners are wired.
	 */
	public void initData() {
		if (!init) {
			arrayData = new ArrayList<NewThingsItem>();
			arrayData_temp = new ArrayList<NewThingsItem>();
			adapter = new CirclePersonAdapter(mListView, arrayData, mActivity);
			adapter.setOnLikeReplyClickListener(onLikeReplyClickListener);
			adapter.setOnReplyClickListener(onReplyClickListener);
			adapter.setOnDeleteListener(onDeleteListener);
			adapter.setUserInfo(nickname, account);
			mListView.setAdapter(adapter);
			getFromCache();
			init = true;
		}
	}


	

	/**
	 * Runs on the constructing thread's looper, so every change to arrayData and the views happens
	 * here rather than on the worker threads.
	 */
	private Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MessageInfo.HEADER_REFRESH:
				// 顶部下拉刷新
				pullToRefreshListview.onRefreshComplete();
				// 压制listview的刷新，防止产生bug
				mListView.setVisibility(View.INVISIBLE);
				// Example: with 20 items shown and a refresh that returns 3 new items with hasMore
				// false, the 3 are prepended for 23 items; with hasMore true, the list is cleared
				// first and only the new page remains.
				if (upMore) {
					arrayData.clear();
				}
				arrayData.addAll(0, arrayData_temp);
				arrayData_temp.clear();
				if (adapter != null) {
					// The adapter is put in its loading state only when the merged list is empty.
					if(arrayData.size()>0){
						adapter.setLoading(false);
					}else{
						adapter.setLoading(true);
					}
					adapter.notifyDataSetChanged();
					adapter.showFirstPage();
				}
				mListView.setVisibility(View.VISIBLE);
				// Carries the server's new-item count; the no-cache refresh path leaves arg1 at 0,
				// so no banner appears.
				int totalNum = msg.arg1;
				if (totalNum > 0) {
					notifyView.setVisibility(View.VISIBLE);
					notifyView.setText(totalNum + "条新动态");
					// The banner is hidden one second later by HEAD_FADE.
					uiHandler.sendEmptyMessageDelayed(
							MessageInfo.HEAD_FADE, 1000);
				}
				// Only after a full replacement does this prefetch the next older page.
				if (upMore) {
					preLoadMore();

				}
				// Example: a first page of 8 items leaves downMore false, so reaching the footer
				// only hides it; 11 or more items turns paging on.
				if (arrayData.size() > 10) {
					downMore = true;
				}
				break;
			case MessageInfo.FOOTER_REFRESH:
				// 底部下拉刷新 正在加載更多，本地缓存 远程
				// 防止闪屏
				mListView.setVisibility(View.INVISIBLE);
				// Older items from a footer load are appended after the existing ones.
				arrayData.addAll(arrayData_temp);
				arrayData_temp.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				mListView.setVisibility(View.VISIBLE);
				setFootViewComplete();
				// Prefetches the following page right after one is shown.
				preLoadMore();
				break;
			case MessageInfo.HEAD_NO_DATA:
				// 顶部下拉没有新数据
				pullToRefreshListview.onRefreshComplete();
				notifyView.setVisibility(View.VISIBLE);
				notifyView.setText("暂无新动态");
				uiHandler.sendEmptyMessageDelayed(
						MessageInfo.HEAD_FADE, 1000);
				break;
			case MessageInfo.HEAD_ERROR:
				// 顶部下拉发生错误
				pullToRefreshListview.onRefreshComplete();
				notifyView.setVisibility(View.VISIBLE);
				notifyView.setText("刷新失败，请重试");
				uiHandler.sendEmptyMessageDelayed(
						MessageInfo.HEAD_FADE, 1000);
				break;
			case MessageInfo.HEAD_FADE:
				notifyView.setVisibility(View.GONE);
				break;
			case MessageInfo.FOOTER_NO_DATA:
				// 底部下拉加载更多，没新数据
				setFootViewLoadNoMore();
				uiHandler.sendEmptyMessageDelayed(
						MessageInfo.FOOTER_FADE, 1000);
				break;
			case MessageInfo.FOOTER_ERROR:
				// 底部下拉加载更多，失败
				setFootViewLoadFailed();
				uiHandler.sendEmptyMessageDelayed(
						MessageInfo.FOOTER_FADE, 1000);
				break;
			case MessageInfo.FOOTER_FADE:
				// 加载更多完成后的状态
				setFootViewComplete();
				break;
			// Cached items go in front; the adapter is built here only if initData has not made
			// it, with the same wiring as initData.
			case MessageInfo.GET_DATA_SUC:
				//getFromCache
				arrayData.addAll(0,arrayData_temp);
				arrayData_temp.clear();
				if(adapter==null){
					adapter = new CirclePersonAdapter(mListView, arrayData,
							mActivity);
					if(arrayData.size()>0){
						adapter.setLoading(false);
					}else{
						adapter.setLoading(true);
					}
					mListView.setAdapter(adapter);
					adapter.setUserInfo(nickname, account);
					adapter.setOnLikeReplyClickListener(onLikeReplyClickListener);
					adapter.setOnReplyClickListener(onReplyClickListener);
					adapter.setOnDeleteListener(onDeleteListener);
				}else{
					if(arrayData.size()>0){
						adapter.setLoading(false);
					}else{
						adapter.setLoading(true);
					}
					adapter.notifyDataSetChanged();
				}
				pullToRefreshListview.onRefreshComplete();
				adapter.showFirstPage();
				preLoadMore();
				break;
			// Neither cache nor network gave data, so only the refresh spinner is stopped and the
			// list is left as it is.
			case MessageInfo.GET_DATA_ERROR:
				//为获取到缓存，也没拉取到新数据
				pullToRefreshListview.onRefreshComplete();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Inflates the root layout into view plus separate header and footer layouts; the header and
	 * footer are added as non-selectable rows before any adapter is set.
	 */
	private void initListView() {
		LayoutInflater inflater = mActivity.getLayoutInflater();
		view = inflater.inflate(R.layout.activity_new_things_list, null);
		View headerView  = inflater.inflate(R.layout.layout_new_thing_header, null);
		avatarIv =  (CircularImageView) headerView.findViewById(R.id.iv_account);
		nickNameTv =  (TextView) headerView.findViewById(R.id.tv_user_name);
		
		notifyView = (TextView) view.findViewById(R.id.notify_view);
		pullToRefreshListview = (PullToRefreshListView) view
				.findViewById(R.id.layout_list);// 下拉刷新的listview
		pullToRefreshListview.setOnRefreshListener(this);// 设置回调
		mListView = pullToRefreshListview.getRefreshableView();// listview对象
		mListView.setSelector(R.drawable.white);
		mListView.setDivider(null);
		mListView.setWillNotCacheDrawing(true);
		mListView.setCacheColorHint(mActivity.getResources().getColor(
				R.color.transparent));
		mFooterLoadingLayout = (LinearLayout) LayoutInflater.from(mActivity)
				.inflate(R.layout.refresh_list_footer, null);
		mFooterProgressBar = (ProgressBar) mFooterLoadingLayout
				.findViewById(R.id.refresh_list_footer_progressbar);
		mFooterTextView = (TextView) mFooterLoadingLayout
				.findViewById(R.id.refresh_list_footer_text);
		mListView.addHeaderView(headerView, null, false);
		mListView.addFooterView(mFooterLoadingLayout, null, false);
		// The footer starts hidden and is shown only by the setFootView* loading, failed and
		// no-more states.
		setFootViewComplete();

		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch-down on the list closes the comment editor; returning false leaves
				// scrolling and clicks to the list.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					hideCommentEdit();

				}
				return false;
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Checked on each scroll state change. Example: first visible 5 plus 6 visible
				// rows equals 11 total, so the footer is showing, and either a page loads or the
				// footer is hidden.
				if (lastVisibleIndex == totalnum && !loading) {
					if (downMore) {
						loadMore();
					} else {
						setFootViewComplete();
					}
				}
				// The back-to-top button shows only while the list is idle.
				if (scrollState == SCROLL_STATE_IDLE) {
					btnTop.setVisibility(View.VISIBLE);
				} else {
					btnTop.setVisibility(View.INVISIBLE);
				}

				hideCommentEdit();

				// Scroll events are forwarded so the adapter can react to them.
				if (adapter != null) {
					adapter.onScrollListener
							.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
				totalnum = totalItemCount;
				if (adapter != null) {
					adapter.onScrollListener.onScroll(view, firstVisibleItem,
							visibleItemCount, totalItemCount);
				}
				// Past the first two rows the list gets an opaque white background; near the top
				// it stays transparent.
				if (firstVisibleItem > 1) {
					mListView.setBackgroundColor(mActivity.getResources()
							.getColor(R.color.white_full));
				} else {
					mListView.setBackgroundColor(mActivity.getResources()
							.getColor(R.color.transparent));
				}

			}
		});

		avatarIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the person page target from the values stored by setNickname.
				if (isAvatarClickable) {
					UserInfo userInfo = new UserInfo();
					userInfo.setAccount(account);
					userInfo.setAvatar("" + avatar);
					userInfo.setAvatar_url(avatarUrl);
					userInfo.setNickname(nickname);
					SwitchPage.gotoPersonInfo(mActivity, userInfo, true);
				}
			}
		});

		btnTop = (ImageButton) view.findViewById(R.id.btn_up_top);
		btnTop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Exceptions from jumping to the top are caught and ignored.
				try {
					mListView.setSelection(0);
				} catch (Exception e) {

				}

			}
		});
		
		initCommentView();
	}
	
	
	/**
	 * Must run after the root view is inflated; picture attach is turned off, and onSend posts a
	 * reply to the target chosen by the click listeners.
	 */
	private void initCommentView(){
		inputView = (EmoticonInputView) view.findViewById(R.id.emoticon_input_view);
		inputView.setPicViewVisible(false);
		inputView.setHint("发表评论");
		inputView.setOnEmoticonMessageSendListener(new EmoticonInputView.OnEmoticonMessageSendListener() {
			@Override
			public boolean onSend(View view, String content) {
				String toAccount = null;
				
				// postItem is set only by the reply actions; without it nothing is posted but the
				// send is still reported as handled.
				if (postItem != null) {
					final NewThingsItem.ReplyItem item = new NewThingsItem.ReplyItem();

					UserInfo sender = new UserInfo();
					sender.setAccount(AppUtils.getAccount());
					sender.setNickname(AppUtils.getNickName());
					sender.setAvatar_url(AppUtils.getAvatarUrl());

					item.sender = sender;

					// When replying to a comment, that comment's sender becomes the receiver and
					// their account goes to the server; a direct reply to the post sends a null
					// account.
					if (postReplyItem != null && postReplyItem.sender != null) {
						UserInfo receiver = postReplyItem.sender;
						item.receiver = receiver;
						toAccount = receiver.getAccount();
					}

					// The reply is added to the post before the request, so it shows at once with
					// state 1 and a null id until a callback sets 2 with the server id, or 3.
					item.content = content;
					// 1: 发送中
					item.state = 1;
					item.id = null;
					item.buildRichContent();
					postItem.addReplyItem(item);
					NewthingModel.postComment(postItem.getId(), toAccount,
							content, new NewthingModel.OnCommentReplyListener() {

								@Override
								public void onSuc(String id) {
									// 2: 发送成功
									item.state = 2;
									item.id = id;
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}

								@Override
								public void onFail() {
									// 3: 发送失败
									item.state = 3;
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
							});

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

					// The editor closes 200 ms after sending.
					uiHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							hideCommentEdit();

						}
					}, 200);

				}

				return true;
			}
		});
	}
	
	
	
    /**
     * Both deletions wait for the bottom confirm dialog; a feed is removed from the list and the
     * adapter refreshed before the server call, so the UI does not wait on it.
     */
    private FeedOprateListener.OnDeleteListener onDeleteListener = new FeedOprateListener.OnDeleteListener() {

        @Override
        public void onDeleteFeed(final NewThingsItem item) {
            MyDialogs.showBottomConfirmDlg(mActivity, new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (item != null && arrayData != null) {
                        arrayData.remove(item);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        NewthingModel.delFeed(item.getId());
                    }
                }
            });
        }

        @Override
        public void onDeleteComment(final NewThingsItem.ReplyItem item, final FeedOprateListener.OnResultListener onResultListener) {
            MyDialogs.showBottomConfirmDlg(mActivity, new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Removing the comment from the screen is left to the caller's onConfirm; this
                    // method only sends the deletion.
                    if (item != null) {
                        if (onResultListener != null) {
                            onResultListener.onConfirm();
                        }
                        NewthingModel.delFeedComment(item.id);
                    }
                }
            });
        }
    };

    /**
     * isliked is read when the popup opens and decides whether the like action removes or adds the
     * like.
     */
    private FeedOprateListener.OnLikeReplyClickListener onLikeReplyClickListener = new FeedOprateListener.OnLikeReplyClickListener() {

        @Override
        public void onClick(View view, final NewThingsItem item) {
            if (mCommentPopupWindow == null) {
                mCommentPopupWindow = new CommentPopupWindow(mActivity);
            }
            final boolean isliked = item.isLiked();
            mCommentPopupWindow.showPopupWindow(view, isliked, new CommentPopupWindow.OnFeedReplyCallBack() {

                @Override
                public void onFeedReply() {
                    // A reply to the post itself clears postReplyItem, so onSend sends no
                    // receiver.
                    if (AppUtils.isLogined()) {
                        postReplyItem = null;
                        postItem = item;
                        showCommentEdit(null);
                    } else {
                        SwitchPage.goLoginActivity(mActivity);
                    }
                }

                @Override
                public void onFeedLike() {
                    if (!AppUtils.isLogined()) {
                        SwitchPage.goLoginActivity(YueApplication.getTopActivity());
                    } else {
                        // The like count changes locally first, then the server call is made, and
                        // the adapter redraws at once.
                        if (isliked) {
                            item.removeLike();
                            NewthingModel.cancelLike(item.getId());
                        } else {
                            item.addLike();
                            NewthingModel.addLike(item.getId());
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    };

    /**
     * Both targets are stored, but the editor opens only when the clicked comment has a sender,
     * with a hint of "回复" + nickname + ":".
     */
    private FeedOprateListener.OnReplyClickListener onReplyClickListener = new FeedOprateListener.OnReplyClickListener() {

        @Override
        public void onClick(View view, NewThingsItem item, NewThingsItem.ReplyItem replyItem) {
            if (AppUtils.isLogined()) {
                postItem = item;
                postReplyItem = replyItem;
                if (replyItem != null && replyItem.sender != null) {
                    String senderNickname = replyItem.sender.getNickname();
                    showCommentEdit("回复" + senderNickname + ":");
                }
            } else {
                SwitchPage.goLoginActivity(mActivity);
            }
        }
    };
	

    /**
     * Reply targets set by the click listeners and read in onSend; they stay set after sending.
     */
    private NewThingsItem postItem = null;
    private NewThingsItem.ReplyItem postReplyItem = null;

	/**
	 * True once the cache or the network has supplied items; it picks the handler path in
	 * getFreshData and whether the footer shows text.
	 */
	private boolean hasData = false;
	private void getFromCache() {
		ThreadPoolUtils.execute(new Runnable() {

			@Override
			public void run() {
				
				// Runs on a worker thread; a JSON parse error is swallowed and handled the same as
				// an empty cache.
				String cacheData = DataCache.getInstance().get(cacheKey);
				try {
					if (!TextUtils.isEmpty(cacheData)) {
						JSONArray jArray = new JSONArray(cacheData);
						arrayData_temp = DataManager.parseItemList(jArray);
						if (arrayData_temp != null && arrayData_temp.size() > 0) {
							hasData = true;
						} 
					}
				} catch (JSONException e) {
				}
				// With a cache, the cached items show first; after 200 ms hasData is reset so the
				// refresh from "0" takes the no-cache path, sets upMore true and replaces the
				// cached items with the fresh page.
				if (hasData) {
					uiHandler.sendEmptyMessage(MessageInfo.GET_DATA_SUC);
					// 自动刷新
					uiHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							hasData = false;
							getFreshData("0");
						}
					}, 200);
					uiHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							pullToRefreshListview.setRefreshing();
						}
					}, 200);
				} else {
					// Without a cache, the refresh is requested from this worker thread and the
					// refresh indicator is posted to the UI thread.
					getFreshData("0");
					uiHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							pullToRefreshListview.setRefreshing();
						}
					}, 0);
				}

			}
		});
	}
	
	
	/**
	 * Blocks a second refresh while one is queued or running; cleared when the worker finishes.
	 */
	private boolean freshing = false;
	/**
	 * freshing is checked and set on the caller's thread before the worker is queued.
	 */
	private void getFreshData(final String upId) {
		if(!freshing){
		freshing = true;
		ThreadPoolUtils.execute(new Runnable() {
			public void run() {
				freshing = true;
				// Requests items newer than upId; "0" comes from an empty list.
				String result = HttpRequest.getResultForHttpGet(
						UrlBuilder.getPersonTimeLineUrl(upId,
								"up", account),
						3);
				NewThingGroup group = DataManager
						.parseNewThingsGroup(result);
				int errCode = group.getErrCode();
				// upMore is taken from the response before the error check, so a failed refresh
				// also sets it.
				upMore = group.isHasMore();
				if (errCode == 0) {
					// 刷新数据成功
					if (hasData) {
						// With data already shown, a count above zero sends the new items and
						// their number for the banner; zero shows the no-new-items text.
						int newCount = group.getNewCount();
						if (newCount > 0) {
							arrayData_temp = group.getDataList();
							Message msg = uiHandler
									.obtainMessage(MessageInfo.HEADER_REFRESH);
							msg.arg1 = newCount;
							msg.sendToTarget();
						} else {
							uiHandler.sendEmptyMessage(MessageInfo.HEAD_NO_DATA);
						}
					} else {
						// 没有缓存的情况
						hasData = true;
						// Forcing upMore here makes the handler clear the list before adding this
						// first page.
						upMore = true;
						arrayData_temp = group.getDataList();
						Message msg = uiHandler
								.obtainMessage(MessageInfo.HEADER_REFRESH);
						msg.sendToTarget();
					}
				} else {

					if (hasData) {
						uiHandler.sendEmptyMessage(MessageInfo.HEAD_ERROR);
					} else {
						uiHandler.sendEmptyMessage(MessageInfo.GET_DATA_ERROR);
					}
				}
				
				// Whatever cache payload the response carries is stored even when errCode is not
				// 0, and getFromCache reads it on the next start.
				if(!TextUtils.isEmpty(group.getNeedCacheData())){
					DataCache.getInstance().put(cacheKey, group.getNeedCacheData());
				}
				freshing = false;
			}
		});
		}
	}

	@Override
	public void onHeaderRefresh() {
		// Pull-down asks for items newer than the first item in the list.
		getFreshData(getUpId());		
	}

	@Override
	public void onRefresh() {
		
	}
	

	@Override
	public void onFooterRefresh() {
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	private View view;

	public View getView() {
		return view;
	}


	
	
	/**
	 * 加载更多
	 */
	private void loadMore() {
		// Shows the footer spinner and requests items older than the last one; only one load runs
		// at a time, and only while downMore is set.
		if (loading)
			return;
		if (downMore) {
			loading = true;
			setFootViewLoading();
			getMoreData(getDownId());
		}
	}

	/**
	 * At the top a tab tap starts a pull refresh; anywhere else it jumps back to the top first.
	 */
	public void onTabClick() {
		if(mListView.getFirstVisiblePosition()==0){
			pullToRefreshListview.pullDownToRefresh();	
		}else{
			mListView.setSelection(0);
		}
		
	}

	/**
	 * Id of the first item; "0" when the list is empty, missing, or its first id is blank.
	 */
	private String getUpId() {
		String upId = "0";

		if (arrayData != null && arrayData.size() > 0) {
			NewThingsItem item = arrayData.get(0);
			if (item != null) {
				if (!TextUtils.isEmpty(item.getId())) {
					upId = item.getId();
				}
			}
		}
		return upId;
	}

	private String getDownId() {
		// Id of the last item; when none is available, the string form of Integer.MAX_VALUE,
		// "2147483647", is used.
		String downId = String.valueOf(Integer.MAX_VALUE);
		if (arrayData != null && arrayData.size() > 0) {
			NewThingsItem item = arrayData.get(arrayData.size() - 1);
			if (item != null) {
				if (!TextUtils.isEmpty(item.getId())) {
					downId = item.getId();
				}
			}
		}

		return downId;
	}
	/**
	 * Fetches the next older page in the background and stores the raw response in FsCache under
	 * its request URL; it does not change arrayData or the footer.
	 */
	private void preLoadMore() {
		if (loading)
			return;
		if (downMore) {
			loading = true;
			ThreadPoolUtils.execute(new Runnable() {

				@Override
				public void run() {

					loading = true;
					// 正在加载更多
					String url = UrlBuilder.getPersonTimeLineUrl(getDownId(),
							"down", account);
					String result = HttpRequest.getResultForHttpGet(url,
							2);
					NewThingGroup group = DataManager
							.parseNewThingsGroup(result);
					int errCode = group.getErrCode();
					if (errCode == 0) {
						FsCache.getInstance().put(url, result);
					} 
					if(!TextUtils.isEmpty(group.getNeedCacheData())){
						DataCache.getInstance().put(cacheKey, group.getNeedCacheData());
					}
					loading = false;
				}
			});
		}
	}
	/**
	 * On success the page is staged and FOOTER_REFRESH is posted, and downMore is updated from
	 * hasMore; on failure FOOTER_ERROR is posted; loading is cleared either way.
	 */
	private void getMoreData(final String downId) {

		ThreadPoolUtils.execute(new Runnable() {
			public void run() {
				loading = true;
				// 正在加载更多
				String result = HttpRequest.fetchFromUrl(
						UrlBuilder.getPersonTimeLineUrl(downId,
								"down", account), 3, 0,false,null);
				NewThingGroup group = DataManager
						.parseNewThingsGroup(result);
				int errCode = group.getErrCode();
				if (errCode == 0) {
					arrayData_temp = group.getDataList();
					uiHandler.sendEmptyMessage(MessageInfo.FOOTER_REFRESH);
					downMore = group.isHasMore();
				} else {
					// 加载更多发生错误
					uiHandler.sendEmptyMessage(MessageInfo.FOOTER_ERROR);
				}
				loading = false;
			}
		});
	}

	/**
	 * The footer loading, failed and no-more methods all show the footer; they show text only when
	 * hasData is set, else a blank line.
	 */
	private void setFootViewLoading() {
		if (mFooterLoadingLayout != null) {
			mFooterLoadingLayout.setVisibility(View.VISIBLE);
		}
		if (mFooterProgressBar != null) {
			mFooterProgressBar.setVisibility(View.VISIBLE);
		}
		if (mFooterTextView != null) {
			if (hasData) {
				mFooterTextView.setText(R.string.loading);
			} else {
				mFooterTextView.setText("");
			}
		}
	}

	private void setFootViewLoadFailed() {
		if (mFooterLoadingLayout != null) {
			mFooterLoadingLayout.setVisibility(View.VISIBLE);
		}
		if (mFooterProgressBar != null) {
			mFooterProgressBar.setVisibility(View.GONE);
		}
		if (mFooterTextView != null) {
			if (hasData) {
				mFooterTextView.setText(R.string.load_data_error);
			} else {
				mFooterTextView.setText("");
			}
		}
	}

	private void setFootViewLoadNoMore() {
		if (mFooterLoadingLayout != null) {
			mFooterLoadingLayout.setVisibility(View.VISIBLE);
		}
		if (mFooterProgressBar != null) {
			mFooterProgressBar.setVisibility(View.GONE);
		}
		if (mFooterTextView != null) {
			if (hasData) {
				mFooterTextView.setText(R.string.no_more_data);
			} else {
				mFooterTextView.setText("");
			}
		}
	}

	/**
	 * Hides the whole footer, progress bar and text together.
	 */
	private void setFootViewComplete() {
		if (mFooterLoadingLayout != null) {
			mFooterLoadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Empties the shown list and drops every pending handler message and posted runnable,
	 * including delayed fades and refresh triggers.
	 */
	public void destroy() {
		if (arrayData != null) {
			arrayData.clear();
		}
		uiHandler.removeCallbacksAndMessages(null);
	}
	

	public void setAvatar(Bitmap bitmap) {
		if (avatarIv != null) {
			avatarIv.setImageBitmap(bitmap);
		}

	}

	/**
	 * Stores the values used by the avatar click and passes the nickname to the adapter if it
	 * already exists.
	 */
	public void setNickname(String nickname, int avatar, String avatarUrl,
			boolean isAvatarClickable) {
		if (nickNameTv != null) {
			nickNameTv.setText(nickname);
		}
		this.nickname = nickname;
		this.avatar = avatar;
		this.avatarUrl = avatarUrl;
		this.isAvatarClickable = isAvatarClickable;
		if (adapter != null) {
			adapter.setUserInfo(nickname, account);
		}
	}

	/**
	 * A null or empty hint falls back to the string resource; the keyboard is asked for 150 ms
	 * after the view is made visible.
	 */
	private void showCommentEdit(String hint) {
		if (TextUtils.isEmpty(hint)) {
			inputView.setHint(mActivity.getResources().getString(
					R.string.publishcomment));
		} else {
			inputView.setHint(hint);
		}
		inputView.setVisibility(View.VISIBLE);
		uiHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				inputView.showInputMethod();

			}
		}, 150);
	}

	/**
	 * Hides the editor view, the soft keyboard and the emoticon picker.
	 */
	private void hideCommentEdit() {
		inputView.setVisibility(View.GONE);
		inputView.hideInputMethod();
		inputView.hidePicker();
	}

}
