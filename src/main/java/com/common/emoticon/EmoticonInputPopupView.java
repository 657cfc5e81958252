/*
 * Panel under a bound EmoticonEditText that switches between a grid of emoticon images and the
 * soft keyboard. The grid shows Config.smile_drawable_id in order, and a tap inserts the code at
 * the same position in Config.smile_mes_str, so the two arrays must stay aligned. softInputMode
 * records which side is active. The toggle button, show, dismiss and onSoftInputChanged (called by
 * the root layout when its height changes) update it together with the grid's visibility and the
 * button label. bindEmoticonEditText must run before the toggle or a grid item is used, since both
 * use editText.
 */
package com.common.emoticon;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garrenor.lib.Config;
import com.garrenor.yuexinba.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 输入框下方的表情面板：一行工具条（表情/键盘切换、剩余字数）和表情网格
 */
public class EmoticonInputPopupView extends LinearLayout implements EmoticonPopupable {

	private final LinearLayout toolbar;
	private final Button toggleBtn;
	private final GridView picker;
	private EmoticonEditText editText;
	private TextView counter;
	private int maxLength;
	/**
	 * True while the keyboard side is active; outside callers only see it combined with visibility
	 * through isSoftInputMode.
	 */
	private boolean softInputMode;

	public EmoticonInputPopupView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.emoticon_picker, this);
		toolbar = findViewById(R.id.emoticonpickercontainer);
		toggleBtn = findViewById(R.id.emoticon_togglebutton);
		picker = findViewById(R.id.emoticonpicker);

		List<Map<String, Object>> grid = new ArrayList<Map<String, Object>>();
		for (int id : Config.smile_drawable_id) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("img", id);
			grid.add(map);
		}
		picker.setAdapter(new SimpleAdapter(context, grid, R.layout.grid_img_item, new String[] { "img" },
				new int[] { R.id.gird_item_img }));
		picker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				insertEmoticon(Config.smile_mes_str[position]);
			}
		});
		toggleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (softInputMode) {
					showPicker();
				} else {
					showSoftInput();
				}
			}
		});
		// Starts hidden; show, or a keyboard-up report through onSoftInputChanged, makes it
		// visible.
		setVisibility(GONE);
	}

	@Override
	public void setParentView(ViewGroup parent) {
		// Attaches only once, so a second call with another parent does nothing while the panel is
		// already attached.
		if (getParent() == null) {
			parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public void bindEmoticonEditText(EmoticonEditText editText, TextView counter, int maxLength) {
		this.editText = editText;
		this.counter = counter;
		this.maxLength = maxLength;
		// Replaces any filters already on editText, and it caps typing at maxLength; an inserted
		// code would also be cut by this filter, which is why insertEmoticon checks the length
		// first.
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateCounter();
			}
		});
		// Moved into the toolbar only when it has no parent yet, because a view cannot be added to
		// a second parent.
		if (counter.getParent() == null) {
			toolbar.addView(counter);
		}
		updateCounter();
	}

	private void updateCounter() {
		// Shows remaining characters, where an emoticon counts as its full code length; for
		// example, maxLength 140 with 8 characters typed shows 132.
		counter.setText(String.valueOf(maxLength - editText.length()));
	}

	/**
	 * 在光标处插入表情代码，超出字数上限时不插入
	 */
	private void insertEmoticon(String code) {
		Editable text = editText.getText();
		// Compared against the full code length so a code is never half-inserted by the length
		// filter; for example, 136 of 140 used rejects an 8-character code outright.
		if (text.length() + code.length() > maxLength) {
			return;
		}
		// getSelectionStart is -1 when there is no selection, so Math.max inserts at the start of
		// the text instead.
		text.insert(Math.max(editText.getSelectionStart(), 0), code);
	}

	@Override
	public void show() {
		setVisibility(VISIBLE);
		showPicker();
	}

	private void showPicker() {
		// Cleared before the keyboard hides, so the keyboard-down report that follows finds
		// softInputMode false and does not dismiss the panel.
		softInputMode = false;
		hideSoftInput();
		picker.setVisibility(VISIBLE);
		toggleBtn.setText("键盘");
	}

	private void showSoftInput() {
		// Set first, so the keyboard-up report from the root layout finds the panel already in
		// keyboard mode.
		softInputMode = true;
		picker.setVisibility(GONE);
		toggleBtn.setText("表情");
		editText.requestFocus();
		getImm().showSoftInput(editText, 0);
	}

	private void hideSoftInput() {
		// editText is still null if nothing has been bound yet.
		if (editText != null) {
			getImm().hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	private InputMethodManager getImm() {
		return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public boolean isShowing() {
		return getVisibility() == VISIBLE;
	}

	@Override
	public boolean isSoftInputMode() {
		// False whenever the panel is hidden, whatever softInputMode holds.
		return isShowing() && softInputMode;
	}

	@Override
	public void dismiss() {
		hideSoftInput();
		// Cleared so the later keyboard-down report does not call dismiss a second time.
		softInputMode = false;
		setVisibility(GONE);
	}

	@Override
	public void onSoftInputChanged(boolean shown) {
		// Keyboard up shows the panel with the grid hidden. Keyboard down closes it only when the
		// keyboard side was active; when the grid replaced the keyboard, softInputMode is already
		// false and the panel stays.
		if (shown) {
			setVisibility(VISIBLE);
			softInputMode = true;
			picker.setVisibility(GONE);
			toggleBtn.setText("表情");
		} else if (softInputMode) {
			dismiss();
		}
	}
}
