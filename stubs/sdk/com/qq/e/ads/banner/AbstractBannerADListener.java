package com.qq.e.ads.banner;

/** Stand-in for the GDT ad SDK: the banner's listener. */
public abstract class AbstractBannerADListener {

	public abstract void onNoAD(int errorCode);

	public abstract void onADReceiv();
}
