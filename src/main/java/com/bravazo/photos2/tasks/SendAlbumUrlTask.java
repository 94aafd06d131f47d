/*
 * Shortens an album URL off the UI thread, then offers the short link through the system share
 * chooser as plain text that starts with "Album: ". doInBackground calls
 * SmugImageOperations.shorten and turns any Throwable into a generic unexpected-error
 * UserException kept in m_exception. onPostExecute runs on the UI thread: it stops the activity's
 * progress indicator and then shows either that error in an OK dialog or the chooser titled with
 * the send menu string. The activity must implement IProgress, because it is cast to that type
 * without a check.
 */
package com.bravazo.photos2.tasks;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bravazo.photos2.Constants;
import com.bravazo.photos2.IProgress;
import com.bravazo.photos2.R;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugImageOperations;
import com.bravazo.photos2.operations.SmugMug;

public class SendAlbumUrlTask extends CustomAsyncTask<Object, Void, Object>
{
	private Activity m_activity = null;
	private View m_view = null;
	private UserException m_exception = null;
	private String m_url = null;
	
	public SendAlbumUrlTask(Activity activity, String url) {
		super();
		
		m_activity = activity;
		m_url = url;
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		try {
			Object obj = null;
			if (!isCancelled()) {
				obj = SmugImageOperations.shorten(m_url);
			}
			return obj;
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
		// Progress is stopped before this check, so a cancelled task still clears the indicator.
		if (!isCancelled()) {
			if (m_exception != null)
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			else if (!isCancelled() && url != null) {
				lc = m_activity.getResources().getString(R.string.menu_send);

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, "Album: " + url.toString());
				m_activity.startActivity(Intent.createChooser(intent, lc));
			}
		}
	}
}
