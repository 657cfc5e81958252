package com.garrenor.yuexinba.circle;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.common.emoticon.EmoticonTextView;
import com.garrenor.data.NewThingsItem;
import com.garrenor.data.UserInfo;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.Config;
import com.garrenor.lib.TimeUtils;
import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.SwitchPage;

import java.util.ArrayList;

/**
 * 动态消息列表适配器
 *
 */
public class MsgListAdapter extends BaseAdapter {

    /**
     * Shows CircleMesItem rows. setMsgList must be called before the adapter is attached to a
     * ListView, and it does not notify, so callers attach the adapter again with setAdapter.
     */
    private ListView listView;
    private ArrayList<CircleMesItem> msgList;
    private Context mContext;
    private LayoutInflater inflater;

    public MsgListAdapter(Context context, ListView view) {
        listView = view;
        mContext = context;
        // The context must be an Activity, because it is cast here and again when a row is
        // clicked.
        inflater = ((Activity) mContext).getLayoutInflater();
    }

    public void setMsgList(ArrayList<CircleMesItem> msgList) {
        this.msgList = msgList;
    }

    @Override
    public int getCount() {
        return msgList.size();
    }

    @Override
    public Object getItem(int position) {
        return msgList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_listview_circle_new_msg, null);
            viewHolder = new ViewHolder();
            viewHolder.avatarIv = (ImageView) convertView.findViewById(R.id.iv_avatar);
            viewHolder.nicknameTv = (TextView) convertView.findViewById(R.id.tv_nickname);
            viewHolder.timeTv = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.likeIv = (ImageView) convertView.findViewById(R.id.msg_like);
            viewHolder.contentTv = (EmoticonTextView) convertView.findViewById(R.id.content);
            viewHolder.feedIv = (ImageView) convertView.findViewById(R.id.feed_content_iv);
            viewHolder.feedTv = (EmoticonTextView) convertView.findViewById(R.id.feed_content_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final CircleMesItem item = msgList.get(position);
        if (item.avatar != null) {
            // An avatar starting with "http" is downloaded. Any other value is read as an index
            // into Config.avatar_icon, and an out-of-range value falls back to 0. For example, "7"
            // with five icons uses icon 0.
            if (item.avatar.startsWith("http")) {
                ImageDownLoader.loadImage(item.avatar, viewHolder.avatarIv, R.drawable.default_person);
            } else {
                // A value that is not a number throws. The exception is caught, and the avatar
                // view shows the default picture.
                try {
                    int index = Integer.parseInt(item.avatar);
                    if (index >= Config.avatar_icon.length || index < 0) {
                        index = 0;
                    }
                    viewHolder.avatarIv.setTag(item.toString());
                    Bitmap avatar = ImageDownLoader.getInstance().loadImage(Config.avatar_icon[index]);
                    viewHolder.avatarIv.setImageBitmap(avatar);
                } catch (Throwable e) {
                    viewHolder.avatarIv.setTag(item.toString());
                    viewHolder.avatarIv.setImageResource(R.drawable.default_person);
                }
            }
        }
        viewHolder.nicknameTv.setText(item.nickname);
        viewHolder.timeTv.setText(TimeUtils.formatTime(item.time));
        // msgType 1 is a like and shows only the heart icon. msgType 2 is a comment and shows its
        // text.
        if (item.msgType == 1) {
            viewHolder.likeIv.setVisibility(View.VISIBLE);
            viewHolder.contentTv.setVisibility(View.GONE);
        } else if (item.msgType == 2) {
            viewHolder.likeIv.setVisibility(View.GONE);
            viewHolder.contentTv.setVisibility(View.VISIBLE);
            viewHolder.contentTv.setText(item.content);
        }
        final NewThingsItem feedItem = item.feedItem;
        if (feedItem != null) {
            if (!TextUtils.isEmpty(feedItem.imgUrl)) {
                viewHolder.feedTv.setVisibility(View.GONE);
                viewHolder.feedIv.setVisibility(View.VISIBLE);
                ImageDownLoader.loadImage(feedItem.imgUrl, viewHolder.feedIv, R.drawable.msg_img);
                // A non-null return is applied right away. Otherwise the placeholder shows until
                // the listener delivers the bitmap, or the placeholder again when the bitmap is
                // null.
                Bitmap bitmap = ImageDownLoader.getInstance().downloadImage(feedItem.imgUrl, new ImageDownLoader.OnImageLoaderListener() {
                    @Override
                    public void onImageLoader(Bitmap bitmap, String url) {
                        // A row recycled for another message keeps that message's picture.
                        if (!url.equals(viewHolder.feedIv.getTag())) {
                            return;
                        }
                        if (bitmap != null) {
                            viewHolder.feedIv.setImageBitmap(bitmap);
                        } else {
                            viewHolder.feedIv.setImageResource(R.drawable.msg_img);
                        }
                    }
                });
                if (bitmap != null) {
                    viewHolder.feedIv.setImageBitmap(bitmap);
                } else {
                    viewHolder.feedIv.setImageResource(R.drawable.msg_img);
                }
            } else {
                viewHolder.feedTv.setText(feedItem.getContent());
                viewHolder.feedTv.setVisibility(View.VISIBLE);
                viewHolder.feedIv.setVisibility(View.GONE);
            }
            // Rows only become clickable when the message carries a feed.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The message author is passed as the detail screen's SENDER, so a reply
                    // written there goes to that user.
                    UserInfo info = new UserInfo();
                    info.setAccount(item.account);
                    info.setAvatar_url(item.avatar);
                    info.setNickname(item.nickname);
                    SwitchPage.goFeedDetailActivity((Activity) mContext, feedItem, info);
                }
            });
        } else {
            convertView.setOnClickListener(null);
            viewHolder.feedIv.setVisibility(View.GONE);
            viewHolder.feedTv.setVisibility(View.GONE);
        }
        return convertView;
    }

    class ViewHolder {
        public ImageView avatarIv;
        public TextView nicknameTv;
        public EmoticonTextView contentTv;
        public TextView timeTv;
        public ImageView likeIv;
        public ImageView feedIv;
        public TextView feedTv;
    }
}
