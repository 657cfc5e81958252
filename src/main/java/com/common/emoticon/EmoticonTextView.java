/*
 * A TextView subclass that passes every text it is given through EmoticonUtil and HyperLinkUtils
 * before display, and handles taps on link spans itself. Touches go to one shared
 * LocalLinkMovementMethod, which hit-tests ACTION_DOWN and ACTION_UP against the spans under the
 * finger. On a hit it sets the view's linkHit flag, and onTouchEvent reads that flag to decide
 * whether the event counts as consumed. The static longClicked flag is set by performLongClick and
 * cleared on each DOWN or UP over a link, so an UP that ends a long press fires no click.
 */
package com.common.emoticon;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.garrenor.yuexinba.R;

/**
 * 可显示表情和可点击超链接的 TextView
 */
public class EmoticonTextView extends TextView
{

	/**
	 * Null until initView runs, so setText falls back to super.setText(null, type) for any call
	 * the TextView constructor makes before then.
	 */
	private Context context;

	/**
	 * Stays -1 when there are no attrs or the attribute is absent, and is passed unchanged to the
	 * emoticon parser.
	 */
	private int emoticonWidth;

	private int emoticonHeight;

	/**
	 * When true, onTouchEvent reports a touch as consumed only if it landed on a link.
	 */
	boolean dontConsumeNonUrlClicks = true;

	/**
	 * Reset at the start of each onTouchEvent and set by LocalLinkMovementMethod when the touch is
	 * over a span.
	 */
	boolean linkHit = false;

	/**
	 * Used by setText; setSpecialText passes a fixed 0.7f instead.
	 */
	float imageDensity = 0.7f;

	public EmoticonTextView(Context context)
	{
		super(context);
		initView(context, null);
	}

