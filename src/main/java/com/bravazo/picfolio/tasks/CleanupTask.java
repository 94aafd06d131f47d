/*
 * Deletes each service-account album whose title starts with "album", on a background thread.
 * doInBackground fetches and filters the service-tab albums, then deletes matches one at a time
 * with a one-second pause after each. Cancellation is checked before every album. onPostExecute
 * casts the activity to IProgress to stop progress, and shows a recorded error unless cancelled.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.view.View;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.IProgress;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.SnapAlbumOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;

public class CleanupTask  extends CustomAsyncTask<Object, Void, Object> {
	private UserException m_exception = null;
	private Activity m_activity = null;
	private Bravazo m_bravazo = null;
	private View m_view = null;
	private SnapImage m_image = null;
		
	public CleanupTask(final Activity activity, final Bravazo bravazo, final SnapAlbum[] parents) {
		m_activity = activity;
		m_bravazo = bravazo;
	}

    @Override
	protected Object doInBackground(final Object... params) {
		try {
			if (!isCancelled()) {
				SnapAlbum[] nodes = Bravazo.filterAlbums(m_bravazo.getAlbums(m_activity, 0, false, true, false, true, LocalTabHelper.TYPE_SERVICE));
				nodes = Bravazo.filterAlbums(nodes);
				for (SnapAlbum album : nodes) {
					if (isCancelled())
						break;
					String title = (String)album.get("title");
					// The prefix match is case-sensitive, so "album 1" and "albums" match while
					// "Album 1" does not. A null title ends the loop through the Throwable catch.
					if (title.startsWith("album")) {
						Bravazo.log("cleaning up " + title);
						SnapAlbumOperations.delete(m_activity, m_bravazo, m_bravazo.getAccount().getSession(), album);
						// An interrupt during the pause also ends the loop and is reported as
						// error_unexpected.
						Thread.sleep(1000);
					}
				}
			}
		}
		catch (UserException exception) {
			Bravazo.log("Exception happend during PlayVideoTask", exception);			
			m_exception = exception;
		}
		catch (Throwable exception) {
			Bravazo.log("Exception happend during PlayVideoTask", exception);			
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(exception);
		}
		return null;
	}

    @Override
	protected void onPostExecute(final Object arg) {
    	((IProgress)m_activity).stopProgress();

		// Errors recorded in m_exception are shown to the user unless the task was cancelled.
		if (isCancelled()) return;

		if (m_exception != null)
			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());

	}
}
