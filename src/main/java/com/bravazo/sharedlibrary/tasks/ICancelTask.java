/*
 * Contract for a task that can be run, cancelled, and queried for cancellation.
 */
package com.bravazo.sharedlibrary.tasks;

public interface ICancelTask {
	
	boolean cancel(boolean mayInterruptIfRunning);
	boolean isCancelled();
	void execute();

}
