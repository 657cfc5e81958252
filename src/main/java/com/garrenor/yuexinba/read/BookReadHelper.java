/*
 * Downloads a chapter's text into a per-book file under the text directory and reports odd server
 * replies back to the server. getChapterContent first checks for the file through
 * chapterContentExist, which builds the same path, so a chapter already on disk is not fetched
 * again. Empty, URL-only or very short bodies are posted through submitEmptyBook. Both submit
 * methods run their POST on ThreadPoolUtils and return at once. formatFloat is a standalone
 * helper.
 */
package com.garrenor.yuexinba.read;

import android.text.TextUtils;

import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class BookReadHelper {
	
	public static final String NO_SECRET = AppConfig.getConfig("content_no_secret","contentSecret=no");
	
	/**
	 * Returns the path only if the file exists, else null; e.g. book "12" and chapter "7" give
	 * txtDir + "12/read7.data".
	 */
	public static String chapterContentExist(String bookid,String chapterId){
		String existingPath;
		String txt_dir = FileUtils.getTxtDir();
		String book_dir = txt_dir+bookid+"/";
		String file_name = "read"+chapterId+".data";
		String path = book_dir + file_name;
		if(FileUtils.isFileExist(path)){
			existingPath = path;
		}else{
			existingPath = null; 
		}
		return existingPath;
	}
	
	/**
	 * Returns true if the chapter file already existed or the write returned non-null, and false
	 * when the URL or chapter id is empty; when args is non-empty, args[0] receives a reason on
	 * some failures.
	 */
	public static boolean getChapterContent(String contentUrl,String bookid,String chapterId,boolean tip,String[] args){
		boolean result = false;
		if(!TextUtils.isEmpty(contentUrl) && !TextUtils.isEmpty(chapterId)){
			String txt_dir = FileUtils.getTxtDir();
			String book_dir = txt_dir+bookid+"/";
			String file_name = "read"+chapterId+".data";
			
			boolean exists = false;
			if(TextUtils.isEmpty(chapterContentExist(bookid, chapterId))){
				
			}else{
				exists = true;
			}
			
			if(!exists){
				String data = HttpRequest.getResultForHttpGet(contentUrl,5,tip);
				// Keeps the raw reply so a report can carry both the raw and the processed text.
				String original = data;
				if(!data.equals("failed")){
					// The reply goes through UnscapeXml unless either isUnEncry check returns true
					// for this book or URL.
					if(!AppUtils.isUnEncryBookId(bookid) && !AppUtils.isUnEncryUrl(contentUrl)){
						data = AppUtils.UnscapeXml(data);
					}
					if(data != null){
						FileUtils fileManager = new FileUtils();
						// The content checks below run even after a successful write, so a chapter
						// can be saved and also reported.
						if(fileManager.write2SDTextFromString(book_dir, file_name, data,args) != null){
							result = true;
						}
						String content = data.trim();
						if(TextUtils.isEmpty(content) || AppUtils.isHttpUrl(content)){
							if(args!=null && args.length>0){
								args[0] = "response data is empty or is url";
							}
							if(AppUtils.isHttpUrl(content))
								content = content;
							else
								content = "original data:"+original+"  data:"+data;
							submitEmptyBook(content, bookid, chapterId);
						}else{
							// Trimmed bodies under 90 characters still count as written but are
							// reported with a "data:" prefix.
							if(content.length() < 90){
								content = "data:"+content;
								submitEmptyBook(content, bookid, chapterId);
							}
						}
					}
				}else{
					if(args!=null && args.length>0){
						args[0] = "net request error";
					}
				}
			}else{
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Posts the message, error code, account and app version; any Throwable is caught and printed,
	 * so the caller never sees a failure.
	 */
	public static void submitError(final String msg,final int errCode){
		ThreadPoolUtils.execute(new Runnable() {
			
			@Override
			public void run() {
				try{
					String reqUrl = Config.REQUEST_URL + "db2/submit_error.php";
					Map<String, String> params = new HashMap<String, String>();
					params.put("account", AppUtils.getAccount());
					params.put("message", msg);
					params.put("errCode", errCode+"");
					params.put("appver", Config.getAppver()+"");
					HttpRequest.sendPOSTRequestStr(reqUrl, params,1, false);
				}catch(Throwable thr){
					thr.printStackTrace();
				}
			}
		});
	}
	
	//服务器返回的章节数据有问题时，提交到服务器
	public static void submitEmptyBook(final String data,final String bookId,final String chapterId){
		ThreadPoolUtils.execute(new Runnable() {
			
			@Override
			public void run() {
				try{
					String reqUrl = Config.REQUEST_URL + "db2/empty_book.php";
					Map<String, String> params = new HashMap<String, String>();
					params.put("bookid", bookId);
					params.put("chapterId", chapterId);
					params.put("message", data);
					HttpRequest.sendPOSTRequestStr(reqUrl, params,1, false);
				}catch(Throwable thr){
				}
			}
		});
	}
	
	 /**
	  * Keeps one decimal and at least one integer digit, e.g. 3.14159f gives "3.1" and 12f gives
	  * "12.0".
	  */
	 public static String formatFloat(float f){  
		 DecimalFormat df = new DecimalFormat("#0.0");
		 return df.format(f);
	   }
	
}
