/*
 * Logs an account in on a background thread, then, on the UI thread, either reports the failure or
 * saves the account and returns its session details to the calling activity. doInBackground never
 * throws: every failure is stored in m_exception, and onPostExecute reads it once the background
 * step has ended. When m_reportErrors is false, onPostExecute does nothing at all, not even
 * stopping progress. When it is true, the activity must implement IProgress, because onPostExecute
 * casts it to that type.
 */
package com.bravazo.photos2.tasks;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.bravazo.photos2.CaptchaActivity;
import com.bravazo.photos2.Constants;
import com.bravazo.photos2.IProgress;
import com.bravazo.photos2.R;
import com.bravazo.photos2.SDKHelper;
import com.bravazo.photos2.exceptions.CaptchaRequiredException;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugBasicOperations;
import com.bravazo.photos2.operations.SmugMug;
import com.bravazo.photos2.storage.Account;
import com.bravazo.photos2.storage.AccountFile;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class LoginAsyncTask extends AsyncTask<Object, Void, Object> {

	private Activity m_activity = null;
    private boolean m_reportErrors = false;
	/**
	 * Written only in doInBackground and read only in onPostExecute, so the failure crosses from
	 * the worker thread to the UI thread through this field.
	 */
	private UserException m_exception = null;
	private Account m_account = null;
    private CaptchaRequiredException m_ce = null;

	public LoginAsyncTask(Activity activity, Account account, boolean reportErrors, CaptchaRequiredException ce) {
		m_activity = activity;
		m_account = account;
        m_reportErrors = reportErrors;
		m_ce = ce;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		try {
			SDKHelper.deleteSessionTime(m_activity);
			SmugBasicOperations.login(m_activity.getBaseContext(), m_account, m_ce);
		} catch (UserException e) {
			m_exception = e;
		} catch (Throwable t){
			// Any failure that is not a UserException becomes code 600 and keeps the Throwable as
			// its cause. onPostExecute turns code 600 into the offer to email that cause's stack
			// trace.
			m_exception = new UserException(600, R.string.error_badhttp, t);
			SmugMug.log("", t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
        if (m_reportErrors)
    		((IProgress)m_activity).stopProgress();

		if (m_exception != null && m_reportErrors) {
			SmugMug.log("e", m_exception);
			// The captcha check comes first, so a captcha failure opens CaptchaActivity with
			// request code 201 even in FORCE_DEBUG builds.
			if (m_exception instanceof CaptchaRequiredException) {
				Intent intent = new Intent();
				intent.setClass(m_activity, CaptchaActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("fromlogin", true);
				intent.putExtra("account", m_account);
				intent.putExtra("captcha", (CaptchaRequiredException)m_exception);
				m_activity.startActivityForResult(intent, 201);
			}
			else if (Constants.FORCE_DEBUG) {
				// In FORCE_DEBUG builds, every non-captcha error emails the whole accumulated log
				// instead of showing a dialog.
				Constants.sendEmail(m_activity, SmugMug.m_logBuilder.toString());
			}
			else if (m_exception.getCode() == 600) {
				
				AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(m_activity);
				ad.setTitle("Error");
				ad.setMessage("An unexpected error happened during the login.  Sending the error to the developer can help get this fixed.  Do you want to send this now?");
				ad.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
						Writer result = new StringWriter();
						PrintWriter printWriter = new PrintWriter(result);
						// Prints the cause's stack trace into a string, which becomes the email
						// body.
						m_exception.getCause().printStackTrace(printWriter);
						Constants.sendEmail(m_activity, result.toString());
					}
				});
				ad.setNegativeButton(R.string.dialog_no, null);
				ad.show();
			}
			else {
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			}
		}
		else if (!m_reportErrors) {
		}
		else {
        	// Success path: the account file is written from a list holding only this account.
        	List<Account> accounts = new ArrayList<Account>();
			accounts.add(m_account);

        	try {
    			FileOutputStream output = SDKHelper.openFileOutput(m_activity, AccountFile.FILENAME, android.content.Context.MODE_PRIVATE);
    			AccountFile.write(output, accounts);
    			// Runs only after the write succeeds, so a failed save skips it and goes to the
    			// catch block instead.
    			SmugMug.getInstance(m_activity, m_account);           
        	}
        	catch (Throwable t) {
        		SmugMug.log("Error saving account info to '" + AccountFile.FILENAME + "'", t);
        		AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(m_activity);
        		ad.setTitle("Error");
        		ad.setMessage("The account information could not be saved.  Please try again.");
        		ad.setPositiveButton(android.R.string.ok, null);
        		ad.show();
        		// Returning here leaves the activity open with no result set, so the user can
        		// retry.
        		return;
        	}
        	
        	// The caller receives the user, password, session id, account type and file size limit
        	// as extras under these keys.
        	Intent data = new Intent();
			data.putExtra("user", m_account.getUser());
			data.putExtra("password", m_account.getPassword());
			data.putExtra("Session.Id", m_account.getSession());
			data.putExtra("AccountType", m_account.getAccountType());
			data.putExtra("FileSizeLimit", m_account.getFileSizeLimit());
	        m_activity.setResult(Activity.RESULT_OK, data);
			m_activity.finish();
		}
	}
}
