/*
 * Starts loading one image into an ImageView by delegating the background fetch and the result
 * handling to a shared worker, built here with every constructor argument plus a fixed -1. For a
 * video item opened from a gallery screen that is not in slideshow mode, the constructor also
 * makes the video marker on the ImageView's tagged view holder visible, before the task runs.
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
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;

public class GetImageAsyncTask extends GalleryBaseAsyncTask<Object, Void, Bitmap>
{
	private CommonGetImageAsyncTask m_task = null;
	
	public GetImageAsyncTask(Activity activity, Bravazo bravazo, ImageView imageView, SnapAlbum album, SnapImage image, String type)
	{
		m_task = new CommonGetImageAsyncTask(this, activity, bravazo, imageView, album, image, type, -1);
		if (activity instanceof GalleryActivity && !((GalleryActivity)activity).isSlideshow())
		{
			if ("video".equals(image.get("type")))
			{
				ViewHolder viewHolder = (ViewHolder)imageView.getTag();
				if (viewHolder != null)
				{
					if (viewHolder.m_video != null)
						viewHolder.m_video.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	protected Bitmap doInBackground(Object... params)
	{
		return m_task.doInBackground(params);
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		m_task.onPostExecute(bitmap);
	}
	
}
