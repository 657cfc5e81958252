/*
 * Submission page that posts free text under the user's account. The send button posts the raw
 * text from a pool thread to writepaper.php and passes a state code to handler_result. That
 * handler dismisses the wait dialog and shows a tip, and the page stays open after success. Three
 * Handlers created with the activity show the keyboard after 600 ms, finish the page after the
 * back button, and report the result, all on the main thread.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.ui.MyDialogs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WritePaper extends SlideActivity {
	
	private EditText edit_content; // 输入内容文本框
	private AlertDialog wait_dlg;
	/**
	 * Held so dialogs opened from the click listener and from handler_result get the activity as
	 * their context.
	 */
	private Context mContext;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		wait_dlg = new AlertDialog.Builder(this).create();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.write_paper);
		
	    edit_content = findViewById(R.id.content_et);
	    
	    Button btn_send = findViewById(R.id.btn_post);
	    btn_send.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				final String str_send = edit_content.getText().toString();
				// Only an exactly empty string is rejected; the text is not trimmed, so
				// whitespace-only input is sent as typed.
				if (str_send.equals("")) {
					MyDialogs.ShowTipDialog(mContext, 2, "亲，你还没有输入内容呢/smile27", 0);
				} else {
					wait_dlg.show();
					wait_dlg.setCanceledOnTouchOutside(false);
					Window window = wait_dlg.getWindow();
					// The custom layout is set after show() so it replaces the content the dialog
					// installs when it is first shown.
					window.setContentView(R.layout.toast_login_style);
					TextView tv_tip = window.findViewById(R.id.tv_tip);
					tv_tip.setText("正在投递中，请稍候...");
					Runnable run = new Runnable(){
						@Override
						public void run() {
							// 1 when errCode is 0; 2 only when HttpRequest returns the literal
							// "failed"; 3 for a nonzero errCode, unparsable JSON or any other
							// exception.
							int state = 1; // 1:成功; 2:网络异常; 3:失败.
							Map<String, String> map = new HashMap<String, String>();
							map.put("account", AppUtils.getAccount());
							map.put("content", str_send);
							String url = Config.REQUEST_URL + "db2/writepaper.php";
							try {
								String result = HttpRequest.sendPOSTRequestStr(url, map, 10);
								if (!result.equals("failed")) {
									JSONObject obj = new JSONObject(result);
									int errCode = obj.getInt("errCode");
									if (errCode == 0) {
										state = 1; // 成功了！
									} else {
										state = 3;
									}
								} else {
									state = 2;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								state = 3;
							} catch (Exception e) {
								e.printStackTrace();
								state = 3;
							}
							Bundle data = new Bundle();
							data.putInt("state", state);
							Message msg = new Message();
							msg.setData(data);
							handler_result.sendMessage(msg);						
						}};
					ThreadPoolUtils.execute(run);
				}
			}});
	    
	    final Button btn_back = findViewById(R.id.titlebar_btn_back);
	    btn_back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The keyboard is hidden first, and the page finishes 200 ms later through
				// handler_finish.
				InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edit_content.getWindowToken(), 0);
				handler_finish.sendEmptyMessageDelayed(0, 200);
			}});
		LinearLayout layout_btn_back = findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}});
		handler_show_keyboard.sendEmptyMessageDelayed(0, 600);
	}
	
	/**
	 * 按下BACK键时的回调函数
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware BACK key finishes at once with the slide-right animation, without the
		// keyboard hiding and 200 ms delay that the title-bar back button uses.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return true; // 已处理
		}
		return false;
	}
	
	private Handler handler_finish = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}};
		
	private Handler handler_show_keyboard = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
			// SHOW_FORCED requests the keyboard on the input without an explicit user request;
			// this runs once, 600 ms after onCreate.
			imm.showSoftInput(edit_content, InputMethodManager.SHOW_FORCED);
		}};
		
	private Handler handler_result = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			wait_dlg.dismiss();
			Bundle data = msg.getData();
			int state = data.getInt("state");
			String str_tip = "";
			// On success the text is cleared and the hint replaced, but the page is not closed, so
			// further text can be sent.
			if (state == 1) {
				edit_content.setText("");
				edit_content.setHint("投递成功了");
				str_tip = "投递成功了/smile12。审核通过，我们将会通知你的";
			} else if (state == 2) {
				str_tip = "亲，网络不给力，发送失败了。请重试下吧。/smile21";
			} else {
				str_tip = "亲，发送失败了。请重试下吧。/smile21";
			}
			MyDialogs.ShowTipDialog(mContext, 2, str_tip, 0);
		}};

	@Override
	public void onSlideBack() {
		// The slide-back path also hides the keyboard before the base class handles the slide.
		InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit_content.getWindowToken(), 0);
		super.onSlideBack();
	}
}
