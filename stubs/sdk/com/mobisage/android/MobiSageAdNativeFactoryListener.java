package com.mobisage.android;

/** Stand-in for the Mobisage ad SDK: the native-ad group's listener. */
public interface MobiSageAdNativeFactoryListener {

	void onMobiSageNativeGroupSuccess(MobiSageAdNativeFactory factory);

	void onMobiSageNativeGroupError(MobiSageAdNativeFactory factory, String error);
}
