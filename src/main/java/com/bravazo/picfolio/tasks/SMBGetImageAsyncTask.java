/*
 * Runs the shared CommonGetImageAsyncTask logic under the SMB gallery base task, created with
 * offset -1, and forwards background work and post-execution to it.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.bravazo.picfolio.GalleryActivity;
import com.bravazo.picfolio.ViewHolder;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.tasks.SMBGalleryBaseAsyncTask;

public class SMBGetImageAsyncTask extends SMBGalleryBaseAsyncTask<Object, Void, Bitmap>
{
	private CommonGetImageAsyncTask m_task = null;

	public SMBGetImageAsyncTask(Activity activity, Bravazo bravazo, ImageView iv, SnapAlbum album, SnapImage image, String imageUri)
	{
		super();
		m_task = new CommonGetImageAsyncTask(this, activity, bravazo, iv, album, image, imageUri, -1);

		// In a gallery that is not running a slideshow, the video marker in the view's ViewHolder
		// tag is shown at once for video items, before the image arrives.
		if (activity instanceof GalleryActivity && !((GalleryActivity)activity).isSlideshow() && "video".equals(image.get("type")))
		{
			ViewHolder vh = (ViewHolder)iv.getTag();
			if (vh != null && vh.m_video != null)
				vh.m_video.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Bitmap doInBackground(Object... arg0)
	{
		return m_task.doInBackground(arg0);
	}

	@Override
	protected void onPostExecute(Bitmap result)
	{
		m_task.onPostExecute(result);
	}
}
