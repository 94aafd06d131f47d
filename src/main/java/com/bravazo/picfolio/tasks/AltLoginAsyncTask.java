/*
 * Exchanges an authorization code for access and refresh tokens, checks the granted scopes, looks
 * up the signed-in email and registers it for in-app purchases, all on a background thread. Every
 * result and failure is kept in fields, so onPostExecute and finishLogin depend on doInBackground
 * having run first. onPostExecute shows an error dialog, an optional account confirmation, or goes
 * straight to finishLogin. finishLogin rewrites the account list and current user in shared
 * preferences, writes the account file, sets session flags, may start an album prefetch and
 * reopens SelectAlbumActivity. getUserName is a standalone lookup of the same email.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.IProgress;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.SelectAlbumActivity;
import com.bravazo.picfolio.SyncService;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.http.HttpHelpers;
import com.bravazo.picfolio.operations.SnapBasicOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class AltLoginAsyncTask extends AsyncTask<Object, Void, Object> {
	private Activity			m_activity;
	/**
	 * The value "tester" skips the token exchange; any other value, null included, is sent to
	 * getToken.
	 */
	private String			m_code = null;
	/**
	 * Non-null marks failure; code 600 selects the send-report dialog in onPostExecute, any other
	 * code a plain message.
	 */
	public UserException m_exception = null;
	private boolean			m_addAccount = false;
	private boolean			m_editAccount = false;
	private String m_token = null;
	private String m_refreshToken = null;
	/**
	 * Read from "currentUser" before anything is changed; edit mode takes effect only when it is
	 * non-null.
	 */
	private String m_oldUser = null;
	/**
	 * Only one of m_newUser and m_baseUser is filled: m_newUser in add or edit mode, m_baseUser
	 * otherwise, and the empty string means not set.
	 */
	private String m_newUser = "";
	private String m_baseUser = "";
	private boolean mGoogleAuth = false;
	private boolean mTV = false;
	
	
	public AltLoginAsyncTask(Activity activity, String code, boolean addAccount, boolean editAccount, boolean googleAuth, boolean tv) {
		m_activity = activity;
		m_code = code;
		m_addAccount = addAccount;
		m_editAccount = editAccount;
		mGoogleAuth = googleAuth;
		mTV = tv;
	}

	@Override
	public Object doInBackground(Object... params)  {
		String s = null;
		try
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_activity);
			m_oldUser = pref.getString("currentUser", null);
			Bravazo.log("LoginAsyncTask::currentuser=" + m_oldUser);
			// These preference changes are applied before the token request, so they stay in place
			// even when the login later fails.
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("postBan", true);
			editor.putBoolean("2017oauth", true);
			editor.remove("deviceAuth");
			editor.remove("invalid_grant");
			editor.apply();
			SDKHelper.deleteSessionTime(m_activity);
			
			if (!"tester".equals(m_code))
			{
				s = HttpHelpers.getToken(null, m_code, null, false, false, mGoogleAuth, mTV);
				JSONObject token = new JSONObject(s);
				// A pending authorization is reported as code 600 with an empty Throwable and
				// returns early, leaving the tokens null.
				if (token.has("error") && "authorization_pending".equals(token.getString("error")))
				{
					m_exception = new UserException(600, R.string.error_json, new Throwable());
					return null;
				}
				// getString throws JSONException when "scope" is missing, which the Throwable
				// catch turns into code 600.
				String scopes = token.getString("scope");
				// The required scope depends on picker mode; contains is a substring test on the
				// whole scope string returned with the token.
				if (Constants.enablePicker(m_activity))
				{
					if (!scopes.contains("photospicker.mediaitems"))
					{
						Analytics.logEvent("missing_scopes");
						ReviewUtils.error(m_activity, SDKHelper.isTV(m_activity));
						// Thrown UserExceptions land in the first catch, so onPostExecute shows
						// their message and then returns to SelectAlbumActivity.
						throw new UserException(403, com.bravazo.photos2.R.string.error_scopes_import, null);
					}
				}
				else if (!scopes.contains("https://www.googleapis.com/auth/photoslibrary"))
				{
					Analytics.logEvent("missing_scopes");
					ReviewUtils.error(m_activity, SDKHelper.isTV(m_activity));
					throw new UserException(403, R.string.error_scopes, null);
				}
				
				m_token = token.getString("access_token");
				m_refreshToken = token.getString("refresh_token");
			}
			else
			{
				// The tester path uses a placeholder session and reuses the refresh token already
				// held in the session store.
				m_token = "token";
				m_refreshToken = SDKHelper.getSessionString(m_activity, "refreshToken");
			}
			
			// The flag is false when the picker is off; otherwise it copies the current instance's
			// account and stays true when there is no instance or account.
			boolean migratedToPicker = true;
			if (Constants.enablePicker(m_activity)) {
				if (Bravazo.INSTANCE!=null && Bravazo.INSTANCE.getAccount()!=null)
					migratedToPicker=Bravazo.INSTANCE.getAccount().isMigratedToPicker();
			}else migratedToPicker=false;
			
			Account account = new Account();
			account.setRefreshToken(m_refreshToken);
			account.setSession(m_token);
			account.setMigratedToPicker(Constants.enablePicker(m_activity) && migratedToPicker);
			account.setPickerScope(Constants.enablePicker(m_activity));
			Bravazo.log("Sam - alt login mMigrated: " + migratedToPicker + " account: " + account.isMigratedToPicker());
			
			// For the tester code the built account is logged in and then replaced by the first
			// account in the account file, if there is one.
			if (m_code != null && m_code.equals("tester")) {
				SDKHelper.setSessionBoolean(m_activity, "istv", true);
				SnapBasicOperations.login(m_activity, account, null);
				FileInputStream in=SDKHelper.openFileInput(m_activity.getApplicationContext(), AccountFile.FILENAME);
				List<Account> accounts = AccountFile.read(m_activity.getApplicationContext(), pref, in);
				if (accounts.size() > 0)
					account = accounts.get(0);
			}
			
			// Add mode, or edit mode with a known old user, stores the email in m_newUser; every
			// other case stores it in m_baseUser, which decides the finishLogin branch and the
			// confirmation dialog.
			if (m_addAccount || (m_editAccount && m_oldUser != null))
			{
				String data = HttpHelpers.getHTTPGetData(null, "https://www.googleapis.com/oauth2/v1/userinfo?alt=json", account);
				JSONObject json = new JSONObject(data);
				m_newUser = json.getString("email");
				// Registration runs when this is not the Amazon build and no registration exists;
				// otherwise the user is saved and registered again only if
				// needsGooglePlayRegistration says so.
				if (m_newUser != null && !Constants.AMAZON_STORE && !IAP.isRegistered(m_activity))
				{
					IAP.registerGooglePlay(m_activity.getApplicationContext(), m_newUser);
				}
				else if (m_newUser != null)
				{
					IAP.saveGooglePlayUser(m_activity, m_newUser);
	 				if (IAP.needsGooglePlayRegistration(m_activity))
	 				{
	 					IAP.registerGooglePlay(m_activity.getApplicationContext(), m_newUser);
	 				}
				}
			}
			else
			{
				String data = HttpHelpers.getHTTPGetData(null, "https://www.googleapis.com/oauth2/v1/userinfo?alt=json", account);
				JSONObject json = new JSONObject(data);
				m_baseUser = json.getString("email");
				if (m_baseUser != null && !Constants.AMAZON_STORE && !IAP.isRegistered(m_activity))
				{
					IAP.registerGooglePlay(m_activity.getApplicationContext(), m_baseUser);
				}
				else if (m_baseUser != null)
				{
					IAP.saveGooglePlayUser(m_activity, m_baseUser);
	 				if (IAP.needsGooglePlayRegistration(m_activity))
	 				{
	 					IAP.registerGooglePlay(m_activity.getApplicationContext(), m_baseUser);
	 				}
				}
			}
			
			if (Constants.enablePicker(m_activity))
			{
				String scopeUser = m_newUser;
				
				// Example: a plain login leaves m_newUser as "", so m_baseUser is saved as
				// picker_user.
				if (scopeUser == null || scopeUser.isEmpty())
					scopeUser = m_baseUser;
				SharedPreferences.Editor editor5 = pref.edit();
				editor5.putString("picker_user", scopeUser);
				editor5.apply();

			}
		}
		catch (UserException exception)
		{
			m_exception = exception;
			Bravazo.log("", exception);
		}
		catch (Throwable throwable)
		{
			// A missing key, bad JSON or failed request all end here as code 600, with the real
			// throwable kept as the cause for the report email.
			m_exception = new UserException(600, R.string.error_json, throwable);
			// the token response holds access and refresh tokens, so it is not logged
			Bravazo.log("", throwable);
		}
		return null;
	
	}

	@Override
	public void onPostExecute(Object result) {
		((IProgress)m_activity).stopProgress();
		if (m_exception != null)
		{
			if (m_exception.getCode() == 600)
			{
				ReviewUtils.error(m_activity, SDKHelper.isTV(m_activity));
				MaterialDialog dialog = new MaterialDialog.Builder(m_activity)
					.title(R.string.title_error)
					.content("An unexpected error happened during the login.  Sending the error to the developer can help get this fixed.  Do you want to send this now?")
					.positiveText(R.string.dialog_yes).positiveFocus(true)
					.onPositive(new MaterialDialog.SingleButtonCallback() { @Override public void onClick(MaterialDialog dialog, DialogAction which)
					{
						StringWriter writer = new StringWriter();
						PrintWriter out = new PrintWriter(writer);
						// The report holds the stack trace of the cause, which is the empty
						// Throwable when authorization was still pending.
						m_exception.getCause().printStackTrace(out);
						
						Constants.sendEmail(m_activity, writer.toString());
					}})
					.negativeText(R.string.dialog_no)
					.build();
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			    dialog.show();
			}
			else
			{
				
				// After OK, SelectAlbumActivity is brought back with CLEAR_TOP and this activity
				// is finished, so a failed login never stays on this screen.
				String msg = PhotoUtils.exceptionMessage(m_activity, m_exception, m_activity.getResources().getString(m_exception.getResourceText()));
				Constants.showOKDialog(m_activity, R.string.dialog_error, msg, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = new Intent(m_activity, SelectAlbumActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						m_activity.startActivity(intent);
						m_activity.finish();
					}
				});
			}
		}
		else
		{
			// Because m_baseUser is filled only outside add and edit mode, the confirmation can
			// appear only for a plain login with Google auth and the remote flag on.
			if (mGoogleAuth && m_baseUser != null && !m_baseUser.isEmpty() && RemoteConfig.bool("confirm_account"))
			{
				Analytics.logEvent("pixfolio_confirm_account");
				try
				{
					String text = m_activity.getResources().getString(com.bravazo.photos2.R.string.connected_confirmation, m_baseUser);
					MaterialDialog dialog = new MaterialDialog.Builder(m_activity)
						.title(R.string.connect)
					    .content(text)
						.cancelable(false)
						.positiveText(R.string.dialog_yes).positiveFocus(true)
						.onPositive(new MaterialDialog.SingleButtonCallback()
						{
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which)
							{
								Analytics.logEvent("pixfolio_confirm_account_yes");
								dialog.dismiss();
								finishLogin();
							}
						})
						.negativeText(R.string.dialog_no)
						.onNegative(new MaterialDialog.SingleButtonCallback()
						{
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which)
							{
								Analytics.logEvent("pixfolio_confirm_account_no");
								dialog.dismiss();
								// Declining writes nothing: no preferences, account file or
								// session flags are touched.
								Intent intent = new Intent(m_activity, SelectAlbumActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								m_activity.startActivity(intent);
								m_activity.finish();
							}
						})
						.build();
					dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
					dialog.show();
				}
				catch (Throwable e)
				{
					finishLogin();
				}
			}
			else
			{
				finishLogin();
			}
		}
	}

	public void finishLogin()
	{
		Bravazo bravazo = null;
		
			// The sync service is started with "forceoff" before the account list changes; any
			// failure is ignored so the login still completes.
			if (m_addAccount || (m_editAccount && m_oldUser != null))
			{
				try
				{
					Intent intent = new Intent();
					intent.setClass(m_activity, SyncService.class);
					intent.putExtra("forceoff", true);
					m_activity.startService(intent);
				}
				catch (Throwable e)
				{
				}
			}
			if (m_addAccount)
			{
				Bravazo.log("After login, add account: " + m_newUser);
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_activity);
				String accounts = pref.getString("userAccounts", null);
				if (accounts != null)
				{
					// Accounts are joined with "<&&>"; for example "a<&&>b" plus c gives
					// "a<&&>b<&&>c".
					accounts = accounts + "<&&>" + m_newUser;
				}
				else
				{
					accounts = m_newUser;
				}
				SharedPreferences.Editor editor = pref.edit();
				Bravazo.log("userAccounts: " + accounts);
				editor.putString("userAccounts", accounts);
				// The session time key carries the URI-encoded email, which keeps each account's
				// time separate.
				editor.putLong("sessiontime_" + Uri.encode(m_newUser), System.currentTimeMillis());
				editor.putString("currentUser", m_newUser);
				if (m_baseUser != null && !m_baseUser.equals(""))
					editor.putString("baseUser", m_baseUser);
				editor.putBoolean("googlephotosapi", true);
				SDKHelper.commit(editor);
			}
			else if (m_editAccount && m_oldUser != null)
			{
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_activity);
				String accounts = pref.getString("userAccounts", null);
				Bravazo.log("After login, edit accounts: " + accounts);
				if (accounts != null)
				{
					SharedPreferences.Editor editor = pref.edit();
					// StringTokenizer treats the delimiter string as a set of characters, so it
					// splits at any run of <, & or >; this yields the same entries as long as the
					// emails contain none of them.
					StringTokenizer tokenizer = new StringTokenizer(accounts, "<&&>");
					String newaccounts = "";
					while (tokenizer.hasMoreElements())
					{
						String account = tokenizer.nextToken();
						// The old user is replaced in its original position, so "a<&&>b<&&>c" with
						// old b and new d becomes "a<&&>d<&&>c". When no list is stored, edit mode
						// writes nothing.
						if (m_oldUser.equals(account))
						{
							if (newaccounts.equals(""))
								newaccounts = m_newUser;
							else
								newaccounts = newaccounts + "<&&>" + m_newUser;
						}
						else
						{
							if (newaccounts.equals(""))
								newaccounts = account;
							else
								newaccounts = newaccounts + "<&&>" + account;
						}
					}
					Bravazo.log("userAccounts: " + newaccounts);
					editor.putString("userAccounts", newaccounts);
					editor.putLong("sessiontime_" + Uri.encode(m_newUser), System.currentTimeMillis());
					editor.putString("currentUser", m_newUser);
					SDKHelper.commit(editor);
				}
			}
			else
			{
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_activity);
				SharedPreferences.Editor editor = pref.edit();
				// A plain login removes currentUser and stamps the unsuffixed "sessiontime" key
				// instead of a per-email one.
				editor.remove("currentUser");
				if (m_baseUser != null && !m_baseUser.equals(""))
					editor.putString("baseUser", m_baseUser);
				editor.putLong("sessiontime", System.currentTimeMillis());
				SDKHelper.commit(editor);
			}
			
			// Only non-tester logins rewrite the account file, and it then holds just this one
			// account; the tester path leaves bravazo null.
			if (!"tester".equals(m_code))
			{
				boolean migratedToPicker = true;
				if (Constants.enablePicker(m_activity)) {
					if (Bravazo.INSTANCE!=null && Bravazo.INSTANCE.getAccount()!=null)
						migratedToPicker=Bravazo.INSTANCE.getAccount().isMigratedToPicker();
				}else migratedToPicker=false;
				
				List<Account> list = new ArrayList<Account>();
				Account account = new Account();
				account.setRefreshToken(m_refreshToken);
				account.setSession(m_token);
				account.setMigratedToPicker(Constants.enablePicker(m_activity) && migratedToPicker);
				account.setPickerScope(Constants.enablePicker(m_activity));
				list.add(account);
				try
				{
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_activity);
					FileOutputStream fos=SDKHelper.openFileOutput(m_activity, AccountFile.FILENAME, Context.MODE_PRIVATE);
					AccountFile.write(m_activity, pref, fos, list);
					// bravazo stays null if writing the file or creating the instance throws,
					// which also skips the prefetch below.
					bravazo = Bravazo.getInstance(m_activity, account);
				}
				catch (Throwable e)
				{
					Bravazo.log("Error saving account info to '" + AccountFile.FILENAME + "'", e);
				}
			}
			// These session flags are written on every path that reaches finishLogin, whether or
			// not the file write succeeded.
			SDKHelper.setSessionBoolean(m_activity, "istv", mTV);
			Bravazo.log("Sam - writing google auth: " + mGoogleAuth);
			SDKHelper.setSessionBoolean(m_activity, "googleAuth", mGoogleAuth);
			SDKHelper.setSessionBoolean(m_activity, "checkRecents", true);
			
			// Prefetch needs a new instance, the remote flag, and picker mode switched off.
			if (bravazo != null && RemoteConfig.bool("prefetch_albums") && !Constants.enablePicker(m_activity))
			{
				PrefetchAlbumContentAsyncTask task = new PrefetchAlbumContentAsyncTask(m_activity, bravazo);
				task.executeOnExecutor(PrefetchAlbumContentAsyncTask.sExecutor);
			}
			
			Intent intent = new Intent(m_activity, SelectAlbumActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (m_addAccount || (m_editAccount && m_oldUser != null))
			{
				// Add and edit logins ask SelectAlbumActivity for a forced refresh.
				intent.putExtra("forceRefresh", true);
			}
			m_activity.startActivity(intent);
			m_activity.finish();
	}
	
	/**
	 * Returns the account's email from the userinfo endpoint, or null after logging any failure.
	 */
	public static String getUserName(Account account)
	{
		try
		{
			String data = HttpHelpers.getHTTPGetData(null, "https://www.googleapis.com/oauth2/v1/userinfo?alt=json", account);
			JSONObject json = new JSONObject(data);
			return json.getString("email");
		}
		catch (Throwable throwable)
		{
			Bravazo.log("", throwable);
		}
		return null;
	}
}
