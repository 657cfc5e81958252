/*
 * Keeps the text as /smileNN codes and, after every edit, removes all image spans and runs
 * EmoticonUtil.addEmoticonSpans over the whole text again, so each valid code is drawn as an image
 * sized from the current text size.
 */
package com.common.emoticon;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 输入框：文本里保存 /smileNN 代码，显示为表情图片
 */
public class EmoticonEditText extends EditText {

	public EmoticonEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The whole text is scanned again on each change, so old spans go first; otherwise
				// every pass would stack another ImageSpan on codes already matched.
				for (ImageSpan span : s.getSpans(0, s.length(), ImageSpan.class)) {
					s.removeSpan(span);
				}
				// Width and height are both positive, so the density argument 1f is ignored; for
				// example, a 20px text size gives 24x24 images.
				int size = (int) (getTextSize() * 1.2f);
				EmoticonUtil.addEmoticonSpans(getContext(), s, size, size, 1f, true);
			}
		});
	}
}
