package com.garrenor.data;

import android.os.Handler;

import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.UrlBuilder;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a comment off the UI thread and reports the outcome through handler.
 */
class NewthingModel$2 extends Thread {
	NewthingModel$2(HashMap map, Handler handler, NewthingModel.OnCommentReplyListener listener) {
		super();
		this.map = map;
		this.handler = handler;
		this.listener = listener;
	}

	private final HashMap map;
	private final NewthingModel.OnCommentReplyListener listener;
	private final Handler handler;

	@Override
	public void run() {
		super.run();

		String url = UrlBuilder.getPostNewThingComment();
		final String strResult = HttpRequest.sendPOSTRequestStr(url, map, 2);
		boolean isFailed = "failed".equals(strResult);
		JSONObject jsonObj;
		// Starts nonzero so that a "failed" response or a JSON error takes the onFail path.
		int errCode = 1;
		String strCommentId = null;
		if (!isFailed) {
			try {
				jsonObj = new JSONObject(strResult);
				errCode = jsonObj.optInt("errCode");
				// optString yields "" when commentId is missing, so onSuc may receive an empty id.
				strCommentId = jsonObj.optString("commentId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		final String commentId = strCommentId;
		if (errCode == 0) {
			handler.post(new Runnable() {
				public void run() {
					if (listener != null) {
						listener.onSuc(commentId);
					}
				}
			});

		} else {
			handler.post(new NewthingModel$2$2(this,listener));
		}
	}
}
