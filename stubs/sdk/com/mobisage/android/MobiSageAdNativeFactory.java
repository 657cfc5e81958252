package com.mobisage.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for the Mobisage ad SDK's native-ad group: ad services are not rebuilt, so the group
 * never holds an ad (the app makes it with "disableToLoad", so it reports nothing either).
 */
public class MobiSageAdNativeFactory {

	private final ArrayList<MobiSageAdNative> ads = new ArrayList<MobiSageAdNative>();

	public MobiSageAdNativeFactory(Context context, String slotId, int count, int width,
			int height, HashMap<String, Object> params) {
	}

	public void setMobiSageAdNativeGroupListener(MobiSageAdNativeFactoryListener listener) {
	}

	public ArrayList<MobiSageAdNative> getAdNatives() {
		return ads;
	}
}
