/*
 * Logs in or registers by posting the account and password to the server on a pool thread. One
 * main-thread Handler handles both kinds of result, told apart by message type. The QQ and Weibo
 * buttons hand off to their own login managers. On a successful login the parsed profile is saved,
 * the login state is set, a broadcast limited to this package lets other screens refresh, and the
 * page closes.
 */
package com.garrenor.yuexinba;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.garrenor.data.DataManager;
import com.garrenor.data.UserInfo;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.DialogUtils;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.MyToast;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.share.WBLoginManager;
import com.garrenor.yuexinba.login.LoginManager;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 登录页：账号密码登录、注册、显示密码，QQ 和微博登录
 */
public class Login extends SlideActivity {

	private static final String TAG = "Login";
	/**
	 * The message types double as the request kind, so the handler can tell a register reply from
	 * a login reply.
	 */
	private static final int MSG_LOGIN = 1;
	private static final int MSG_REGISTER = 2;
	private EditText account_et;
	private EditText password_et;
	private ImageView showpwd_iv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_login);
		initTitleBack();
		account_et = findViewById(R.id.login_account);
		password_et = findViewById(R.id.login_password);
		showpwd_iv = findViewById(R.id.page_login_showpwd_image);
		findViewById(R.id.page_login_showpwd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The eye icon's selected state is the single record of whether the password is
				// visible.
				showpwd_iv.setSelected(!showpwd_iv.isSelected());
				password_et.setTransformationMethod(showpwd_iv.isSelected() ? HideReturnsTransformationMethod
						.getInstance() : PasswordTransformationMethod.getInstance());
				// Changing the transformation method can move the cursor, so it is put back at the
				// end of the text.
				password_et.setSelection(password_et.getText().length());
			}
		});
		findViewById(R.id.login_custom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				request("login.php", MSG_LOGIN);
			}
		});
		findViewById(R.id.login_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				request("register.php", MSG_REGISTER);
			}
		});
		findViewById(R.id.login_qq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QQLoginManager.login(Login.this);
			}
		});
		findViewById(R.id.layout_weibo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WBLoginManager.login(Login.this);
			}
		});
	}

	/** 账号密码交给服务器，结果到 handler */
	private void request(final String cgi, final int what) {
		final String account = account_et.getText().toString().trim();
		// Unlike the account, the password is not trimmed, so leading or trailing spaces count.
		final String password = password_et.getText().toString();
		if (TextUtils.isEmpty(account)) {
			MyToast.showToast(R.string.account_not_input, 1000);
			return;
		}
		if (TextUtils.isEmpty(password)) {
			MyToast.showToast(R.string.password_not_input, 1000);
			return;
		}
		// The wait dialog stays up until handleMessage, which hides it first for every outcome.
		DialogUtils.showWait(this, getString(R.string.logining));
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("account", account);
				params.put("password", password);
				String result = HttpRequest.sendPOSTRequestStr(Config.REQUEST_URL + cgi, params, 2, false);
				// The raw response string travels as msg.obj, and all parsing happens on the main
				// thread.
				handler.sendMessage(handler.obtainMessage(what, result));
			}
		});
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DialogUtils.hideWait();
			// Stays -1 when the response is missing or can't be parsed, which falls through to the
			// generic failure text in both branches.
			int errCode = -1;
			try {
				errCode = new JSONObject((String) msg.obj).getInt("errCode");
			} catch (Exception e) {
			}
			if (msg.what == MSG_REGISTER) {
				// errCode 0 means registered and 3 means the account is taken; any other value
				// shows the generic failure.
				MyToast.showToast(errCode == 0 ? R.string.register_suc : (errCode == 3 ? R.string.register_taken
						: R.string.login_failed3), 2000);
				return;
			}
			// Login success is decided by whether a profile can be parsed, not by errCode. errCode
			// only picks the failure message: 1 or 2, otherwise the generic one.
			UserInfo user = DataManager.parseUserInfo((String) msg.obj);
			if (user == null) {
				MyToast.showToast(errCode == 1 ? R.string.login_failed1 : (errCode == 2 ? R.string.login_failed2
						: R.string.login_failed3), 2000);
				return;
			}
			LoginManager.saveProfile(user);
			AppUtils.setLoginState(1);
			// setPackage keeps the broadcast inside this app.
			sendBroadcast(new Intent("com.action.logined.broadcast").setPackage(getPackageName()));
			MyToast.showToast(getString(R.string.logined_welcome, user.getNickname()), 2000);
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	};
}
