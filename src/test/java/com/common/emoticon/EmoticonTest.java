/*
 * Robolectric tests for emoticon text and links, the comment page's emoticon picker, and the chat
 * input bar. The tap helper turns a character offset into a touch on the root view, so tests check
 * what a real tap at that character triggers. App.start and App.next launch an activity and read
 * the next started intent, and Backend.idle runs pending work before assertions. The input-bar
 * tests share inputBar, which records the sent message in a one-element array.
 */
package com.common.emoticon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.garrenor.data.UserInfo;
import com.garrenor.lib.Config;
import com.garrenor.ui.NickNameSpan;
import com.garrenor.ui.ScrollLayout;
import com.garrenor.yuexinba.CommonActivity;
import com.garrenor.yuexinba.LinkTouchMovementMethod;
import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.WriteBookComment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.App;
import testsupport.Backend;

/** Rich text with emoticons and links, the emoticon picker, and the input bar's send. */
@RunWith(RobolectricTestRunner.class)
public class EmoticonTest {

	/**
	 * The coordinates are relative to the root, which is tv's parent: tv's left plus padding plus
	 * the character's x, and the vertical middle of its line.
	 */
	private static void tap(View root, TextView tv, int offset) {
		Layout layout = tv.getLayout();
		int line = layout.getLineForOffset(offset);
		float x = tv.getLeft() + tv.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 0.5f;
		float y = tv.getTop() + tv.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Lets the queued click and any started activity be processed before the caller asserts.
		Backend.idle(0);
	}

	@Test
	public void richTextShowsEmoticonAndLinkAndLetsOtherTapsReachTheRow() {
		CommonActivity activity = App.start(CommonActivity.class);
		FrameLayout row = new FrameLayout(activity);
		final int[] rowClicks = { 0 };
		row.setOnClickListener(v -> rowClicks[0]++);
		EmoticonTextView tv = new EmoticonTextView(activity);
		row.addView(tv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		activity.setContentView(row);
		String url = "http://127.0.0.1:8080/x";
		// "/smile12" starts at index 2 and is 8 characters long, which is why the image span is
		// expected to cover 2 to 10.
		tv.setText("你好/smile12 看 " + url);
		Backend.idle(0);

		Spanned text = (Spanned) tv.getText();
		ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(1, images.length);
		assertEquals(2, text.getSpanStart(images[0]));
		assertEquals(10, text.getSpanEnd(images[0]));
		HyperLinkUtils.TextURLSpan[] links = text.getSpans(0, text.length(), HyperLinkUtils.TextURLSpan.class);
		assertEquals(1, links.length);
		assertEquals(url, text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());

		int linkStart = text.getSpanStart(links[0]);
		// Three characters into the URL, so the link opens a page carrying the url extra, and the
		// row's click listener must not fire.
		tap(row, tv, linkStart + 3);
		Intent opened = App.next();
		assertEquals(url, opened.getStringExtra("url"));
		assertEquals(0, rowClicks[0]);

		// a tap on plain text after a link tap still reaches the row
		tap(row, tv, 0);
		assertEquals(1, rowClicks[0]);
	}

	@Test
	public void pickerInsertsCodesUpToTheLimitAndSwitchesToKeyboard() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WriteBookComment.class)
				.putExtra("bookid", "1").putExtra("name", "书").putExtra(WriteBookComment.SHOW_COMMENT_LIST, false);
		WriteBookComment activity = Robolectric.buildActivity(WriteBookComment.class, intent).setup().get();
		// Waits 700 ms so the picker popup has been shown before it is inspected.
		Backend.idle(700);
		ViewGroup container = activity.findViewById(R.id.inputContainer);
		// The popup is taken as the last child added to inputContainer.
		EmoticonInputPopupView popup = (EmoticonInputPopupView) container.getChildAt(container.getChildCount() - 1);
		assertTrue(popup.isShowing());
		assertFalse(popup.isSoftInputMode());

		EditText edit = activity.findViewById(R.id.edit_content);
		// 185 characters leave room under the 200 limit for code 3, which brings the length to
		// 193, so the counter reads the remaining 7.
		edit.setText("x".repeat(185));
		edit.setSelection(185);
		GridView picker = popup.findViewById(R.id.emoticonpicker);
		picker.performItemClick(null, 3, 3);
		assertEquals("x".repeat(185) + Config.smile_mes_str[3], edit.getText().toString());
		assertEquals(1, edit.getText().getSpans(0, edit.length(), ImageSpan.class).length);
		// The remaining-characters counter is the third child of the picker container.
		TextView counter = (TextView) ((ViewGroup) popup.findViewById(R.id.emoticonpickercontainer)).getChildAt(2);
		assertEquals("7", counter.getText().toString());
		// the next code would pass the 200 limit: not inserted
		picker.performItemClick(null, 4, 4);
		assertEquals(193, edit.length());

