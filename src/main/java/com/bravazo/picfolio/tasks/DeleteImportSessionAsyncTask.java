/*
 * Logs in with the Bravazo account, then deletes the picker session with the given id on a worker
 * thread. Failures become a UserException stored in m_exception. onPostExecute does nothing with
 * the result or the error.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;

import com.bravazo.picfolio.PickerSession;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.SnapBasicOperations;
import com.bravazo.picfolio.operations.SnapImageOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;

public class DeleteImportSessionAsyncTask extends CustomAsyncTask<Object, Void, PickerSession>
{
	private Activity		m_activity;
	private Bravazo		m_bravazo;
	private String			m_session;
	private UserException	m_exception	= null;

	public DeleteImportSessionAsyncTask(Activity activity, Bravazo bravazo, String session)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_session = session;
	}

	@Override
	protected PickerSession doInBackground(Object... params)
	{
		try
		{
			if (!isCancelled())
			{
				Account account = m_bravazo.getAccount();
				// Login comes first; if it throws a UserException, the session deletion is
				// skipped.
				SnapBasicOperations.login(m_activity, account, null);
				SnapImageOperations.deletePickerSession(m_activity, m_bravazo, m_session);
			}
		}
		catch (UserException e)
		{
			m_exception = e;
		}
		catch (Throwable t)
		{
			Bravazo.log("Exception happened during StartPickerAsyncTask", t);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(t);
		}
		// The result is always null, so onPostExecute always receives a null PickerSession.
		return null;
	}

	@Override
	protected void onPostExecute(PickerSession session)
	{
	}
}
