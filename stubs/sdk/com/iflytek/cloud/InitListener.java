package com.iflytek.cloud;

/** Stand-in for the iFlytek speech SDK (not to be had): engine start callback, 0 = ready. */
public interface InitListener {
	void onInit(int code);
}
