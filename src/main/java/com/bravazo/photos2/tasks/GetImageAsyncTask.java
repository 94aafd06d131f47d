/*
 * Loads and shows one image by delegating to a CommonGetImageAsyncTask. This task passes itself
 * in, so the helper runs as part of this task, and both doInBackground and onPostExecute simply
 * forward to the helper.
 */
package com.bravazo.photos2.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.operations.SmugMug;

public class GetImageAsyncTask extends GalleryBaseAsyncTask<Object, Void, Bitmap> {
	private CommonGetImageAsyncTask m_task = null;
	
	public GetImageAsyncTask(Activity activity, SmugMug smugMug, ImageView view, SmugAlbum album, SmugImage image, String thumbnail) {
		m_task = new CommonGetImageAsyncTask(this, activity, smugMug, view, album, image, thumbnail, -1);
	}

    @Override
    protected Bitmap doInBackground(Object... params) {
    	return m_task.doInBackground(params);
    }

    @Override
    protected void onPostExecute(Bitmap bm) {
    	m_task.onPostExecute(bm);
    }
}
