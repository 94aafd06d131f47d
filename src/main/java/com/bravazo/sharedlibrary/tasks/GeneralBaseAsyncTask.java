package com.bravazo.sharedlibrary.tasks;

import android.os.AsyncTask;

/** A background task whose work takes no arguments; execute() runs it on the shared pool. */
public abstract class GeneralBaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements ICancelTask {

	protected abstract Result doInBackground();

	@Override
	protected final Result doInBackground(Params... params) {
		return doInBackground();
	}

	@Override
	public void execute() {
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
