/*
 * Contract for a task that can be started, cancelled, and asked whether it was cancelled.
 */
package com.bravazo.photos2.tasks;

public interface ICancelTask
{
	public boolean cancel(boolean cancel);
	
	public boolean isCancelled();
	
	public void execute();
}
