/*
 * Callback that receives an upload entry whenever it changes.
 */
package com.bravazo.picfolio;

import com.bravazo.picfolio.data.UploadData;

public interface UploadListener {
	public void changed(UploadData uploadData);
}
