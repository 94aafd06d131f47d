package com.bravazo.picfolio.tasks;

import com.bravazo.sharedlibrary.tasks.TaskPool;

/**
 * Base of the album cover loaders. They run on their own pool, sized by getMaxThreads(), so
 * cover loads never queue behind other tasks.
 */
public abstract class AlbumBaseAsyncTask<Params, Progress, Result> extends CustomAsyncTask<Params, Progress, Result> {
	private static final TaskPool sPool = new TaskPool(TaskPool.perCore());

	/**
	 * One thread per core, at least two and at most four. The first call creates the pool.
	 */
	public static int getMaxThreads() {
		return sPool.get().getMaximumPoolSize();
	}

	@Override
	public void execute() {
		executeOnExecutor(sPool.get());
	}
}
