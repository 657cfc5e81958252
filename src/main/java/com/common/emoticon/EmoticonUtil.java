/*
 * Turns /smileNN codes in text into ImageSpans whose drawables come from Config.smile_drawable_id,
 * indexed by NN.
 */
package com.common.emoticon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.garrenor.lib.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情解析：文本中的 /smileNN 换成 Config.smile_drawable_id[NN] 的图片
 */
public class EmoticonUtil {

	/**
	 * Matches exactly two digits, so codes run from 00 to 99; in "/smile123" only "/smile12"
	 * matches and the 3 stays as text.
	 */
	private static final Pattern SMILE = Pattern.compile("/smile(\\d\\d)");

	/**
	 * @param width  图片宽，与 height 都大于 0 时使用
	 * @param height 图片高
	 * @param density 未给宽高时按图片原尺寸乘以它
	 * @return 带表情图片的文本；文本中没有表情时为 null
	 */
	public static SpannableString parseString2EmoticonSpannableString(Context context, CharSequence text,
			int width, int height, float density, boolean alignBaseline) {
		SpannableString span = new SpannableString(text);
		// Callers get null instead of an unchanged copy when no code matched.
		return addEmoticonSpans(context, span, width, height, density, alignBaseline) ? span : null;
	}

	/**
	 * 在 text 上为每个表情代码加图片，返回是否加了
	 */
	static boolean addEmoticonSpans(Context context, Spannable text, int width, int height, float density,
			boolean alignBaseline) {
		boolean found = false;
		Matcher m = SMILE.matcher(text);
		while (m.find()) {
			int index = Integer.parseInt(m.group(1));
			// Codes past the end of the array stay as plain text and do not count as found.
			if (index >= Config.smile_drawable_id.length) {
				continue;
			}
			Drawable d = context.getResources().getDrawable(Config.smile_drawable_id[index]);
			// For example, width and height 24 give 24x24; width 0 with density 1.5 scales a 40px
			// drawable to 60px.
			if (width > 0 && height > 0) {
				d.setBounds(0, 0, width, height);
			} else {
				d.setBounds(0, 0, (int) (d.getIntrinsicWidth() * density), (int) (d.getIntrinsicHeight() * density));
			}
			// EXCLUSIVE_EXCLUSIVE keeps text typed right next to a code out of the image span.
			text.setSpan(new ImageSpan(d, alignBaseline ? ImageSpan.ALIGN_BASELINE : ImageSpan.ALIGN_BOTTOM),
					m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			found = true;
		}
		return found;
	}
}
