/*
 * Loads one image as a Bitmap on a background thread through Bravazo.getImage and sets it as the
 * device wallpaper on the UI thread. doInBackground either returns the bitmap, or returns null and
 * stores the failure in m_exception. onPostExecute first lets Constants.checkException handle a
 * stored exception, falling back to an error dialog. It then skips null or recycled bitmaps with a
 * log line and finally hands the bitmap to WallpaperManager.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.IProgress;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.Bravazo;

import java.io.IOException;

public class SetWallpaperAsyncTask extends CustomAsyncTask<Object, Void, Bitmap> {
	/**
	 * Passed unchanged to getImage.
	 */
	private String	m_url		= null;
    private Activity m_activity = null;
    private Bravazo m_bravazo = null;
	private SnapAlbum m_album = null;
	private SnapImage	m_image = null;
	private UserException m_exception = null;

	public SetWallpaperAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String url) {
		// image.get("id") is read here, so image must be non-null when the task is built.
		Log.w(Constants.LOG_TAG, "Creating new setWallpaperAsyncTask for " + image.get("id"));
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_image = image;
        m_url = url;
	}

	@Override
	protected Bitmap doInBackground(Object... arg) {
        try {
        	Log.w(Constants.LOG_TAG, "doInBackground for getImageAsyncTask for " + m_image.get("id"));
        	if (!isCancelled()) {
        		// Passes this task, the album id, the image, its "Type" value and m_url, with
        		// false as the last argument.
        		return m_bravazo.getImage(m_activity, this, null, (String)m_album.get("id"), m_image, (String)m_image.get("Type"), m_url, false);
        	}
        }
        catch	(UserException ue) {
            m_exception = ue;
        }
		catch (Throwable t) {
			Bravazo.log("Exception happend during getAlbumsAsyncTask", t);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(t);
		}
        return null;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		((IProgress)m_activity).stopProgress();
		if (isCancelled()) {
	        return;
	    }

        Log.w(Constants.LOG_TAG, "doPostExecute for setWallpaperAsyncTask for " + m_image.get("id"));
        // The error path runs only when there is no bitmap and an exception was stored; a false
        // return from checkException means it did not handle it, so a dialog is shown instead.
        if	(result == null && m_exception != null) {
            if (!Constants.checkException(m_exception, m_activity, m_bravazo, false)) {
                Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
            }
            return;
        }
		if (!isCancelled()) {
		    Log.w(Constants.LOG_TAG, "doPostExcecute setting bitmap for " + m_image.get("id"));
		    // A null result with no exception, such as when cancelled before loading, is only
		    // logged.
		    if (result == null) {
		        Bravazo.log("doPostExecute is setting a null bitmap!!!");
		        return;
		    }
		    // A recycled bitmap can no longer be drawn, so it is skipped rather than handed to
		    // setBitmap.
		    if (result.isRecycled()) {
                Bravazo.log("doPostExecute is setting a recycled bitmap!!!");
                return;
            }
		    
	    	WallpaperManager wallpaperManager = WallpaperManager.getInstance(m_activity);
	    	try {
				// setBitmap runs here on the UI thread. An IOException is reported to the
				// user in an error dialog.
				wallpaperManager.setBitmap(result);
		        ((IProgress)m_activity).stopProgress();
			} catch (IOException e) {
				e.printStackTrace();
				m_exception = new UserException(R.string.error_unexpected);
				m_exception.initCause(e);
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			}
		}
	};
}
