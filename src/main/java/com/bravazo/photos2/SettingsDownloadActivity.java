/*
 * Shows the sync and upload settings screen from settings_download and keeps dependent entries
 * enabled or disabled to match the switches they depend on. Clicks are routed to other screens,
 * dialogs and SyncService. The account from the intent is kept in m_account and forwarded to each
 * child screen that takes one. onCreate sets the starting enablement from stored values, and
 * onPreferenceTreeClick repeats the same updates after each toggle, so both must use the same
 * keys. Which auto-upload entries appear depends on whether a currentUser is stored.
 */
package com.bravazo.photos2;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.photos2.operations.SmugMug;
import com.bravazo.photos2.storage.Account;

public class SettingsDownloadActivity extends AppCompatPreferenceActivity
{
	/**
	 * Account from the launching intent, passed on to the download settings, upload location and
	 * download location screens. It is null if the intent carries none.
	 */
	private Account 	m_account = null;

	
	@Override
	public void onStart() 
	{
		super.onStart();
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
	}

	@SuppressLint("NewApi")
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);
		
		Toolbar toolbar = (Toolbar)findViewById(R.id.actionbar);
		setSupportActionBar(toolbar);

		enableBackButton();

		m_account = (Account)getIntent().getSerializableExtra("account");

		addPreferencesFromResource(R.layout.settings_download);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// Download settings and download frequency can only be edited while synchronize is on;
		// synchronize defaults to true.
		Preference pref = getPreferenceScreen().getPreferenceManager().findPreference("downloadSettings");
		pref.setEnabled(prefs.getBoolean("synchronize", true));
		pref = getPreferenceScreen().getPreferenceManager().findPreference("downloadFrequency");
		pref.setEnabled(prefs.getBoolean("synchronize", true));

		// When Constants.AMAZON is true, these entries keep their declared enabled state.
		// Otherwise upload location and instant upload follow autoupload, and the Wi-Fi option
		// follows autouploadInstantly.
		if (!Constants.AMAZON) {
			pref = getPreferenceScreen().getPreferenceManager().findPreference("uploadLocation");
			pref.setEnabled(prefs.getBoolean("autoupload", false));
			pref = getPreferenceScreen().getPreferenceManager().findPreference("autouploadInstantly");
			pref.setEnabled(prefs.getBoolean("autoupload", false));
			pref = findPreference("instantuploadWIFI");
			pref.setEnabled(prefs.getBoolean("autouploadInstantly", false));
		}
		
		String user = prefs.getString("currentUser", null);

		// Only one set of upload entries remains. With no currentUser, the fakeAutoUpload
		// placeholder is dropped and the real auto-upload entries stay. With a user, those four
		// real entries are removed instead.
		if (user == null) {
			Preference cat = findPreference("downloadCategory");
			pref = findPreference("fakeAutoUpload");
			((PreferenceCategory)cat).removePreference(pref);
		} else {
			Preference cat = findPreference("downloadCategory");
			pref = findPreference("autoupload");
			((PreferenceCategory)cat).removePreference(pref);
			pref = findPreference("uploadLocation");
			((PreferenceCategory)cat).removePreference(pref);
			pref = findPreference("autouploadInstantly");
			((PreferenceCategory)cat).removePreference(pref);
			pref = findPreference("instantuploadWIFI");
			((PreferenceCategory)cat).removePreference(pref);
		}
	}

	@Override
	public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, Preference preference) 
	{
		if (preference.getKey().equals("downloadSettings")) {
			Intent intent = new Intent();
			intent.setClass(this, DownloadSettingsActivity.class);
			intent.putExtra("account", m_account);
		    startActivityForResult(intent, 205);			
		} else if (preference.getKey().equals("synchronize")) {
			// For toggles, the stored value read here is the state after the click, so the
			// dependent entries match the new setting.
			boolean current = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("synchronize", true);
			Preference pref = preferenceScreen.getPreferenceManager().findPreference("downloadSettings");
			pref.setEnabled(current);
			pref = preferenceScreen.getPreferenceManager().findPreference("downloadFrequency");
			pref.setEnabled(current);
		} else if (preference.getKey().equals("syncStats")) {
			Intent intent = new Intent();
			intent.setClass(this, SyncStatsActivity.class);
			startActivity(intent);
		} else if (preference.getKey().equals("forceSync")) {
			Intent intent = new Intent();
			intent.setClass(this, SyncStatsActivity.class);
			// Opens the same screen as syncStats, with a flag asking it to start a sync.
			intent.putExtra("startSync", true);
			startActivity(intent);
		} else if (preference.getKey().equals("uploadLocation")) {
			Intent intent = new Intent();
			intent.setClass(this, UploadLocationActivity.class);
			intent.putExtra("account", m_account);
			startActivity(intent);
			// Returning true here ends handling without calling the superclass.
			return true;
		} 		
		else if (preference.getKey().equals("autouploadvideos")) {
			boolean current = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("autouploadvideos", false);
			// The video warning is shown only when the option has just been turned on; turning it
			// off shows nothing.
			if (current) {
				AlertDialogWrapper.Builder ad = new AlertDialogWrapper.Builder(this);
				ad.setTitle(R.string.setting_autouploadvideo);
				ad.setMessage(R.string.videowarning);
				ad.setPositiveButton(R.string.dialog_ok, null);
		        ad.show();
			}
		} 
		else if (preference.getKey().equals("autouploadInstantly")) {
			// Each toggle of instant upload, on or off, starts SyncService. The Wi-Fi-only option
			// is then enabled to match the new value.
			Intent intent = new Intent();
			intent.setClass(this, SyncService.class);
			startService(intent);

			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			Preference pref = preferenceScreen.getPreferenceManager().findPreference("instantuploadWIFI");
			pref.setEnabled(prefs.getBoolean("autouploadInstantly", false));
		} 
		else if (preference.getKey().equals("autoupload")) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			boolean current = prefs.getBoolean("autoupload", false);
			// Turning auto upload on first asks which photos to include and enables nothing until
			// a button is chosen. Turning it off just disables the dependent entries.
			if (current) {
				AlertDialogWrapper.Builder alertDialog = new AlertDialogWrapper.Builder(this);
		        alertDialog.setTitle(R.string.areyousure);
		        alertDialog.setMessage(R.string.autouploadquestion);
		        alertDialog.setPositiveButton(R.string.onlynewphotos, new DialogInterface.OnClickListener()  {
		            public void onClick(DialogInterface dialog, int which) {
		            	SmugMug.log("Turned auto upload on, setting last upload time to: " + System.currentTimeMillis());
						SharedPreferences.Editor edit = prefs.edit();
						// Only new photos: the last upload time is set to the current time in
						// milliseconds.
						edit.putLong("autouploadtime", System.currentTimeMillis());
						SDKHelper.commit(edit);

						// Both buttons then take the same steps: enable the dependent entries,
						// compute a default upload location, start SyncService and open the upload
						// location screen.
						Preference pref = preferenceScreen.getPreferenceManager().findPreference("uploadLocation");
						pref.setEnabled(true);
						pref = preferenceScreen.getPreferenceManager().findPreference("autouploadInstantly");
						pref.setEnabled(true);
						
						UploadLocationActivity.calculateDefault(SettingsDownloadActivity.this);
												
						Intent intent = new Intent();
						intent.setClass(SettingsDownloadActivity.this, SyncService.class);
						startService(intent);


						intent = new Intent();
						intent.setClass(SettingsDownloadActivity.this, UploadLocationActivity.class);
						intent.putExtra("account", m_account);
						startActivity(intent);
		            }   
		        });
		        alertDialog.setNegativeButton(R.string.allphotos, new DialogInterface.OnClickListener()  { 
		            public void onClick(DialogInterface dialog, int which) {
		            	SmugMug.log("Turned auto upload on, setting last upload time to: 0");
						SharedPreferences.Editor edit = prefs.edit();
						// All photos: the last upload time is reset to 0 instead of now, which is
						// the only difference from the other button.
						edit.putLong("autouploadtime", 0);
						SDKHelper.commit(edit);
						
						Preference pref = preferenceScreen.getPreferenceManager().findPreference("uploadLocation");
						pref.setEnabled(true);
						pref = preferenceScreen.getPreferenceManager().findPreference("autouploadInstantly");
						pref.setEnabled(true);

						UploadLocationActivity.calculateDefault(SettingsDownloadActivity.this);
						

						Intent intent = new Intent();
						intent.setClass(SettingsDownloadActivity.this, SyncService.class);
						startService(intent);

						intent = new Intent();
						intent.setClass(SettingsDownloadActivity.this, UploadLocationActivity.class);
						intent.putExtra("account", m_account);
						startActivity(intent);
		            }
		        });
		        alertDialog.show();
			} else {
				Preference pref = preferenceScreen.getPreferenceManager().findPreference("uploadLocation");
				pref.setEnabled(false);
				pref = preferenceScreen.getPreferenceManager().findPreference("autouploadInstantly");
				pref.setEnabled(false);
			}
		} 
		else if (preference.getKey().equals("downloadFrequency")) 
		{
			displayDownloadFrequency();
		} 
		else if (preference.getKey().equals("syncLocation")) 
		{
			Intent intent = new Intent();
			intent.setClass(this, DownloadLocationActivity.class);
			intent.putExtra("account", m_account);
		    // Request code 87 tags the result of the download location screen, and 205 tags the
		    // result of the download settings screen.
		    startActivityForResult(intent, 87);			
		} 
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
	
	public void displayDownloadFrequency()
	{
		// The eight labels are indexed 0 to 7, and the chosen index is what gets stored. Indexes 0
		// to 3 are the Connect Power options and 4 to 7 the Always Powered ones, so reordering
		// them changes the meaning of saved values.
		CharSequence[] tags = new CharSequence[8];
		tags[0] = "Connect Power (daily)";
		tags[1] = "Connect Power (every 2 days)";
		tags[2] = "Connect Power (every 3 days)";
		tags[3] = "Connect Power (every week)";
		tags[4] = "Always Powered (daily)";
		tags[5] = "Always Powered (every 2 days)";
		tags[6] = "Always Powered (every 3 days)";
		tags[7] = "Always Powered (every week)";

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The stored choice is preselected, and 0 is used when it is unset.
		int selection= prefs.getInt("downloadFrequency", 0);

		new MaterialDialog.Builder(this)
				.title(R.string.whenstartautodownload)
				.items(tags)
				.itemsCallbackSingleChoice(selection, new MaterialDialog.ListCallbackSingleChoice()
				{
					@Override
					public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence cs)
				    {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("downloadFrequency", which);
						SDKHelper.commit(editor);
						// Only Always Powered choices reschedule the sync at once. For example,
						// "Always Powered (every 2 days)" is index 5, which passes the check,
						// while index 2 does not.
						if (which >= 4) {
							SyncService.schedule(SettingsDownloadActivity.this);
						}
						return true;
				    }
				}).show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        // Handle item selection
        switch (item.getItemId()) 
        {
        case android.R.id.home:
        	finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    } 
}
