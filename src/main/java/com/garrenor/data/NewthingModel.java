/*
 * Sends feed requests to the server: like and unlike, comment posting, loading details, and
 * deleting feeds and comments. Each call except getFeedInfo starts its own thread. postComment is
 * the only one that reports back, through a listener run on the main thread, while getFeedInfo
 * blocks its caller and returns the parsed item or null.
 */
package com.garrenor.data;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.UrlBuilder;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: NewthingModel.java
 * @Description: 新鲜事Model
 */
public class NewthingModel {

	public static void addLike(String cId){
		newThingLike(cId, "add");
	}
	
	public static void cancelLike(String cId){
		newThingLike(cId, "cancel");
	}
	
	/**
	 * Fire-and-forget GET with mode add or cancel; the response is never read, so a failure goes
	 * unreported.
	 */
	private static void newThingLike(final String cid,final String mode){
		new Thread(){
			public void run() {
				super.run();
				String url = UrlBuilder.getNewThingLikeUrl(cid, mode);
				HttpRequest.getResultForHttpGet(url, 2);
			};
		}.start();
	}

	/**
	 * 提交评论
	 */
	public static void postComment(final String id, final String toAccount, final String content,
			final OnCommentReplyListener listener) {
		// The parameters, including the current account, are captured on the calling thread before
		// the request starts.
		final HashMap<String, String> map = new HashMap<String, String>();
		map.put("account", AppUtils.getAccount());
		map.put("id", id);
		map.put("content", content);
		if (!TextUtils.isEmpty(toAccount)) {
			map.put("to_account", toAccount);
		}

		// Bound to the main looper so the listener runs on the UI thread, whichever thread called
		// postComment.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				super.run();

				String url = UrlBuilder.getPostNewThingComment();
				final String strResult = HttpRequest.sendPOSTRequestStr(url, map, 2);
				boolean isFailed = "failed".equals(strResult);
				JSONObject jsonObj;
				// Starts at 1, so a failed response or unparsable JSON ends in onFail; a JSON body
				// with no errCode reads as 0 and counts as success.
				int errCode = 1;
				String strCommentId = null;
				if (!isFailed) {
					try {
						jsonObj = new JSONObject(strResult);
						errCode = jsonObj.optInt("errCode");
						// optString gives an empty string, not null, when commentId is absent.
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
					handler.post(new Runnable() {
						public void run() {
							if (listener != null) {
								listener.onFail();
							}
						}
					});
				}
			}
		}.start();
	}

	public interface OnCommentReplyListener {
		void onSuc(String commentId);

		void onFail();
	}
	
	/**
	 * 　获取新鲜事详情
	 */
	public static NewThingsItem getFeedInfo(String id){
		// Runs the request on the calling thread. Returns null for an empty id, a failed request,
		// a nonzero errCode or bad JSON.
		NewThingsItem item = null;
		if (!TextUtils.isEmpty(id)) {
			String result = HttpRequest.getResultForHttpGet(UrlBuilder.getFeedInfoUrl(id), 3);
			boolean	isFailed = "failed".equals(result);
			if (!isFailed) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					int errCode = jsonObj.optInt("errCode");
					if (errCode == 0) {
						JSONObject jsonData = jsonObj.optJSONObject("data");
						item = DataManager.parseFeedItem(jsonData);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return item;
	}
	
	/**
	 * 删除新鲜事
	 */
	public static void delFeed(final String id){
		// An empty id sends nothing; otherwise the request runs on its own thread and its result
		// is ignored, as in delFeedComment.
		if(!TextUtils.isEmpty(id)){
			new Thread(){
				public void run() {
					super.run();
					String url = UrlBuilder.makeDelFeedUrl(id);
					HttpRequest.getResultForHttpGet(url, 3);
				};
			}.start();
		}		
	}
	
	
	/**
	 * 　删除新鲜事评论
	 */
	public static void delFeedComment(final String id){
		if(!TextUtils.isEmpty(id)){
			new Thread(){
				public void run() {
					super.run();
					String url = UrlBuilder.makeDelFeedCommentUrl(id);
					HttpRequest.getResultForHttpGet(url, 3);
				};
			}.start();
		}
	}
}
