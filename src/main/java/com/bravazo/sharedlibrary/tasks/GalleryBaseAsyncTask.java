package com.bravazo.sharedlibrary.tasks;

import android.os.AsyncTask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Base of the full-size photo loads of the gallery, run on their own pool. */
public abstract class GalleryBaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements ICancelTask {
	private static ThreadPoolExecutor sExecutor;

	/** Sets up the pool when needed and returns its thread count. */
	public static synchronized int getMaxThreads() {
		if (sExecutor == null) {
			int threads = 2;
			sExecutor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
			sExecutor.allowCoreThreadTimeOut(true);
		}
		return sExecutor.getMaximumPoolSize();
	}

	/** Drops the queued tasks and interrupts the running ones; later tasks get a new pool. */
	public static synchronized void restart() {
		if (sExecutor != null) {
			sExecutor.shutdownNow();
			sExecutor = null;
		}
	}

	private static synchronized ThreadPoolExecutor executor() {
		getMaxThreads();
		return sExecutor;
	}

	@Override
	public void execute() {
		executeOnExecutor(executor());
	}
}
