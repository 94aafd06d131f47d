/*
 * Downloads one image as a Bitmap in the background and installs it as the device wallpaper.
 * doInBackground fetches through SmugMug.getImage, passing this task, the album id, the image's
 * "Type" value and the given URL. onPostExecute runs on the UI thread and stops progress. It then
 * sends a stored UserException through Constants.checkException and, if needed, an error dialog.
 * Otherwise it hands the bitmap to WallpaperManager and confirms with a dialog.
 */
package com.bravazo.photos2.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.bravazo.photos2.Constants;
import com.bravazo.photos2.IProgress;
import com.bravazo.photos2.R;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugMug;

import java.io.IOException;

@SuppressLint("NewApi")
public class SetWallpaperAsyncTask extends CustomAsyncTask<Object, Void, Bitmap>
{
	private Activity m_activity = null;
	private SmugMug m_smugMug = null;
	private SmugAlbum m_album = null;
	private SmugImage m_image = null;
	private String m_url = null;
	private UserException m_exception = null;
	
	public SetWallpaperAsyncTask(Activity activity, SmugMug smugMug, SmugAlbum album, SmugImage image, String url) {
		super();
		Log.w("picfolio", "Creating new setWallpaperAsyncTask for " + image.get("id"));
		m_activity = activity;
		m_smugMug = smugMug;
		m_album = album;
		m_image = image;
		m_url = url;
	}
	
	@Override
	protected Bitmap doInBackground(Object... arg0) {
		try {
			Log.w("picfolio", "doInBackground for getImageAsyncTask for " + m_image.get("id"));
			Bitmap bm = null;
			if (!isCancelled()) {
				bm = m_smugMug.getImage(m_activity, this, null, (String)m_album.get("id"), m_image, (String)m_image.get("Type"), m_url, false, -1);
			}
			return bm;
		}
		catch (UserException ue) {
			m_exception = ue;
			return null;
		}
		catch (Throwable t) {
			SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
			m_exception = new UserException(R.string.error_unexpected);
			return null;
		}
	}
		
	@Override
	protected void onPostExecute(Bitmap bm) {
		((IProgress)m_activity).stopProgress();
		if (!isCancelled()) {
			Log.w("picfolio", "doPostExecute for setWallpaperAsyncTask for " + m_image.get("id"));
			// The error branch is taken only when no bitmap came back, and the OK dialog appears
			// only when checkException returns false.
			if (bm == null && m_exception != null) {
				if (!Constants.checkException(m_exception, m_activity, m_smugMug, false))
					Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			}
			else if (!isCancelled()) {
				Log.w("picfolio", "doPostExcecute setting bitmap for " + m_image.get("id"));
				// A null bitmap without an error, or a recycled bitmap, is only logged, because a
				// recycled bitmap's pixels can no longer be used for the wallpaper.
				if (bm == null)
					SmugMug.log("doPostExecute is setting a null bitmap!!!");
				else if (bm.isRecycled())
					SmugMug.log("doPostExecute is setting a recycled bitmap!!!");
				else {
					WallpaperManager manager = WallpaperManager.getInstance(m_activity);
					try {
						manager.setBitmap(bm);
						((IProgress)m_activity).stopProgress();
						Constants.showOKDialog(m_activity, R.string.menu_wallpaper, R.string.message_wallpaperset);
					}
					catch (IOException e) {
						e.printStackTrace();
						Constants.showOKDialog(m_activity, R.string.dialog_error, R.string.error_unexpected);
					}
				}
			}
		}
	}
}
