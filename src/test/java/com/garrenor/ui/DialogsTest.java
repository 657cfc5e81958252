/*
 * Robolectric tests that open the app's dialogs on a host activity and tap their views. Each
 * callback appends its name to calls, so a single list comparison checks both which listeners ran
 * and the order they ran in.
 */
package com.garrenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.garrenor.lib.DialogUtils;
import com.garrenor.yuexinba.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.App;

/** The app's dialogs open and call back the listener of the item tapped. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	private Activity activity;
	/**
	 * Callbacks append here in the order they fire; the confirm test compares the whole list at
	 * the end.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() {
		activity = App.host();
	}

	/**
	 * Builds a click listener whose only effect is to append name to calls.
	 */
	private View.OnClickListener record(final String name) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				calls.add(name);
			}
		};
	}

	@Test
	public void tipShowsTheTextWithEmoticons() {
		// The toast text keeps the emoticon code "/smile52" exactly as typed, while a single
		// ImageSpan laid over it draws the image without changing the string.
		MyDialogs.ShowTipDialog(activity, 1, "发布成功了/smile52", 0);
		TextView content = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_content_tv);
		assertEquals("发布成功了/smile52", content.getText().toString());
		assertEquals(1, ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class).length);
	}

	@Test
	public void confirmDialogsCallTheButtonTapped() {
		MyDialogs.MyDialogConfirmListener listener = new MyDialogs.MyDialogConfirmListener() {
			public void onConfirm() {
				calls.add("confirm");
			}

			public void onCancel() {
				calls.add("cancel");
			}
		};
		AlertDialog dlg = MyDialogs.ShowConfirmDialog(activity, "确定删除？", "确定", "取消", listener, false, false);
		dlg.findViewById(R.id.btn_cancel).performClick();
		// Tapping cancel both calls onCancel and dismisses the dialog.
		assertFalse(dlg.isShowing());
		// Even with null as the cancel label, the dialog's OK button still calls onConfirm.
		MyDialogs.ShowConfirmDialog(activity, "确定删除？", "确定", null, listener, false, false)
				.findViewById(R.id.btn_ok).performClick();

		MyDialogs.showBottomConfirmDlg(activity, record("delete"));
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();

		Dialog confirm = DialogUtils.showConfirmDlg(activity, "标题", "内容", "否", record("no"), "是", record("yes"));
		// Tapping layout_menu2 runs the "yes" listener given with the "是" label; "no" never runs,
		// so it is absent from the expected list.
		confirm.findViewById(R.id.layout_menu2).performClick();
		assertEquals(List.of("cancel", "confirm", "delete", "yes"), calls);
	}

	@Test
	public void upMenuShowsOnlyTheItemsGivenAndReturnsTheOneTapped() {
		final List<String> picked = new ArrayList<String>();
		DialogUtils.OnUpMentItemClickListener listener = new DialogUtils.OnUpMentItemClickListener() {
			public void onItemClick(String action) {
				picked.add(action);
			}
		};
		DialogUtils.showUpMenuDlg(activity, "菜单", new String[] { "a", "b", "c" }, listener);
		AlertDialog three = ShadowAlertDialog.getLatestAlertDialog();
		// With three items the fourth divider and row are hidden. With five, the fourth and fifth
		// dividers show, and tapping row five passes back "e" and closes the menu.
		assertEquals(View.GONE, three.findViewById(R.id.devider_view4).getVisibility());
		assertEquals(View.GONE, three.findViewById(R.id.layout_menu4).getVisibility());

		DialogUtils.showUpMenuDlg(activity, "菜单", new String[] { "a", "b", "c", "d", "e" }, listener);
		AlertDialog five = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.VISIBLE, five.findViewById(R.id.devider_view4).getVisibility());
		assertEquals(View.VISIBLE, five.findViewById(R.id.devider_view5).getVisibility());
		five.findViewById(R.id.layout_menu5).performClick();
		assertEquals(List.of("e"), picked);
		assertFalse(five.isShowing());
	}
}
