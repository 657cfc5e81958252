package com.garrenor.yuexinba.circle;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.common.emoticon.EmoticonInputView;
import com.garrenor.data.NewThingsItem;
import com.garrenor.data.NewthingModel;
import com.garrenor.data.UserInfo;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Utils;
import com.garrenor.ui.CommentPopupWindow;
import com.garrenor.ui.MyDialogs;
import com.garrenor.ui.PullToRefreshSimpleListView;
import com.garrenor.yuexinba.NewThingsBaseAdapter;
import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.SlideActivity;
import com.garrenor.yuexinba.SwitchPage;
import com.garrenor.yuexinba.YueApplication;

import java.util.ArrayList;

/**
 * 动态详情
 *
 */
public class FeedDetailActivity extends SlideActivity {
    /**
     * Intent extra keys read in onCreate. DATA must hold the feed, or the activity finishes at
     * once. SENDER is optional and presets the person being replied to.
     */
    public static final String DATA = "data";
    public static final String SENDER = "sender";
    private PullToRefreshSimpleListView mPullToRefreshListView;
    private NewThingsItem newThingItem;
    private ListView listView = null;
    private NewThingsBaseAdapter adapter = null;
    private ProgressBar progressbar = null;
    private CommentPopupWindow mCommentPopupWindow;
    private Handler uiHandler;
    private EmoticonInputView inputView;
    private NewThingsItem.ReplyItem postReplyItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//需要放到setContentView之前
        // The activity finishes before setContentView when the feed is missing, so no view field
        // is ever touched in that case.
        newThingItem = getIntent().getParcelableExtra(DATA);
        if (newThingItem == null) {
            finish();
            return;
        }
        // The raw avatar value is kept in avatar_url, and avatar is replaced by a flag: "0" for a
        // value starting with "http", and "1" otherwise, including null.
        String avatar = newThingItem.getAvatar();
        newThingItem.setAvatar_url(avatar);
        if (avatar != null && avatar.startsWith("http")) {
            newThingItem.setAvatar("0");
        } else {
            newThingItem.setAvatar("1");
        }
        setContentView(R.layout.activity_feed_detail);
        initTitleBack();

        mPullToRefreshListView = (PullToRefreshSimpleListView) findViewById(R.id.listView);
        listView = mPullToRefreshListView.getRefreshableView();
        mPullToRefreshListView.setDisableScrollingWhileRefreshing(!mPullToRefreshListView.isDisableScrollingWhileRefreshing());
        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        // initCommentView must run before the SENDER block below, which sets the hint on
        // inputView.
        initCommentView();
        // uiHandler must exist before initAdapter, because initAdapter starts getData and its
        // background thread posts to this handler.
        uiHandler = new Handler();
        initAdapter();

