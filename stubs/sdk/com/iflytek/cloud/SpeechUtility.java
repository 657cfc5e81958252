package com.iflytek.cloud;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the iFlytek speech SDK (no engine can be had here): the speech service counts as
 * installed, and the "tts" parameter lists the stand-in's voices as {"result":{"tts":[{"name","nickname"}]}}.
 */
public class SpeechUtility {
	static final String[][] VOICES = { { "xiaoyan", "小燕" }, { "xiaofeng", "小峰" }, { "xiaomei", "小梅" } };

	private static SpeechUtility utility;

	/**
	 * params is ignored here; the real SDK reads the app id from it.
	 */
	public static SpeechUtility createUtility(Context context, String params) {
		if (utility == null) {
			utility = new SpeechUtility();
		}
		return utility;
	}

	public static SpeechUtility getUtility() {
		return utility;
	}

	public boolean checkServiceInstalled() {
		return true;
	}

	/** Where the speech service apk would be fetched; none here. */
	public String getComponentUrl() {
		return "";
	}

	public String getParameter(String key) {
		if (!"tts".equals(key)) {
			return null;
		}
		try {
			JSONArray tts = new JSONArray();
			for (String[] v : VOICES) {
				tts.put(new JSONObject().put("name", v[0]).put("nickname", v[1]));
			}
			return new JSONObject().put("result", new JSONObject().put("tts", tts)).toString();
		} catch (Exception e) {
			return null;
		}
	}

	/** The engine has no settings screen here. */
	public boolean openEngineSettings(String type) {
		return false;
	}
}
