/*
 * Posts a comment on an image in an album off the UI thread, then closes the calling screen with a
 * result. doInBackground logs in and adds the comment, storing any failure in m_exception instead
 * of throwing, and onPostExecute reads that field to either show an error or finish with
 * RESULT_OK.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.IProgress;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.SnapBasicOperations;
import com.bravazo.picfolio.operations.SnapCommentOperations;
import com.bravazo.picfolio.operations.Bravazo;

public class AddCommentAsyncTask extends CustomAsyncTask<Object, Void, Object> {
	private Activity		m_activity = null;
	private Bravazo		m_bravazo = null;
	private SnapAlbum m_album=null;
	private SnapImage m_image=null;
	private UserException	m_exception = null;
	private String m_comment;
	
	public AddCommentAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String comment)
	{
		m_activity = activity;
		
		m_bravazo = bravazo;
		m_comment=comment;
		m_album=album;
		m_image=image;
	}

	@Override
	protected Object doInBackground(Object... params) {
		try
		{
			if (!isCancelled())
			{
				// Login runs first with the same account that addComment then uses; if it throws,
				// the comment is never sent.
				SnapBasicOperations.login(m_activity.getBaseContext(), m_bravazo.getAccount(), null);
				SnapCommentOperations.addComment(m_bravazo,m_bravazo.getAccount(),m_album,m_image,m_comment);

			}
		}
		catch (UserException exception)
		{
			m_exception = exception;
		}
		catch (Throwable throwable) 
		{
			Bravazo.log("Exception happend during getAlbumsAsyncTask", throwable);
			// Any non-UserException is wrapped in a generic UserException so onPostExecute only
			// has to handle one type.
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(throwable);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object o) {
		((IProgress)m_activity).stopProgress();
		if (m_exception != null)
		{
			// The OK dialog appears only when checkException returns false for this exception.
			if (!Constants.checkException(m_exception, m_activity, m_bravazo, false))
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
		}
		else
		{
			
			// The caller gets RESULT_OK only when no exception was recorded.
			m_activity.setResult(Activity.RESULT_OK);
			m_activity.finish();
		}
	}
}
