/*
 * Runs each book-reading data request on a background pool thread and posts the outcome to the
 * main thread through a Handler built on the main looper, so listeners can update the UI directly.
 * Chapter metadata comes from the local database or DataManager, chapter text is cached as files
 * by BookReadHelper, and share or online pages are downloaded into the temp directory. A
 * listener's loading callback is posted only when the data is not already held locally, which
 * means a network fetch is needed. Failures are reported through BookReadHelper.submitError before
 * the failure callback is posted. The methods share no in-memory state; they meet only through
 * files on disk.
 */
package com.garrenor.yuexinba.read;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garrenor.data.DataManager;
import com.garrenor.lib.Config;
import com.garrenor.lib.ErrorCode;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.yuexinba.ChapterItem;
import com.garrenor.yuexinba.DBHelper;

import java.io.File;

public class BookDataManager {

	/**
	 * Results delivered on the main thread: onSuccess receives the path of a file holding the
	 * content, and onEmpty is posted only by the share and online reads when the server answers
	 * with a "/type_no" prefix.
	 */
	public interface OnResultListener {

		public void loading();

		public void onSuccess(final String filePath);

		public void onFailed(String bookInfo, int error);
		
		public void onEmpty();
	}
	
	/**
	 * Receives chapter metadata; onUpdate is posted only by getChapterItem, when a locally stored
	 * item had next id "0" and a fresh server lookup returned an item.
	 */
	public interface OnSQResultListener {

		public void loading();

		public void onSuccess(final ChapterItem ci);

		public void onFailed();
		
		public void onUpdate(final ChapterItem ci);
	}

	/**
	 * 预加载和缓存下一章(或上一章)内容，可以在主线程中执行，不阻塞ui
	 */
	public static void preLoadChapter(final String bookId, final String nextId,
			final String preId, final boolean continueNext) {
		// Because the empty case is already excluded, "0".endsWith(nextId) is true only when the
		// id is "0", which is treated as no chapter and skipped.
		if (!TextUtils.isEmpty(nextId) && !"0".endsWith(nextId)) {
			// Chapter info is looked up first, since the content download needs the content URL
			// that only the ChapterItem provides.
			getChapterItem(bookId, nextId, new OnSQResultListener() {

				@Override
				public void onUpdate(ChapterItem ci) {

				}

				@Override
				public void onSuccess(ChapterItem ci) {
					// With a null listener the downloaded content is only cached on disk, so it is
					// ready when the reader opens that chapter.
					BookDataManager.getChapterContent(bookId, nextId,
							ci.getContentUrl(), null);
					// The recursive call passes false, so preloading goes at most two chapters
					// ahead: from chapter 5 with next id 6 it loads 6, then 6's next id (say 7),
					// and stops there.
					if (continueNext) {
						BookDataManager.preLoadChapter(bookId, ci.getNextId(),
								null, false);
					}
				}

				@Override
				public void onFailed() {

				}

				@Override
				public void loading() {
					
				}
			});
		}
		if (!TextUtils.isEmpty(preId) && !"0".endsWith(preId)) {
			getChapterItem(bookId, preId, new OnSQResultListener() {

				@Override
				public void onUpdate(ChapterItem ci) {

				}

				@Override
				public void onSuccess(ChapterItem ci) {
					BookDataManager.getChapterContent(bookId, preId,
							ci.getContentUrl(), null);
					// Same two-step limit going backwards, with the next id passed as null so only
					// the previous side continues.
					if (continueNext) {
						BookDataManager.preLoadChapter(bookId, null,
								ci.getPreId(), false);
					}
				}

				@Override
				public void onFailed() {

				}

				@Override
				public void loading() {
					
				}
			});
		}
	}

