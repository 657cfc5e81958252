/*
 * Holds server-pushed settings in two in-memory maps, one for int values and one for strings. Keys
 * listed in SharedPreferencesKey are also mirrored into shared preferences so they survive a
 * restart. setAppConfig rebuilds each map from the config_int and config_string sections of a JSON
 * object. The getConfig overloads read the map first and fall back to preferences for whitelisted
 * keys. The whitelist is built once by reflection during class initialization. getConfigTips
 * layers on getConfig so a pushed string can override a string resource, optionally used as a
 * format template.
 */
package com.garrenor.lib;

import android.text.TextUtils;

import com.garrenor.yuexinba.YueApplication;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IllegalFormatException;
import java.util.Iterator;

import org.json.JSONObject;

public class AppConfig {
    
    private static final String TAG = "AppConfig";
    
    /**
     * Both maps stay null until setAppConfig first receives the matching section; readers treat
     * null as "no pushed value".
     */
    private static HashMap<String, Integer> hashMapInt;
    private static HashMap<String, String> hashMapString;
    /**
     * Holds the string values of SharedPreferencesKey's fields; only these keys are written to or
     * read from preferences.
     */
    private static HashSet<String> sharedPrefrenceKeySet = null;
    private static Object lock = new Object();
    
    /**
     * Static initializers run in textual order, so this line runs after sharedPrefrenceKeySet is
     * set to null and fills the set before any method can look up a key. Moving it above that
     * declaration would let the null assignment wipe the set.
     */
    private static boolean init = traverseSharedPreferencesKey();
    
