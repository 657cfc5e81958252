/*
 * Builds and runs a pull-to-refresh feed screen. It inflates the layout, header and footer, fills
 * the list first from a disk cache and then from the network, and handles likes, replies, comment
 * posting and deletions. Network work runs on ThreadPoolUtils threads, which put the parsed page
 * into arrayData_temp and post a code to uiHandler. The handler merges that buffer into arrayData,
 * the list the adapter shows, and refreshes the adapter. The flags freshing and loading gate the
 * "up" and "down" requests, hasData records whether a page has been shown, and upMore/downMore
 * hold the server's has-more answers. A caller constructs the object, calls initData once, shows
 * getView, and calls destroy at the end to unregister listeners and drop pending handler work.
 */
package com.garrenor.yuexinba;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.emoticon.EmoticonInputView;
import com.garrenor.data.DataManager;
import com.garrenor.data.NewThingGroup;
import com.garrenor.data.NewThingsItem;
import com.garrenor.data.NewthingModel;
import com.garrenor.data.UserInfo;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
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
import com.garrenor.yuexinba.circle.CircleMesItem;
import com.garrenor.yuexinba.circle.CircleMsgManager;
import com.garrenor.yuexinba.circle.FeedOprateListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the refresh listener of the pull-to-refresh wrapper; of the overridden callbacks, only
 * onHeaderRefresh has a body.
 */
public class NewThingsListView implements PullToRefreshBase.OnRefreshListener, AdapterView.OnItemClickListener
{
	private ListView mListView;
	private PullToRefreshListView pullToRefreshListview;
	private View view;
	/**
	 * Key under which DataCache holds the JSON array of the latest feed page; getFromCache reads
	 * it, and getFreshData and preLoadMore overwrite it whenever the server returns non-empty
	 * cache data.
	 */
	private String cacheKey = "new_thing_cache_key";
	private ImageButton btnTop;
	/**
	 * Backing list handed to the adapter; it is assigned once in initData and afterwards only
	 * changed in place, because the adapter keeps this same reference.
	 */
	private ArrayList<NewThingsItem> arrayData = null;
	/**
	 * Hand-off buffer: worker threads replace it with a parsed page, then a uiHandler case merges
	 * it into arrayData (prepend for header refresh and cache load, append for footer refresh) and
	 * clears it.
	 */
	private ArrayList<NewThingsItem> arrayData_temp = null;
	private CircularImageView avatarIv;
	private NewThingsBaseAdapter adapter = null;
	/**
	 * True while a "down" request from loadMore or preLoadMore is running; both check it first, so
	 * only one runs at a time.
	 */
	private boolean loading = false;
	private LinearLayout mFooterLoadingLayout;
	private ProgressBar mFooterProgressBar;
	private TextView mFooterTextView;
	private TextView notifyView;
	private TextView nickNameTv;
	/**
	 * Has-more flag from the last "up" response; when true, HEADER_REFRESH clears the list before
	 * inserting the page, so the page replaces the list instead of being prepended.
	 */
	private boolean upMore = true;
	/**
	 * Has-more flag from the last successful getMoreData; once false, reaching the end shows the
	 * no-more footer instead of loading.
	 */
	private boolean downMore = true;
	/**
	 * Makes initData run its setup only once.
	 */
	private boolean init = false;
	private Activity mActivity;

