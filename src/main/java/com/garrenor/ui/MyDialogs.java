/*
 * Builds the app's pop-up UI: custom-view toasts that show a character avatar, a nickname and a
 * message, plus confirm, quit, loading and bottom-sheet delete dialogs. The tip methods choose the
 * bage or bamei profile from the static Config fields by the sexy flag and pass it to ShowDialog
 * or ShowDialog2. Those two inflate toast_tip_style and load the avatar either as an index into
 * Config.avatar_icon or as a cached file under the temp path. The AlertDialog helpers show the
 * dialog first, then replace its window content with a custom layout, and report button choices
 * through MyDialogConfirmListener.
 */
package com.garrenor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.common.emoticon.EmoticonTextView;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.FileUtils;
import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.YueApplication;

/**
 * 弹窗类
 *
 */
public class MyDialogs {

    /** 确认框回调接口 */
    public interface MyDialogConfirmListener {
        /**
         * Called after the dialog has been dismissed, when the confirm button is tapped.
         */
        public void onConfirm();

        /**
         * Called after a cancel-button tap, and in ShowConfirmDialog also when the dialog is
         * cancelled, for example with the back key.
         */
        public void onCancel();
    }

    /**
     * 显示提示
     */
    public static void ShowTipDialog(Context context, int sexy, int value, int duration) {
        // A null context skips the tip entirely, because the string resource cannot be resolved
        // without it.
        if (context != null) {
            String message = context.getResources().getString(value);
            ShowTipDialog(context, sexy, message, duration);
        }
    }

    /**
     * 显示提示
     */
    public static void showFemaleTip(Context context, String value) {
        // Any sexy value other than 1 selects the bamei profile, so passing 2 gives the bamei
        // avatar and name.
        ShowTipDialog(context, 2, value, Toast.LENGTH_SHORT);
    }

    /**
     * 显示提示
     */
    public static void ShowTipDialog(Context context, int sexy, String message, int duration) {
        // A sexy value of 1 uses the bage fields and every other value uses the bamei fields. When
        // the configured name is still null, the tip uses a built-in avatar ("1" marks the index
        // form) with a fixed index and nickname. Exceptions and Errors from building the toast are
        // swallowed, so a tip cannot crash the caller.
        try {
            if (sexy == 1) {
                if (Config.bage_name != null) {
                    ShowDialog(context, Config.bage_avatar + "", Config.bage_avatar_url, Config.bage_name,
                            message, duration);
                } else {
                    ShowDialog(context, "1", "34", "神预飞翔", message, duration);
                }
            } else {
                if (Config.bamei_name != null) {
                    ShowDialog(context, Config.bamei_avatar + "",
                            Config.bamei_avatar_url, Config.bamei_name, message, duration);
                } else {
                    ShowDialog(context, "1", "35", "红颜伤", message, duration);
                }
            }
        } catch (Exception e) {
        } catch (Error error) {
        }
    }

