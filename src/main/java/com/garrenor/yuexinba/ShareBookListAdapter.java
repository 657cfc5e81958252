/*
 * Binds each shared book in the caller's list to a recycled row that shows its title, author,
 * brief, points, download count, time and sharer, and wires three actions per row. "Read" opens
 * ReadActivity on the book URL and installs a static shelf listener that replays the row's add
 * action. "Add to shelf" checks login, sends the request on a pool thread, and through a
 * main-thread Handler starts DownloadService and disables the button on success. Tapping the
 * avatar opens the sharer's profile.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.MyDialogs;
import com.garrenor.ui.RCImageView;
import com.garrenor.yuexinba.download.DownloadService;
import com.garrenor.yuexinba.read.ReadActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享图书列表
 * 
 */
public class ShareBookListAdapter extends BaseAdapter {

	/**
	 * Backing list, held by reference and not copied, so getCount and getView always read the
	 * caller's current contents.
	 */
	private ArrayList<ShareBookInfo> list;
	private Activity activity;
	private LayoutInflater inflater;

	public ShareBookListAdapter(ArrayList<ShareBookInfo> shareBooklist,
			Activity activity) {
		this.list = shareBooklist;
		this.activity = activity;
		this.inflater = activity.getLayoutInflater();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Views are inflated and looked up only for a new row; a recycled row brings its
		// ViewHolder in its tag, so every field below must be reset for the current item or it
		// keeps the previous book's values.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_share_book_list,
					null);
			holder = new ViewHolder();
			holder.nicknameTv = convertView
					.findViewById(R.id.nick_name_tv);
			holder.nameTv = convertView.findViewById(R.id.name_tv);
			holder.avatarIv = convertView
					.findViewById(R.id.avatar_iv);
			holder.authorTv = convertView
					.findViewById(R.id.author_tv);
			holder.briefTv = convertView.findViewById(R.id.brief_tv);
			holder.coinTv = convertView.findViewById(R.id.coin_tv);
			holder.numTv = convertView.findViewById(R.id.num_tv);
			holder.timeTv = convertView.findViewById(R.id.time_tv);
			holder.btn_read = convertView
					.findViewById(R.id.online_read_btn);
			holder.btn_download = convertView
					.findViewById(R.id.book_add_shelf);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ShareBookInfo item = list.get(position);

		// The title goes through Html.fromHtml, so the book name is parsed as HTML markup, not
		// shown as plain text.
		String strTitle = "书名：<font size=\"3\" color=\"#8E388E\">"
				+ item.getBookName() + "</font>";
		holder.nameTv.setText(Html.fromHtml(strTitle));
		holder.authorTv.setText("作者：" + item.getAuthor());
		String brief = "简介：";
		// A null or empty brief leaves only the label.
		if (!TextUtils.isEmpty(item.getBrief())) {
			brief += item.getBrief();
		}
		holder.briefTv.setText(brief);
		holder.coinTv.setText("积分值：" + item.getCoin());
		holder.numTv.setText("下载量：" + item.getNum() + "次");
		holder.timeTv.setText(AppUtils.ShowTime(item.getTime()));

