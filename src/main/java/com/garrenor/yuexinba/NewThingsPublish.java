/*
 * Runs a screen for writing a text status with an optional picture and posting it to the server. A
 * picture goes from the album picker through onActivityResult, which decodes it off the main
 * thread, then through the doodle editor, and then uploadPic sends the edited file and stores the
 * returned path in imgUrl. The publish button calls postContent, which posts the text, imgUrl and
 * the picture's size on a pool thread. handler_publish_result reports the outcome on the main
 * thread, and other background steps also use it to run code on the main thread. imgUrl and
 * isUploading are shared between the UI and the worker threads.
 */
package com.garrenor.yuexinba;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.common.emoticon.EmoticonEditText;
import com.common.emoticon.EmoticonInputPopupView;
import com.common.emoticon.EmoticonPopupable;
import com.common.emoticon.EmoticonRelativeLayout;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.PhotoUtils;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UploadUtil;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.MyDialogs;
import com.tencent.qqlive.doodle.ui.StartDoodleManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewThingsPublish extends SlideActivity {
	private EmoticonRelativeLayout rootLayout;
	private EmoticonEditText mEditTextInput;
	private EmoticonPopupable mEmoticonPopupable;
	private ViewGroup mInputContainer;
	private AlertDialog tip_dialog;
	private ImageView thumbIv, selectIv;
	private String photoPath;
	private ProgressBar uploadProgressBar;
	private Button reUploadBtn;

	// INTEGER
	private static final int PHOTO_PICKED_WITH_DATA = 3001;

	private Handler finishHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			NewThingsPublish.this.finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
	};
	/**
	 * Opens the emoticon input panel on the main thread, 600 ms after onCreate sends it an empty
	 * message.
	 */
	private Handler handler_show_keyboard = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mEmoticonPopupable.show();
		}
	};
	/**
	 * Reads the "state" int put in the message bundle by postContent's worker and shows the
	 * matching tip.
	 */
	private Handler handler_publish_result = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Closes the "publishing" dialog that postContent opened before its worker started.
			tip_dialog.dismiss();
			int state = msg.getData().getInt("state");

			String content;
			int duration;
			// State 0 is success, 1 a nonzero server errCode or unreadable JSON, and 2 a "failed"
			// reply from the request. Only the network case passes duration 1 to the tip dialog.
			if (state == 0) {
				content = "状态发布成功了/smile52";
				duration = 0;
				// On success the input is cleared, the screen slides back, and the static listener
				// is notified if one is set.
				mEditTextInput.setText("");
				mEditTextInput.setHint("状态已发布成功");
				onSlideBack();
				if (onNewThingPublishListener != null) {
					onNewThingPublishListener.onSuc();
				}
			} else if (state == 2) {
				content = "亲，网络原因导致状态发布失败了。再试试吧/smile10";
				duration = 1;
			} else {
				content = "亲，状态发布失败了。再试试吧/smile10";
				duration = 0;
			}
			MyDialogs.ShowTipDialog(NewThingsPublish.this, 1, content, duration);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.newthings_publish);
		tip_dialog = new AlertDialog.Builder(this).create();
		Button btn_publish = (Button) findViewById(R.id.titlebar_btn_punlish);
		final Button btn_back = (Button) findViewById(R.id.titlebar_btn_back);
		rootLayout = (EmoticonRelativeLayout) findViewById(R.id.layout_root);
		mInputContainer = (ViewGroup) findViewById(R.id.inputContainer);
		mEditTextInput = (EmoticonEditText) findViewById(R.id.edit_content);
		mEditTextInput.clearFocus();
		// Keeps the system keyboard hidden at start; the input panel is opened instead by
		// handler_show_keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mEmoticonPopupable = new EmoticonInputPopupView(this);
		mEmoticonPopupable.setParentView(mInputContainer);
		mEmoticonPopupable.bindEmoticonEditText(mEditTextInput, new TextView(this), 200);
		rootLayout.setEmoticonInputPopupView(mEmoticonPopupable);

		btn_publish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While an upload is still running, the user must confirm first, and postContent
				// then uses imgUrl as it stands, which may still be null, so only the text is
				// sent.
				if (isUploading) {
					MyDialogs.ShowConfirmDialog(NewThingsPublish.this, "图片正在上传中，是否放弃图片？", "确定", "取消", new MyDialogs.MyDialogConfirmListener() {
						
						@Override
						public void onConfirm() {
							postContent();
						}
						
						@Override
						public void onCancel() {
							
						}
					}, false, false);
				} else {
					postContent();
				}
			}
		});
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		LinearLayout layout_btn_back = (LinearLayout) findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps on the surrounding layout are forwarded to the back button, so both end in
				// onBackPressed.
				btn_back.performClick();
			}
		});
		thumbIv = (ImageView) findViewById(R.id.thumbIv);
		uploadProgressBar = (ProgressBar) findViewById(R.id.upload_progressbar);
		reUploadBtn = (Button) findViewById(R.id.reupload_btn);
		selectIv = (ImageView) findViewById(R.id.selectIv);
		selectIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mEmoticonPopupable.dismiss();
				// A fresh target path is made for each pick; onActivityResult checks whether a
				// file exists there to decide how to load the picture.
				photoPath = PhotoUtils.getPhotoPath();
				Intent intent = PhotoUtils.getSelectAlbumIntent(photoPath);
				startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
			}
		});
		thumbIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The thumbnail re-opens the picker only when no upload is running, 400 ms after
				// the panel is dismissed.
				if (!isUploading) {
					mEmoticonPopupable.dismiss();
					handler_publish_result.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							photoPath = PhotoUtils.getPhotoPath();
							Intent intent = PhotoUtils.getSelectAlbumIntent(photoPath);
							startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
						}
					}, 400);
				}
			}
		});
		reUploadBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retries the upload with the same edited file in imgPath.
				uploadPic();
			}
		});
		//自动弹出键盘
		handler_show_keyboard.sendEmptyMessageDelayed(0, 600);
	}

	/**
	 * Needs non-blank trimmed text or an uploaded imgUrl, otherwise it only shows a tip. The
	 * request runs on a pool thread. For example, a reply of {"errCode":0} gives state 0,
	 * {"errCode":5} gives 1, a reply that is not JSON throws JSONException and gives 1, and
	 * "failed" gives 2.
	 */
	private void postContent() {
		String message_send_str = mEditTextInput.getText().toString();
		message_send_str = message_send_str.trim();
		if (TextUtils.isEmpty(imgUrl) && message_send_str.length() == 0) {
			String content = "亲，你还没写状态内容呢！/smile00";
			MyDialogs.ShowTipDialog(NewThingsPublish.this, 1, content, 0);
		} else {
			final String post_content = message_send_str;
			tip_dialog.show();
			tip_dialog.setCanceledOnTouchOutside(false);
			Window window = tip_dialog.getWindow();
			window.setContentView(R.layout.toast_login_style);
			((TextView) window.findViewById(R.id.tv_tip))
			.setText("正在发表中，请稍候...");
			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					Map<String, String> map = new HashMap<String, String>();
					map.put("account", AppUtils.getAccount());
					map.put("content",
							post_content);
					map.put("extra", "发表状态");
					// Sends an empty string when no picture was uploaded. width and height stay 0
					// until a picture has been picked.
					map.put("img_url", imgUrl == null?"":imgUrl);
					map.put("width",width+"");
					map.put("height",height+"");

					String url = Config.REQUEST_URL
							+ "post_newthing.php";
					int state;
					try {
						String result = HttpRequest.sendPOSTRequestStr(url,
								map, 10);
						if (!result.equals("failed")) {
							JSONObject json = new JSONObject(result);
							int errCode = json.getInt("errCode");
							if (errCode == 0) {
								// 请求成功
								state = 0;
							} else {
								// 请求失败
								state = 1;
							}
						} else {
							state = 2;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						state = 1;
					}

					Bundle bundle = new Bundle();
					bundle.putInt("state", state);
					Message msg = new Message();
					msg.setData(bundle);
					handler_publish_result.sendMessage(msg);
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the emoticon panel when it is shown in emoticon mode rather than
		// soft-input mode; otherwise normal back handling runs.
		if (mEmoticonPopupable.isShowing() && !mEmoticonPopupable.isSoftInputMode()) {
			mEmoticonPopupable.dismiss();
	    }else {
			super.onBackPressed();
	    }
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, so a cancelled picker leaves the screen unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PHOTO_PICKED_WITH_DATA: {
				// Decodes the picture on a new thread. It prefers the file the picker wrote at
				// photoPath, and if there is none it decodes from the returned intent data.
				new Thread() {
					public void run() {
						super.run();
						final int[] extra = new int[1];
						Bitmap bitmap = null;
						if (FileUtils.isFileExist(photoPath)) {
							bitmap = ImageDownLoader.getInstance().sycLoadImage(photoPath);
						} else {
							bitmap = PhotoUtils.getSelectPicBitmap(data, extra);
						}
						final Bitmap resultBitmap = bitmap;
						handler_publish_result.post(new Runnable() {
							
							@Override
							public void run() {
								
								// A failed decode shows a tip and clears isUploading.
								if (resultBitmap == null) {
									MyDialogs.ShowTipDialog(NewThingsPublish.this, 1, "图片选择失败", 0);
									isUploading = false;
								} else {
									// The size is taken from the picked bitmap before editing and
									// is later sent with the post.
									width = resultBitmap.getWidth();
									height = resultBitmap.getHeight();
									StartDoodleManager.startDoodle(NewThingsPublish.this, resultBitmap,
											0, 2,
											new StartDoodleManager.OnDoodleFinishListener() {
												@Override
												public void onDoodleFinish(
														final String newPath, int index,
														StartDoodleManager.ReportInfo reportInfo) {
													// The editor's result is handed to the main thread,
													// where newPath becomes imgPath, the thumbnail loads
													// asynchronously and the upload starts.
													handler_publish_result.post(new Runnable() {
														
														@Override
														public void run() {
															showUploadWaiting();
															imgPath = newPath;
															selectIv.setVisibility(View.INVISIBLE);
															ImageDownLoader.getInstance().loadImage(imgPath, new ImageDownLoader.OnImageLoaderListener() {
																@Override
																public void onImageLoader(Bitmap bitmap,String url) {
																	if (bitmap != null) {
																		thumbIv.setImageBitmap(bitmap);
																	}
																}
															});
															thumbIv.setVisibility(View.VISIBLE);
															isUploading = true;
															uploadPic();
														}
													});
												}
												
												@Override
												public void onDoodleError(int index) {
													// An editor error shows a tip; a cancel keeps any
													// earlier picture and upload state.
													MyDialogs.ShowTipDialog(NewThingsPublish.this, 1, "图片选择失败", 0);
												}
												
												@Override
												public void onDoodleCancel(int index) {
												}
											});
								}
							}
						});
					};
				}.start();
				break;
			}
			default:
				break;
			}
		}
	}
	
	/**
	 * imgUrl is written by the upload worker and read by the publish worker, hence volatile.
	 * isDestroy, set in onDestroy, stops an upload worker from touching the screen after it
	 * closes.
	 */
	private int width = 0, height = 0;
	private volatile String imgUrl = null;
	private boolean isDestroy = false;
	private String imgPath = null;
	private volatile boolean isUploading = false;
	
	/**
	 * Shows the spinner, hides the retry button and marks an upload as running.
	 */
	private void showUploadWaiting() {
		uploadProgressBar.setVisibility(View.VISIBLE);
		reUploadBtn.setVisibility(View.INVISIBLE);
		thumbIv.setVisibility(View.VISIBLE);
		isUploading = true;
	}
	
	/**
	 * Does nothing when imgPath is empty. The worker uploads the file and parses the reply. A null
	 * or empty url shows a failure tip and the retry button on the main thread. imgUrl and
	 * isUploading are then set on the worker itself.
	 */
	private void uploadPic() {
		if (!TextUtils.isEmpty(imgPath)) {
			showUploadWaiting();
			ThreadPoolUtils.execute(new Runnable() {
				
				@Override
				public void run() {
					isUploading = true;
					String result = UploadUtil.uploadFile(new File(imgPath), UrlBuilder.getPicUploadUrl(), AppUtils.getAccount());
					final String url = parseUploadResult(result);
					// After the screen is destroyed, the worker neither updates the UI nor sets
					// imgUrl or isUploading.
					if (!isDestroy) {
						handler_publish_result.post(new Runnable() {
							
							@Override
							public void run() {
								if (TextUtils.isEmpty(url)) {
									MyDialogs.ShowTipDialog(NewThingsPublish.this, 1, "图片上传失败", 0);
									reUploadBtn.setVisibility(View.VISIBLE);
								}
								uploadProgressBar.setVisibility(View.INVISIBLE);
							}
						});
						imgUrl = url;
						isUploading = false;
					}
				}
			});
		}
	}
	
	/**
	 * Returns "path" only when errCode is 0. optInt gives 0 when errCode is missing, so
	 * {"path":"a.jpg"} also yields "a.jpg". {"errCode":3} yields null, and so does text that is
	 * not JSON. A missing path gives an empty string, which uploadPic treats as a failure.
	 */
	private String parseUploadResult(String result) {
		String url = null;
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				int errCode = jsonObj.optInt("errCode");
				if (errCode == 0) {
					url = jsonObj.optString("path");
				}
			} catch (JSONException e) {
			}
		}
		return url;
	}

	@Override
	protected void onDestroy() {
		// The flag is set before super.onDestroy so that running upload workers see it.
		isDestroy = true;
		super.onDestroy();
	}
	
	/**
	 * Notified through the static onNewThingPublishListener after a successful post; a null
	 * listener is skipped.
	 */
	public interface OnNewThingPublishListener {
		public void onSuc();
	}
	
	public static OnNewThingPublishListener onNewThingPublishListener = null;
}
