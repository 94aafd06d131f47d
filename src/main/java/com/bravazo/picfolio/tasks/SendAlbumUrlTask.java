/*
 * Shortens an album URL on a background thread and, on success, opens the system share chooser
 * with plain text "Album: " followed by the short URL. A failure is wrapped into m_exception in
 * doInBackground and shown as an error dialog by onPostExecute.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.IProgress;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.SnapImageOperations;
import com.bravazo.picfolio.operations.Bravazo;

public class SendAlbumUrlTask extends CustomAsyncTask<Object, Void, Object> {
	private Activity m_activity;
	private String   m_url;
    private View m_view = null;
    private UserException m_exception = null;

	public SendAlbumUrlTask(Activity activity, String	url) {
		m_activity = activity;
		m_url = url;
	}

	@Override
	protected Object doInBackground(Object... arg) {
		// Returns null when cancelled before starting or when shorten throws; any Throwable
		// becomes error_unexpected with its cause kept.
		try {
			if (!isCancelled()) {
				return SnapImageOperations.shorten(m_url);
			}
		}
		catch (Throwable t) {
			Bravazo.log("Exception happend during PlayVideoTask", t);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object url) {
		((IProgress)m_activity).stopProgress();
		if (isCancelled()) {
	        return;
	    }

        if (m_exception != null) {
            Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
        }
        else {
            // A null url with no stored exception opens nothing and shows nothing.
            if (!isCancelled() && url != null) {
                String title = m_activity.getResources().getString(R.string.menu_send);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The shortened URL is prefixed with "Album: ", so a short URL u is sent as
                // "Album: u".
                intent.putExtra(Intent.EXTRA_TEXT, "Album: " + url.toString());
                m_activity.startActivity(Intent.createChooser(intent, title));
            }
	    }
	};
}
