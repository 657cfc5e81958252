/*
 * Sends the user's feedback text, with their account, to the server from a pool thread, then comes
 * back to the main thread to either close the page or re-enable the send button. The click
 * listener validates the text and disables the button, send() builds the POST parameters and runs
 * the request, and uiHandler carries the outcome back to the UI.
 */
package com.garrenor.yuexinba;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.MyToast;
import com.garrenor.lib.ThreadPoolUtils;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 意见反馈：把输入的内容发给服务器
 */
public class Feedback extends SlideActivity {

	/**
	 * Created on the main thread while the activity is built, so runnables posted from the pool
	 * thread run their toasts and finish() on the UI thread.
	 */
	private Handler uiHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_feedback);
		initTitleBack();
		final EditText content_et = findViewById(R.id.feedbackmessage);
		final Button btn_send = findViewById(R.id.send_mes_btn);
		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = content_et.getText().toString().trim();
				if (TextUtils.isEmpty(content)) {
					MyToast.showToast(R.string.hint_feedback, 1000);
					return;
				}
				// Disabled before the request so repeated taps can't send duplicates; only the
				// failure path turns it back on.
				btn_send.setEnabled(false);
				send(content, btn_send);
			}
		});
	}

	private void send(String content, final Button btn_send) {
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("account", AppUtils.getAccount());
		params.put("content", content);
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				String result = HttpRequest.sendPOSTRequestStr(Config.REQUEST_URL + "feedback.php?" + Config.cgifix,
						params, 2, false);
				// Any failure (no usable response, unparsable JSON, a missing errCode or a
				// non-zero one) leaves ok false, so failure is the default outcome.
				boolean ok = false;
				try {
					ok = new JSONObject(result).getInt("errCode") == 0;
				} catch (Exception e) {
				}
				final boolean sent = ok;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (sent) {
							MyToast.showToast(R.string.feedback_thanks, 1000);
							finish();
						} else {
							btn_send.setEnabled(true);
							MyToast.showToast(R.string.submit_error, 1000);
						}
					}
				});
			}
		});
	}
}
