/*
 * Requests a device code for TV login by posting a form on a background thread and shows the
 * result on the UI thread. The form carries the URL-encoded alternate login URL, exchange=true and
 * the package name with a store prefix. The response text goes to displayDeviceCode; any failure
 * instead shows a dialog whose OK button or cancel finishes the activity.
 */
package com.bravazo.picfolio.tasks;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.AltLoginActivity;
import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.TVLoginActivity;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.HttpUtils;
import com.bravazo.sharedlibrary.PhotoUtils;

import java.util.HashMap;

public class LoginTVAsyncTask extends AsyncTask<Object, Void, String> {
	private TVLoginActivity m_activity;
	private UserException m_exception = null;
	
	public LoginTVAsyncTask(TVLoginActivity activity) {
		super();
		m_activity = activity;
	}
	
	@Override
	protected String doInBackground(Object... params) {
        try 
    	{
	        PreferenceManager.getDefaultSharedPreferences(m_activity);
        	// The store flag picks the prefix, so a package "x.y" is sent as "a.x.y" or "g.x.y".
        	String pkg = (Constants.AMAZON_STORE ? "a." : "g.") + m_activity.getApplicationContext().getPackageName();
	        String data = "url=" + Uri.encode(AltLoginActivity.getUrl(m_activity, true)) + "&exchange=true&pkg=" + pkg;
	        return HttpUtils.postForm(TVLoginActivity.DEVICE_URL, new HashMap<>(), data);
    	} catch (Throwable t) {
    		// Every failure, including network errors, is wrapped with code 600.
    		m_exception  = new UserException(600, R.string.error_json, t);
    		Bravazo.log(null, t);
    	}
		return null;
	}

    @Override
    protected void onPostExecute(String result) {
    	m_activity.stopProgress();
        if (m_exception != null) {
    		// Without a connection the no-internet text is shown; otherwise the message comes from
    		// PhotoUtils, falling back to the cause's message, then to the exception's own
    		// message.
    		String msg = m_activity.getResources().getString(com.bravazo.photos2.R.string.error_no_internet_available);
    		if (SDKHelper.isConnected(m_activity)) {
		    	msg = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
		    	if (msg == null)
		    		msg = m_exception.getCause() != null ? m_exception.getCause().getMessage() : m_exception.getMessage();
    		}
    		// A failure while building or showing the dialog is ignored, so the activity then
    		// stays open.
    		try {
				MaterialDialog md2 = new MaterialDialog.Builder(m_activity)
	                .title(R.string.connect)
	                .content(msg)
	                .positiveText(com.bravazo.photos2.R.string.ok)
	                .onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
	    	            	dialog.dismiss();
	    	            	m_activity.finish();
						}
	       	        })
	       	        .canceledOnTouchOutside(false)
	       	        .cancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
		    	            	m_activity.finish();
							}
	       	        })
	                .positiveFocus(true)
	                .build();
				md2.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				md2.show();
    		} catch (Throwable t) {
    			
    		}
    	}
        else {
        	// Reached only when the post returned without an exception, so result is the server's
        	// response text.
        	m_activity.displayDeviceCode(result);
        }
    }
}
