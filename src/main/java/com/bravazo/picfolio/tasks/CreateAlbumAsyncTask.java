/*
 * Creates a new service album, or edits an existing one, from form values on a background thread,
 * then returns the user to the caller. The edit path always force-refreshes the service album
 * list. The create path refreshes only when the launching intent has a "refresh" extra.
 * onPostExecute stops progress and reports any error. On success it sets RESULT_CREATED with the
 * title and finishes the activity.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.content.Intent;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.IProgress;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.SnapAlbumOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

public class CreateAlbumAsyncTask  extends CustomAsyncTask<Object, Void, Object> {
	private UserException m_exception = null;
	private Activity m_activity = null;
	private Bravazo m_bravazo = null;
	private String m_title = null;
	private String m_description = null;
	private String m_keywords = null;
	private boolean m_isPublic;
	/**
	 * A non-null value switches the task from create to edit.
	 */
	private SnapAlbum m_editAlbum = null;
	
	public CreateAlbumAsyncTask(final Activity activity, final Bravazo bravazo, final String title, final String description, final String keywords, final boolean isPublic, final SnapAlbum editAlbum) {
		m_activity = activity;
		m_bravazo = bravazo;
		m_title = title;
		m_description = description;
		m_keywords = keywords;
		m_isPublic = isPublic;
		m_editAlbum = editAlbum;
	}

    @Override
	protected Object doInBackground(final Object... params) {
		try {
			if (!isCancelled()) {
				if (m_editAlbum != null) {
					SnapAlbumOperations.edit(m_activity, m_bravazo, m_editAlbum, m_title, m_description, m_keywords, m_isPublic);	
					// Refreshing right after the edit keeps the cached service album list
					// consistent with the changes.
					m_bravazo.getAlbums(m_activity, 0, true, LocalTabHelper.TYPE_SERVICE);	// Force refresh
				} else {
					SnapAlbumOperations.create(m_activity, m_bravazo.getAccount(), m_title, m_description, m_keywords, m_isPublic);	
					Intent intent = m_activity.getIntent();
					if (intent != null && intent.hasExtra("refresh")) {
						m_bravazo.getAlbums(m_activity, 0, true, LocalTabHelper.TYPE_SERVICE);	// Force refresh
					}
				}
			}
		}
		catch (UserException exception) {
			m_exception = exception;
		}
		catch (Throwable exception) {
			Bravazo.log("Exception happend during CreateAlbumsAsyncTask", exception);			
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(exception);
		}
		return null;
	}

    @Override
	protected void onPostExecute(final Object arg) {
    	((IProgress)m_activity).stopProgress();

		// A cancelled task neither reports errors nor finishes the activity.
		if (isCancelled()) return;

		if (m_exception != null) {
			String ret = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
			if (ret != null) {
				SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), ret);
			} else if (!Constants.checkException(m_exception, m_activity, m_bravazo, false)) {
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			}
		} else if (!isCancelled()) {
			// The result intent carries the entered title back to the caller under "title".
			Intent intent = new Intent();
			intent.putExtra("title", m_title);
			m_activity.setResult(Constants.RESULT_CREATED, intent);
			m_activity.finish();
		}
	}
}
