/*
 * Lets callers hand a progress dialog to its host and dismiss it.
 */
package com.bravazo.picfolio;

import com.afollestad.materialdialogs.MaterialDialog;

public interface IProgress {
	void stopProgress();
	void setProgress(MaterialDialog mediaprogress);

}
