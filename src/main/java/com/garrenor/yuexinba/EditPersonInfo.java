/*
 * Edits the signed-in user's profile. A profile loaded on a pool thread fills values. Every edit
 * goes through set(), which writes both values and changed, and show() redraws the fields from
 * values. Saving posts only the changed fields plus account to update_personinfo.php, and on
 * success stores the returned profile through LoginManager and closes the page. An avatar comes
 * either from the SystemAvatar page as a built-in index or from an album photo that is uploaded
 * first to get an address. All network work runs on ThreadPoolUtils and returns to the UI through
 * handler.
 */
package com.garrenor.yuexinba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrenor.data.DataManager;
import com.garrenor.data.UserInfo;
import com.garrenor.image.utils.ImageViewHelper;
import com.garrenor.lib.Config;
import com.garrenor.lib.DialogUtils;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.MyToast;
import com.garrenor.lib.PhotoUtils;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UploadUtil;
import com.garrenor.yuexinba.login.LoginManager;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * 编辑自己的资料：昵称、性别、签名、喜欢的作者和小说、头像（系统头像或相册照片），保存到服务器；退出登录
 */
public class EditPersonInfo extends SlideActivity {

	private static final String TAG = "EditPersonInfo";
	/**
	 * These request codes tell the two avatar sources apart in onActivityResult.
	 */
	private static final int REQ_SYSTEM_AVATAR = 1;
	private static final int REQ_ALBUM = 2;
	private String account;
	/**
	 * Set just before the album picker is launched and read back in uploadPhoto.
	 */
	private String photoPath;
	/** 当前资料，键同服务器字段 */
	private final HashMap<String, String> values = new HashMap<String, String>();
	/** 改过、保存时要提交的字段 */
	private final HashMap<String, String> changed = new HashMap<String, String>();
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_personinfo);
		initTitleBack();
		account = getIntent().getStringExtra("account");
		editOnClick(R.id.layout_nickname, "nickname", R.string.nickname);
		editOnClick(R.id.layout_motto, "motto", R.string.motto);
		editOnClick(R.id.layout_favourite_author, "fav_author", R.string.favourite_author);
		editOnClick(R.id.layout_favourit_novel, "fav_novel", R.string.favourit_novel);
		findViewById(R.id.layout_sexy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(EditPersonInfo.this).setTitle(R.string.sexy)
						.setItems(new String[] { getString(R.string.male), getString(R.string.female) },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										set("sexy", "" + (which + 1));
									}
								}).show();
			}
		});
		findViewById(R.id.layout_avatar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(EditPersonInfo.this).setTitle(R.string.avatar)
						.setItems(new String[] { getString(R.string.system_avatar), getString(R.string.local_album) },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == 0) {
											startActivityForResult(new Intent(EditPersonInfo.this, SystemAvatar.class),
													REQ_SYSTEM_AVATAR);
										} else {
											// The target file path is chosen before the picker
											// opens; uploadPhoto uses a file already at this path
											// if one exists.
											photoPath = PhotoUtils.getPhotoPath();
											startActivityForResult(PhotoUtils.getSelectAlbumIntent(photoPath), REQ_ALBUM);
										}
									}
								}).show();
			}
		});
		findViewById(R.id.titlebar_btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.btn_login_out).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtils.showConfirmDlg(EditPersonInfo.this, null, getString(R.string.logout_tips),
						getString(R.string.cancel), null, getString(R.string.ok), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Signing out closes this page right away, without saving pending
								// edits.
								LoginManager.getInstance().logout();
								finish();
							}
						});
			}
		});
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				final UserInfo user = DataManager.getUserInfo(account);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (user == null) {
							MyToast.showToast(R.string.load_personinfo_failed, 1000);
							return;
						}
						// The fields are read into the same keys that changed uses, so the putAll
						// below can override any of them.
						values.put("nickname", user.getNickname());
						values.put("sexy", user.getSexy());
						values.put("motto", user.getMotto());
						values.put("avatar", user.getAvatar());
						values.put("avatar_url", user.getAvatar_url());
						values.put("fav_author", user.getFavAuthor());
						values.put("fav_novel", user.getFavNovel());
						// 加载前已改的字段保留
						values.putAll(changed);
						show();
					}
				});
			}
		});
	}

	private void editOnClick(int layoutId, final String key, final int titleId) {
		findViewById(layoutId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText et = new EditText(EditPersonInfo.this);
				// The dialog starts from the current value, which is empty until the profile has
				// loaded.
				et.setText(values.get(key));
				new AlertDialog.Builder(EditPersonInfo.this).setTitle(titleId).setView(et)
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								set(key, et.getText().toString().trim());
							}
						}).show();
			}
		});
	}

	private void set(String key, String value) {
		// Writing both maps means a profile that loads later cannot overwrite the edit, and save
		// will submit it.
		values.put(key, value);
		changed.put(key, value);
		show();
	}

	private void show() {
		((TextView) findViewById(R.id.nickname_tv)).setText(values.get("nickname"));
		((TextView) findViewById(R.id.sexy_tv)).setText("2".equals(values.get("sexy")) ? R.string.female
				: R.string.male);
		((TextView) findViewById(R.id.motto_tv)).setText(values.get("motto"));
		((TextView) findViewById(R.id.fav_author_tv)).setText(values.get("fav_author"));
		((TextView) findViewById(R.id.fav_novel_tv)).setText(values.get("fav_novel"));
		// The avatar is drawn only once avatar_url is known; the avatar flag tells whether that
		// string is a built-in index or an address.
		if (values.get("avatar_url") != null) {
			ImageViewHelper.setAvatar(values.get("avatar"), findViewById(R.id.avatar_iv),
					values.get("avatar_url"));
		}
	}

	private void save() {
		// The copy is taken on the UI thread, so edits made during the request are not sent. With
		// no edits, only account is posted.
		final HashMap<String, String> params = new HashMap<String, String>(changed);
		params.put("account", account);
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				final UserInfo user = DataManager.parseUserInfo(HttpRequest.sendPOSTRequestStr(Config.REQUEST_URL
						+ "update_personinfo.php", params, 2, false));
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A reply that parses to no user counts as failure, and the page stays
						// open with the edits kept.
						if (user == null) {
							MyToast.showToast(R.string.save_failed, 1000);
							return;
						}
						LoginManager.saveProfile(user);
						MyToast.showToast(R.string.save_suc, 1000);
						finish();
					}
				});
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == REQ_SYSTEM_AVATAR) {
			set("avatar", "1");
			set("avatar_url", "" + data.getIntExtra("avatarID", 0));
		} else if (requestCode == REQ_ALBUM) {
			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					final String url = uploadPhoto(data);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (url == null) {
								MyToast.showToast(R.string.upload_failed, 1000);
							} else {
								set("avatar", "0");
								set("avatar_url", url);
							}
						}
					});
				}
			});
		}
	}

	/** 选中的照片传到服务器，返回它的地址，失败返回 null */
	private String uploadPhoto(Intent data) {
		try {
			File file = new File(photoPath);
			// If the picker left no file at photoPath, the chosen image is decoded from the result
			// intent and written there as JPEG at quality 90.
			if (!file.exists()) {
				Bitmap bitmap = PhotoUtils.getSelectPicBitmap(data, new int[1]);
				if (bitmap == null) {
					return null;
				}
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			}
			JSONObject json = new JSONObject(UploadUtil.uploadFile(file, Config.REQUEST_URL + "upload_avatar.php",
					account));
			// Only errCode 0 yields the url. Any other code, a JSON error or an I/O failure
			// returns null, which shows the upload-failed toast.
			return json.getInt("errCode") == 0 ? json.getString("url") : null;
		} catch (Exception e) {
			return null;
		}
	}
}
