/*
 * Grid of built-in avatars: all of Config.avatar_icon except the last two. Tapping one returns
 * RESULT_OK with the tapped position as avatarID and finishes. The title-bar back button and the
 * back key finish with the right-push animation and never call setResult. The position works as an
 * avatar_icon index because the grid lists the icons in array order from 0.
 */
package com.garrenor.yuexinba;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.garrenor.lib.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 系统头像选择界面
 * 
 */
public class SystemAvatar extends SlideActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; requesting a window feature after content is added
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// This is the SlideActivity override, so the grid is wrapped in the slide-back frame.
		setContentView(R.layout.system_avatar_grid);
		GridView grid = findViewById(R.id.grid);
		SimpleAdapter adapter = getSimpleAdapter();
		if (adapter != null) {
			grid.setAdapter(adapter);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					Intent intent = new Intent();
					intent.setClass(SystemAvatar.this, EditPersonInfo.class);
					// The position equals the avatar_icon index, e.g. tapping the third cell
					// returns 2; the intent is only delivered as a result, not started.
					intent.putExtra("avatarID", position);
					setResult(RESULT_OK, intent);
					SystemAvatar.this.finish();
				}
			});
			grid.setSelector(R.drawable.selector_grey_bg);
		}

		final Button btn_back = findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemAvatar.this.finish();
				SystemAvatar.this.overridePendingTransition(
						R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		LinearLayout layout_btn_back = findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}
		});
	}

	/**
	 * Consumes only the back key; every other key returns false, which tells the system it was not
	 * handled here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			flag = true;
		}
		return flag;
	}

	private SimpleAdapter getSimpleAdapter() {
		List<Map<String, Object>> grid = new ArrayList<Map<String, Object>>();
		// 最后两个头像不显示
		for (int i = 0; i < Config.avatar_icon.length - 2; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("GRID_VIEW_ID", i + 1);
			map.put("GRID_VIEW_IMG", Config.avatar_icon[i]);
			grid.add(map);
		}
		// Only GRID_VIEW_IMG is bound: its int resource id is set as the image of gird_item_img.
		return new SimpleAdapter(this, grid,
				R.layout.grid_img_item2, new String[] { "GRID_VIEW_IMG" },
				new int[] { R.id.gird_item_img });
	}
}
