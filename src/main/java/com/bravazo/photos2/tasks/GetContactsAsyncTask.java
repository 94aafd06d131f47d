/*
 * Loads the contact list for ContactListActivity on a background thread, with each contact
 * returned as a SmugAlbum. On success it installs a ContactListAdapter over the list, runs the
 * activity's dialog check and invalidates the options menu. On failure checkException gets the
 * first chance to handle the error; if it declines, the error text is shown in a dialog. A null
 * result without an error shows the generic message.
 */
package com.bravazo.photos2.tasks;

import android.os.AsyncTask;

import com.bravazo.photos2.Constants;
import com.bravazo.photos2.ContactListActivity;
import com.bravazo.photos2.R;
import com.bravazo.photos2.SDKHelper;
import com.bravazo.photos2.adapters.ContactListAdapter;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugMug;

public class GetContactsAsyncTask extends AsyncTask<Object, Void, SmugAlbum[]> {
	private ContactListActivity	m_activity		= null;
	/**
	 * Forwarded to getContacts.
	 */
	private boolean m_refresh	= false;
	private UserException	m_exception	= null;
	
	public GetContactsAsyncTask(ContactListActivity activity, boolean refresh) {
		m_activity = activity;
		m_refresh = refresh;
		// The progress indicator starts in the constructor; onPostExecute calls stopProgress on
		// every outcome.
		m_activity.setProgressBarIndeterminateVisibility(true);
	}
	
    @Override
    protected SmugAlbum[] doInBackground(Object... params) {
    	try {
    		return m_activity.getSmugMug().getContacts(m_activity, m_refresh);
		} catch (UserException ex) {
			// User errors are logged here as well as kept for the dialog.
			SmugMug.log("Exception while loading contacts: ", ex);
    		m_exception = ex;
		} catch (Throwable t) {
        	SmugMug.log("Exception happend during getContactsAsyncTask", t);
			m_exception = new UserException(R.string.error_unexpected);
    	}
    	return null;
    }

    @Override
    protected void onPostExecute(SmugAlbum[] result) {
    	m_activity.stopProgress();
    	
    	if (result == null && m_exception != null) {
    		if (Constants.checkException(m_exception, m_activity, m_activity.getSmugMug(), false) == false)
    			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
    	} else if (result == null) {
			// Reached when getContacts returned null without throwing.
			Constants.showOKDialog(m_activity, R.string.dialog_error, R.string.error_unexpected);
    	} else {
	        m_activity.setListAdapter(new ContactListAdapter(m_activity, m_activity.getSmugMug(), result));
    		m_activity.checkDialog();
    		
    		SDKHelper.invalidateOptionsMenu(m_activity);
    	}
    }
}
