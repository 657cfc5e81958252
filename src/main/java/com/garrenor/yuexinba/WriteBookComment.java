/*
 * Compose screen for a book comment, started with "bookid", "name" and an optional
 * SHOW_COMMENT_LIST flag in its Intent. onCreate binds an emoticon-capable input to a popup panel
 * and opens that panel 600 ms later. Unless the flag is false, it also appends the book's latest
 * comments below. Publishing trims the text and posts it, with the share flag and account, from a
 * pool thread. A state code then goes to handler_publish_result on the main thread, which reports
 * the outcome and, on success, broadcasts the new comment and slides back.
 */
package com.garrenor.yuexinba;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.emoticon.EmoticonEditText;
import com.common.emoticon.EmoticonInputPopupView;
import com.common.emoticon.EmoticonPopupable;
import com.common.emoticon.EmoticonRelativeLayout;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.ui.MyDialogs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WriteBookComment extends SlideActivity {

	/**
	 * Intent extra key; when the extra is absent the comment list is shown, because the default
	 * passed to getBooleanExtra is true.
	 */
	public static final String SHOW_COMMENT_LIST = "show_comment_list";
	
	private String bookname = null;
	private LinearLayout layout_comment;
	private AlertDialog tip_dialog; // 发送消息进度条
	/**
	 * Sent as "share" = "1" or "0"; it starts false on every creation and only the toggle row
	 * switches it.
	 */
	private boolean b_share_to_newthing = false;
	private BookDetailCommentView commentView;
	private String bookid;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_write_comment);
		Intent intent = getIntent();
		
		boolean showCommentList = intent.getBooleanExtra(SHOW_COMMENT_LIST, true);
		bookid = intent.getStringExtra("bookid");
		bookname = intent.getStringExtra("name");
		// A single dialog is reused for every publish attempt; it is shown with a custom progress
		// layout on tap and dismissed by handler_publish_result.
		tip_dialog = new AlertDialog.Builder(this).create();
		final Button btn_publish = findViewById(R.id.titlebar_btn_punlish);
		final Button btn_back = findViewById(R.id.titlebar_btn_back);
		
		// ---------------------------底部编辑框----------------------------/
		// 最外层的父Layout，用来获得键盘弹起、收起的事件
		rootLayout = findViewById(R.id.root_view);

		// 输入框里面的父布局
		mInputContainer = findViewById(R.id.inputContainer);

		// 自定义的输入框
		mEditTextInput = findViewById(R.id.edit_content);
		mEditTextInput.clearFocus();
		// Keeps the system keyboard closed at start; the delayed handler_show_keyboard message
		// opens the emoticon popup afterwards.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// 创建输入View
		mEmoticonPopupable= new EmoticonInputPopupView(this);
		mEmoticonPopupable.setParentView(mInputContainer);
		mEmoticonPopupable.bindEmoticonEditText(mEditTextInput, new TextView(this), 200);
		rootLayout.setEmoticonInputPopupView(mEmoticonPopupable);
		// ---------------------------底部编辑框----------------------------/
		if (bookname != null) {
			mEditTextInput.setHint("说说你对图书《" + bookname + "》的感想");
		}
		LinearLayout layout_share_to_newthings = findViewById(R.id.layout_share_to_newthings);
		final ImageView share_to_newthings_iv = findViewById(R.id.share_to_newthings_iv);
		layout_share_to_newthings.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (b_share_to_newthing == false) {
					b_share_to_newthing = true;
					share_to_newthings_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
				} else {
					b_share_to_newthing = false;
					share_to_newthings_iv.setBackgroundResource(R.drawable.ic_privacy_normal);
				}
			}});
		// Both branches reset the flag to false; only logged-in users see the share toggle, and
		// for others the row is made invisible so the flag cannot be switched on.
		if (AppUtils.isLogined()) {
			b_share_to_newthing = false;
			share_to_newthings_iv.setBackgroundResource(R.drawable.ic_privacy_normal);
		} else {
			b_share_to_newthing = false;
			layout_share_to_newthings.setVisibility(View.INVISIBLE);
		}
		
		btn_publish.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String message_send_str = mEditTextInput.getText().toString();
				message_send_str = message_send_str.trim();
				// Because the text was trimmed first, whitespace-only input counts as empty and is
				// rejected with a tip; the trimmed text is what gets posted.
				if (message_send_str.length() == 0) {
					String content = "亲，你还没输入评论内容呢！/smile00";
					MyDialogs.ShowTipDialog(WriteBookComment.this, 2,content, 0);					
				} else {
					final String post_content = message_send_str;
					tip_dialog.show();
					tip_dialog.setCanceledOnTouchOutside(false);
					Window window = tip_dialog.getWindow();
					window.setContentView(R.layout.toast_login_style);
					TextView tv_tip = window.findViewById(R.id.tv_tip);
					tv_tip.setText("正在发布中，请稍候...");
					
					Runnable run_post_comment = new Runnable() {
						public void run() {
							// errCode 0 gives 0. A nonzero errCode, unparsable JSON or any thrown
							// exception gives 1. Only a literal "failed" reply from HttpRequest
							// gives 2, which the result handler reports as a network failure.
							int state = 0; // 发表结果 0:成功;1:失败;2:异常. 
							Map<String, String> map = new HashMap<String, String>();
							map.put("bookid", bookid);
							map.put("content", post_content);
							// The share flag is read when this task runs on the pool thread, not
							// at the moment the publish button was tapped.
							if (b_share_to_newthing)
								map.put("share", "1");
							else
								map.put("share", "0");
							map.put("account", AppUtils.getAccount()); // 用户账号
							String url = Config.REQUEST_URL + "post_book_comment.php";
							try {
								String result = HttpRequest.sendPOSTRequestStr(url, map, 10);
								if (!result.equals("failed")) {
									JSONObject obj = new JSONObject(result);
									int errCode = obj.getInt("errCode");
									if (errCode == 0) {
										state = 0; // 成功了！
									} else {
										state = 1;
									}
								} else {
									state = 2;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								state = 1;
							} catch (Exception e) {
								e.printStackTrace();
								state = 1;
							}
							Bundle bundle = new Bundle();
							bundle.putInt("state", state);
							bundle.putString("content", post_content);
							Message msg = new Message();
							msg.setData(bundle);
							// The handler was created on the main thread when the activity was
							// constructed, so the dialog and views are updated there rather than
							// on the pool thread.
							handler_publish_result.sendMessage(msg);
						}
					};
					ThreadPoolUtils.execute(run_post_comment);
				}
			}});

		btn_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}});
		LinearLayout layout_btn_back = findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}});
		layout_comment = findViewById(R.id.layout_comment);
		// One message, handled by handler_show_keyboard, opens the emoticon popup 600 ms after
		// onCreate.
		handler_show_keyboard.sendEmptyMessageDelayed(0, 600);
		if (showCommentList)
			getComment(bookid);
	}
	
	public void onBackPressed() {
		// BACK first closes the emoticon panel when it is showing in emoticon mode rather than
		// soft-keyboard mode; only a second BACK, or BACK in keyboard mode, leaves the page.
		if ((mEmoticonPopupable.isShowing()) && (!mEmoticonPopupable.isSoftInputMode())) {
			mEmoticonPopupable.dismiss();
		} else
			super.onBackPressed();
	}
	
	private void getComment(String bookid) {
		// The list view is built for the same book id with its own comment button hidden, and is
		// made unfocusable so it cannot take focus.
		commentView = new BookDetailCommentView(this, bookid);
		commentView.setViewTitle("最新评论");
		commentView.setCommentBtnInvisible();
		layout_comment.addView(commentView.getView());
		commentView.getView().setFocusable(false);
		commentView.getView().clearFocus();
	}
	
	private EmoticonRelativeLayout rootLayout;
	private ViewGroup mInputContainer;
	private EmoticonEditText mEditTextInput;
	private EmoticonPopupable mEmoticonPopupable;
	private Handler handler_show_keyboard = new Handler() {
	public void handleMessage(Message msg) {
	super.handleMessage(msg);
	mEmoticonPopupable.show();
	}
	};
	
	private Handler handler_publish_result = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			tip_dialog.dismiss();
			
			Bundle bundle = msg.getData();
			int state = bundle.getInt("state");
			String content = bundle.getString("content");
			
			String str_tip = "";
			// On success the input is emptied, and an ACTION_ADD_COMMENT broadcast is sent. It
			// carries the account, nickname, avatar type and avatar URL (all empty strings when
			// not logged in), the posted content and a local "yyyy-MM-dd HH:mm:ss" timestamp; then
			// onSlideBack is called.
			if (state == 0) {
				str_tip = "评论发布成功了/smile52";
				mEditTextInput.setText("");
				mEditTextInput.setHint("评论已发布成功");
				Intent intent = new Intent();
				intent.setAction(BookDetailCommentView.ACTION_ADD_COMMENT);
				Bundle broadcastBundle = new Bundle();
				if (AppUtils.isLogined()) {
					broadcastBundle.putString("account", AppUtils.getAccount());
					broadcastBundle.putString("nickname", AppUtils.getNickName());
					broadcastBundle.putString("avatar", "" + AppUtils.getAvatarType());
					broadcastBundle.putString("avatar_url", AppUtils.getAvatarUrl());
				} else {
					broadcastBundle.putString("account", "");
					broadcastBundle.putString("nickname", "");
					broadcastBundle.putString("avatar", "");
					broadcastBundle.putString("avatar_url", "");
				}
				broadcastBundle.putString("content", content);
				
				SimpleDateFormat sDateFormat    =   new    SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
				String date    =    sDateFormat.format(new    java.util.Date());
				broadcastBundle.putString("date", date);
				intent.putExtras(broadcastBundle);
				sendBroadcast(intent); // 发送广播
				onSlideBack();
			} else if (state == 2){
				str_tip = "亲，网络原因导致评论发布失败了。再试试吧/smile10";
			} else {
				str_tip = "亲，评论发布失败了。再试试吧/smile10";
			}
			// The tip is shown for every state, including success after onSlideBack has already
			// been called.
			MyDialogs.ShowTipDialog(WriteBookComment.this, 2, str_tip, 0);
		}
	};
}
