package com.garrenor.ui;

import android.widget.BaseAdapter;

/**
 * UnRollListView 的适配器：notifyDataSetChanged() 会让列表重新排列全部行
 */
public abstract class UnRollListAdapter extends BaseAdapter {
}
