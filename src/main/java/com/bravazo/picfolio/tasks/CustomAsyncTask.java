package com.bravazo.picfolio.tasks;

import android.os.AsyncTask;

import com.bravazo.sharedlibrary.tasks.ICancelTask;

/**
 * Base of the app's one-shot tasks. execute() runs them on the shared thread pool instead of
 * AsyncTask's serial executor, so a long task does not hold up the others. Tasks can be handed
 * on as an ICancelTask to downloads that check for cancellation.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements ICancelTask {

	@Override
	public void execute() {
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