    /**
     * Each section is handled on its own. A section that is present replaces its whole map, even
     * when it is empty. An absent section keeps the previous values, and values already written to
     * preferences are never removed.
     */
    public static void setAppConfig(JSONObject jsonObj) {
        synchronized (lock) {
            if (jsonObj != null) {
                try {
                    // 找config_int
                    if (jsonObj.has("config_int")) {
                        // If config_int is not a JSON object this is null, and the exception from
                        // keys() is swallowed after the map was cleared, so the int map ends up
                        // empty.
                        JSONObject jsonObjInt = jsonObj.optJSONObject("config_int");
                        if (hashMapInt == null) {
                            hashMapInt = new HashMap<String, Integer>();
                        }
                        hashMapInt.clear();
                        Iterator<?> iter = jsonObjInt.keys();
                        if (iter != null) {
                            while (iter.hasNext()) {
                                String configName = (String) iter.next();
                                if (!TextUtils.isEmpty(configName)) {
                                    // Integer.MIN_VALUE marks an unusable value: "12" is coerced
                                    // to 12, "abc" is skipped, and a literal Integer.MIN_VALUE is
                                    // skipped as well.
                                    int configValue = jsonObjInt.optInt(configName, Integer.MIN_VALUE);
                                    if (configValue != Integer.MIN_VALUE) {
                                        hashMapInt.put(configName, configValue);
                                        // Only whitelisted keys are persisted; all others live
                                        // only in memory until the next push.
                                        if (isSharedPreferenceKey(configName)) {
                                            AppUtils.setValueToPrefrences(configName, configValue);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    
                }
                try {
                    // 找config_string
                    if (jsonObj.has("config_string")) {
                        JSONObject jsonObjString = jsonObj.optJSONObject("config_string");
                        if (hashMapString == null) {
                            hashMapString = new HashMap<String, String>();
                        }
                        hashMapString.clear();
                        Iterator<?> iter = jsonObjString.keys();
                        if (iter != null) {
                            while (iter.hasNext()) {
                                String configName = (String) iter.next();
                                if (!TextUtils.isEmpty(configName)) {
                                    // optString returns an empty string rather than null for odd
                                    // values and converts non-string values to text, so every
                                    // non-empty key is stored.
                                    String configValue = jsonObjString.optString(configName);
                                    if (configValue != null) {
                                        hashMapString.put(configName, configValue);
                                        if (isSharedPreferenceKey(configName)) {
                                            AppUtils.setValueToPrefrences(configName, configValue);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    
                }
            }
        }
    }
    
    /**
     * Lookup order is pushed map, then preferences if the key is whitelisted, then defaultValue.
     * An empty key always yields defaultValue.
     */
    public static int getConfig(String key, int defaultValue) {
        int ret = defaultValue;
        if (!TextUtils.isEmpty(key)) {
            boolean isFindedConfig = false;
            if (hashMapInt != null) {
                Integer value = hashMapInt.get(key);
                if (value != null) {
                    ret = value.intValue();
                    isFindedConfig = true;
                }
            }
            // The preference fallback supplies values saved by an earlier push before setAppConfig
            // has run in this process.
            if (!isFindedConfig && isSharedPreferenceKey(key)) {
                ret = AppUtils.getValueFromPrefrences(key, defaultValue);
            }
        }
        return ret;
    }
    
    public static String getConfig(String key, String defaultValue) {
        String ret = defaultValue;
        if (!TextUtils.isEmpty(key)) {
            boolean isFindedConfig = false;
            if (hashMapString != null) {
                String value = hashMapString.get(key);
                if (value != null) {
                    ret = value;
                    isFindedConfig = true;
                }
            }
            if (!isFindedConfig && isSharedPreferenceKey(key)) {
                ret = AppUtils.getValueFromPrefrences(key, defaultValue);
            }
        }
        return ret;
    }
    
    /**
     * The resource string is the default; if the resource lookup throws, the default is an empty
     * string.
     */
    public static String getConfigTips(String key, int resId) {
        String defaultValue = "";
        try {
            defaultValue = YueApplication.getAppContext().getResources().getString(resId);
        } catch (Exception e) {
        }
        return getConfig(key, defaultValue);
    }
    
    /**
     * Example: a template "%d new" with argument 3 gives "3 new"; a template that does not match
     * the arguments is returned unformatted.
     */
    public static String getConfigTips(String key, int resId, Object... formatArgs) {
        String strTemplete = getConfigTips(key, resId);
        if (strTemplete != null) {
            try {
                strTemplete = String.format(strTemplete, formatArgs);
            } catch (IllegalFormatException e) {
            }
        }
        return strTemplete;
    }
    
    /**
     * Reads every declared field through a fresh instance. Fields that are not non-empty Strings,
     * or that throw on access, are skipped, so any non-empty String constant counts as a key.
     */
    private static boolean traverseSharedPreferencesKey() {
        Class<SharedPreferencesKey> keyClass = SharedPreferencesKey.class;
        SharedPreferencesKey sharedPreferencesKey = new SharedPreferencesKey();
        Field[] fields = keyClass.getDeclaredFields();
        if (sharedPrefrenceKeySet == null) {
            sharedPrefrenceKeySet = new HashSet<String>();
        }
        sharedPrefrenceKeySet.clear();
        for (Field field : fields) {
            try {
                String key = (String)field.get(sharedPreferencesKey);
                if (!TextUtils.isEmpty(key)) {
                    sharedPrefrenceKeySet.add(key);
                }
            } catch (Throwable t) {
                continue;
            }
        }
        return true;
    }
    
    private static boolean isSharedPreferenceKey(String key) {
        boolean ret = false;
        if (sharedPrefrenceKeySet != null) {
            ret = sharedPrefrenceKeySet.contains(key);
        }
        return ret;
    }
    
    public static class Key {
    }
    
    /**
     * Adding a non-empty String constant here is enough to make that config key persist and fall
     * back to preferences.
     */
    public static class SharedPreferencesKey {
        public static final String APP_ID = "app_id";
        public static final String LAUNCH_STYLE = "launch_style";
        public static final String NEW_THING_BG = "new_thing_bg";
        public static final String OPEN_BTN_NEW = "open_btn_new";
        public static final String RELEASE_OPEN_RESOURCE = "release_open_resource";
        public static final String TTS_URL = "tts_url";
        public static final String CRASH_GATHER = "crash_gather";
        public static final String APP_LOGIN_SHARE = "login_share_state";
        public static final String LOGIN_SHARE_CONTENT = "login_share_content";
        public static final String LOGIN_SHARE_IMG_URL = "login_share_img_url";
        public static final String APP_RECOMMEND_ADWO_FOCUS = "app_recommend_adwo_focus_new";
        public static final String APP_RECOMMEND_ADWO_DETAIL = "app_recommend_adwo_detail_new";
        public static final String APP_RECOMMEND_BAGE = "app_recommend_bage";
        public static final String APP_RECOMMEND_BAMEI = "app_recommend_bamei";
        public static final String APP_RECOMMEND_TIPS = "app_recommend_tips";
 
        public static final String SHARE_WB = "SHARE_WB";
        public static final String SHARE_QQ = "SHARE_QQ";
        public static final String SHARE_WX = "SHARE_WX";
        public static final String SHARE_QWB = "SHARE_QWB";
        public static final String SHARE_QZONE = "SHARE_QZONE";
        
        public static final String SPLASH_AD_ENABLE = "splash_ad_enable";
        public static final String SPLASH_AD_DURATION = "splash_ad_duration";
        public static final String YUE_GDT_APPID = "yue_gdt_app_id";
        public static final String YUE_GDT_BANNER = "yue_gdt_banner";
        public static final String YUE_GDT_SPLASH = "yue_gdt_splash";
        public static final String YUE_GDT_FULL = "yue_gdt_full";
        public static final String YUE_ID_ADWO = "yue_id_adwo";
        public static final String TIAN_GDT_APPID = "tian_gdt_app_id";
        public static final String TIAN_GDT_BANNER = "tian_gdt_banner";
        public static final String TIAN_GDT_SPLASH = "tian_gdt_splash";
        public static final String TIAN_GDT_FULL = "tian_gdt_full";
        public static final String TIAN_ID_ADWO = "tian_id_adwo";
        
        public static final String getMsgNormalModeInternal = "getMsgNormalModeInternal";
        public static final String getMsgFastModeInternal = "getMsgFastModeInternal";

        public static final String content_no_secret = "content_no_secret";
        
        public static final String photo_preview_loading_pic = "photo_preview_loading_pic";
        public static final String photo_preview_save_success = "photo_preview_save_success";
        public static final String photo_preview_save_error = "photo_preview_save_error";
        public static final String doodle_loading_pic = "doodle_loading_pic";
        public static final String doodle_click_can_doodle = "doodle_click_can_doodle";
        public static final String doodle_max_text_size_tips = "doodle_max_text_size_tips";
        public static final String doodle_min_text_size_tips = "doodle_min_text_size_tips";
        public static final String doodle_default_content = "doodle_default_content";
        public static final String doodle_max_text_size = "doodle_max_text_size";
        public static final String doodle_max_pop_up_count = "doodle_max_pop_up_count";
        
    }

}
