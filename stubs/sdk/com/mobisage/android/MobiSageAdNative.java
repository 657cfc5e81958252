package com.mobisage.android;

import android.view.ViewGroup;

import java.util.HashMap;

/**
 * Stand-in for the Mobisage ad SDK's native ad. Ad services are not rebuilt: the factory
 * stand-in never fills one, so none of these is ever made by the app's run.
 */
public class MobiSageAdNative {

	private final HashMap<String, Object> content = new HashMap<String, Object>();

	public HashMap<String, Object> getContent() {
		return content;
	}

	public void handleClick() {
	}

	public void setMobiSageAdStatusListener(MobiSageAdStatusListener listener) {
	}

	public void attachToView(ViewGroup view) {
	}

	public void detachFromView() {
	}
}
