/*
 * Signs out and removes local data on a worker thread, then restarts the album-selection screen. A
 * null user means a full sign-out; a named user means that one account is removed. First,
 * prefetching is stopped and the sync service is told to switch off. This step has its own try, so
 * a failure there does not stop the removal. A full sign-out logs out through IAP, clears session
 * values and account files, and drops the shared Bravazo instance. Removing one user deletes that
 * user's folder, takes the name out of the stored account list, and loads the first remaining
 * account. onPostExecute casts the activity to IProgress.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.IProgress;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.SelectAlbumActivity;
import com.bravazo.picfolio.SyncService;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.IAP;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.StringTokenizer;

public class DeleteAccountAsyncTask extends
CustomAsyncTask<Object, Void, Object>
{
	/**
	 * Null selects the full sign-out branch; any other value is the account name to remove.
	 */
	private String 	m_user;
	private Activity m_activity;
	private boolean mForceRefresh = false;
	public DeleteAccountAsyncTask(Activity activity, String user)
	{
		m_activity = activity;
		m_user = user;
	}
	@Override
	protected Object doInBackground(Object... params)
	{
		try
		{
			// The cancel flag is a static field shared by every PrefetchAlbumContentAsyncTask, so
			// it is set before restart is called.
			PrefetchAlbumContentAsyncTask.mCancel = true;
			PrefetchAlbumContentAsyncTask.restart();
			// SyncService is started with the forceoff extra set to true, so the key must match
			// what the service reads.
			Intent intent = new Intent();
			intent.setClass(m_activity, SyncService.class);
			intent.putExtra("forceoff", true);
			m_activity.startService(intent);
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}
		// Every failure in this block is only logged, so onPostExecute still runs and restarts the
		// screen.
		try
		{
			SDKHelper.setSessionBoolean(m_activity, "googleAuth", false);
			SDKHelper.setSessionBoolean(m_activity, "istv", false);
			if (m_user == null)
			{
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext());
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.remove("autoupload");
				editor.apply();

				Bravazo.log("Alex - calling base account logout...");
				IAP.logout(m_activity);

				SDKHelper.setSessionString(m_activity, "startingLocation", null);
				SDKHelper.setSessionString(m_activity, "startingLocationLabel", null);
				// Download deletion runs as its own task and is not waited on, so the files below
				// may be deleted while it is still running.
				new DeleteDownloadsAsyncTask(m_activity).execute();
				SDKHelper.deleteSessionTime(m_activity);
				SDKHelper.deleteFile(m_activity, AccountFile.FILENAME);
				SDKHelper.deleteFile(m_activity, "ALBUMS");
				// In this branch the activity must be a SelectAlbumActivity; otherwise the cast
				// throws, and the outer catch only logs it.
				Bravazo.INSTANCE = null;
				((SelectAlbumActivity) m_activity).m_accounts = null;
				((SelectAlbumActivity) m_activity).m_bravazo = null;
			}
			else
			{
				SDKHelper.deleteSessionTime(m_activity);
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(m_activity);
	
				String directory = SDKHelper.getDataDirectoryProperty(m_activity);
				// The user name is encoded with Uri.encode, so a user "a@b c" maps to the folder
				// ".../files/USER_a%40b%20c/".
				File destinationFolder = new File(directory + SDKHelper.getAppId() + "/files/USER_" + Uri.encode(m_user) + "/");

				if (m_user.equals(sharedPref.getString("currentUser", null)))
				{
				}
				
				delete(destinationFolder);
				
				String currentUserAccounts = sharedPref.getString("userAccounts", null);
				if (currentUserAccounts != null)
				{
					SharedPreferences.Editor editor = sharedPref.edit();
					
					// StringTokenizer treats "<&&>" as a set of delimiter characters, not as one
					// string, and skips empty tokens. Removing "b" from "a<&&>b<&&>c" leaves
					// "a<&&>c".
					StringTokenizer st = new StringTokenizer(currentUserAccounts, "<&&>");
					String newUserAccounts = "";
					while (st.hasMoreElements())
					{
						String userAccount = st.nextToken();
						if (!m_user.equals(userAccount))
						{
							// The first kept name is added without a separator, so the result
							// never starts with "<&&>".
							if (newUserAccounts.equals(""))
								newUserAccounts = userAccount;
							else
								newUserAccounts += "<&&>" + userAccount;
						}
					}
					
					// currentUser is removed even when the deleted user was not the current one.
					// If no names remain, userAccounts is stored as "".
					editor.remove("currentUser");
					editor.putString("userAccounts", newUserAccounts);
					SDKHelper.commit(editor);

					try
					{
						FileInputStream fis = SDKHelper.openFileInput(m_activity, AccountFile.FILENAME);
						List<Account> accounts = AccountFile.read(m_activity, sharedPref, fis);
						// If the account file lists no accounts, get(0) throws; that is caught
						// below and only logged.
						Bravazo.getInstance(m_activity, accounts.get(0));
					}
					catch (FileNotFoundException e)
					{
						Bravazo.log("Account file " + AccountFile.FILENAME + " was not found.");
					}
					catch (Throwable t)
					{
						Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
					}
				
					mForceRefresh = true;
				}
			}
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Object param)
	{
		((IProgress) m_activity).stopProgress();
		// NEW_TASK plus CLEAR_TASK empties the back stack, so SelectAlbumActivity starts fresh
		// with whatever account state is left.
		Intent restartIntent = new Intent(m_activity, SelectAlbumActivity.class);
		restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		m_activity.startActivity(restartIntent);
	}
	/**
	 * Children are deleted before the folder because File.delete fails on a non-empty directory. A
	 * cancel stops the walk and leaves the rest of the files in place.
	 */
	private void delete(File f)
	{
		if (f != null)
		{
			File files[] = f.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; ++i)
				{
					if (isCancelled())
						return;
					if (files[i].isDirectory())
						delete(files[i]);
					else
					{
						Log.i(Constants.LOG_TAG, "SyncService - Deleting file: " + files[i].getAbsolutePath());
						files[i].delete();
					}
				}
			}
			f.delete();
		}
	}
}
