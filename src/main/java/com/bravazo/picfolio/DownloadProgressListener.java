/*
 * Callback contract for download progress, free-storage changes and cancellation checks.
 */
package com.bravazo.picfolio;

public interface DownloadProgressListener 
{
	void onProgressChanged(long sizeCompleted, long sizeTotal, long filesCompleted, long filesTotal);
	void onFreeStorageChanged(long before, long after);
	boolean isCancelled();
}
