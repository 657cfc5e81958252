/*
 * Tracks one pressed nickname span or URL span in a TextView from touch down to release, and shows
 * it as pressed by selecting its text. On ACTION_DOWN it finds the span under the finger and
 * stores it with the down point. On ACTION_MOVE it drops that span once the finger leaves it. On
 * release it fires the span's onClick only if the gesture ended with ACTION_UP near the down
 * point. The widget's tag is reset to false on every event and set to true only after a URL span
 * is released.
 */
package com.garrenor.yuexinba;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import com.common.emoticon.HyperLinkUtils;
import com.garrenor.ui.NickNameSpan;

public class LinkTouchMovementMethod extends LinkMovementMethod {

    /**
     * Set on ACTION_DOWN. Cleared when the finger moves off the span or the gesture ends, so each
     * gesture starts with no pressed span.
     */
    private NickNameSpan mNickNameSpan;
    private HyperLinkUtils.TextURLSpan mUrlSpan;

    /**
     * Event coordinates in view pixels, truncated to int. They are compared on release to tell a
     * tap from a drag.
     */
    int mDownX = 0;
    int mDownY = 0;
    int mUpX = 0;
    int mUpY = 0;

    /**
     * When true, a touch on plain text, with no span under it, shows a selector background on the
     * whole TextView.
     */
    private boolean isTouchTvBg;
    /**
     * Per-axis limit in pixels. A down at (20,30) and an up at (110,40) differ by 90 and 10, so it
     * counts as a click. An up at (130,40) differs by 110 in x, so no click fires.
     */
    private static final int MAX_DISTANCE_FOR_CLICK=100;

    public LinkTouchMovementMethod(boolean isTouchTvBg) {
        super();
        this.isTouchTvBg = isTouchTvBg;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        widget.setTag(false);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = (int) event.getX();
            mDownY = (int) event.getY();

            // Both lookups run, but the nickname branch is tested first, so a nickname span wins
            // when both cover the touched offset.
            mNickNameSpan = getNickNameSpan(widget, buffer, event);
            mUrlSpan=getUrlSpan(widget, buffer, event);
            if (mNickNameSpan != null) {
                mNickNameSpan.setPressed(true);
                // Clears any selector background left from an earlier plain-text touch; only the
                // span selection shows as pressed.
                widget.setBackgroundColor(0);
                Selection.setSelection(buffer,
                        buffer.getSpanStart(mNickNameSpan),
                        buffer.getSpanEnd(mNickNameSpan));
            } else if(mUrlSpan!=null){
                mUrlSpan.setPressed(true);
                widget.setBackgroundColor(0);
                Selection.setSelection( buffer,
                        buffer.getSpanStart(mUrlSpan),
                        buffer.getSpanEnd(mUrlSpan));
            } else {
                // Reached only when no span is under the finger.
                if (isTouchTvBg) {
                    widget.setBackgroundResource(R.drawable.circle_feed_content_bg_selector);
                } else {
                    widget.setBackgroundColor(0);
                }
            }

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // release the pressed span once the finger leaves it
            NickNameSpan moveNickNameSpan = getNickNameSpan(widget, buffer, event);
            HyperLinkUtils.TextURLSpan moveUrlSpan = getUrlSpan(widget, buffer, event);
            // A different span or no span under the finger both count as leaving. At most one of
            // the two stored spans is released per event.
            if (mNickNameSpan != null && moveNickNameSpan != mNickNameSpan) {
                mNickNameSpan.setPressed(false);
                mNickNameSpan = null;
                widget.setBackgroundColor(0);
                Selection.removeSelection(buffer);
            } else if (mUrlSpan != null && moveUrlSpan != mUrlSpan) {
                mUrlSpan.setPressed(false);
                widget.setBackgroundColor(0);
                Selection.removeSelection(buffer);
                mUrlSpan = null;
            }

        } else {
            // only treat it as a click if the finger stayed near the down position
            mUpX = (int) event.getX();
            mUpY = (int) event.getY();

            // This branch also handles ACTION_CANCEL and any other action. Those release the span
            // and clear the selection but never trigger onClick, because of the ACTION_UP check
            // below.
            if (mNickNameSpan != null) {
                mNickNameSpan.setPressed(false);
                widget.setBackgroundColor(0);
                Selection.removeSelection(buffer);
                if (event.getAction() == MotionEvent.ACTION_UP
                        && Math.abs(mUpX - mDownX) <= MAX_DISTANCE_FOR_CLICK
                        && Math.abs(mUpY - mDownY) <= MAX_DISTANCE_FOR_CLICK){
                    mNickNameSpan.onClick(widget);
                }
                mNickNameSpan = null;
            } else if (mUrlSpan != null) {
                mUrlSpan.setPressed(false);
                widget.setBackgroundColor(0);
                Selection.removeSelection(buffer);
                if (event.getAction() == MotionEvent.ACTION_UP
                        && Math.abs(mUpX - mDownX) <= MAX_DISTANCE_FOR_CLICK
                        && Math.abs(mUpY - mDownY) <= MAX_DISTANCE_FOR_CLICK) {
                    mUrlSpan.onClick(widget);
                }
                mUrlSpan = null;
                // Only a released URL span sets the tag to true; after a nickname release it stays
                // false from the start of the event.
                widget.setTag(true);
            }
        }

        // Every event is consumed without calling the superclass, so this method alone drives link
        // presses for the widget.
        return true;

    }

    /**
     * Converts the touch point to layout coordinates: it subtracts the total padding and adds the
     * scroll. For example, y=50 with top padding 10 and scrollY 0 becomes 40. It then finds the
     * line and the nearest character offset, and returns the first NickNameSpan covering that
     * offset, or null.
     */
    private NickNameSpan getNickNameSpan(TextView widget, Spannable buffer,
                                         MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        NickNameSpan[] link = buffer.getSpans(off, off,
                NickNameSpan.class);

        NickNameSpan touchedSpan = null;
        if (link.length > 0) {
            // Both comparisons are strict, so a point exactly on a line's top or bottom edge
            // matches no span.
            if (y < layout.getLineBottom(line)
                    && y > layout.getLineTop(line)) {
                touchedSpan = link[0];
            }
        }
        return touchedSpan;
    }

    /**
     * Same lookup as getNickNameSpan, but for TextURLSpan: padding and scroll adjustment, then
     * line and offset. It returns the first span at the offset only when y lies strictly inside
     * that line.
     */
    private HyperLinkUtils.TextURLSpan getUrlSpan(TextView widget,
                Spannable buffer, MotionEvent event){
        int x = (int) event.getX();
        int y = (int) event.getY();

        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        HyperLinkUtils.TextURLSpan[] link = buffer.getSpans(off, off,
                HyperLinkUtils.TextURLSpan.class);

        HyperLinkUtils.TextURLSpan touchedSpan = null;
        if (link.length > 0) {
            if (y < layout.getLineBottom(line)
                    && y > layout.getLineTop(line)) {
                touchedSpan = link[0];
            }
        }

        return touchedSpan;

    }
}