        // With a sender, the first comment sent is addressed to that user until another reply
        // target is picked.
        UserInfo senderInfo = getIntent().getParcelableExtra(SENDER);
        if (senderInfo != null) {
            if (TextUtils.isEmpty(senderInfo.getNickname())) {
                inputView.setHint("");
            } else {
                inputView.setHint("回复：" + senderInfo.getNickname());
            }
            postReplyItem = new NewThingsItem.ReplyItem();
            postReplyItem.sender = senderInfo;
        }
    }

    /**
     * The adapter null check means the list, the listeners and the detail fetch are all set up
     * only once.
     */
    private void initAdapter() {
        if (adapter == null) {
            ArrayList<NewThingsItem> list = new ArrayList<NewThingsItem>();
            // The adapter shows a one-item list holding the same newThingItem object. getData
            // merges into that object, so a notifyDataSetChanged is enough to show the merged
            // data.
            list.add(newThingItem);
            newThingItem.setFrom(newThingItem.getFrom());
            adapter = new NewThingsBaseAdapter(listView, list, this);
            adapter.setLoading(false);
            listView.setAdapter(adapter);
            adapter.setOnLikeReplyClickListener(onLikeReplyClickListener);
            adapter.setOnReplyClickListener(onReplyClickListener);
            adapter.setOnDeleteListener(new FeedOprateListener.OnDeleteListener() {
                @Override
                public void onDeleteFeed(final NewThingsItem item) {
                    MyDialogs.showBottomConfirmDlg(FeedDetailActivity.this, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (item != null) {
                                // The feed is removed locally and the server delete is sent
                                // without waiting for its result, then the screen closes.
                                list.remove(item);
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                NewthingModel.delFeed(item.getId());
                                FeedDetailActivity.this.onBackPressed();
                            }
                        }
                    });
                }

                @Override
                public void onDeleteComment(final NewThingsItem.ReplyItem item, final FeedOprateListener.OnResultListener onResultListener) {
                    MyDialogs.showBottomConfirmDlg(FeedDetailActivity.this, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (item != null) {
                                // The caller's onConfirm runs before the server request. The
                                // server result is not waited for or reported.
                                if (onResultListener != null) {
                                    onResultListener.onConfirm();
                                }
                                NewthingModel.delFeedComment(item.id);
                            }
                        }
                    });
                }
            });
            getData(newThingItem.getId());
        }
    }

    private FeedOprateListener.OnLikeReplyClickListener onLikeReplyClickListener = new FeedOprateListener.OnLikeReplyClickListener() {

        @Override
        public void onClick(View view, final NewThingsItem item) {
            if (mCommentPopupWindow == null) {
                mCommentPopupWindow = new CommentPopupWindow(FeedDetailActivity.this);
            }
            // The liked state is captured when the popup opens, and onFeedLike toggles from that
            // snapshot.
            final boolean isliked = item.isLiked();
            mCommentPopupWindow.showPopupWindow(view, isliked, new CommentPopupWindow.OnFeedReplyCallBack() {
                @Override
                public void onFeedReply() {
                    uiHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (AppUtils.isLogined()) {
                                // A null postReplyItem makes onSend post with a null toAccount, so
                                // the comment goes on the feed itself rather than to a person.
                                postReplyItem = null;
                                showCommentEdit(null);
                            } else {
                                SwitchPage.goLoginActivity(YueApplication.getTopActivity());
                            }
                        }
                    }, 300);
                }

                @Override
                public void onFeedLike() {
                    if (AppUtils.isLogined()) {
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

                    } else {
                        SwitchPage.goLoginActivity(YueApplication.getTopActivity());
                    }
                }
            });
        }
    };

    private FeedOprateListener.OnReplyClickListener onReplyClickListener = new FeedOprateListener.OnReplyClickListener() {
        @Override
        public void onClick(View view, NewThingsItem item, NewThingsItem.ReplyItem replyItem) {
            if (AppUtils.isLogined()) {
                // The reply target is stored even when it has no sender, but the editor only opens
                // when there is a sender nickname.
                postReplyItem = replyItem;
                if (replyItem != null && replyItem.sender != null) {
                    final String nickname = replyItem.sender.getNickname();
                    uiHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            showCommentEdit("回复" + nickname + ":");
                        }
                    }, 300);
                }
            } else {
                //goto login;
                SwitchPage.goLoginActivity(FeedDetailActivity.this);
            }
        }
    };

    /**
     * Runs the network fetch on a new thread. All changes to the feed and the views are posted
     * back through uiHandler.
     */
    private void getData(final String id) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                final NewThingsItem item = NewthingModel.getFeedInfo(id);
                if (item != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            newThingItem.height = item.height;
                            newThingItem.width = item.width;
                            if (!Utils.isEmpty(item.likerList)) {
                                for (int i = 0; i < item.likerList.size(); i++) {
                                    UserInfo info = item.likerList.get(i);
                                    // An entry for the current account is only added when
                                    // newThingItem is not already liked.
                                    if (info.getAccount() != null &&
                                            info.getAccount().equals(AppUtils.getAccount())) {
                                        if (!newThingItem.isLiked()) {
                                            newThingItem.addLikeUser(info);
                                        }
                                    } else {
                                        newThingItem.addLikeUser(info);
                                    }
                                }
                            }
                            // Replies are appended, not replaced. Calling getData again would add
                            // duplicates, and the adapter guard prevents that.
                            if (!Utils.isEmpty(item.replyList)) {
                                for (int i = 0; i < item.replyList.size(); i++) {
                                    NewThingsItem.ReplyItem replyItem = item.replyList.get(i);
                                    newThingItem.addReplyItem(replyItem);
                                }
                            }
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
                // The progress bar is hidden whether or not the fetch returned an item.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressbar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }.start();
    }

    private void initCommentView() {
        inputView = (EmoticonInputView) findViewById(R.id.emoticon_input_view);
        inputView.setPicViewVisible(false);
        inputView.setHint("发表评论");
        inputView.setOnEmoticonMessageSendListener(new EmoticonInputView.OnEmoticonMessageSendListener() {
            @Override
            public boolean onSend(View v, String text) {
                if (newThingItem != null) {
                    // The reply is shown right away as pending (state 1), then updated in place by
                    // the request callbacks.
                    final NewThingsItem.ReplyItem item = new NewThingsItem.ReplyItem();
                    UserInfo sender = new UserInfo();
                    sender.setAccount(AppUtils.getAccount());
                    sender.setNickname(AppUtils.getNickName());
                    sender.setAvatar_url(AppUtils.getAvatarUrl());
                    item.sender = sender;
                    // toAccount stays null for a comment on the feed. It is set only when replying
                    // to a user.
                    String toAccount = null;
                    if (postReplyItem != null && postReplyItem.sender != null) {
                        UserInfo receiver = postReplyItem.sender;
                        item.receiver = receiver;
                        toAccount = receiver.getAccount();
                    }
                    item.content = text;
                    // 发送中
                    item.state = 1;
                    item.buildRichContent();
                    newThingItem.addReplyItem(item);
                    NewthingModel.postComment(newThingItem.getId(), toAccount, text, new NewthingModel.OnCommentReplyListener() {

                        @Override
                        public void onSuc(String id) {
                            // 发送成功
                            item.state = 2;
                            // The server id is stored on success. A later delFeedComment(item.id)
                            // depends on it, and it stays unset for pending or failed replies.
                            item.id = id;
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onFail() {
                            // 发送失败
                            item.state = 3;
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    // This refresh shows the pending reply before the request finishes.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    hideCommentEdit();
                }
                return false;
            }
        });
    }

    private void showCommentEdit(String hint) {
        // A null or empty hint falls back to the publishcomment string resource.
        if (TextUtils.isEmpty(hint)) {
            inputView.setHint(getResources().getString(R.string.publishcomment));
        } else {
            inputView.setHint(hint);
        }
        inputView.showInputMethod();
    }

    private void hideCommentEdit() {
        inputView.hideInputMethod();
        inputView.hidePicker();
    }
}
