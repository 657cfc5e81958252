/*
 * Drives a shared wait overlay for one data load. load() shows the spinner and runs fetch() on a
 * pool thread, and the result comes back as a message to this Handler. handleMessage then calls
 * show() and either hides the overlay or switches it to the retry view. A null result, or an
 * exception from fetch or show, counts as failure, and the retry text simply calls load() again.
 * The Handler belongs to the thread that constructs it, so build it on the main thread for show()
 * to run there.
 */
package com.garrenor.yuexinba;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.garrenor.lib.ThreadPoolUtils;

/**
 * 页面的等待层 layout_wait(加载中/失败重试)：load() 在后台用 fetch() 取数据，主线程里交给 show()；
 * fetch 返回 null 或出错时显示重试
 */
abstract class WaitLoader extends Handler {

	boolean loading = false;
	private View layout_wait;

	WaitLoader(View layout_wait) {
		this.layout_wait = layout_wait;
		layout_wait.findViewById(R.id.retry_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				load();
			}
		});
	}

	/** 后台线程里取数据 */
	abstract Object fetch() throws Exception;

	/** 主线程里显示取到的数据 */
	abstract void show(Object data) throws Exception;

	/** 几个加载器共用一个等待层时，只有当前的那个管它 */
	boolean showing() {
		return true;
	}

	void load() {
		loading = true;
		showWait(true);
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				Object data = null;
				try {
					data = fetch();
				} catch (Exception e) {
				}
				obtainMessage(0, data).sendToTarget();
			}
		});
	}

	@Override
	public void handleMessage(Message msg) {
		loading = false;
		boolean ok = msg.obj != null;
		try {
			if (ok) {
				show(msg.obj);
			}
		} catch (Exception e) {
			ok = false;
		}
		// This check runs after show(), so data is still applied when another loader owns the
		// overlay; only the overlay itself is left alone.
		if (!showing()) {
			return;
		}
		if (ok) {
			layout_wait.setVisibility(View.GONE);
		} else {
			showWait(false);
		}
	}

	void showWait(boolean loading) {
		layout_wait.setVisibility(View.VISIBLE);
		layout_wait.findViewById(R.id.layout_loading).setVisibility(loading ? View.VISIBLE : View.GONE);
		layout_wait.findViewById(R.id.empty_show).setVisibility(loading ? View.GONE : View.VISIBLE);
	}
}
