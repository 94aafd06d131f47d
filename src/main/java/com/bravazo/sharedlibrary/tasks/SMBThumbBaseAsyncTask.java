package com.bravazo.sharedlibrary.tasks;

import android.os.AsyncTask;

/** Base of the thumbnail loads from network shares, run on their own small pool. */
public abstract class SMBThumbBaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements ICancelTask {
	private static final TaskPool sPool = new TaskPool(2);

	/** Sets up the pool when needed and returns its thread count. */
	public static int getMaxThreads() {
		return sPool.get().getMaximumPoolSize();
	}

	/** Drops the queued tasks and interrupts the running ones; later tasks get a new pool. */
	public static void restart() {
		sPool.restart();
	}

	@Override
	public void execute() {
		executeOnExecutor(sPool.get());
	}
}
