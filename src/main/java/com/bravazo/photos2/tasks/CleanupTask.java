/*
 * In the background, deletes every album of the current account whose Title starts with "album",
 * sleeping one second after each deletion. Back on the UI thread it stops the progress indicator
 * and shows any error. Albums come from getAlbums(activity, 0, false) and are deleted with the
 * account's session token.
 */
package com.bravazo.photos2.tasks;

import android.app.Activity;
import android.view.View;

import com.bravazo.photos2.Constants;
import com.bravazo.photos2.IProgress;
import com.bravazo.photos2.R;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugAlbumOperations;
import com.bravazo.photos2.operations.SmugMug;

public class CleanupTask extends CustomAsyncTask<Object, Void, Object> {
    private Activity m_activity = null;
    private View m_view = null;
    private SmugImage m_image = null;
    private UserException m_exception = null;
    private SmugMug m_smugMug = null;

    public CleanupTask(Activity activity, SmugMug smugMug, SmugAlbum albums[]) {
        m_activity = activity;
        m_smugMug = smugMug;
    }

    @Override
    protected Object doInBackground(Object... arg0) {
    	try {
            // Cancellation is checked before the loop and again before each album, so a cancel
            // during deletion stops the remaining deletes.
            if (!isCancelled()) {
            	// The album list is fetched fresh here, not taken from the constructor.
            	SmugAlbum[] albums = m_smugMug.getAlbums(m_activity, 0, false);
            	for (SmugAlbum album:albums) {
            		if (isCancelled()) {
            			break;
            		}
            		// A null Title makes startsWith throw, which ends the loop and is reported as
            		// the generic unexpected error.
            		String title = (String)album.get("Title");
            		if (title.startsWith("album")) {
            			SmugMug.log("cleaning up " + title);
            			SmugAlbumOperations.delete(m_activity, m_smugMug, m_smugMug.getAccount().getSession(), album);
            			// The sleep spaces out deletions; an interruption throws and is reported
            			// as an unexpected error, leaving later albums in place.
            			Thread.sleep(1000);
            		}
            	}
            }
    	}
    	catch (UserException e) {
    		SmugMug.log("Exception happend during PlayVideoTask", e);
    		// A UserException keeps its own message, while any other failure becomes the generic
    		// unexpected-error message.
    		m_exception = e;
    	}
    	catch (Throwable t) {
    		SmugMug.log("Exception happend during PlayVideoTask", t);
    		m_exception = new UserException(R.string.error_unexpected);
    	}
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
    	((IProgress) m_activity).stopProgress();
    	// m_exception is shown to the user unless the task was cancelled.
    	if (!isCancelled() && m_exception != null) {
    		Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
    	}
    }
}
