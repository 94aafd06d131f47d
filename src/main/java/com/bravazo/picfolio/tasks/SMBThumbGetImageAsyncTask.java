/*
 * Loads a thumbnail for an ImageView through the shared CommonGetImageAsyncTask under the SMB
 * thumbnail base task. The constructor clears the view and shows a placeholder before loading
 * starts. doInBackground shrinks the loaded bitmap to the view's larger side on Android 8.0 and
 * later, and onPostExecute hands the result back to the common task.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.ViewHolder;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.BitmapUtils;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;

public class SMBThumbGetImageAsyncTask extends SMBThumbBaseAsyncTask<Object, Void, Bitmap>
{
	private CommonGetImageAsyncTask m_task = null;
	private boolean mRounded = false;

	public SMBThumbGetImageAsyncTask(Activity activity, Bravazo bravazo, ImageView iv, SnapAlbum album, SnapImage image, String imageUri, int offset, boolean rounded)
	{
		super();
		if (iv != null)
		{
			iv.setImageBitmap(null);
			iv.setVisibility(View.VISIBLE);
			mRounded = rounded;
			// Rounded thumbnails get a drawable resource; otherwise one of three opaque dark
			// shades is chosen from iv.hashCode() % 3, with TV using lighter shades. A negative
			// hash code gives -1 or -2, which matches no case, so the view stays cleared.
			if (rounded)
				iv.setImageResource(R.drawable.rounded_thumbnail);
			else if (SDKHelper.isTV(activity))
			{
				switch (iv.hashCode() % 3)
				{
					case 0:
						iv.setImageDrawable(new ColorDrawable(0xff000000));
						break;
					case 1:
						iv.setImageDrawable(new ColorDrawable(0xff131313));
						break;
					case 2:
						iv.setImageDrawable(new ColorDrawable(0xff1f1f1f));
						break;
				}
			}
			else
			{
				switch (iv.hashCode() % 3)
				{
					case 0:
						iv.setImageDrawable(new ColorDrawable(0xff000000));
						break;
					case 1:
						iv.setImageDrawable(new ColorDrawable(0xff0d0d0d));
						break;
					case 2:
						iv.setImageDrawable(new ColorDrawable(0xff0a0a0a));
						break;
				}
			}
		}
		m_task = new CommonGetImageAsyncTask(this, activity, bravazo, iv, album, image, imageUri, offset);
		if (iv != null)
		{
			// The marker is only shown when constructed on the main thread, since Android views
			// may only be changed there.
			Looper currentLooper = Looper.myLooper();
			if (currentLooper == Looper.getMainLooper() && "video".equals(image.get("type")))
			{
				ViewHolder vh = (ViewHolder) iv.getTag();
				if (vh != null && vh.m_video != null)
					vh.m_video.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected Bitmap doInBackground(Object... arg0)
	{
		Bitmap bitmap = m_task.doInBackground(arg0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// A size of 0 means the view has not been laid out, and then the bitmap is returned
			// unchanged.
			int size = Math.max(m_task.m_view.getWidth(), m_task.m_view.getHeight());
			if (size > 0)
				bitmap = BitmapUtils.resizeBitmap(bitmap, size);
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result)
	{
		m_task.onPostExecute(result);
	}
}
