/*
 * Saves a new caption and keywords for one photo on the server, then reloads the album's images.
 * If the server reports an invalid session, the stored session time is cleared, the account logs
 * in again, and the edit is retried once. On success a refreshing message is shown and the
 * activity finishes with RESULT_OK; on failure an error dialog is shown.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.IProgress;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.SnapBasicOperations;
import com.bravazo.picfolio.operations.SnapImageOperations;
import com.bravazo.picfolio.operations.Bravazo;

public class EditAsyncTask extends
CustomAsyncTask<Object, Void, Object> 
{
	private Activity m_activity;
	private UserException m_exception = null;
	private Bravazo 	m_bravazo;
	private SnapAlbum 	m_album;
	private SnapImage m_image;
	private String 		m_newCaption, m_newKeywords;
	private MaterialDialog m_progress;
	public EditAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String newCaption, String newKeywords, MaterialDialog progress)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_progress = progress;
		m_image = image;
		m_newCaption = newCaption;
		m_newKeywords = newKeywords;
		m_album = album;
	}

	@Override
	protected Object doInBackground(Object... params) 
	{
		try
		{
			if (!isCancelled())
			{
				try
				{
					SnapBasicOperations.login(m_activity, m_bravazo.getAccount(), null);
					if (SnapImageOperations.edit(m_activity, m_bravazo, m_album, m_image, m_newCaption, m_newKeywords))
					{
						// Images are reloaded only when the edit returns true. The reload starts
						// at index 0, with true, and uses the album's "URL" entry.
						m_bravazo.getImages(m_activity, m_album, 0, true, (String)m_album.get("URL"));
					}
				}
				catch (UserException e)
				{
					// Any UserException other than an invalid session is rethrown to the outer
					// handler, so the retry only covers expired sessions.
					if (e.getResourceText() != R.string.error_invalidsession)
						throw e;
					// The session time is cleared before logging in again. A failure during the
					// retry is not retried and goes to the outer handlers.
					SDKHelper.deleteSessionTime(m_activity);
					SnapBasicOperations.login(m_activity, m_bravazo.getAccount(), null);
					if (SnapImageOperations.edit(m_activity, m_bravazo, m_album, m_image, m_newCaption, m_newKeywords))
					{
						m_bravazo.getImages(m_activity, m_album, 0, true, (String)m_album.get("URL"));
					}
				}
			}
			}
		catch (UserException e)
		{
			m_exception = e;
		}
		catch (Throwable t)
		{
			Bravazo.log("Exception happend during getAlbumsAsyncTask", t);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object key) 
	{
		((IProgress)m_activity).stopProgress();
		
		if (isCancelled())
			return;

		if (m_exception != null)
		{
			Constants.showOKDialog(m_activity,  R.string.dialog_error, m_exception.getResourceText());
		}
		else
		{
			if (isCancelled())
				return;
			// A successful edit still goes through Constants.showError, here with the refreshing
			// message, before the screen closes.
			Constants.showError(m_activity, R.string.message_refreshing, Constants.DURATION_ERROR);
			m_activity.setResult(Activity.RESULT_OK);
			m_activity.finish();
		}
	}
}
