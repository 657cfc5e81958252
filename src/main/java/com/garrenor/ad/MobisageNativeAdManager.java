/*
 * Holds one process-wide factory for up to 10 native ads sized to the screen width, and hands out
 * single ads from its current list by several rules: in turn, by title, by id hash, at random, as
 * the neighbour of a given image URL, or by exact id. The factory is built only when the
 * "app_recommend_mobisage_state" config is 1 (its default); when it is off, every getter returns
 * null. Each getter reads the factory's list afresh, so results follow whatever has been loaded at
 * call time. Most getters catch any Throwable and return null.
 */
package com.garrenor.ad;

import android.content.Context;
import android.text.TextUtils;

import com.mobisage.android.MobiSageAdNative;
import com.mobisage.android.MobiSageAdNativeFactory;
import com.mobisage.android.MobiSageAdNativeFactoryListener;
import com.garrenor.lib.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * mobisage原生广告结果一次请求只获取10个广告图片
 * 
 */
public class MobisageNativeAdManager {
	/**
	 * Created by the first getInstance call using that call's context; contexts passed later are
	 * ignored.
	 */
	private static MobisageNativeAdManager instance;
	private MobiSageAdNativeFactory mMobiSageAdNativeFactory;
	private int mAdWidth;
	private boolean enabled = true;
	/**
	 * Cursor for getNativeAd(), which steps through the list in turn.
	 */
	private int lastIndex = 0;

	private MobisageNativeAdManager(Context context) {
		enabled = AppConfig.getConfig("app_recommend_mobisage_state", 1) == 1;
		if (enabled) {
			// The ad width is the screen width minus 20 dp and the height keeps a 16:9 ratio; for
			// example, 1080 px at density 3 gives 1020 x 573.
			mAdWidth = (int) (context.getResources().getDisplayMetrics().widthPixels - context
					.getResources().getDisplayMetrics().density * 20);

			HashMap<String, Object> extras = new HashMap<String, Object>();
			extras.put("disableToLoad", true);
			// Requests 10 ads of that size; the listener only logs success and errors.
			mMobiSageAdNativeFactory = new MobiSageAdNativeFactory(context,
					MyAdManager.getMobisageNativeID(), 10, mAdWidth, 9 * mAdWidth / 16, extras);
			mMobiSageAdNativeFactory
					.setMobiSageAdNativeGroupListener(new MobiSageAdNativeFactoryListener() {

						@Override
						public void onMobiSageNativeGroupSuccess(MobiSageAdNativeFactory factory) {
							System.out.println("onMobiSageNativeGroupSuccess");
						}

						@Override
						public void onMobiSageNativeGroupError(MobiSageAdNativeFactory factory,
								String error) {
							System.out.println("onMobiSageNativeGroupError " + error);
						}
					});
		}
	}

	/**
	 * Creates the single instance lazily, so the enabled flag is read only once, at creation.
	 */
	public static MobisageNativeAdManager getInstance(Context context) {
		if (instance == null)
			instance = new MobisageNativeAdManager(context);
		return instance;
	}

	/**
	 * 依次轮流获取一个广告
	 * 
	 * @return
	 */
	public MobiSageAdNative getNativeAd() {
		MobiSageAdNative mobiNativeAd = null;
		if (enabled) {
			ArrayList<MobiSageAdNative> adList = mMobiSageAdNativeFactory.getAdNatives();
			if (adList != null && adList.size() > 0) {

				// Resetting before the read covers both a full cycle and a list that has shrunk;
				// with 3 ads, successive calls return indexes 0, 1, 2, 0.
				if (lastIndex >= adList.size()) {
					lastIndex = 0;
				}
				mobiNativeAd = adList.get(lastIndex);
				lastIndex++;
			}
		}
		return mobiNativeAd;
	}

	/**
	 * 根据title获取对应的广告，若找不到，则根据id随机一个广告
	 * 
	 * @param title
	 * @param id
	 * @return
	 */
	public MobiSageAdNative getNativeAdByName(String title, String id) {
		MobiSageAdNative mobiNativeAd = null;
		if (enabled) {
			if (!TextUtils.isEmpty(title)) {
				try {
					ArrayList<MobiSageAdNative> adList = mMobiSageAdNativeFactory.getAdNatives();
					if (adList != null) {
						int size = adList.size();
						MobiSageAdNative tempAd;
						HashMap<String, Object> hash;
						String adTitle;
						for (int i = 0; i < size; i++) {
							tempAd = adList.get(i);
							if (tempAd != null) {
								hash = tempAd.getContent();
								adTitle = (String) hash.get("title");
								// The first exact title match wins; a null adTitle never matches,
								// because equals is called on the non-empty title.
								if (title.equals(adTitle)) {
									mobiNativeAd = tempAd;
									break;
								}
							}
						}
					}
				} catch (Throwable t) {

				}
			}
			// Falls back to the id-hash pick when the title is empty or matches no ad.
			if (mobiNativeAd == null) {
				mobiNativeAd = getNativeAd(id);
			}
		}
		return mobiNativeAd;
	}