	/**
	 * Only hides the unread-message banner when the count drops to zero; updateMsgTips is what
	 * shows it.
	 */
	private CircleMsgManager.OnMsgReceivedListener onMsgReceivedListener = new CircleMsgManager.OnMsgReceivedListener()
	{
		@Override
		public void onReceived(int totalUnReadNum)
		{
			if (totalUnReadNum <= 0)
			{
				RelativeLayout layoutMsgTips = (RelativeLayout) view.findViewById(R.id.layout_msg_tips);
				layoutMsgTips.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Message codes for uiHandler; worker threads and delayed follow-ups send them, and
	 * handleMessage switches on them.
	 */
	public class MessageInfo
	{
		public static final int HEADER_REFRESH = 0;
		public static final int FOOTER_REFRESH = 1;
		public static final int HEAD_NO_DATA = 2;
		public static final int HEAD_ERROR = 3;
		public static final int NET_ERROR = 4;
		public static final int HEAD_FADE = 5;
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
	 * Written by onScroll so onScrollStateChanged can tell when the last row is visible; the
	 * counts include the header and footer views.
	 */
	private int lastVisibleIndex;
	private int totalnum;

	/**
	 * Builds the views at once but loads no data until initData. The publish listener is a static
	 * field, so a newer instance replaces it; on a successful post it starts a pull-down refresh,
	 * and destroy clears it.
	 */
	public NewThingsListView(Activity mActivity)
	{
		this.mActivity = mActivity;
		initListView();
		NewThingsPublish.onNewThingPublishListener = new NewThingsPublish.OnNewThingPublishListener() {
			@Override
			public void onSuc()
			{
				pullToRefreshListview.pullDownToRefresh();
			}
		};
	}

	/**
	 * Creates the adapter over the empty arrayData, wires its three listeners, and starts the
	 * async cache load; a second call does nothing.
	 */
	public void initData()
	{
		if (!init)
		{
			arrayData = new ArrayList<NewThingsItem>();
			arrayData_temp = new ArrayList<NewThingsItem>();
			adapter = new NewThingsBaseAdapter(mListView, arrayData, mActivity);
			adapter.setOnLikeReplyClickListener(onLikeReplyClickListener);
			adapter.setOnReplyClickListener(onReplyClickListener);
			adapter.setOnDeleteListener(onDeleteListener);
			mListView.setAdapter(adapter);
			getFromCache();
			init = true;
		}
	}

	/**
	 * Cursor for "up" requests: the id of the item at the head of the list, or "0" when the list
	 * is empty or that id is empty. destroy also saves it.
	 */
	private String getUpId()
	{
		String id = "0";
		if (arrayData != null && arrayData.size() > 0)
		{
			NewThingsItem item = arrayData.get(0);
			if (item != null)
			{
				if (!TextUtils.isEmpty(item.getId()))
				{
					id = item.getId();
				}
			}
		}
		return id;
	}

	/**
	 * Cursor for "down" requests: the id of the last item, or "2147483647" (Integer.MAX_VALUE)
	 * when the list is empty or the id is empty.
	 */
	private String getDownId()
	{
		String id = String.valueOf(Integer.MAX_VALUE);
		if (arrayData != null && arrayData.size() > 0)
		{
			NewThingsItem item = arrayData.get(arrayData.size() - 1);
			if (item != null)
			{
				if (!TextUtils.isEmpty(item.getId()))
				{
					id = item.getId();
				}
			}
		}
		return id;
	}

	/**
	 * Inflates the root, header and footer views, wires the touch, scroll and button listeners,
	 * then sets up the message banner and the comment editor. Header and footer are added here,
	 * before initData sets the adapter.
	 */
	@SuppressWarnings("deprecation")
	private void initListView()
	{
		LayoutInflater inflater = mActivity.getLayoutInflater();
		view = inflater.inflate(R.layout.activity_new_things_list, null);

		View headerView = inflater.inflate(R.layout.layout_new_thing_header, null);
		avatarIv = (CircularImageView) headerView.findViewById(R.id.iv_account);
		avatarIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Logged-in users open their own timeline; others are sent to login.
				if (AppUtils.isLogined())
				{
					SwitchPage.goPersonTimeLine(mActivity, AppUtils.getAccount(),
					        AppUtils.getNickName(), AppUtils.getAvatarType(), AppUtils.getAvatarUrl(), true);
				}
				else
				{
					SwitchPage.goLoginActivity(mActivity);
				}
			}
		});
		nickNameTv = (TextView) headerView.findViewById(R.id.tv_user_name);
		notifyView = (TextView) view.findViewById(R.id.notify_view);
		pullToRefreshListview = (PullToRefreshListView) view.findViewById(R.id.layout_list);
		pullToRefreshListview.setOnRefreshListener(this);
		mListView = pullToRefreshListview.getRefreshableView();
		mListView.setSelector(R.drawable.layout_none_normal);
		mListView.setDivider(null);
		mFooterLoadingLayout = (LinearLayout) LayoutInflater.from(mActivity).inflate(
		        R.layout.refresh_list_footer, null);
		mFooterProgressBar = (ProgressBar) mFooterLoadingLayout.findViewById(R.id.refresh_list_footer_progressbar);
		mFooterTextView = (TextView) mFooterLoadingLayout.findViewById(R.id.refresh_list_footer_text);

		// Header and footer are added as non-selectable, and both count in totalItemCount, which
		// the end-of-list check in onScrollStateChanged relies on.
		mListView.addHeaderView(headerView, null, false);
		mListView.addFooterView(mFooterLoadingLayout, null, false);
		// The footer starts hidden and is shown only while loading or showing a status.
		setFootViewComplete();

		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Any touch-down on the list closes the comment editor; returning false lets the
				// list still scroll and click.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					hideCommentEdit();
				}
				return false;
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Footer-visible check. Example: header plus 10 rows plus footer gives totalnum
				// 12; with firstVisibleItem 5 and 7 visible rows, lastVisibleIndex is 12, so the
				// next page loads, or the no-more footer shows when downMore is false.
				if (lastVisibleIndex == totalnum && !loading)
				{
					if (downMore)
					{
						loadMore();
					}
					else
					{
						uiHandler.sendEmptyMessage(MessageInfo.FOOTER_NO_DATA);
					}
				}
				// The back-to-top button shows only while the list is idle and hides during any
				// scroll.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					btnTop.setVisibility(View.VISIBLE);
				}
				else
				{
					btnTop.setVisibility(View.INVISIBLE);

				}
				hideCommentEdit();
				if (adapter != null)
				{
					// AbsListView keeps a single scroll listener, so the adapter's own listener is
					// called by hand here.
					adapter.onScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
				totalnum = totalItemCount;
				if (adapter != null)
				{
					adapter.onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
				// The list turns opaque white once the first visible position is past 1; at the
				// top it stays transparent.
				if (firstVisibleItem > 1)
				{
					mListView.setBackgroundColor(mActivity.getResources()
					        .getColor(R.color.white_full));

				}
				else
				{
					mListView.setBackgroundColor(mActivity.getResources()
					        .getColor(R.color.transparent));

				}
			}
		});

		btnTop = (ImageButton) view.findViewById(R.id.btn_up_top);
		btnTop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				try
				{
					mListView.setSelection(0);
				}
				catch (Exception e)
				{
				}

			}
		});
		updateMsgTips();
		initCommentView();
	}

	/**
	 * Runs only for logged-in users. It asks CircleMsgManager for the latest feed message and,
	 * when the count is positive, shows the banner with the count, the sender's avatar and a click
	 * through to the message list; otherwise it hides the banner.
	 */
	private void updateMsgTips()
	{
		if (AppUtils.isLogined())
		{
			final RelativeLayout layoutMsgTips = (RelativeLayout) view.findViewById(R.id.layout_msg_tips);
			final TextView tvMsgNum = (TextView) layoutMsgTips.findViewById(R.id.tv_msg_num);
			final CircularImageView msgAvatar = (CircularImageView) layoutMsgTips.findViewById(R.id.iv_msg_logo);
			CircleMsgManager.getInstance().queryLastFeed(new CircleMsgManager.OnQueryLastFeedListener() {
				@Override
				public void onResult(int msgNum, CircleMesItem item)
				{
					if (msgNum > 0)
					{
						if (item != null && !TextUtils.isEmpty(item.avatar))
						{
							// An avatar starting with "http" is downloaded. Any other value is
							// parsed as an index into Config.avatar_icon, and out-of-range values
							// fall back to 0: "3" gives avatar_icon[3], and "-1" gives
							// avatar_icon[0]. A parse failure is swallowed and the view keeps its
							// image.
							if (item.avatar.startsWith("http"))
							{
								ImageDownLoader.loadImage(item.avatar, msgAvatar, 0);
							}
							else
							{
								try
								{
									int index = Integer.parseInt(item.avatar);
									if (index >= Config.avatar_icon.length || index < 0)
									{
										index = 0;
									}
									msgAvatar.setImageBitmap(ImageDownLoader.getInstance().loadImage(
									        Config.avatar_icon[index]));
								}
								catch (Throwable e)
								{
								}
							}
						}
						tvMsgNum.setText(msgNum + "条新消息");
						layoutMsgTips.setVisibility(View.VISIBLE);
						layoutMsgTips.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v)
							{
								SwitchPage.goCircleMsgListActivity(mActivity);
							}
						});
					}
					else
					{
						layoutMsgTips.setVisibility(View.GONE);
					}
				}
			});
			// Keeps the banner in step with later unread counts; destroy unregisters this
			// listener.
			CircleMsgManager.getInstance().register(onMsgReceivedListener);
		}
	}

	/**
	 * Sets up the emoticon editor for comments: no picture button, and a default hint meaning
	 * "post a comment".
	 */
	private void initCommentView()
	{
		inputView = (EmoticonInputView) view.findViewById(R.id.emoticon_input_view);
		inputView.setPicViewVisible(false);
		inputView.setHint("发表评论");
		inputView.setOnEmoticonMessageSendListener(new EmoticonInputView.OnEmoticonMessageSendListener() {

			@Override
			public boolean onSend(View view, String message)
			{
				boolean send = true;
				// Empty text is rejected by returning false.
				if (TextUtils.isEmpty(message))
				{
					send = false;
				}
				else
				{
					if (postItem != null)
					{
						send = true;
						// The reply is shown at once with state 1 and added to postItem before the
						// request finishes. The callbacks later set state 2 with the server id, or
						// state 3, and refresh the adapter.
						final NewThingsItem.ReplyItem item = new NewThingsItem.ReplyItem();
						UserInfo sender = new UserInfo();
						sender.setAccount(AppUtils.getAccount());
						sender.setNickname(AppUtils.getNickName());
						sender.setAvatar_url(AppUtils.getAvatarUrl());
						item.sender = sender;
						String toAccount = null;
						// A receiver and toAccount are set only when replying to another reply; a
						// top-level comment sends a null toAccount.
						if (postReplyItem != null && postReplyItem.sender != null)
						{
							item.receiver = postReplyItem.sender;
							toAccount = postReplyItem.sender.getAccount();
						}
						item.content = message;
						// 1: posting, 2: posted, 3: post failed
						item.state = 1;
						item.buildRichContent();

						postItem.addReplyItem(item);
						NewthingModel.postComment(postItem.getId(), toAccount, message,
						        new NewthingModel.OnCommentReplyListener() {
							        @Override
							        public void onSuc(String replyId)
							        {
								        item.state = 2;
								        item.id = replyId;
								        if (adapter != null)
								        {
									        adapter.notifyDataSetChanged();
								        }
							        }

							        @Override
							        public void onFail()
							        {
								        item.state = 3;
								        if (adapter != null)
								        {
									        adapter.notifyDataSetChanged();
								        }
							        }
						        });
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
						// The editor closes 200 ms after a send.
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run()
							{
								hideCommentEdit();
							}
						}, 200);
					}
				}
				return send;
			}
		});
	}
	private EmoticonInputView inputView;
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that builds this object, and every case below runs there and touches views.
	 */
	private Handler uiHandler = new Handler() {
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				// Merges an "up" page. With upMore true the list is replaced, otherwise the page
				// is prepended. arg1 carries the new-item count; the first-load path never sets
				// arg1, so it stays 0 and no banner shows.
				case MessageInfo.HEADER_REFRESH:
					pullToRefreshListview.onRefreshComplete();
					mListView.setVisibility(View.INVISIBLE);
					if (upMore)
					{
						arrayData.clear();
					}
					arrayData.addAll(0, arrayData_temp);
					arrayData_temp.clear();
					if (adapter != null)
					{
						if (arrayData.size() > 0)
						{
							adapter.setLoading(false);
						}
						else
						{
							// An empty list puts the adapter into its loading state.
							adapter.setLoading(true);
						}
						adapter.notifyDataSetChanged();
					}
					adapter.showFirstPage();
					mListView.setVisibility(View.VISIBLE);
					int totalNum = msg.arg1;
					if (totalNum > 0)
					{
						notifyView.setVisibility(View.VISIBLE);
						notifyView.setText(totalNum + "条新动态");
						// The banner says how many new updates arrived and hides after 1 s through
						// HEAD_FADE.
						uiHandler.sendEmptyMessageDelayed(MessageInfo.HEAD_FADE, 1000);
					}
					// After a full replacement, the next "down" page is fetched ahead of time.
					if (upMore)
					{
						preLoadMore();
					}
					break;
				// Appends a "down" page, hides the footer, and prefetches the page after it.
				case MessageInfo.FOOTER_REFRESH:
					mListView.setVisibility(View.INVISIBLE);
					arrayData.addAll(arrayData_temp);
					arrayData_temp.clear();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					mListView.setVisibility(View.VISIBLE);
					setFootViewComplete();
					preLoadMore();
					break;
				// No new items: stops the spinner and shows a "no new updates" banner for 1 s.
				case MessageInfo.HEAD_NO_DATA:
					pullToRefreshListview.onRefreshComplete();
					notifyView.setVisibility(View.VISIBLE);
					notifyView.setText("暂无新动态");
					uiHandler.sendEmptyMessageDelayed(MessageInfo.HEAD_FADE, 1000);
					break;

				// Refresh failed while a list is already shown: stops the spinner and shows a
				// retry banner for 1 s.
				case MessageInfo.HEAD_ERROR:
					pullToRefreshListview.onRefreshComplete();
					notifyView.setVisibility(View.VISIBLE);
					notifyView.setText("刷新失败，请重试");
					uiHandler.sendEmptyMessageDelayed(MessageInfo.HEAD_FADE, 1000);
					break;
				case MessageInfo.HEAD_FADE:
					notifyView.setVisibility(View.GONE);
					break;
				// Failure before anything was shown: only the spinner stops, with no banner.
				case MessageInfo.GET_DATA_ERROR:
					pullToRefreshListview.onRefreshComplete();
					break;
				// The footer shows the failure text for 1 s, then FOOTER_FADE hides it.
				case MessageInfo.FOOTER_ERROR:
					setFootViewLoadFailed();
					uiHandler.sendEmptyMessageDelayed(MessageInfo.FOOTER_FADE, 1000);
					break;
				case MessageInfo.FOOTER_FADE:
					setFootViewComplete();
					break;
				// The footer shows the no-more text for 1 s, then hides.
				case MessageInfo.FOOTER_NO_DATA:
					setFootViewLoadNoMore();
					uiHandler.sendEmptyMessageDelayed(MessageInfo.FOOTER_FADE, 1000);
					break;
				// Shows the page read from the cache. It creates and wires the adapter here if
				// initData has not already done so.
				case MessageInfo.GET_DATA_SUC:

					arrayData.addAll(0, arrayData_temp);
					arrayData_temp.clear();
					if (adapter == null)
					{
						adapter = new NewThingsBaseAdapter(mListView, arrayData, mActivity);
						if (arrayData.size() > 0)
						{
							adapter.setLoading(false);
						}
						else
						{
							adapter.setLoading(true);
						}
						mListView.setAdapter(adapter);
						adapter.setOnLikeReplyClickListener(onLikeReplyClickListener);
						adapter.setOnReplyClickListener(onReplyClickListener);
						adapter.setOnDeleteListener(onDeleteListener);
					}
					else
					{
						if (arrayData.size() > 0)
						{
							adapter.setLoading(false);
						}
						else
						{
							adapter.setLoading(true);
						}
						adapter.notifyDataSetChanged();
					}
					pullToRefreshListview.onRefreshComplete();
					adapter.showFirstPage();
					preLoadMore();
					break;

			}
		}
	};

	/**
	 * True once a page has been shown. getFreshData uses it to choose between the new-count path
	 * and the first-load path, and between HEAD_ERROR and GET_DATA_ERROR. While it is false,
	 * footer texts stay blank.
	 */
	private boolean hasData = false;
	/**
	 * Set while an "up" request is queued or running; getFreshData skips new calls until the task
	 * clears it.
	 */
	private boolean freshing = false;

	/**
	 * A pull-down asks for the "up" page from the head item's id.
	 */
	@Override
	public void onHeaderRefresh()
	{
		getFreshData(getUpId());
	}

	@Override
	public void onRefresh()
	{

	}

	@Override
	public void onFooterRefresh()
	{

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
	}

	public View getView()
	{
		return view;
	}

	/**
	 * Shows the loading footer and fetches the page after the last item's id, unless a down
	 * request is already running or the server said there is no more.
	 */
	private void loadMore()
	{
		if (!loading && downMore)
		{
			loading = true;
			setFootViewLoading();
			getMoreData(getDownId());
		}
	}

	/**
	 * Tapping the tab while at the top refreshes; otherwise it just scrolls to the top.
	 */
	public void onTabClick()
	{
		if (mListView.getFirstVisiblePosition() == 0)
		{
			pullToRefreshListview.pullDownToRefresh();
		}
		else
		{
			mListView.setSelection(0);
		}
	}

	/**
	 * Reads the cached page on a pool thread. If it holds items, GET_DATA_SUC shows them; after
	 * 200 ms hasData is reset and getFreshData("0") reloads in full, which forces upMore true so
	 * HEADER_REFRESH replaces the cached items. Without cached items, the spinner shows and the
	 * fetch starts at once.
	 */
	private void getFromCache()
	{
		ThreadPoolUtils.execute(new Runnable() {
			public void run()
			{
				String result = DataCache.getInstance().get(cacheKey);
				try
				{
					if (!TextUtils.isEmpty(result))
					{
						JSONArray jsonArray = new JSONArray(result);
						// An unreadable cache string is ignored, and hasData stays false, so the
						// no-cache path runs.
						arrayData_temp = DataManager.parseItemList(jsonArray);
						if (arrayData_temp != null && arrayData_temp.size() > 0)
						{
							hasData = true;
						}

					}
				}
				catch (JSONException e)
				{

				}
				if (hasData)
				{
					uiHandler.sendEmptyMessage(MessageInfo.GET_DATA_SUC);
					// 延迟200毫秒后更新
					uiHandler.postDelayed(new Runnable() {
						public void run()
						{
							hasData = false;
							getFreshData("0");
						}
					}, 200);
					uiHandler.postDelayed(new Runnable() {
						public void run()
						{
							pullToRefreshListview.setRefreshing();
						}
					}, 200);
				}
				else
				{
					uiHandler.postDelayed(new Runnable() {
						public void run()
						{
							pullToRefreshListview.setRefreshing();
						}
					}, 0);
					// Called on the pool thread; getFreshData queues its own pool task.
					getFreshData("0");
				}
			}
		});
	}

	/**
	 * Runs the "up" request on a pool thread and guards with freshing so a pull and a
	 * cache-triggered fetch do not overlap. freshing is set before the task is queued, so a
	 * second call made before it starts does not pass the check.
	 */
	private void getFreshData(final String upId)
	{
		if (!freshing)
		{
			freshing = true;
			ThreadPoolUtils.execute(new Runnable() {
				public void run()
				{
					freshing = true;
					String result = HttpRequest.getResultForHttpGet(UrlBuilder.getNewThingsUrl(upId,
					        "up"), 3);
					NewThingGroup group = DataManager.parseNewThingsGroup(result);
					int errCode = group.getErrCode();
					// upMore is taken from every response, including failed ones.
					upMore = group.isHasMore();
					if (errCode == 0)
					{
						// The list is already shown, so only the new-item count matters: a
						// positive count goes to HEADER_REFRESH with that count, and zero gives
						// the no-new-data banner.
						if (hasData)
						{
							int newCount = group.getNewCount();
							if (newCount > 0)
							{
								// 更新ui
								arrayData_temp = group.getDataList();
								Message msg = uiHandler.obtainMessage(MessageInfo.HEADER_REFRESH);
								msg.arg1 = newCount;
								msg.sendToTarget();
							}
							else
							{
								uiHandler.sendEmptyMessage(MessageInfo.HEAD_NO_DATA);
							}

						}
						else
						{
							// First load: hasData becomes true and upMore is forced true, so the
							// handler replaces the list with this page.
							arrayData_temp = group.getDataList();
							Message msg = uiHandler.obtainMessage(MessageInfo.HEADER_REFRESH);
							hasData = true;
							upMore = true;
							msg.sendToTarget();
						}
					}
					else
					{
						if (hasData)
						{
							uiHandler.sendEmptyMessage(MessageInfo.HEAD_ERROR);
						}
						else
						{
							uiHandler.sendEmptyMessage(MessageInfo.GET_DATA_ERROR);
						}

					}
					// The cache is rewritten whenever the response carries cache data, whatever
					// errCode is.
					if (!TextUtils.isEmpty(group.getNeedCacheData()))
					{
						DataCache.getInstance().put(cacheKey, group.getNeedCacheData());
					}
					freshing = false;
				}
			});
		}
	}

	/**
	 * Fetches the next "down" page in the background without changing the list. A success stores
	 * the raw response in FsCache under the exact request URL. getDownId is read when the task
	 * runs, not when it is queued.
	 */
	private void preLoadMore()
	{
		if (!loading && downMore)
		{
			loading = true;
			ThreadPoolUtils.execute(new Runnable() {
				public void run()
				{
					loading = true;
					String url = UrlBuilder.getNewThingsUrl(getDownId(), "down");
					String result = HttpRequest.getResultForHttpGet(url, 2);
					NewThingGroup group = DataManager.parseNewThingsGroup(result);
					int errCode = group.getErrCode();
					if (errCode == 0)
					{
						FsCache.getInstance().put(url, result);
					}
					if (!TextUtils.isEmpty(group.getNeedCacheData()))
					{
						DataCache.getInstance().put(cacheKey, group.getNeedCacheData());
					}
					loading = false;
				}
			});
		}
	}

	/**
	 * Fetches the page after downId and hands it to FOOTER_REFRESH, or shows a failure through
	 * FOOTER_ERROR. downMore is updated only on success, after the message is sent.
	 */
	private void getMoreData(final String downId)
	{
		ThreadPoolUtils.execute(new Runnable() {
			public void run()
			{
				loading = true;
				String result = HttpRequest.fetchFromUrl(UrlBuilder.getNewThingsUrl(downId, "down"),
				        3, 0L, false, null);
				NewThingGroup group = DataManager.parseNewThingsGroup(result);
				int errCode = group.getErrCode();
				if (errCode == 0)
				{
					arrayData_temp = group.getDataList();
					uiHandler.sendEmptyMessage(MessageInfo.FOOTER_REFRESH);
					downMore = group.isHasMore();
				}
				else
				{
					uiHandler.sendEmptyMessage(MessageInfo.FOOTER_ERROR);
				}
				loading = false;
			}
		});
	}

	/**
	 * Shows the footer with spinner and loading text, with blank text while no page has been
	 * shown.
	 */
	private void setFootViewLoading()
	{
		if (mFooterLoadingLayout != null)
		{
			mFooterLoadingLayout.setVisibility(View.VISIBLE);
		}

		if (mFooterProgressBar != null)
		{
			mFooterProgressBar.setVisibility(View.VISIBLE);
		}

		if (mFooterTextView != null)
		{
			if (hasData)
			{
				mFooterTextView.setText(R.string.loading);
			}
			else
			{
				mFooterTextView.setText("");
			}
		}
	}

	/**
	 * Shows the footer with the load-error text and no spinner.
	 */
	private void setFootViewLoadFailed()
	{
		if (mFooterLoadingLayout != null)
		{
			mFooterLoadingLayout.setVisibility(View.VISIBLE);
		}

		if (mFooterProgressBar != null)
		{
			mFooterProgressBar.setVisibility(View.GONE);
		}

		if (mFooterTextView != null)
		{
			if (hasData)
			{
				mFooterTextView.setText(R.string.load_data_error);
			}
			else
			{
				mFooterTextView.setText("");
			}
		}
	}

	/**
	 * Shows the footer with the no-more text and no spinner.
	 */
	private void setFootViewLoadNoMore()
	{
		if (mFooterLoadingLayout != null)
		{
			mFooterLoadingLayout.setVisibility(View.VISIBLE);
		}

		if (mFooterProgressBar != null)
		{
			mFooterProgressBar.setVisibility(View.GONE);
		}

		if (mFooterTextView != null)
		{
			if (hasData)
			{
				mFooterTextView.setText(R.string.no_more_data);
			}
			else
			{
				mFooterTextView.setText("");
			}
		}
	}

	private void setFootViewComplete()
	{
		if (mFooterLoadingLayout != null)
		{
			mFooterLoadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Saves the head id before clearing the list, because getUpId returns "0" once arrayData is
	 * empty. It then drops the static publish listener, the message listener and every pending
	 * message and runnable, so no delayed step touches the views afterwards.
	 */
	public void destroy()
	{
		AppUtils.setNewThingMaxId(getUpId());
		if (arrayData != null)
			arrayData.clear();

		NewThingsPublish.onNewThingPublishListener = null;
		CircleMsgManager.getInstance().unregister(onMsgReceivedListener);
		uiHandler.removeCallbacksAndMessages(null);
	}

	public void setAvatar(Bitmap bitmap)
	{
		if (avatarIv != null)
		{
			avatarIv.setImageBitmap(bitmap);
		}
	}

	public void setNickname(String nickname)
	{
		if (nickNameTv != null)
		{
			nickNameTv.setText(nickname);
		}
	}
	/**
	 * Both deletes wait for the bottom confirmation dialog. A feed is removed from the list and
	 * the adapter refreshed before the server request is sent, without waiting for its result. A
	 * comment calls the caller's onConfirm so it can update its own view, then sends the request.
	 */
	private FeedOprateListener.OnDeleteListener onDeleteListener = new FeedOprateListener.OnDeleteListener() {
		@Override
		public void onDeleteFeed(final NewThingsItem item)
		{
			MyDialogs.showBottomConfirmDlg(mActivity, new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if (item != null && arrayData != null)
					{
						arrayData.remove(item);
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
						NewthingModel.delFeed(item.getId());
					}
				}
			});
		}

		@Override
		public void onDeleteComment(final NewThingsItem.ReplyItem item,
		        final FeedOprateListener.OnResultListener onResultListener)
		{
			MyDialogs.showBottomConfirmDlg(mActivity, new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if (item != null)
					{
						if (onResultListener != null)
						{
							onResultListener.onConfirm();
						}
						NewthingModel.delFeedComment(item.id);
					}
				}
			});
		}
	};
	private CommentPopupWindow mCommentPopupWindow;
	/**
	 * One popup is reused for every item. isliked is read when the popup opens and decides whether
	 * a tap removes or adds the like. The item and adapter update at once, before the request
	 * result.
	 */
	private FeedOprateListener.OnLikeReplyClickListener onLikeReplyClickListener = new FeedOprateListener.OnLikeReplyClickListener() {
		@Override
		public void onClick(View view, final NewThingsItem item)
		{
			if (mCommentPopupWindow == null)
			{
				mCommentPopupWindow = new CommentPopupWindow(mActivity);
			}
			final boolean isliked = item.isLiked();
			mCommentPopupWindow.showPopupWindow(view, isliked, new CommentPopupWindow.OnFeedReplyCallBack() {
				@Override
				public void onFeedReply()
				{
					if (AppUtils.isLogined())
					{
						// A top-level comment on the item: no reply target, so the editor shows
						// the default hint.
						postItem = item;
						postReplyItem = null;
						showCommentEdit(null);
					}
					else
					{
						SwitchPage.goLoginActivity(mActivity);
					}
				}

				@Override
				public void onFeedLike()
				{
					if (!AppUtils.isLogined())
					{
						SwitchPage.goLoginActivity(mActivity);
					}
					else
					{
						if (isliked)
						{
							item.removeLike();
							NewthingModel.cancelLike(item.getId());
						}
						else
						{
							item.addLike();
							NewthingModel.addLike(item.getId());
						}
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			});

		}
	};
	/**
	 * Stores the feed and the reply as the send target, but opens the editor only when the reply's
	 * sender is known, with a hint addressed to that nickname.
	 */
	private FeedOprateListener.OnReplyClickListener onReplyClickListener = new FeedOprateListener.OnReplyClickListener() {
		@Override
		public void onClick(final View view, NewThingsItem item, NewThingsItem.ReplyItem replyItem)
		{
			if (AppUtils.isLogined())
			{
				postItem = item;
				postReplyItem = replyItem;
				if (replyItem != null && replyItem.sender != null)
				{
					String nickname = replyItem.sender.getNickname();
					showCommentEdit("回复" + nickname + ":");
				}
			}
			else
			{
				SwitchPage.goLoginActivity(mActivity);
			}

		}
	};
	/**
	 * Target of the next comment send; the like-popup and reply listeners set both fields, and
	 * onSend reads them.
	 */
	private NewThingsItem postItem = null;
	private NewThingsItem.ReplyItem postReplyItem = null;

	/**
	 * A null or empty tag gives the default hint from resources. The keyboard is requested 150 ms
	 * after the editor becomes visible.
	 */
	private void showCommentEdit(String replyTag)
	{
		if (TextUtils.isEmpty(replyTag))
		{
			inputView.setHint(YueApplication.getAppContext().getResources().getString(R.string.publishcomment));
		}
		else
		{
			inputView.setHint(replyTag);
		}
		inputView.setVisibility(View.VISIBLE);
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				inputView.showInputMethod();
			}
		}, 150);
	}

	/**
	 * Closes the keyboard and emoticon picker and hides the editor; list touches, scrolling and
	 * sending call it.
	 */
	private void hideCommentEdit()
	{
		inputView.hideInputMethod();
		inputView.hidePicker();
		inputView.setVisibility(View.GONE);
	}
}