		View toggle = popup.findViewById(R.id.emoticon_togglebutton);
		// Each toggle switches between soft keyboard and picker, and the picker grid is GONE while
		// the keyboard is active.
		toggle.performClick();
		assertTrue(popup.isSoftInputMode());
		assertEquals(View.GONE, picker.getVisibility());
		toggle.performClick();
		assertFalse(popup.isSoftInputMode());
		// back first closes the picker, then leaves
		activity.onBackPressed();
		assertFalse(popup.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void inputBarSendsCodesAndClears() {
		String[] sent = { null };
		// Builds a fresh activity and input bar; whatever the bar sends lands in sent[0].
		EmoticonInputView input = inputBar(sent);
		pick(input, 5);
		EditText edit = input.findViewById(R.id.chatting_content_et);
		edit.append("好");

		// The sent text is the emoticon code followed by the typed text, and the field is emptied
		// after sending.
		input.findViewById(R.id.chatting_send_btn).performClick();
		assertEquals(Config.smile_mes_str[5] + "好", sent[0]);
		assertEquals(0, edit.length());
	}

	private static EmoticonInputView inputBar(final String[] sent) {
		CommonActivity activity = App.start(CommonActivity.class);
		EmoticonInputView input = new EmoticonInputView(activity);
		activity.setContentView(input);
		input.setOnEmoticonMessageSendListener((v, message) -> {
			sent[0] = message;
			return false;
		});
		return input;
	}

	private static void pick(EmoticonInputView input, int i) {
		ScrollLayout pages = input.findViewById(R.id.chatting_smile_st);
		((GridView) pages.getChildAt(0)).performItemClick(null, i, i);
	}

	@Test
	public void inputBarSendsOnlyTheEmoticonsLeftAfterABackspace() {
		String[] sent = { null };
		EmoticonInputView input = inputBar(sent);
		pick(input, 5);
		pick(input, 6);
		((EditText) input.findViewById(R.id.chatting_content_et)).getText().delete(0, 1);
		input.findViewById(R.id.chatting_send_btn).performClick();
		assertEquals(Config.smile_mes_str[6], sent[0]);
	}

	@Test
	public void inputBarKeepsTypedLinesSpacesAndEntitiesWhenAnEmoticonGoesIn() {
		String[] sent = { null };
		EmoticonInputView input = inputBar(sent);
		((EditText) input.findViewById(R.id.chatting_content_et)).setText("一行\n  两格 &amp; <b>");
		pick(input, 5);
		input.findViewById(R.id.chatting_send_btn).performClick();
		assertEquals("一行\n  两格 &amp; <b>" + Config.smile_mes_str[5], sent[0]);
	}

	@Test
	public void linksBelowATallLinePressAndClick() {
		CommonActivity activity = App.start(CommonActivity.class);
		FrameLayout root = new FrameLayout(activity);
		TextView tv = new TextView(activity);
		root.addView(tv);
		activity.setContentView(root);
		final int[] nickClicks = { 0 };
		String url = "http://127.0.0.1:8080/y";
		SpannableString s = new SpannableString(HyperLinkUtils.getherHyperLink("\uFFFC\n昵称 " + url));
		Drawable tall = new ColorDrawable(Color.RED);
		tall.setBounds(0, 0, 120, 120);
		s.setSpan(new ImageSpan(tall), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new NickNameSpan(new UserInfo(), new NickNameSpan.OnNickNameSpanCallBack() {
			public void onClickNickName(String nickname, String account) {
				nickClicks[0]++;
			}
		}), 2, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(s);
		tv.setMovementMethod(new LinkTouchMovementMethod(false));
		Backend.idle(0);
		// Offset 3 falls inside the nickname, so this checks that touches are matched to the right
		// line beneath the tall one.
		tap(root, tv, 3);
		assertEquals(1, nickClicks[0]);
		tap(root, tv, s.length() - 3);
		assertEquals(url, App.next().getStringExtra("url"));
	}
}
