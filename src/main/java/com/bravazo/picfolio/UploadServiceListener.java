package com.bravazo.picfolio;

/**
 * Told when the upload queue or its progress changes; the listener reads the state itself.
 */
public interface UploadServiceListener 
{
	public void uploadsChanged();
}