    /**
     * 显示提示
     */
    public static void ShowDialog(Context context, String avatar, String avatar_url, String nick_name,
            String content, int duration) {

        // The method returns silently when either avatar argument is null, so callers get no
        // signal that the tip was dropped.
        if (avatar != null && avatar_url != null) {
            try {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dlg_layout = inflater.inflate(R.layout.toast_tip_style, null);

                TextView toast_title_tv = dlg_layout.findViewById(R.id.toast_title_tv);
                ImageView toast_avatar_iv = dlg_layout
                        .findViewById(R.id.toast_avatar_iv);
                EmoticonTextView toast_content_tv = dlg_layout
                        .findViewById(R.id.toast_content_tv);
                // An avatar of "1" means avatar_url holds an index into Config.avatar_icon; any
                // other value means avatar_url names a cached image file. An index that fails to
                // parse or falls outside the array drops to 0: "34" with a 40-entry array stays
                // 34, while "-3" and "abc" both become 0.
                if (avatar.equals("1")) {
                    int avatar_id = 0;
                    try {
                        avatar_id = Integer.parseInt(avatar_url);
                        if (avatar_id >= Config.avatar_icon.length || avatar_id < 0) {
                            avatar_id = 0;
                        }
                    } catch (NumberFormatException e) {
                        avatar_id = 0;
                    }
                    toast_avatar_iv.setBackgroundDrawable(context.getResources().getDrawable(
                            Config.avatar_icon[avatar_id]));
                } else {
                    // A missing or undecodable file yields null, which leaves the layout's default
                    // avatar in place.
                    Drawable image = Drawable.createFromPath(FileUtils.getTempPath(avatar_url));
                    if (image != null) {
                        toast_avatar_iv.setBackgroundDrawable(image);
                    }
                }
                toast_title_tv.setText(nick_name);
                toast_content_tv.setText(content);
                // This is a plain Toast with a custom view, and duration goes straight to
                // setDuration, so callers pass Toast.LENGTH_SHORT or LENGTH_LONG.
                Toast toast = new Toast(context);
                toast.setDuration(duration);
                toast.setView(dlg_layout);
                toast.show();

            } catch (OutOfMemoryError e) {
                // On out-of-memory while inflating or decoding, a garbage collection is requested
                // and no tip is shown; other exceptions are also dropped.
                System.gc();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 显示提示
     */
    public static void ShowTipDialog2(Context context, int sexy, String message, int duration) {
        // Unlike ShowTipDialog, this has no fallback when a name is null, so a null name is passed
        // through and becomes the title.
        if (sexy == 1) {
            ShowDialog2(context, Config.bage_avatar + "", Config.bage_avatar_url, Config.bage_name,
                    message, duration);
        } else {
            ShowDialog2(context, Config.bamei_avatar + "", Config.bamei_avatar_url, Config.bamei_name,
                    message, duration);
        }
    }

    /**
     * 显示提示
     */
    public static void ShowDialog2(Context context, String avatar, String avatar_url, String nick_name,
            String content, int duration) {

        // The view is built the same way as in ShowDialog but without any try/catch, so inflate,
        // decode or resource failures propagate to the caller.
        if (avatar != null && avatar_url != null) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dlg_layout = inflater.inflate(R.layout.toast_tip_style, null);

            TextView toast_title_tv = dlg_layout.findViewById(R.id.toast_title_tv);
            ImageView toast_avatar_iv = dlg_layout.findViewById(R.id.toast_avatar_iv);
            EmoticonTextView toast_content_tv = dlg_layout
                    .findViewById(R.id.toast_content_tv);
            if (avatar.equals("1")) {
                int avatar_id = 0;
                try {
                    avatar_id = Integer.parseInt(avatar_url);
                    if (avatar_id >= Config.avatar_icon.length || avatar_id < 0) {
                        avatar_id = 0;
                    }
                } catch (NumberFormatException e) {
                    avatar_id = 0;
                }
                toast_avatar_iv.setBackgroundDrawable(context.getResources().getDrawable(
                        Config.avatar_icon[avatar_id]));
            } else {
                Drawable image = Drawable.createFromPath(FileUtils.getTempPath(avatar_url));
                if (image != null) {
                    toast_avatar_iv.setBackgroundDrawable(image);
                }
            }
            toast_title_tv.setText(nick_name);
            toast_content_tv.setText(content);
            // CustomToast.showTime receives the duration instead of Toast.setDuration, so
            // CustomToast defines what the value means here.
            CustomToast toast = new CustomToast(context);
            toast.setView(dlg_layout);
            toast.showTime(duration);
        }
    }

    /**
     * 确认弹窗
     *
     * @param activity
     * @param message
     * @param confirm_str
     * @param cancel_str
     * @param listener    回调接口
     * @param keyEventMask false 返回建和相应点击按钮是一样的
     * @param linkHit 未使用
     * @return 返回弹窗对象
     */
    public static AlertDialog ShowConfirmDialog(final Activity activity, String message,
            String confirm_str, String cancel_str, final MyDialogConfirmListener listener,
            boolean keyEventMask, boolean linkHit) {
        // The result stays null when the activity is null or finishing, or when any step below
        // throws, so callers must check it before use.
        AlertDialog alertDialog = null;
        if (activity != null && !activity.isFinishing()) {

            try {
                alertDialog = new AlertDialog.Builder(activity).create();
                Window window = null;

                // The dialog is shown before its window content is set, so the dialog_style3
                // layout replaces the default AlertDialog content instead of being replaced by it
                // when the dialog is created. The findViewById calls below depend on this order.
                alertDialog.show();
                alertDialog.setCanceledOnTouchOutside(false);

                window = alertDialog.getWindow();
                window.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setContentView(R.layout.dialog_style3);

                TextView title_tv = window.findViewById(R.id.title_tv);
                ImageView avatar_iv = window.findViewById(R.id.avatar_iv);

                // The title and avatar here always come from the bage profile, whatever the user's
                // sex.
                if (Config.bage_name != null) {
                    title_tv.setText(Config.bage_name);
                } else {
                    title_tv.setText(activity.getResources().getString(R.string.bage_name));
                }
                // A bage_avatar of 0 means bage_avatar_url is a cached file path. Any other value
                // means it is an index into avatar_icon, which falls back to 34 when it does not
                // parse or is out of range.
                if (Config.bage_avatar == 0) {
                    Drawable image = Drawable.createFromPath(FileUtils
                            .getTempPath(Config.bage_avatar_url));
                    if (image != null) {
                        avatar_iv.setBackgroundDrawable(image);
                    }
                } else {
                    int avatarID = 34;
                    try {
                        avatarID = Integer.parseInt(Config.bage_avatar_url);
                        if (avatarID >= Config.avatar_icon.length || avatarID < 0) {
                            avatarID = 34;
                        }
                    } catch (NumberFormatException e) {
                        avatarID = 34;
                    }
                    avatar_iv.setBackgroundResource(Config.avatar_icon[avatarID]);
                }

                EmoticonTextView content_tv = window.findViewById(R.id.content_tv);

                content_tv.setText(message);
                // This final copy lets the anonymous click handlers dismiss the dialog.
                final AlertDialog shownDialog = alertDialog;
                Button btn_ok = window.findViewById(R.id.btn_ok);
                btn_ok.setText(confirm_str);
                btn_ok.setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        // dismiss() does not trigger the cancel listener set below, so a button
                        // tap produces exactly one callback.
                        shownDialog.dismiss();
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                });

                Button btn_cancel = window.findViewById(R.id.btn_cancel);
                // With no cancel text the button is hidden, leaving confirm as the only visible
                // choice. Its click listener is still attached but cannot be reached while the
                // button is GONE.
                if (cancel_str != null) {
                    btn_cancel.setText(cancel_str);
                } else {
                    btn_cancel.setVisibility(View.GONE);
                }
                btn_cancel.setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        shownDialog.dismiss();
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                });

                // This fires when the back key cancels the dialog. Outside touches cannot cancel
                // it because setCanceledOnTouchOutside(false) was set above.
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                });

                // Consuming every key, back included, means only the buttons can close the dialog,
                // so onCancel then arrives only from the cancel button.
                if (keyEventMask) {
                    alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            return true;
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception during setup reaches the caller only as a null return.
                alertDialog = null;
            }
        }
        return alertDialog;

    }

    /**
     * 等待对话框
     *
     * @param activity
     * @param tip
     * @return
     */
    public static AlertDialog showLoadingDlg(Activity activity, String tip) {
        // There is no null or finishing check here, unlike the other helpers, so the activity must
        // be valid. Outside touches are ignored, but the back key can still cancel the dialog. The
        // caller owns the returned dialog and must dismiss it when loading ends.
        AlertDialog dlg = new AlertDialog.Builder(activity).create();
        dlg.show();
        dlg.setCanceledOnTouchOutside(false);
        Window window = dlg.getWindow();
        // The content is replaced after show() for the same reason as in ShowConfirmDialog.
        window.setContentView(R.layout.toast_login_style);
        TextView tip_tv = window.findViewById(R.id.tv_tip);
        tip_tv.setText(tip);
        return dlg;
    }

    /**
     * 退出的对话框
     */
    public static AlertDialog showQuitDlg(Activity activity, String content,
            final MyDialogConfirmListener listener) {
        AlertDialog dlg = null;
        if (activity != null && !activity.isFinishing()) {
            // The value of AppUtils.getSexy is shifted down by one: a result of 2 gives type 1 and
            // the bage profile below, and every other result shows the bamei profile.
            int type = AppUtils.getSexy(YueApplication.getAppContext()) - 1;
            dlg = new AlertDialog.Builder(activity).create();
            Window window = null;

            dlg.show();
            //设置对话框持续可见性
            dlg.setCanceledOnTouchOutside(false);
            window = dlg.getWindow();
            window.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setContentView(R.layout.dialog_style3);
            TextView title_tv = window.findViewById(R.id.title_tv);
            ImageView avatar_iv = window.findViewById(R.id.avatar_iv);
            EmoticonTextView content_tv = window.findViewById(R.id.content_tv);
            // A size of 18 is in scaled pixels, the default unit of setTextSize(float).
            content_tv.setTextSize(18);
            content_tv.setText(content);

            if (type == 1) {
                // TextUtils.isEmpty makes an empty bage name fall back to the string resource too,
                // whereas the bamei branch below checks only for null.
                if (!TextUtils.isEmpty(Config.bage_name)) {
                    title_tv.setText(Config.bage_name);
                } else {
                    title_tv.setText(activity.getResources().getString(R.string.bage_name));
                }
                // An avatar value of 0 means a cached image file; otherwise the URL is an
                // avatar_icon index, with fallback 34 for bage and 35 for bamei.
                if (Config.bage_avatar == 0) {
                    Drawable image = Drawable.createFromPath(FileUtils
                            .getTempPath(Config.bage_avatar_url));
                    if (image != null) {
                        avatar_iv.setBackgroundDrawable(image);
                    }
                } else {
                    int avatarID = 34;
                    try {
                        avatarID = Integer.parseInt(Config.bage_avatar_url);
                        if (avatarID >= Config.avatar_icon.length || avatarID < 0) {
                            avatarID = 34;
                        }
                    } catch (NumberFormatException e) {
                        avatarID = 34;
                    }
                    avatar_iv.setBackgroundResource(Config.avatar_icon[avatarID]);
                }
            } else {
                if (Config.bamei_name != null) {
                    title_tv.setText(Config.bamei_name);
                } else {
                    title_tv.setText(activity.getResources().getString(R.string.bamei_name));
                }
                if (Config.bamei_avatar == 0) {
                    Drawable image = Drawable.createFromPath(FileUtils
                            .getTempPath(Config.bamei_avatar_url));
                    if (image != null) {
                        avatar_iv.setBackgroundDrawable(image);
                    }
                } else {
                    int avatarID = 35;
                    try {
                        avatarID = Integer.parseInt(Config.bamei_avatar_url);
                        if (avatarID >= Config.avatar_icon.length || avatarID < 0) {
                            avatarID = 35;
                        }
                    } catch (NumberFormatException e) {
                        avatarID = 35;
                    }
                    avatar_iv.setBackgroundResource(Config.avatar_icon[avatarID]);
                }
            }
            final AlertDialog shownDialog = dlg;
            Button btn_ok = window.findViewById(R.id.btn_ok);
            // The button labels are fixed; confirm means leaving, and the listener decides what
            // quitting does.
            btn_ok.setText("嗯，要走了");
            btn_ok.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    shownDialog.dismiss();
                    if (listener != null) {
                        listener.onConfirm();
                    }
                }
            });
            // No cancel listener is set on this dialog, so closing it with the back key does not
            // call the listener.
            Button btn_cancel = window.findViewById(R.id.btn_cancel);
            btn_cancel.setText("哟，按错了");
            btn_cancel.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    shownDialog.dismiss();
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });
        }
        // The result is null when the activity is null or finishing.
        return dlg;

    }

    /**
     * Shows a full-width delete menu anchored to the bottom of the screen. Only the delete button
     * reaches onClickListener, which receives the tapped button as its view.
     */
    public static void showBottomConfirmDlg(Activity activity,
            final android.view.View.OnClickListener onClickListener) {
        final Dialog deleteMenuDlg = new Dialog(activity,
                R.style.CustomDialogStyleWithFadeInFadeOutFromBottom);
        View contentView = LayoutInflater.from(activity).inflate(R.layout.circle_comment_delete_dlg,
                null);
        deleteMenuDlg.setContentView(contentView);
        Button deleteBtn = deleteMenuDlg.findViewById(R.id.delete);
        deleteBtn.setText(R.string.popup_window_delete_feed);
        deleteBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is dismissed before forwarding, so the callback runs with the menu
                // already closed.
                deleteMenuDlg.dismiss();
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
            }
        });
        Button cancelBtn = deleteMenuDlg.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMenuDlg.dismiss();
            }
        });

        // The window attributes are set before show(), so the first layout is already full width
        // and aligned to the bottom.
        Window window = deleteMenuDlg.getWindow();
        android.view.WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);

        // Tapping outside the menu or pressing back closes it without calling onClickListener.
        deleteMenuDlg.setCanceledOnTouchOutside(true);
        deleteMenuDlg.show();
    }
}
