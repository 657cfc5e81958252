package com.garrenor.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务线程池
 */
public class ThreadPoolUtils {

	private static final ExecutorService pool = Executors.newCachedThreadPool();

	public static void execute(Runnable r) {
		pool.execute(r);
	}
}