		// The holder belongs to the row view, which may already show another book by the time any
		// listener below runs.
		final ViewHolder finalHolder = holder;
		// This book's add action, kept for the reader: by then the row's button may hold another book.
		final View.OnClickListener[] addClick = new View.OnClickListener[1];
		holder.btn_read.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.putExtra("route", 8);
				intent.putExtra("url", item.getUrl());
				intent.putExtra("name", item.getBookName());
				intent.setClass(activity, ReadActivity.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				// A static listener that is replaced on every tap of "read". Adding to the shelf
				// from ReadActivity runs this book's add action, the same login and points flow
				// as the row's download button, even after the row is recycled.
				ReadActivity.onAddShelfListener = new ReadActivity.OnAddShelfListener() {

					@Override
					public void onAddClick() {
						// Replays the captured add listener on this holder's button; that listener
						// reads the captured item, not the button, so the right book is requested
						// even after the row is rebound.
						addClick[0].onClick(finalHolder.btn_download);
					}
				};
			}
		});

		// Enabled state and label are recomputed from the local database on every bind, so a
		// recycled button never keeps the previous book's state.
		if (!DBHelper.getInstance().isExistLocalBook(item.getUrl())) {
			holder.btn_download.setEnabled(true);
			holder.btn_download.setText("加入书架");
		} else {
			holder.btn_download.setEnabled(false);
			holder.btn_download.setText("已加入书架");
		}

		// The tag records which book the button shows now; the success handler compares it with
		// its own item before disabling the button.
		holder.btn_download.setTag(item);
		// Assigned into addClick[0] in the same expression so the reader's shelf listener can
		// invoke it later.
		holder.btn_download.setOnClickListener(addClick[0] = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logged-out users get a login prompt instead and no request is sent.
				if (AppUtils.isLogined()) {
					final AlertDialog dlg = MyDialogs.showLoadingDlg(activity,
							"正在下载中,请稍候...");
					// Created in onClick on the UI thread, so its messages are handled there; the
					// pool thread only posts to it. what 0 carries the server's errMsg as the
					// remaining-points text, what 1 means failure.
					final Handler handler = new Handler() {
						public void handleMessage(Message msg) {
							super.handleMessage(msg);

							// The loading dialog is hidden before either outcome, so it closes on
							// failure too.
							if (dlg != null && dlg.isShowing()) {
								dlg.hide();
							}
							switch (msg.what) {
							case 0:
								String tip = (String) msg.obj;
								MyDialogs.ShowTipDialog(activity, 2, "《"
										+ item.getBookName()
										+ "》添加到书架成功,你等剩余积分为：" + tip, 0);
								// The download starts only after the server has accepted the
								// request, so a refused or failed request never fetches the file.
								Intent intent = new Intent(activity,
										DownloadService.class);
								intent.putExtra("which", 3);
								intent.putExtra("url", item.getUrl());
								intent.putExtra("title", item.getBookName());
								intent.putExtra("filename",
										item.getBookName() + ".txt");
								intent.putExtra("addshelf", true);
								activity.startService(intent);
								if (finalHolder.btn_download.getTag() == item) {// the row still shows this book
								finalHolder.btn_download.setEnabled(false);
								finalHolder.btn_download.setText("已加入书架");
								}
								break;
							case 1:
								MyDialogs.ShowTipDialog(activity, 2, "《"
										+ item.getBookName() + "》添加到书架失败，请重试",
										0);
								break;
							}
						}
					};
					// The sharer's account stays null when the book has no sharer info and is
					// passed to the URL builder as null.
					String account = null;
					if (item.shareUserInfo != null) {
						account = item.shareUserInfo.getAccount();
					}
					final String url = UrlBuilder.makeShareAddBookUrl(
							AppUtils.getAccount(), item.getCoin(), account,
							item.getId());
					ThreadPoolUtils.execute(new Runnable() {
						@Override
						public void run() {
							// Blocking GET, which is why it runs on the pool thread instead of the
							// UI thread.
							String content = HttpRequest.getResultForHttpGet(
									url, 3);
							// Starts as failed so every outcome other than errCode 0, whether the
							// "failed" response, a nonzero code, or JSON without a readable
							// errCode, ends in exactly one failure message.
							boolean failed = true;
							if (!content.equals("failed")) {
								try {
									JSONObject jsonObj = new JSONObject(content);
									int errCode = jsonObj.getInt("errCode");
									String errMsg = jsonObj.optString("errMsg");
									if (errCode == 0) {
										Message msg = handler.obtainMessage(0);
										msg.obj = errMsg;
										msg.sendToTarget();
										failed = false;
									} else {
										failed = true;
									}
								} catch (JSONException e) {
									e.printStackTrace();
									failed = true;
								}
							}
							if (failed) {
								handler.sendEmptyMessage(1);
							}
						}
					});
				} else {
					String content = "亲，系统检测到你未登录。登录之后就可以下载图书了。\n是否要登录？/smile31";
					MyDialogs.ShowConfirmDialog(activity, content, "确定", "取消",
							new MyDialogs.MyDialogConfirmListener() {

								@Override
								public void onConfirm() {
									Intent intent = new Intent();
									intent.setClass(activity, Login.class);
									activity.startActivity(intent);
									activity.overridePendingTransition(
											R.anim.push_left_in,
											R.anim.push_left_out);
								}

								@Override
								public void onCancel() {

								}
							}, false, false);
				}
			}
		});

		// avatar_url is either an http URL or a numeric index into Config.avatar_icon. An index
		// outside the range, such as "-3" or one past the end, falls back to 0. A non-numeric
		// value throws and shows the default avatar.
		if (item.shareUserInfo != null) {
			String avatarUrl = item.shareUserInfo.getAvatar_url();
			// The "http" prefix matches both http and https URLs.
			if (avatarUrl.startsWith("http")) {
				ImageDownLoader.loadImage(avatarUrl, holder.avatarIv,
						R.drawable.default_person);
			} else {
				// index of a system default avatar
				try {
					int index = Integer.parseInt(avatarUrl);
					if (index >= Config.avatar_icon.length || index < 0) {
						index = 0;
					}
					int resId = Config.avatar_icon[index];
					ImageDownLoader.loadImage(resId, holder.avatarIv);
				} catch (Throwable e) {
					holder.avatarIv.setImageResource(R.drawable.default_person);
				}
			}
			holder.nicknameTv.setText(item.shareUserInfo.getNickname());
		} else {
			// Without sharer info the row gets the default picture and a generic label, so a
			// recycled row drops the previous sharer's avatar and name.
			holder.avatarIv.setImageResource(R.drawable.default_person);
			holder.nicknameTv.setText("吧友");
		}

		// Set on every bind so a recycled row's old listener, which holds another item, is
		// replaced; the click does nothing for books without a sharer.
		holder.avatarIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item.shareUserInfo != null) {
					SwitchPage.gotoPersonInfo(activity, item.shareUserInfo,
							true);
				}
			}
		});
		holder.avatarIv.setColor(activity.getResources().getColor(
				R.color.white));
		return convertView;
	}

	/**
	 * Row views found once per inflated row and kept in the row's tag.
	 */
	class ViewHolder {
		// 用户信息
		public RCImageView avatarIv;
		private TextView nicknameTv;
		// 图书项
		private TextView nameTv;
		private TextView authorTv;
		private TextView briefTv;

		private TextView coinTv;
		private TextView numTv;
		private TextView timeTv;
		private Button btn_read;
		private Button btn_download;
	}

}
