package com.garrenor.yuexinba.circle;

import android.view.View;

import com.garrenor.data.NewThingsItem;

/**
 * Holds the callback interfaces that the feed list adapter uses to hand taps back to the hosting
 * activity.
 */
public class FeedOprateListener {

    public interface OnLikeReplyClickListener {
        void onClick(View view, NewThingsItem item);
    }

    public interface OnReplyClickListener {
        void onClick(View view, NewThingsItem item, NewThingsItem.ReplyItem replyItem);
    }

    public interface OnDeleteListener {
        void onDeleteFeed(NewThingsItem item);

        void onDeleteComment(NewThingsItem.ReplyItem item, OnResultListener onResultListener);
    }

    /**
     * Called once the user confirms a deletion, before the server request is made.
     */
    public interface OnResultListener {
        void onConfirm();
    }
}
