/*
 * Looks up a shareable URL for one image in the background and hands it to the system share
 * chooser as plain text that starts with "Photo: ". doInBackground passes the activity, SmugMug
 * session, album and image to SmugImageOperations.getSendUrl and stores any failure in
 * m_exception. onPostExecute, on the UI thread, stops the IProgress indicator and then shows
 * either an error dialog or the chooser titled with the send menu string.
 */
package com.bravazo.photos2.tasks;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bravazo.photos2.Constants;
import com.bravazo.photos2.IProgress;
import com.bravazo.photos2.R;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugImageOperations;
import com.bravazo.photos2.operations.SmugMug;

public class SendImageUrlTask extends CustomAsyncTask<Object, Void, Object>
{
	private Activity m_activity = null;
	private View m_view = null;
	private SmugImage m_image = null;
	private UserException m_exception = null;
	private SmugMug m_smugMug = null;
	private SmugAlbum m_album = null;
	
	public SendImageUrlTask(Activity activity, SmugMug smugMug, SmugAlbum album, SmugImage image) {
		super();
		
		m_activity = activity;
		m_image = image;
		m_smugMug = smugMug;
		m_album = album;
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		try {
			String obj = null;
			if (!isCancelled()) {
				obj =  SmugImageOperations.getSendUrl(m_activity, m_smugMug, m_album, m_image);
			}
			return obj;
		}
		catch (UserException ue) {
			SmugMug.log("Exception happend during PlayVideoTask", ue);
			m_exception = ue;
			return null;
		}
		catch (Throwable t) {
			SmugMug.log("Exception happend during PlayVideoTask", t);
			m_exception = new UserException(R.string.error_unexpected);
			return null;
		}
	}
		
	@Override
	protected void onPostExecute(Object url) {
		String lc = null;
		((IProgress)m_activity).stopProgress();
		if (!isCancelled()) {
			// A stored error takes precedence over the URL, and a null URL with no error shows
			// nothing at all.
			if (m_exception != null)
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			else if (!isCancelled() && url != null) {
				lc = m_activity.getResources().getString(R.string.menu_send);

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, "Photo: " + url.toString());
				m_activity.startActivity(Intent.createChooser(intent, lc));
			}
		}
	}
}
