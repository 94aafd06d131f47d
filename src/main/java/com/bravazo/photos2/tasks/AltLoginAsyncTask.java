/*
 * Completes an OAuth-style login. In the background it exchanges an authorization code for access
 * and refresh tokens and may fetch the signed-in user's email. On the UI thread it updates the
 * user list in shared preferences, writes the token account to the ACCOUNTS file and opens
 * SelectAlbumActivity. Add and edit modes share one condition, "adding, or editing while a current
 * user was recorded", which gates the email lookup, the SyncService stop request and the forced
 * refresh. Errors with code 600 are unexpected failures that the user can mail as a stack trace.
 */
package com.bravazo.photos2.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.bravazo.photos2.Constants;
import com.bravazo.photos2.IProgress;
import com.bravazo.photos2.R;
import com.bravazo.photos2.SDKHelper;
import com.bravazo.photos2.SelectAlbumActivity;
import com.bravazo.photos2.SyncService;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.http.HttpHelpers;
import com.bravazo.photos2.operations.SmugMug;
import com.bravazo.photos2.storage.Account;
import com.bravazo.photos2.storage.AccountFile;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class AltLoginAsyncTask extends AsyncTask<Object, Void, Object> {
	private Activity m_activity = null;
	private UserException m_exception = null;
	private String m_code = null;
	private String m_token = null;
	private String m_refreshToken = null;
	private String m_oldUser = null;
	private boolean m_addAccount = false;
	private boolean m_editAccount = false;
	/**
	 * Stays empty unless the add/edit condition held and the email lookup succeeded.
	 */
	private String m_newUser = "";

	public AltLoginAsyncTask(Activity activity, String code, boolean addAccount, boolean editAccount) {
		m_activity = activity;
		m_code = code;
		m_addAccount = addAccount;
		m_editAccount = editAccount;
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		String data = null;
		try {
		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
			// The current user is read before anything changes, so that edit mode can find and
			// replace that user's entry in the list.
			m_oldUser = prefs.getString("currentUser", null);
			SmugMug.log("LoginAsyncTask::currentuser=" + m_oldUser);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("postBan", true);
			edit.commit();

			SDKHelper.deleteSessionTime(m_activity);
			// The response JSON must carry both access_token and refresh_token; if either is
			// missing, getString throws and the failure becomes a code-600 error.
			data = HttpHelpers.getToken(m_code, null);
			JSONObject json = new JSONObject(data);
			m_token = json.getString("access_token");
			m_refreshToken = json.getString("refresh_token");
			if ((m_addAccount == true) || ((m_editAccount == true) && (m_oldUser != null))) {
				Account account = new Account();
				account.setRefreshToken(m_refreshToken);
				account.setSession(m_token);
				SmugMug sm = SmugMug.getInstance(m_activity, account);
				// A temporary token account built from the new tokens makes the user-info request,
				// and the "email" field of the reply becomes the new user name.
				String userinfo = HttpHelpers.getHTTPGetData(sm, "https://www.googleapis.com/oauth2/v1/userinfo?alt=json", account);
				m_newUser = new JSONObject(userinfo).getString("email");
			}
		} 
		catch (UserException e) {
			m_exception = e;
			SmugMug.log("", e);
		} catch (Throwable t) {
			// Any failure other than a UserException is wrapped with code 600, keeping the
			// original throwable as its cause, and the raw response is logged.
			m_exception = new UserException(600, R.string.error_badhttp, t);
			SmugMug.log(data, t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		((IProgress) m_activity).stopProgress();
		if (m_exception != null) {
			SmugMug.log("e", m_exception);
			// With FORCE_DEBUG set, the whole accumulated log is mailed and no dialog is shown.
			if (Constants.FORCE_DEBUG == true)
				Constants.sendEmail(m_activity, SmugMug.m_logBuilder.toString());
			else {
				// Only code 600 offers to send a report; other errors get a plain OK dialog.
				if (m_exception.getCode() == 600) {
					AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(m_activity);
					ad.setTitle("Error");
					ad.setMessage("An unexpected error happened during the login.  Sending the error to the developer can help get this fixed.  Do you want to send this now?");
					ad.setPositiveButton(R.string.dialog_yes, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Writer result = new StringWriter();
									PrintWriter printWriter = new PrintWriter(result);
									// The cause is the throwable wrapped in doInBackground; its
									// stack trace is printed into a string and mailed.
									m_exception.getCause().printStackTrace(printWriter);
									Constants.sendEmail(m_activity, result.toString());
								}
							}
					);
					ad.setNegativeButton(R.string.dialog_no, 
							null
					);
					ad.show();
				}
				else
					Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			}
		} else {
		    // SyncService is started with forceoff=true whenever the add/edit condition held.
		    if ((m_addAccount == true) || ((m_editAccount == true) && (m_oldUser != null))) {
				Intent intent = new Intent();
		   		intent.setClass(m_activity, SyncService.class);
		   		intent.putExtra("forceoff", true);
		   		m_activity.startService(intent);
		    }

			if (m_addAccount == true) {
				SmugMug.log("After login, add account: " + m_newUser);
			    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
				// userAccounts is one string of user names joined by "<&&>". Adding "c" to
				// "a<&&>b" gives "a<&&>b<&&>c", and the new user also becomes currentUser.
				String list = prefs.getString("userAccounts", null);
				if (list != null) {
			   		list = list + "<&&>" + m_newUser;
				}
				else {
					list = m_newUser;
				}
				SharedPreferences.Editor edit = prefs.edit();
				SmugMug.log("userAccounts: " + list);
				edit.putString("userAccounts", list);
				edit.putString("currentUser", m_newUser);
				SDKHelper.commit(edit);
			}
			else if ((m_editAccount == true) && (m_oldUser != null)) {
			    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
				String list = prefs.getString("userAccounts", null);
				SmugMug.log("After login, edit accounts: " + list);
				if (list != null) {
					SharedPreferences.Editor edit = prefs.edit();
					String newList = "";
					// StringTokenizer splits on any of the characters '<', '&' and '>', so
					// "a<&&>b" yields "a" and "b".
					StringTokenizer st = new StringTokenizer(list, "<&&>");
					while (st.hasMoreElements()) {
						String user = st.nextToken();
						// The list is rebuilt in the same order, replacing each entry equal to the
						// old user. Replacing "b" with "d" in "a<&&>b<&&>c" gives "a<&&>d<&&>c";
						// if the old user is absent, the list stays the same but currentUser still
						// changes.
						if (m_oldUser.equals(user)) {
							if (newList.equals(""))
								newList = m_newUser;
							else
								newList = newList + "<&&>" + m_newUser;
						}
						else {
							if (newList.equals(""))
								newList = user;
							else
								newList = newList + "<&&>" + user;
						}
					}
			   		
			   		SmugMug.log("userAccounts: " + newList);
						
					edit.putString("userAccounts", newList);
					edit.putString("currentUser", m_newUser);
					SDKHelper.commit(edit);
				}
			}
			
			// The ACCOUNTS file receives a list holding only the new token account.
			List<Account> accounts = new ArrayList<Account>();
			Account account = new Account();
			account.setRefreshToken(m_refreshToken);
			account.setSession(m_token);
			accounts.add(account);
			try {
				AccountFile.write(SDKHelper.openFileOutput(m_activity, AccountFile.FILENAME, Context.MODE_PRIVATE), accounts);
				// Saving or instance failures are only logged, and navigation to the album list
				// still happens.
				SmugMug.getInstance(m_activity, account);
			}
			catch (Throwable t) {
				SmugMug.log("Error saving account info to '" + AccountFile.FILENAME + "'", t);
			}
			
			Intent data = new Intent(m_activity, SelectAlbumActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP reuses an existing SelectAlbumActivity and removes the
			// activities above it; forceRefresh is added when the account changed.
			data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if ((m_addAccount == true) || ((m_editAccount == true) && (m_oldUser != null)))
				data.putExtra("forceRefresh", true);
			m_activity.startActivity(data);
		}

	}
}
