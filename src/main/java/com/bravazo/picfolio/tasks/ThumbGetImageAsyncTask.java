package com.bravazo.photos2.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.operations.SmugMug;

/**
 * All the work, background and UI thread alike, is delegated to a CommonGetImageAsyncTask that is
 * given this task as its first argument.
 */
public class ThumbGetImageAsyncTask extends ThumbBaseAsyncTask<Object, Void, Bitmap>
{
	private CommonGetImageAsyncTask m_task = null;
	
	public ThumbGetImageAsyncTask(Activity activity, SmugMug smugMug, ImageView view, SmugAlbum album, SmugImage image, String type, int size) {
		super();
		
		m_task = new CommonGetImageAsyncTask(this, activity, smugMug, view, album, image, type, size);
	}
	
	@Override
	protected Bitmap doInBackground(Object... arg0) {
		return m_task.doInBackground(arg0);
	}
		
	@Override
	protected void onPostExecute(Bitmap bm) {
		m_task.onPostExecute(bm);
	}
}
