package com.mobisage.android;

/** Stand-in for the Mobisage ad SDK: a native ad's download/install status listener. */
public interface MobiSageAdStatusListener {

	void updateAdStatus(int id, int adStatus);
}
