/*
 * Loads the contact list for ContactListActivity off the UI thread and shows it. doInBackground
 * asks the activity's service object for the contacts, passing the refresh flag, and records any
 * failure in m_exception. onPostExecute stops the progress indicator and then either shows an
 * error dialog or installs a ContactListAdapter with the result.
 */
package com.bravazo.picfolio.tasks;

import android.os.AsyncTask;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.ContactListActivity;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.adapters.ContactListAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.Bravazo;

public class GetContactsAsyncTask extends AsyncTask<Object, Void, SnapAlbum[]> {

    private ContactListActivity  m_activity;
    private boolean                  m_refresh;
	private UserException			 m_exception = null;
	
	
	public GetContactsAsyncTask(ContactListActivity act, boolean refresh) {
		m_activity = act;
		m_refresh = refresh;
		// The progress indicator is turned on here and turned off in onPostExecute.
		act.setProgressBarIndeterminateVisibility(true);
	}
	
	@Override
	protected SnapAlbum[] doInBackground(Object... params) {
		try {
			return m_activity.getSmugMug().getContacts(m_activity, m_refresh);
		} catch (UserException e) {
            Bravazo.log("Exception while loading contacts: ", e);
			m_exception = e;
		} catch (Throwable e) {
            Bravazo.log("Exception happend during getContactsAsyncTask", e);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(e);
		}
		return null;
	}
	
    @Override
    protected void onPostExecute(final SnapAlbum[] ghosts) {
    	m_activity.stopProgress();
    	// checkException gets the first chance to handle the error, and the exception's own text
    	// is shown only when it returns false. A null result with no recorded exception gets the
    	// generic error instead.
    	if (ghosts == null && m_exception != null) {
			if (!Constants.checkException(m_exception, m_activity, m_activity.getSmugMug(), false)) {
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			}
    	} else if (ghosts == null) {
    		Constants.showOKDialog(m_activity, R.string.dialog_error, R.string.error_unexpected);
    	} else {
    		m_activity.setListAdapter(new ContactListAdapter(m_activity, m_activity.getSmugMug(), ghosts));
    		m_activity.checkDialog();
			SDKHelper.invalidateOptionsMenu(m_activity);
    	}
	}

}
