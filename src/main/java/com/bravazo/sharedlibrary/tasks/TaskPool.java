package com.bravazo.sharedlibrary.tasks;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The own pool of one kind of task: made when first needed; restart drops it, and later tasks get a new one. */
public final class TaskPool {
	private final int mThreads;
	private ThreadPoolExecutor mExecutor;

	public TaskPool(int threads) {
		mThreads = threads;
	}

	/** One thread per core, at least two and at most four. */
	public static int perCore() {
		return Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors()));
	}

	public synchronized ThreadPoolExecutor get() {
		if (mExecutor == null) {
			mExecutor = new ThreadPoolExecutor(mThreads, mThreads, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
			mExecutor.allowCoreThreadTimeOut(true);
		}
		return mExecutor;
	}

	/** Drops the queued tasks and interrupts the running ones. */
	public synchronized void restart() {
		if (mExecutor != null) {
			mExecutor.shutdownNow();
			mExecutor = null;
		}
	}
}
