/*
 * Lets a host activity hold, then stop, a running progress dialog.
 */
package com.bravazo.photos2;

import com.afollestad.materialdialogs.MaterialDialog;

public interface IProgress
	{
	void setProgress(MaterialDialog dialog);
	void stopProgress();
	}
