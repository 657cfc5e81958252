/*
 * Shows every row an adapter provides as a direct child of a LinearLayout, and rebuilds the
 * children whenever the adapter reports a change through the registered observer. The list's click
 * and long-click listeners are reached through per-row listeners that are bound again on each
 * rebuild.
 */
package com.garrenor.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 不滚动、不回收的列表：把适配器的每一行都直接排进 LinearLayout
 */
public class UnRollListView extends LinearLayout {

	public interface OnItemClickListener {
		void onItemClick(ViewGroup parent, View view, int position, long id);
	}

	public interface OnItemLongClickListener {
		boolean onItemLongClick(ViewGroup parent, View view, int position, long id);
	}

	private UnRollListAdapter adapter;
	private OnItemClickListener onItemClickListener;
	private OnItemLongClickListener onItemLongClickListener;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			layoutRows();
		}

		@Override
		public void onInvalidated() {
			layoutRows();
		}
	};

	public UnRollListView(Context context) {
		super(context);
	}

	public UnRollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(UnRollListAdapter adapter) {
		// Unhooking the old adapter stops its later changes from rebuilding this list.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		layoutRows();
	}

	public UnRollListAdapter getAdapter() {
		return adapter;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		onItemLongClickListener = listener;
	}

	/**
	 * 已有的行作为 convertView 交给适配器复用，多余的行移除
	 */
	private void layoutRows() {
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			// The existing child at the same index is offered for reuse; if the adapter returns a
			// different view, that child is replaced in place.
			View old = i < getChildCount() ? getChildAt(i) : null;
			View row = adapter.getView(i, old, this);
			if (row != old) {
				if (old != null) {
					removeViewAt(i);
				}
				addView(row, i);
			}
			// Position and id are captured when the row is bound, and each rebuild binds them
			// again.
			final int position = i;
			final long id = adapter.getItemId(i);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemClickListener != null) {
						onItemClickListener.onItemClick(UnRollListView.this, v, position, id);
					}
				}
			});
			row.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return onItemLongClickListener != null
							&& onItemLongClickListener.onItemLongClick(UnRollListView.this, v, position, id);
				}
			});
		}
		// Drops leftover rows, e.g. 5 children and a count of 3 removes index 3 twice; a null
		// adapter clears all children.
		while (getChildCount() > count) {
			removeViewAt(count);
		}
	}
}
