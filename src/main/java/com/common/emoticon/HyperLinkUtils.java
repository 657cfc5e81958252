/*
 * Turns text into clickable link spans. getherHyperLink wraps each web URL that begins with "http"
 * in a TextURLSpan. recognizeHyperlink replaces each <a ...>title</a> run with its title text and
 * attaches a span holding the href value. TextURLSpan opens http and https links in the app's web
 * view and sends any other scheme to the system through an ACTION_VIEW intent.
 */
package com.common.emoticon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;

import com.garrenor.yuexinba.SwitchPage;
import com.garrenor.yuexinba.YueApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HyperLinkUtils {
    public final static CharSequence getherHyperLink(final CharSequence text) {
        SpannableString ss = new SpannableString(text);
        // The match runs on a lowercased copy, but its offsets are used to cut the URL from the
        // original text, so the span keeps the URL's original casing.
        final Matcher matcher = Patterns.WEB_URL.matcher(text.toString().toLowerCase());
        while (matcher.find()) {
            final int start = matcher.start();
            final int end = matcher.end();

            String url = text.toString().substring(start, end);
            if (url != null && url.startsWith("http")) {
                ss.setSpan(new TextURLSpan(url), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ss;
    }

    private static boolean isJumpUrl(String url) {
        boolean isJumpUrl = false;
        if (url.startsWith("yue_book_detail://") || url.startsWith("yue_book_jump://")) {
            isJumpUrl = true;
        }
        return isJumpUrl;
    }

    public CharSequence recognizeHyperlink(final CharSequence source) {

        SpannableStringBuilder ssb = new SpannableStringBuilder(source);
        String textRegex = "<a.*?/a>";

        Pattern pattern = Pattern.compile(textRegex);
        Matcher matcher = pattern.matcher(ssb);
        int loop = 0;
        while (matcher.find(loop)) {
            String titleRegex = ">.*?</a>";
            String hrefRegex = "href=.*?>";
            String title = null;
            String linkedUrl = null;

            Pattern titlePattern = Pattern.compile(titleRegex);
            Matcher titleMatcher = titlePattern.matcher(matcher.group());
            // If the title pattern matches more than once, the last match wins; ">" and "</a>" are
            // stripped from it.
            while (titleMatcher.find()) {
                title = titleMatcher.group().replaceAll(">|</a>", "");
            }

            Pattern hrefPattern = Pattern.compile(hrefRegex);
            Matcher hrefMatcher = hrefPattern.matcher(matcher.group());
            while (hrefMatcher.find()) {
                // Strips "href=", ">" and quotes, so href="u.com"> becomes u.com.
                linkedUrl = hrefMatcher.group().replaceAll("href=|>|[\"']", "");
            }

            if (title != null && linkedUrl != null) {
                // Replacing shortens the builder. For example, "x<a href='u'>hi</a>" becomes "xhi"
                // with the span on 1..3, and loop is set to 3 so the inserted title is never
                // rescanned.
                ssb.replace(matcher.start(), matcher.end(), title);
                ssb.setSpan(new TextURLSpan(linkedUrl), matcher.start(), matcher.start() + title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                loop = matcher.start() + title.length();
                // A fresh matcher is bound to the edited builder before the search resumes at
                // loop.
                matcher = pattern.matcher(ssb);
                matcher.reset();
            } else {
                // skip a tag without title or href
                loop = matcher.end();
            }
        }
        return ssb;
    }

    public static class TextURLSpan extends ClickableSpan {
        boolean isJumpUrl = false;
        String text;
        private boolean isPressed;

        public TextURLSpan(String string) {
            text = string;
            isJumpUrl = HyperLinkUtils.isJumpUrl(text);
        }

        public void setPressed(boolean isSelected) {
            isPressed = isSelected;
        }

        public boolean isPressed() {
            return isPressed;
        }

        @Override
        public void onClick(View widget) {
            try {
                Uri uri = Uri.parse(text);

                // The scheme comparison is case-sensitive, so "HTTP:" takes the intent branch.
                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    SwitchPage.gotoWebView(YueApplication.getTopActivity(), text);
                } else {
                    // 处理通过Custom scheme启动的情况
                    Context context = YueApplication.getAppContext();
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    // The new-task flag is needed because the launch uses the application context
                    // rather than an activity.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(it);
                }
            } catch (Throwable e) {
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ds.linkColor);
            // Only the two custom jump schemes are underlined; the background is transparent
            // unless the span is marked pressed.
            ds.setUnderlineText(isJumpUrl);
            ds.bgColor = isPressed ? Color.parseColor("#FFC6C6C6") : 0x00000000;
        }
    }
}
