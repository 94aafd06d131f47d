/*
 * Single callback that is told when the set of downloads changes.
 */
package com.bravazo.picfolio;

public interface DownloadServiceListener 
{
	public void downloadsChanged();
}
