/*
 * Logs an account in on a background thread, then acts on the outcome on the UI thread only when
 * the task was built with reportErrors set. On success it writes a list holding only this account
 * to the account file and returns the account's details to the caller as RESULT_OK. On failure a
 * captcha exception opens the captcha screen; code 600, used for unexpected throwables, offers to
 * email the stack trace; other codes show the exception's text. Without reportErrors,
 * onPostExecute does nothing: no progress stop, no save, no result.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.CaptchaActivity;
import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.IProgress;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.exceptions.CaptchaRequiredException;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.SnapBasicOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.Logger;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class LoginAsyncTask extends AsyncTask<Object, Void, Object> {
	private Account m_account;
	private Activity m_activity;
	/**
	 * When true, the activity must implement IProgress, since onPostExecute casts it.
	 */
	private boolean m_reportErrors;
	private UserException m_exception = null;
	private CaptchaRequiredException m_ce;
	
	public LoginAsyncTask(Activity activity, Account account, boolean reportErrors, CaptchaRequiredException ce) {
		super();
		m_activity = activity;
		m_account = account;
		m_reportErrors = reportErrors;
		m_ce = ce;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
        try 
    	{
	        // The stored session time is cleared before the login call runs.
	        SDKHelper.deleteSessionTime(m_activity);
	        
	        SnapBasicOperations.login(m_activity.getBaseContext(), m_account, m_ce);
    	} catch (UserException e) {
        	m_exception = e;
    	} catch (Throwable t) {
    		// Any throwable that is not a UserException is wrapped with code 600 and kept as the
    		// cause, which the error dialog later prints.
    		m_exception  = new UserException(600, R.string.error_json, t);
    		Bravazo.log("", t);
    	}
		return null;

	}

    @Override
    protected void onPostExecute(Object result) {
    	if (m_reportErrors)
    		((IProgress)m_activity).stopProgress();
        // Errors are handled only when reporting is on; an error without reporting falls through
        // both branches.
        if (m_exception != null && m_reportErrors) {
        	Bravazo.log("e", m_exception);
	    	if (m_exception instanceof CaptchaRequiredException) {
	    		Intent intent = new Intent();
	    		intent.setClass(m_activity, CaptchaActivity.class);
	    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		intent.putExtra("fromlogin", true);
	    		intent.putExtra("account", m_account);
	    		intent.putExtra("captcha", m_exception);
	    		// The captcha screen is started with request code 201 and gets the account and the
	    		// exception as extras.
	    		m_activity.startActivityForResult(intent, 201);
	    	}
	    	else {
	    		// With the debug flag set, the whole log buffer is emailed instead of showing any
	    		// dialog.
	    		if (Constants.FORCE_DEBUG) {
		    		Constants.sendEmail(m_activity, Logger.logBuilder.toString());
	    		}
	    		else if (m_exception.getCode() == 600) {
	    			MaterialDialog md2 = new MaterialDialog.Builder(m_activity)
	    	                .title(R.string.title_error)
	    	                .content("An unexpected error happened during the login.  Sending the error to the developer can help get this fixed.  Do you want to send this now?")
	    	                .positiveText(R.string.dialog_yes)
	    	                .positiveFocus(true)
	    	                .onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
				        		StringWriter errors = new StringWriter();
				        		// For the wrapper built in doInBackground, the cause is the
				        		// original throwable, so its stack trace is what gets sent.
				        		m_exception.getCause().printStackTrace(new PrintWriter(errors));
				        		Constants.sendEmail(m_activity, errors.toString());
							}
	    	                })
	    	                .negativeText(R.string.dialog_no)
	    	                .build();
	    			md2.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
	    			md2.show();
	    		}
	    		else
	    			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
	    	}
        }
        else if (m_reportErrors) {
	        // On success a list holding just this account is written to the account file.
	        List<Account> accts = new ArrayList<Account>();
	        accts.add(m_account);
			// A save failure is shown and the activity stays open, with no RESULT_OK.
			try {
		        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
				FileOutputStream fos = SDKHelper.openFileOutput(m_activity, AccountFile.FILENAME, Context.MODE_PRIVATE);
		        AccountFile.write(m_activity, prefs, fos, accts);
		        Bravazo.getInstance(m_activity, m_account);
			}
			catch (Throwable t) {
				Bravazo.log("Error saving account info to '" + AccountFile.FILENAME + "'", t);
				Constants.showOKDialog(m_activity, R.string.dialog_error, "The account information could not be saved.  Please try again.");
				return;
			}
	        // The caller receives the user, password, session id, account type and file size limit
	        // as extras.
	        Intent intent = new Intent();
	    	intent.putExtra("user", m_account.getUser());
	    	intent.putExtra("password", m_account.getPassword());
	    	intent.putExtra("Session.Id", m_account.getSession());
	    	intent.putExtra("AccountType", m_account.getAccountType());
	    	intent.putExtra("FileSizeLimit", m_account.getFileSizeLimit());
	    	m_activity.setResult(Activity.RESULT_OK, intent);
	    	m_activity.finish();
    	}
    }
}
