/*
 * Turns a list of ChatMsg into chat rows, inflating each row from the layout id stored in its
 * message and using two view types: chatting_item_to and all other layouts. ViewHolder finds child
 * views only when first asked for them and records the view type it was built for; getView fills
 * in a row only when that type matches the position. Avatars come either from the built-in icon
 * table, indexed by a number kept in the image URL, or from the URL itself. For messages with
 * to_or_from 1, the send state switches between a progress bar and a resend icon, and tapping the
 * resend icon broadcasts the row position and text.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.common.emoticon.EmoticonTextView;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.Config;
import com.garrenor.ui.RCImageView;

import java.util.ArrayList;

public class ChatMsgViewAdapter extends BaseAdapter {
	private ArrayList<ChatMsg> msgList = null;
	private ListView listView = null;
	private LayoutInflater inflater = null;
	private Context context = null;
	private String toAccount = null;
	private String myAccount = null;

	/**
	 * Each getter calls findViewById once on first use and caches the result, so views a row never
	 * shows are never looked up.
	 */
	static class ViewHolder {
		private TextView chatting_tm_tv = null;
		private EmoticonTextView chatting_conntent_tv = null;
		private RCImageView user_img_iv = null;
		private ImageView chatting_state_iv = null;
		private ProgressBar uploading_pb = null;
		private View baseView;
		/**
		 * Holds the view type (0 or 1) the row was built for, not a layout resource; -1 until set.
		 */
		private int layoutId = -1;
		

		
		public ViewHolder(View baseView) {
			this.baseView = baseView;
		}

		public TextView getChatting_tm_tv() {
			if (chatting_tm_tv == null) {
				chatting_tm_tv = baseView.findViewById(R.id.chatting_time_tv);
			}
			return chatting_tm_tv;
		}
		public EmoticonTextView getChatting_conntent_tv() {
			if (chatting_conntent_tv == null) {
				chatting_conntent_tv = baseView.findViewById(R.id.chatting_content_itv);
			}
			return chatting_conntent_tv;
		}
		public RCImageView getUser_img_iv() {
			if (user_img_iv == null) {
				user_img_iv = baseView.findViewById(R.id.chatting_avatar_iv);
			}
			return user_img_iv;
		}
		public ImageView getChatting_state_iv() {
			if (chatting_state_iv == null) {
				chatting_state_iv = baseView.findViewById(R.id.chatting_state_iv);
			}
			return chatting_state_iv;
		}
		
		public ProgressBar getUploading_pb() {
			if (uploading_pb == null) {
				uploading_pb = baseView.findViewById(R.id.uploading_pb);
			}
			return uploading_pb;
		}
		public int getLayoutId() {
			return layoutId;
		}
		public void setLayoutId(int layoutId) {
			this.layoutId = layoutId;
		}

	}

	public ChatMsgViewAdapter(Context context, ListView listView,
			ArrayList<ChatMsg> msgList,String toAccount,String myAccount) {
		this.context = context;
		this.msgList = msgList;
		this.listView = listView;
		this.toAccount = toAccount;
		this.myAccount = myAccount;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	/**
	 * No row is enabled, so the list neither highlights rows nor reports row clicks; taps are
	 * handled by the avatar and state-icon listeners.
	 */
	public boolean areAllItemsEnabled() {
		return false;
	}
	public boolean isEnabled(int position) {
		return false;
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
	public int getItemViewType(int position) {
		int type = 0;
		if (msgList.get(position).getLayoutID() == R.layout.chatting_item_to)
			type = 1;
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
			ChatMsg msg = msgList.get(position);
			int itemlayout = msg.getLayoutID();
			ViewHolder viewHolder = null;
			// A new row is a LinearLayout with the message layout inflated into it, and its holder
			// is stored as the tag so recycled rows can reuse it.
			if (convertView == null)
			{			
				convertView = new LinearLayout(context);
		        inflater.inflate(itemlayout, (LinearLayout)convertView,true); 
		        viewHolder =  new ViewHolder(convertView);
		        viewHolder.setLayoutId(getItemViewType(position));
		        convertView.setTag(viewHolder);
							
			} else {
				viewHolder=(ViewHolder)convertView.getTag();	
			}
			// A recycled row built for the other type is returned without its fields being filled
			// in.
			if(viewHolder.getLayoutId() ==  getItemViewType(position))
			{	
				TextView chatting_tm_tv = viewHolder.getChatting_tm_tv();
				chatting_tm_tv.setText(msg.getTime());
				EmoticonTextView chatting_conntent_tv = viewHolder.getChatting_conntent_tv();
				chatting_conntent_tv.setText(msg.getContent());
				RCImageView user_img_iv=viewHolder.getUser_img_iv();
				user_img_iv.setColor(context.getResources().getColor(R.color.navpage));
				// With avatar 1 the image URL holds an icon index: "2" picks avatar_icon[2], and a
				// negative or too-large value falls back to 0. A non-numeric value throws
				// NumberFormatException, which is swallowed, so the image is left as it was.
				boolean isDefaultAvatar = ( msg.getAvatar() == 1 );
				String user_imgUrl = msg.getImgUrl();
				if(isDefaultAvatar){
	            	user_img_iv.setTag(user_imgUrl+position);
	                 try{
	                      int avatarID = Integer.parseInt(user_imgUrl);
	                      if(avatarID>= Config.avatar_icon.length||avatarID<0){
	                   	  avatarID = 0;
	                       }
	                      user_img_iv.setImageBitmap(ImageDownLoader.getInstance().loadImage( Config.avatar_icon[avatarID]));
	                   }catch(NumberFormatException ex){
	                 	   
	                   }
	        		}else{ 
	        			ImageDownLoader.loadImage(user_imgUrl,user_img_iv,0);
	        		}
				// to_or_from 1 means the avatar opens myAccount's profile; any other value opens
				// toAccount's.
				final int to_or_from =msg.getTo_or_from();
				user_img_iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String account;
						if(to_or_from == 1){
							account = myAccount;
						}else{
							account = toAccount;
						}
		                SwitchPage.gotoPersonInfo((Activity)context,account,"",false);
				    }
				});
				
				// State views exist only for to_or_from 1 rows: state 1 shows the progress bar, 2
				// shows the clickable resend icon, 3 hides both, and other states leave them
				// unchanged.
				if(to_or_from == 1){
					ImageView chatting_state_iv = viewHolder.getChatting_state_iv();
					ProgressBar uploading_pb = viewHolder.getUploading_pb();
					if(msg.getState()==1){
						chatting_state_iv.setVisibility(View.GONE);
						uploading_pb.setVisibility(View.VISIBLE);
					}else if(msg.getState()==2){
						uploading_pb.setVisibility(View.GONE);
						chatting_state_iv.setVisibility(View.VISIBLE);
						chatting_state_iv.setImageResource(R.drawable.msg_state_failed_resend);
						final int pos = position;
						final String mes = msg.getContent();
						chatting_state_iv.setClickable(true);
						chatting_state_iv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(); 
								// Carries the row position and text to this app's own receiver
								// for this action.
								intent.setAction("com.chat.action.resend.broadcast"); 
								// Limiting the broadcast to this package keeps other apps from
								// receiving the position and message text.
								intent.setPackage(context.getPackageName());
								intent.putExtra("pos",pos);
								intent.putExtra("mes", mes);
								context.sendBroadcast(intent);
							}
						});
					}else if(msg.getState()==3){
						uploading_pb.setVisibility(View.GONE);
						chatting_state_iv.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) {
			// Any exception while filling in a row is printed, and the row is still returned.
			System.out.println(e.toString());
		}
		return convertView;
	}
}