	/**
	 * 队列执行，可以在主线程中调用
	 */
	public static void getChapterContent(final String bookId,
			final String chapterId, final String contentUrl,
			final OnResultListener onResultListener) {

		// Built here but used from the pool thread, so every callback runs on the UI thread
		// whatever thread the caller used.
		final Handler handler = new Handler(Looper.getMainLooper());

		ThreadPoolUtils.execute(new Runnable() {
			
			@Override
			public void run() {

				int error = 1;
				int errCode = 0;
				String bookInfo = null;
				String[] errMsg = new String[1];
				// An empty path means the chapter text is not cached yet; only then is loading
				// posted and a download attempted.
				String path = BookReadHelper.chapterContentExist(bookId, chapterId);
				boolean existContent = true;
				
				if(TextUtils.isEmpty(path)){
					
					handler.post(new Runnable(){

						@Override
						public void run() {
							if(onResultListener != null)
								onResultListener.loading();
						}});
					// On failure the helper can leave a message in errMsg[0], which is appended to
					// the error info below.
					existContent = BookReadHelper.getChapterContent(
							contentUrl, bookId, chapterId, true, errMsg);
				}

				// existContent starts true, so an already cached chapter goes straight to success
				// without touching the network.
				if (existContent) {
					error = 0;
				} else {
					bookInfo = "bookid:" + bookId + " curChapterId:"
							+ chapterId + " contentUrl:" + contentUrl+"  errMsg:"+errMsg[0];
					errCode = ErrorCode.NET_ERROR;
					BookReadHelper.submitError(bookInfo, errCode);
				}

				if (error == 0) {
					// The path is looked up again because the first lookup was empty whenever the
					// content had to be downloaded.
					final String filePath = BookReadHelper.chapterContentExist(bookId, chapterId);
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (onResultListener != null)
								onResultListener.onSuccess(filePath);
						}
					});
				} else {
					final String failedBookInfo = bookInfo;
					final int bookError = errCode;
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (onResultListener != null)
								onResultListener.onFailed(failedBookInfo,
										bookError);
						}
					});
				}
			}
		});

	}

	public static void getChapterItemByProgress(final String bookId, final String progress, final OnSQResultListener onSQResultListener){
		final Handler handler = new Handler(Looper.getMainLooper());

		ThreadPoolUtils.execute(new Runnable() {

			@Override
			public void run() {

				// This URL is used only as a cache key to decide whether to show loading; the
				// actual lookup goes through DataManager.
				String url = UrlBuilder.makeGetProChapterInfo(bookId, progress);
				// 缓存有效期30分钟
				if(FsCache.hasValidCacheData(url, 1800000L).equals("failed")){
					handler.post(new Runnable(){

						@Override
						public void run() {
							if(onSQResultListener != null)
								onSQResultListener.loading();
						}});
				}
				ChapterItem ci = DataManager.getProChapterInfo(bookId, progress);
				// Falls back to the local database record when DataManager returns nothing.
				if(ci == null)
					ci = DBHelper.getInstance().existChapterPro(bookId, progress);
				final ChapterItem item = ci;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(item != null)
							onSQResultListener.onSuccess(item);
						else
							onSQResultListener.onFailed();
					}
				});
			}
		});
	
	}
	
	public static void getChapterItem(final String bookId, final String chapterId, final OnSQResultListener onSQResultListener){
		final Handler handler = new Handler(Looper.getMainLooper());

		ThreadPoolUtils.execute(new Runnable() {

			@Override
			public void run() {

				// A local database record is posted as a success at once, without waiting for the
				// network.
				ChapterItem ci = DBHelper.getInstance().existChapterItem(bookId, chapterId);
				if(ci == null){
					// Loading is posted only when neither the database nor DataManager's cache
					// holds this chapter's info.
					boolean exist = DataManager.hasChapterInfoCache(bookId, chapterId);
					if(exist == false){
						handler.post(new Runnable(){

							@Override
							public void run() {
								if(onSQResultListener != null)
									onSQResultListener.loading();
							}});
					}
					ci = DataManager.getChapterInfo(bookId, chapterId);
					final ChapterItem item = ci;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(onSQResultListener != null){
								if(item != null)
									onSQResultListener.onSuccess(item);
								else
									onSQResultListener.onFailed();
							}
						}
					});
				}else{
					final ChapterItem item = ci;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(onSQResultListener != null && item != null)
								onSQResultListener.onSuccess(item);
						}
					});
					// 本地记录没有下一章时重新获取章节信息
					if("0".equals(ci.getNextId())){
						// A listener can therefore receive onSuccess with the stored item and
						// later onUpdate with the fresh one; onUpdate is not posted if this lookup
						// returns null.
						ci = DataManager.getChapterInfo(bookId, chapterId);
						if(ci != null){
							final ChapterItem nextChapterItem = ci;
							handler.post(new Runnable() {
								@Override
								public void run() {
									if(onSQResultListener != null)
										onSQResultListener.onUpdate(nextChapterItem);
								}
							});
						}
					}
					
				}
				
			}
		});
	}

	public static void getGuideData(final OnResultListener onResultListener) {

		final Handler handler = new Handler(Looper.getMainLooper());

		ThreadPoolUtils.execute(new Runnable() {

			@Override
			public void run() {

				// ret stays -1 unless the instruction file is written successfully.
				int ret = -1;
				int errCode = 0;
				String bookInfo = null;

				String guideurl = Config.getInstructionUrl();

				String result = HttpRequest.getResultForHttpGet2(
						guideurl,
						2);

				// HttpRequest signals a failed request by returning "failed", which is reported as
				// a network error.
				if (!result.equals("failed")) {

					// The success path below rebuilds this same directory and file name, so the
					// two must change together.
					String filename = "instruction.data";

					FileUtils fileManager = new FileUtils();

					String errMsg[] = new String[1];
					File file = fileManager.write2SDTextFromString(
							FileUtils.getCommonRootDir() + "config/",
							filename, result, errMsg);
					if (file != null) {
						ret = 0;
					} else {
						errCode = ErrorCode.LOCAL_IO_ERROR;
						bookInfo = "instruction error " + errMsg[0];
						BookReadHelper.submitError(bookInfo, errCode);
					}

				} else {

					bookInfo = "instruction error";
					errCode = ErrorCode.NET_ERROR;
					BookReadHelper.submitError(bookInfo, errCode);

				}

				if (ret != -1) {
					final String filePath = FileUtils.getCommonRootDir()
							+ "config/instruction.data";

					handler.post(new Runnable() {

						@Override
						public void run() {
							if (onResultListener != null)
								onResultListener.onSuccess(filePath);
						}
					});
				} else {
					final String failedBookInfo = bookInfo;
					final int bookError = errCode;

					handler.post(new Runnable() {

						@Override
						public void run() {
							if (onResultListener != null)
								onResultListener.onFailed(failedBookInfo,
										bookError);
						}
					});
				}

			}
		});
	}

	/**
	 * contentUrl网页url pageId页码
	 */
	public static void getShareData(final String contentUrl, final int pageId,
			final OnResultListener onResultListener) {

		final Handler handler = new Handler(Looper.getMainLooper());

		ThreadPoolUtils.execute(new Runnable() {

			@Override
			public void run() {

				int error = 0;
				int dataError = 0;

				String serverUrl = UrlBuilder.makeShareOnLineRead(
						contentUrl, pageId);

				final String bookInfo = "contentUrl:" + contentUrl + " pageid:" + pageId;

				// The cache file name combines the URL's hashCode with the page id; for example
				// hashCode 12345 and page 3 give "12345read3.data" in the temp directory. An
				// existing file skips the network entirely. The name must match the one written
				// below.
				final String path = FileUtils.getTempDir()
						+ contentUrl.hashCode() + "read" + pageId
						+ ".data";

				if (!FileUtils.isFileExist(path)) {

					handler.post(new Runnable() {

						@Override
						public void run() {

							if (onResultListener != null)
								onResultListener.loading();

						}
					});

					// Set before fetching, so any branch that does not reach a successful write
					// reports failure.
					error = 1;

					String result = HttpRequest.getResultForHttpGet2(
							serverUrl, 3);

					// indexOf(...) == 0 tests whether the response starts with the marker.
					if (result.indexOf("failed") == 0) {

						error = 1;
						dataError = ErrorCode.NET_ERROR;

					} else if (result.indexOf("/type_no") == 0) {

						// 内容为空
						error = 2;

					} else {

						String errMsg[] = new String[1];
						// "/online_read" is 12 characters long, so the length check requires some
						// content after the prefix; a bare prefix falls through to DATA_ERROR.
						if ((result.indexOf("/online_read") == 0)
								&& result.length() > 12) {

							String filename = contentUrl.hashCode()
									+ "read" + pageId + ".data";

							FileUtils fileManager = new FileUtils();

							// 去掉"/online_read"前缀后保存
							File file = fileManager.write2SDTextFromString(
									FileUtils.getTempDir(),
									filename,
									result.substring(12, result.length()),
									errMsg);

							if (file != null) {
								error = 0;
							} else {
								dataError = ErrorCode.LOCAL_IO_ERROR;
								BookReadHelper.submitError(bookInfo, dataError);
							}

						} else {

							error = 1;
							dataError = ErrorCode.DATA_ERROR;
							BookReadHelper.submitError(bookInfo, dataError);

						}
					}
				}

				// error 0 means success, 2 means empty content, and any other value is reported as
				// a failure with dataError.
				if (error == 0) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (onResultListener != null)
								onResultListener.onSuccess(path);
						}
					});
				} else if (error == 2) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (onResultListener != null)
								onResultListener.onEmpty();
						}
					});
				} else {
					final int bookError = dataError;
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (onResultListener != null)
								onResultListener.onFailed(bookInfo,
										bookError);
						}
					});
				}

			}
		});

	}

	/**
	 * Works like getShareData but keyed by book id; txtIndex goes only into the request URL and
	 * the error info.
	 */
	public static void getOnLineData(final String bookId, final int txtIndex,
			final int pageId, final OnResultListener onResultListener) {

		final Handler handler = new Handler(Looper.getMainLooper());

		ThreadPoolUtils.execute(new Runnable() {

			@Override
			public void run() {

				int error = 0;
				int dataError = 0;

				final String bookInfo = "bookid:" + bookId + " txt_order:" + txtIndex
						+ " pageid:" + pageId;

				// The cache name is built from bookId and pageId only; for example book "42" and
				// page 7 give "42read7.data". It must match the file name written below.
				final String path = FileUtils.getTempDir() + bookId + "read"
						+ pageId + ".data";

				if (!FileUtils.isFileExist(path)) {

					handler.post(new Runnable() {

						@Override
						public void run() {
							if (onResultListener != null)
								onResultListener.loading();
						}
					});

					error = 1;

					String serverUrl = UrlBuilder.makeOnLineReadUrl(bookId,
							txtIndex, pageId);

					String result = HttpRequest.getResultForHttpGet2(
							serverUrl, 3);
					// A response starting with "failed" sets NET_ERROR, which is passed to
					// onFailed.
					if (result.indexOf("failed") == 0) {
						// 网络错误
						error = 1;
						dataError = ErrorCode.NET_ERROR;

					} else if (result.indexOf("/type_no") == 0) {

						// 内容为空
						error = 2;
					} else {

						String errMsg[] = new String[1];
						// The same 12-character "/online_read" prefix rule as in getShareData
						// applies here.
						if ((result.indexOf("/online_read") == 0)
								&& result.length() > 12) {

							String filename = bookId + "read" + pageId + ".data";

							FileUtils fileManager = new FileUtils();

							// 去掉"/online_read"前缀后保存
							File file = fileManager.write2SDTextFromString(
									FileUtils.getTempDir(),
									filename,
									result.substring(12, result.length()),
									errMsg);

							if (file != null) {
								error = 0;
							} else {
								dataError = ErrorCode.LOCAL_IO_ERROR;
								BookReadHelper.submitError(bookInfo, dataError);
							}

						} else {

							error = 1;
							dataError = ErrorCode.DATA_ERROR;
							BookReadHelper.submitError(bookInfo, dataError);
						}

					}

				}

				if (error == 0) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (onResultListener != null)
								onResultListener.onSuccess(path);
						}
					});
				} else if (error == 2) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (onResultListener != null)
								onResultListener.onEmpty();
						}
					});
				} else {
					final int bookError = dataError;
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (onResultListener != null)
								onResultListener.onFailed(bookInfo,
										bookError);
						}
					});
				}

			}
		});

	}

}
