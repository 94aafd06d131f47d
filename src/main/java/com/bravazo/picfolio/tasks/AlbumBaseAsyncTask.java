package com.bravazo.picfolio.tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the album cover loaders. They run on their own pool, sized by getMaxThreads(), so
 * cover loads never queue behind other tasks.
 */
public abstract class AlbumBaseAsyncTask<Params, Progress, Result> extends CustomAsyncTask<Params, Progress, Result> {
	private static Executor sExecutor = null;

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "AlbumAsyncTask #" + mCount.getAndIncrement());
		}
	};

	/**
	 * One thread per core, at least two and at most four. The first call creates the pool.
	 */
	public static synchronized int getMaxThreads() {
		int threads = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors()));
		if (sExecutor == null)
			sExecutor = new ThreadPoolExecutor(threads, threads, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), sThreadFactory);
		return threads;
	}

	@Override
	public void execute() {
		getMaxThreads();
		executeOnExecutor(sExecutor);
	}
}
