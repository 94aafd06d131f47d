/*
 * Loads a thumbnail Bitmap for an ImageView by passing both AsyncTask phases to a
 * CommonGetImageAsyncTask. That task is given this task as its first argument, together with the
 * activity, session, view, album, image, type and size. When rounded is set and a view exists, the
 * view first shows the rounded_thumbnail drawable.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bravazo.picfolio.R;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

public class ThumbGetImageAsyncTask extends ThumbBaseAsyncTask<Object, Void, Bitmap>
{
	private CommonGetImageAsyncTask m_task = null;
	
	public ThumbGetImageAsyncTask(Activity activity, Bravazo smugMug, ImageView view, SnapAlbum album, SnapImage image, String type, int size, boolean rounded) {
		super();
		if (view != null && rounded)
			view.setImageResource(R.drawable.rounded_thumbnail);
		
		m_task = new CommonGetImageAsyncTask(this, activity, smugMug, view, album, image, type, size);
	}
	
	@Override
	protected Bitmap doInBackground(Object... arg0) {
		// Both doInBackground and onPostExecute forward their arguments unchanged, so all the
		// loading and display logic lives in the shared task.
		return m_task.doInBackground(arg0);
	}
		
	@Override
	protected void onPostExecute(Bitmap bm) {
		m_task.onPostExecute(bm);
	}
}