	/**
	 * 根据ID来取一个广告
	 * 
	 * @param id
	 * @return
	 */
	public MobiSageAdNative getNativeAd(String id) {
		MobiSageAdNative mobiNativeAd = null;
		if (enabled) {
			if (!TextUtils.isEmpty(id)) {
				try {
					// While the list size stays the same, a given id always maps to the same slot;
					// for example, hash 23 over 10 ads gives index 3.
					int idHash = Math.abs(id.hashCode());
					ArrayList<MobiSageAdNative> adList = mMobiSageAdNativeFactory.getAdNatives();
					if (adList != null && adList.size() > 0) {
						int index = idHash % adList.size();
						mobiNativeAd = adList.get(index);
					}
				} catch (Throwable t) {

				}
			}
		}
		return mobiNativeAd;
	}

	/**
	 * 随机获取一个广告
	 * 
	 * @return
	 */
	public MobiSageAdNative getRandomNativeAd() {
		MobiSageAdNative mobiNativeAd = null;
		if (enabled) {
			try {
				ArrayList<MobiSageAdNative> adList = mMobiSageAdNativeFactory.getAdNatives();
				if (adList != null && adList.size() > 0) {
					// randomInt runs from 0 to 9 and is then taken modulo the list size; for
					// example, 7 over 4 ads gives index 3.
					int randomInt = (int) (Math.random() * 10);
					int index = randomInt % adList.size();
					mobiNativeAd = adList.get(index);
				}
			} catch (Throwable t) {

			}
		}
		return mobiNativeAd;
	}

	/**
	 * 获取不包含指定url的广告
	 * 
	 * @param url
	 * @return
	 */
	public MobiSageAdNative getNativeAdWithoutUrl(String url) {
		MobiSageAdNative mobiNativeAd = null;
		if (enabled) {
			if (!TextUtils.isEmpty(url)) {
				try {
					ArrayList<MobiSageAdNative> adList = mMobiSageAdNativeFactory.getAdNatives();
					if (adList != null) {
						int index = -1;
						MobiSageAdNative tempAdNative;
						for (int i = 0; i < adList.size(); i++) {
							tempAdNative = adList.get(i);
							String adImgUrl = getNativeAdImgUrl(tempAdNative);
							if (url.equals(adImgUrl)) {
								index = i;
								break;
							}
						}
						// Picks a neighbour of the matched ad: a match at i > 0 gives i - 1, a
						// match at 0 gives 1, and no match (-1) gives 0. With a single ad that
						// matches, index 1 is out of range and null is returned.
						if (index > 0) {
							index--;
						} else {
							index++;
						}
						if (index < adList.size())
							mobiNativeAd = adList.get(index);
					}
				} catch (Throwable t) {

				}
			}
		}
		return mobiNativeAd;
	}

	/**
	 * 根据id获取指定的广告
	 * 
	 * @param id
	 * @return
	 */
	public MobiSageAdNative getNativeAdById(String id) {
		MobiSageAdNative mobiNativeAd = null;
		if (enabled) {
			if (!TextUtils.isEmpty(id)) {
				try {
					ArrayList<MobiSageAdNative> adList = mMobiSageAdNativeFactory.getAdNatives();
					if (adList != null) {
						MobiSageAdNative tempAdNative = null;
						for (int i = 0; i < adList.size(); i++) {
							tempAdNative = adList.get(i);
							String adId = getNativeAdId(tempAdNative);
							// Compares against the string form from getNativeAdId, so a numeric id
							// matches its decimal text.
							if (id.equals(adId)) {
								mobiNativeAd = tempAdNative;
								break;
							}
						}
					}
				} catch (Throwable t) {

				}
			}
		}
		return mobiNativeAd;
	}

	/**
	 * 获取原生广告图片的url
	 * 
	 * @param mobiNativeAd
	 * @return
	 */
	public static String getNativeAdImgUrl(MobiSageAdNative mobiNativeAd) {
		String imgurl = null;
		if (mobiNativeAd != null) {
			HashMap<String, Object> hash = mobiNativeAd.getContent();
			imgurl = (String) hash.get("image");
		}
		return imgurl;
	}

	/**
	 * 获取原生广告的id
	 * 
	 * @param mobiNativeAd
	 * @return
	 */
	public static String getNativeAdId(MobiSageAdNative mobiNativeAd) {
		String id = null;
		if (mobiNativeAd != null) {
			HashMap<String, Object> hash = mobiNativeAd.getContent();
			Object idobj = hash.get("id");
			// Concatenation turns any id object into text; for example, 42 becomes "42" and a
			// missing id becomes "null".
			id = idobj + "";
		}
		return id;
	}
}
