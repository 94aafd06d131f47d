/*
 * Fetches a shareable URL for one image of an album on a background thread and offers it through
 * the system share chooser as plain text. onPostExecute dismisses progress first, then shows
 * either the stored error or the chooser.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.IProgress;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.SnapImageOperations;
import com.bravazo.picfolio.operations.Bravazo;

public class SendImageUrlTask extends CustomAsyncTask<Object, Void, Object> {
	private Activity m_activity;
	private Bravazo m_bravazo;
	private SnapAlbum m_album;
	private SnapImage m_image;
    private View m_view = null;
    private UserException m_exception = null;

	public SendImageUrlTask(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage	image) {
		m_activity = activity;
		m_image = image;
		m_bravazo = bravazo;
		m_album = album;
	}

	@Override
	protected Object doInBackground(Object... arg) {
		// A UserException from getSendUrl is kept as is, so its own message resource reaches the
		// dialog; any other Throwable becomes error_unexpected with the original as cause.
		try {
			if (!isCancelled()) {
                return SnapImageOperations.getSendUrl(m_activity, m_bravazo, m_album, m_image);
			}
		}
        catch (UserException ue) {
            Bravazo.log("Exception happend during PlayVideoTask", ue);
            m_exception = ue;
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
            // The URL is sent bare, without the "Album: " prefix the album task uses; a null url
            // with no exception does nothing.
            if (!isCancelled() && url != null) {
                String title = m_activity.getResources().getString(R.string.menu_send);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url.toString());
                m_activity.startActivity(Intent.createChooser(intent, title));
            }
	    }
	};
}
