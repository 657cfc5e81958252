/*
 * Records per account which comments have been upvoted, as boolean flags in a private preferences
 * file named by COMMENT_LIST. It also sends the upvote request to the server on a pool thread. The
 * local flag and the network call are separate steps, so a caller sets one and triggers the other
 * independently.
 */
package com.garrenor.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garrenor.yuexinba.YueApplication;

public class CommentUtils {
    private  static final String COMMENT_LIST = "comment_up_list";
    
    /**
     * The flag key joins account and comment id with an underscore; for example, account "a1" and
     * comment "7" give "a1_7".
     */
    public static void setHasUp(String account, String cId) {
        setValueToPrefrences(account + "_" + cId, true);
    }
    
    public static boolean isHasUp(String account, String cId) {
        return getValueFromPrefrences(account + "_" + cId, false);
    }
    
    /**
     * Any failure reading preferences yields defValue, so an unreadable store reads as "not
     * upvoted".
     */
    private static boolean getValueFromPrefrences(String key, boolean defValue) {
        boolean result = defValue;
        Context context = YueApplication.getAppContext();
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(COMMENT_LIST,  Context.MODE_PRIVATE);
            result = sharedPreferences.getBoolean(key, defValue);
        } catch (Exception e) {
            
        }
        return result;
    }
    
    private static void setValueToPrefrences(String key, boolean value) {
        try {
            SharedPreferences.Editor editor =  YueApplication.getAppContext().getSharedPreferences(COMMENT_LIST, Context.MODE_PRIVATE).edit();
            editor.putBoolean(key, value);
            // commit writes synchronously on the calling thread before returning.
            editor.commit();
        } catch (Exception e){
        }
    }
    
    /**
     * An empty cId sends nothing. The response is only printed, and the local flag is not set
     * here.
     */
    public static void commentUp(final String cId, final String bookId) {
        if (!TextUtils.isEmpty(cId)){
            ThreadPoolUtils.execute(new Runnable() {
                
                @Override
                public void run() {
                    String result = HttpRequest.getResultForHttpGet(UrlBuilder.getCommentUpUrl(cId, bookId), 3);
                    System.out.println(result);
                }
            });
        }
    }
}