	public EmoticonTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context, attrs);
	}

	public EmoticonTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs)
	{
		if (attrs == null)
		{
			this.context = context;
			emoticonWidth = -1;
			emoticonHeight = -1;
		}
		else
		{
			this.context = context;
			// 获取attrs.xml中的属性值，并给相应的长宽赋值
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Emoticon);
			emoticonWidth = typedArray.getInt(R.styleable.Emoticon_emoticonWidth, -1);
			emoticonHeight = typedArray.getInt(R.styleable.Emoticon_emoticonHeight, -1);
			typedArray.recycle();
		}

		setMovementMethod(LocalLinkMovementMethod.getLocalInstance());

	}

	/**
	 * nickName must not be null, because its length sets the coloured range. For example, "Tom" +
	 * "hi" colours indices 0 to 3, which is "Tom" only.
	 */
	public void setSpecialText(String nickName, String content)
	{
		StringBuilder bf = new StringBuilder();

		bf.append(nickName).append(content);
		CharSequence charSequence = bf.toString();

		// 解析表情，获取包含表情标志的Span
		SpannableString emoticonSpan = EmoticonUtil.parseString2EmoticonSpannableString(context, charSequence,
				emoticonWidth, emoticonHeight, 0.7f, true);
		if (emoticonSpan != null)
		{
			// 修改Span中文本超链接的样式
			charSequence = HyperLinkUtils.getherHyperLink(emoticonSpan);
		}
		else
		{
			charSequence = HyperLinkUtils.getherHyperLink(bf.toString());
		}

		SpannableString s = new SpannableString(charSequence);

		// nickName must not be null. Its length sets how many leading characters are coloured.
		s.setSpan(new ForegroundColorSpan(Color.parseColor("#00B2EE")), 0, nickName.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Goes through the overridden setText, so s is parsed by EmoticonUtil and HyperLinkUtils
		// again.
		this.setText(s);

	}

	public void setHtmlText(String html)
	{
		Spanned s = Html.fromHtml(html);

		// The Spanned from Html.fromHtml also goes through the overridden setText.
		this.setText(s);
	}

	public void setDensity(float density)
	{
		this.imageDensity = density;
	}

	@Override
	public void setText(CharSequence text, BufferType type)
	{

		if (context != null && text != null)
		{
			// 解析表情，获取包含表情标志的Span
			SpannableString emoticonSpan = EmoticonUtil.parseString2EmoticonSpannableString(context, text,
					emoticonWidth, emoticonHeight, imageDensity, true);
			if (emoticonSpan != null)
			{
				// 修改Span中文本超链接的样式
				text = HyperLinkUtils.getherHyperLink(emoticonSpan);
			}
			else
			{
				text = HyperLinkUtils.getherHyperLink(text);
			}

			super.setText(text, type);
		}
		else
		{
			super.setText(null, type);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{

		linkHit = false;
		// The movement method runs inside this call and may set linkHit. A tap on plain text then
		// returns false, so the touch stays unconsumed.
		boolean res = super.onTouchEvent(event);

		if (dontConsumeNonUrlClicks)
		{
			return linkHit;
		}

		return res;

	}

	/**
	 * Static, so a long press on any instance affects the next link click in all of them.
	 */
	private static boolean longClicked = false;

	@Override
	public boolean performLongClick()
	{
		longClicked = true;
		return super.performLongClick();
	}

	/**
	 * Handles clicks on links; a touch outside any link is not consumed.
	 */
	public static class LocalLinkMovementMethod extends LinkMovementMethod
	{
		/**
		 * Created on first use; every view shares this one instance.
		 */
		static LocalLinkMovementMethod sInstance;

		public static MovementMethod getInstance()
		{
			return getLocalInstance();
		}

		public static LocalLinkMovementMethod getLocalInstance()
		{
			if (sInstance == null)
				sInstance = new LocalLinkMovementMethod();

			return sInstance;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
		{
			int action = event.getAction();

			// Only DOWN and UP are hit-tested; moves and other actions go to Touch, which handles
			// scrolling.
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)
			{

				int x = (int) event.getX();
				int y = (int) event.getY();

				// Converts the touch to layout coordinates. For example, a touch at x=50 with left
				// padding 10 and scrollX 30 gives 70.
				x -= widget.getTotalPaddingLeft();
				y -= widget.getTotalPaddingTop();

				x += widget.getScrollX();
				y += widget.getScrollY();

				Layout layout = widget.getLayout();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);

				// TextURLSpan is checked first; ClickableSpan is looked up only when none is found
				// at off.
				HyperLinkUtils.TextURLSpan[] links = buffer.getSpans(off, off, HyperLinkUtils.TextURLSpan.class);

				if (links.length != 0)
				{
					if (action == MotionEvent.ACTION_UP)
					{
						// An UP that follows performLongClick fires no click, but still clears the
						// flag.
						if (!longClicked)
						{
							links[0].onClick(widget);
						}
						longClicked = false;
					}
					else if (action == MotionEvent.ACTION_DOWN)
					{

						longClicked = false;

						// Highlights the span's text while the finger is down.
						Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
					}
					
					if (widget instanceof EmoticonTextView)
					{
						((EmoticonTextView) widget).linkHit = true;
					}
				}
				else
				{
					// 其他 ClickableSpan 也需要响应点击
					ClickableSpan[] otherLinks = buffer.getSpans(off, off, ClickableSpan.class);
					if (otherLinks.length != 0)
					{
						if (action == MotionEvent.ACTION_UP)
						{
							if (!longClicked)
								otherLinks[0].onClick(widget);

							longClicked = false;
						}
						else if (action == MotionEvent.ACTION_DOWN)
						{

							longClicked = false;

							Selection.setSelection(buffer, buffer.getSpanStart(otherLinks[0]), buffer.getSpanEnd(otherLinks[0]));
						}
						if (widget instanceof EmoticonTextView)
						{
							((EmoticonTextView) widget).linkHit = true;
						}
					}
					else
					{
						// Not over any span: clear the selection, let Touch scroll, and return
						// false so the touch is not consumed.
						Selection.removeSelection(buffer);
						Touch.onTouchEvent(widget, buffer, event);
						return false;
					}
				}
				return true;
			}
			else
			{
				return Touch.onTouchEvent(widget, buffer, event);
			}
		}
	}

}
