/*
 * Builds the settings screen for offline sync (downloads) and auto upload, and keeps its rows in
 * step with the default shared preferences. onCreate loads the preference XML, enables or disables
 * rows from stored switch values, and removes rows that don't fit the signed-in state, the OS
 * version or build constants. onPreferenceTreeClick acts on each click by key: it opens other
 * activities, shows dialogs, starts SyncService, and reschedules SyncWorker for keys it doesn't
 * return early from. Turning auto upload on first goes through a dialog that stores
 * "autouploadtime", then a runtime permission check, and only then onAutoUploadPermission enables
 * the upload rows. The Account from the launching intent is the only state held in a field and is
 * passed on to the location activities.
 */
package com.bravazo.picfolio;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.sharedlibrary.Analytics;

		/**
		 * Implements the permission callback so that results of the requests made with codes 2 and
		 * 3 come back to onRequestPermissionsResult here.
		 */
		public class SettingsDownloadActivity extends AppCompatPreferenceActivity
		implements ActivityCompat.OnRequestPermissionsResultCallback
		{
			/**
			 * Read from the "account" intent extra in onCreate and passed unchanged to
			 * UploadLocationActivity and DownloadLocationActivity; null when the caller gave no
			 * such extra.
			 */
			private Account			m_account = null;
		
			@Override
			public void onCreate(Bundle savedInstanceState) 
			{
				super.onCreate(savedInstanceState);
				setContentView(R.layout.activity_settings);
				// With LIMIT_DOWNLOADS the download and status categories are removed at the end
				// of onCreate, so the title names uploads instead.
				if (Constants.LIMIT_DOWNLOADS) {
					setTitle(R.string.menu_uploads);
				} else {
					setTitle(R.string.settings_downloads);
				}
				View lview = findViewById(R.id.mainLayout);
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				// Padding uses the stored "calibrate" value (default 0) on every side, plus extra
				// top padding on TV; for example calibrate 10 with TV padding s gives top 10+s and
				// 10 elsewhere.
				int calibrate = preferences.getInt("calibrate", 0);
				int spadding = 0;
				if (SDKHelper.isTV(this)) {
					spadding = SDKHelper.scaleToDPI(this, 8);
				}
				lview.setPadding(calibrate, calibrate+spadding, calibrate, calibrate);
				Toolbar toolbar = findViewById(R.id.actionbar);
				setSupportActionBar(toolbar);
				enableBackButton();
				// Cast of the serializable extra; stays null if the extra is absent.
				m_account = (Account)getIntent().getSerializableExtra("account");
		
				addPreferencesFromResource(R.layout.settings_download);
				// These lookups only work after addPreferencesFromResource has run. Rows that
				// depend on "synchronize" follow its stored value, which defaults to true, so on a
				// fresh install they start enabled.
				getPreferenceScreen().getPreferenceManager().findPreference("downloadFrequency").setEnabled(preferences.getBoolean("synchronize", true));
				getPreferenceScreen().getPreferenceManager().findPreference("synchronizeVideos").setEnabled(preferences.getBoolean("synchronize", true));
				getPreferenceScreen().getPreferenceManager().findPreference("thumbnailsOnly").setEnabled(preferences.getBoolean("synchronize", true));
				// Outside AMAZON builds, upload rows follow "autoupload" (default false); the WIFI
				// row needs both "autoupload" and "autouploadInstantly" to be on.
				if (!Constants.AMAZON) {		
					getPreferenceScreen().getPreferenceManager().findPreference("uploadLocation").setEnabled(preferences.getBoolean("autoupload", false));
					getPreferenceScreen().getPreferenceManager().findPreference("autouploadInstantly").setEnabled(preferences.getBoolean("autoupload", false));
					Preference prefWIFI = findPreference("instantuploadWIFI");
					if (!preferences.getBoolean("autoupload", false)) {
						prefWIFI.setEnabled(false);
					} else {
						prefWIFI.setEnabled(preferences.getBoolean("autouploadInstantly", false));
					}
				}
				
				// With no "currentUser" the real auto upload rows stay and "fakeAutoUpload" goes;
				// with a user the four real rows are removed and only "fakeAutoUpload" remains in
				// the upload category.
				String currentUser = preferences.getString("currentUser", null);
				if (currentUser == null) {
					Preference category = findPreference("uploadCategory");
					Preference autouploadPreference = findPreference("fakeAutoUpload");
					((PreferenceCategory)category).removePreference(autouploadPreference);
				} else {
					Preference category = findPreference("uploadCategory");
					Preference autouploadPreference = findPreference("autoupload");
					((PreferenceCategory)category).removePreference(autouploadPreference);
					autouploadPreference = findPreference("uploadLocation");
					((PreferenceCategory)category).removePreference(autouploadPreference);
					autouploadPreference = findPreference("autouploadInstantly");
					((PreferenceCategory)category).removePreference(autouploadPreference);
					autouploadPreference = findPreference("instantuploadWIFI");
					((PreferenceCategory)category).removePreference(autouploadPreference);
				}
	
				// On Android N and later the frequency row is removed, which is why the
				// synchronize click handler null-checks its lookup of "downloadFrequency".
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					Preference downloadCat = findPreference("downloadCategory");
					Preference freqPref = getPreferenceScreen().getPreferenceManager().findPreference("downloadFrequency");
					((PreferenceCategory)downloadCat).removePreference(freqPref);
				}
				
				// "resizeUpload" is stored as a string; when it is missing or "0" the resize row
				// is removed from the upload category.
				if (Integer.valueOf(preferences.getString("resizeUpload", "0")) == 0) {
					Preference resizePicture = findPreference("uploadCategory");
					Preference autouploadPreference = findPreference("resizeUpload");
					((PreferenceCategory)resizePicture).removePreference(autouploadPreference);
				}
				
				// Removes the whole download and status categories from the screen, leaving only
				// upload settings.
				if (Constants.LIMIT_DOWNLOADS) {
					Preference downloadCat = findPreference("downloadCategory");
					getPreferenceScreen().removePreference(downloadCat);
					Preference statusCat = findPreference("statusCategory");
					getPreferenceScreen().removePreference(statusCat);
				}
			}
			
			/**
			 * Branches that return true skip both the SyncWorker rescheduling at the end and the
			 * superclass call; every other key, handled here or not, falls through to both.
			 */
			@Override
			public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
				
				if (preference.getKey().equals("synchronize")) {
					Analytics.logEvent("action_offline");
					Analytics.logTrialAction(this, "offline");
		
					// Reads the switch's new value back from shared preferences and applies it to
					// the rows that depend on it.
					boolean synchronize = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("synchronize", true);
					Preference freqPref = preferenceScreen.getPreferenceManager().findPreference("downloadFrequency");
					if (freqPref != null) {
						freqPref.setEnabled(synchronize);
					}
					preferenceScreen.getPreferenceManager().findPreference("synchronizeVideos").setEnabled(synchronize);
					preferenceScreen.getPreferenceManager().findPreference("thumbnailsOnly").setEnabled(synchronize);
					
					// When sync is switched off, SyncService is started with the "forceoff" extra;
					// any Throwable from startService is swallowed so the settings screen keeps
					// running.
					if (!synchronize) {
						try {
							Intent intent = new Intent();
							intent.setClass(this, SyncService.class);
							intent.putExtra("forceoff", true);
							startService(intent);
						} catch (Throwable e) {
						}
					}
				} else if (preference.getKey().equals("syncStats")) {
					Intent intent = new Intent();
					intent.setClass(this,  SyncStatsActivity.class);
					startActivity(intent);
					return true;
				} else if (preference.getKey().equals("forceSync")) {
					// Same activity as "syncStats", but the "startSync" extra asks it to start a
					// sync on arrival.
					Intent intent = new Intent();
					intent.setClass(this,  SyncStatsActivity.class);
					intent.putExtra("startSync", true);
					startActivity(intent);
					return true;
				} else if (preference.getKey().equals("uploadLocation")) {
					Intent intent = new Intent();
					intent.setClass(this,  UploadLocationActivity.class);
					intent.putExtra("account", m_account);
					startActivity(intent);
					return true;
				} else if (preference.getKey().equals("autouploadvideos")) {
					boolean auv = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("autouploadvideos", false);
					// The video warning is shown only when the switch has just been turned on;
					// turning it off shows nothing.
					if (auv) {
						MaterialDialog dialog = new MaterialDialog.Builder(this)
						.title(R.string.setting_autouploadvideo)
						.content(R.string.videowarning)
						.positiveText(R.string.dialog_ok)
						.positiveFocus(true)
						.build();
						dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
						dialog.show();
					}
				} else if (preference.getKey().equals("autouploadInstantly")) {
					// Starts SyncService, then lets the WIFI row follow the new value of
					// "autouploadInstantly".
					try {
						Intent intent = new Intent();
						intent.setClass(this, SyncService.class);
						startService(intent);
					} catch (Throwable e) {
					}
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					Preference prefWIFI = preferenceScreen.getPreferenceManager().findPreference("instantuploadWIFI");
					prefWIFI.setEnabled(preferences.getBoolean("autouploadInstantly", false));
				} else if (preference.getKey().equals("autoupload")) {
					Analytics.logEvent("action_autoupload");
					Analytics.logTrialAction(this, "autoupload");
		
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					boolean au = prefs.getBoolean("autoupload", false);
					// Switching on asks whether to upload only new photos (stores the current time
					// in "autouploadtime") or all photos (stores 0); both choices then call
					// onAutoUpload.
					if (au) {
						MaterialDialog dialog = new MaterialDialog.Builder(this)
						.title(R.string.areyousure)
						.content(R.string.autouploadquestion)
						.positiveText(R.string.onlynewphotos)
						.positiveFocus(true)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								Bravazo.log("Turned auto upload on, setting last upload time to: " + System.currentTimeMillis());
								SharedPreferences.Editor editor = prefs.edit();
								editor.putLong("autouploadtime", System.currentTimeMillis());
								SDKHelper.commit(editor);
								onAutoUpload();
							}
						})
						.negativeText(R.string.allphotos)
						.onNegative(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								Bravazo.log("Turned auto upload on, setting last upload time to: 0");
								SharedPreferences.Editor editor = prefs.edit();
								editor.putLong("autouploadtime", 0);
								SDKHelper.commit(editor);
								onAutoUpload();
							}
						})
						.build();
						dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
						dialog.show();
					} else {
						// Switching off disables the location and instant rows and starts
						// SyncService with "forceoff".
						preferenceScreen.getPreferenceManager().findPreference("uploadLocation").setEnabled(false);
						preferenceScreen.getPreferenceManager().findPreference("autouploadInstantly").setEnabled(false);
						try {
							Intent intent = new Intent();
							intent.setClass(this, SyncService.class);
							intent.putExtra("forceoff", true);
							startService(intent);
						} catch (Throwable e) {
						}
					}
				} else if (preference.getKey().equals("downloadFrequency")) {
					displayDownloadFrequency();
					return true;
				} else if (preference.getKey().equals("syncLocation")) {
					onDownloadLocation();
					return true;
				}
				// Reached by synchronize, autouploadvideos, autouploadInstantly, autoupload and
				// any key not listed above.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					SyncWorker.cancel(this);
					SyncWorker.schedule(this);
				}
				return super.onPreferenceTreeClick(preferenceScreen, preference);
		
			}
			
			/**
			 * Shows eight choices in a single-choice dialog: indexes 0–3 are "Connect Power" and
			 * 4–7 are "Always Powered". The stored int in "downloadFrequency" (default 0)
			 * preselects the current one.
			 */
			public void displayDownloadFrequency() {
				CharSequence[] choices = {"Connect Power (daily)", "Connect Power (every 2 days)", "Connect Power (every 3 days)", "Connect Power (every week)", "Always Powered (daily)", "Always Powered (every 2 days)", "Always Powered (every 3 days)", "Always Powered (every week)"};
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				int idx = prefs.getInt("downloadFrequency", 0);
				MaterialDialog dialog = new MaterialDialog.Builder(this)
				.title(R.string.whenstartautodownload)
				.items(choices)
				.itemsCallbackSingleChoice(idx, new MaterialDialog.ListCallbackSingleChoice() {
					@Override
					public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("downloadFrequency", which);
						SDKHelper.commit(editor); 
						// Only the "Always Powered" choices call SyncService.schedule; for example
						// "Always Powered (every 3 days)" is index 6 and schedules, while "Connect
						// Power (daily)" is index 0 and does not. The chosen index is stored in
						// both cases.
						if (which >= 4) {
							SyncService.schedule(SettingsDownloadActivity.this);
						}
						return true;
					}
				})
				.build();
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dialog.show();
			}
		
			public void onDownloadLocation() {
			    // WRITE_EXTERNAL_STORAGE is requested only on API 23 through 32 and only if not
			    // yet granted; request code 3 routes the answer to case 3 of
			    // onRequestPermissionsResult. Otherwise the location screen opens directly.
			    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this,
			            Manifest.permission.WRITE_EXTERNAL_STORAGE)
			                != PackageManager.PERMISSION_GRANTED) {
			        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
			    } else {
			        onDownloadLocationPermission();
			    }
			}
			
			public void onDownloadLocationPermission() {
				Intent intent = new Intent();
				intent.setClass(this,  DownloadLocationActivity.class);
				intent.putExtra("account", m_account);
				// Started with request code 87 so that its result comes back to this activity.
				startActivityForResult(intent, 87);
				return;
			}
			
			
		
			public void onAutoUpload() {
			    // Asks for permission only on API 23+ when READ_EXTERNAL_STORAGE is missing and,
			    // on API 33+, READ_MEDIA_IMAGES is missing too. For example, on API 34 with
			    // READ_MEDIA_IMAGES granted, it goes straight to onAutoUploadPermission.
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
			    		(ContextCompat.checkSelfPermission(this,
			            Manifest.permission.READ_EXTERNAL_STORAGE)
			                != PackageManager.PERMISSION_GRANTED
			    		&&
			    		(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || 
			    		ContextCompat.checkSelfPermission(this,
			                Manifest.permission.READ_MEDIA_IMAGES)
		                != PackageManager.PERMISSION_GRANTED))) 
			    {
		            // The permissions asked for depend on the version: below Q only
		            // READ_EXTERNAL_STORAGE, from Q to 32 that plus ACCESS_MEDIA_LOCATION, and
		            // from 33 the media image, video and location permissions. All use request
		            // code 2.
		            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
		            	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
		            } else {
				        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				        {
			            	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_MEDIA_LOCATION}, 2);
				        } else {
				        	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION}, 2);
				        }
		            }
			
			    } else {
			        onAutoUploadPermission();
					return;
			    }
			}
			
			@Override
			public void onRequestPermissionsResult(int requestCode,
			                                       String permissions[], int[] grantResults) {
			    switch (requestCode) {
			        case 2: {
			            // If request is cancelled, the result arrays are empty.
			            if (grantResults.length > 0
			                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
							onAutoUploadPermission();
			            } else {
							// A refusal or a cancelled request switches auto upload back off, so
							// the stored value does not claim a feature that lacks permission.
							SwitchPreference preference = (SwitchPreference)getPreferenceScreen().getPreferenceManager().findPreference("autoupload");
							preference.setChecked(false);
			            }
			            break;
			        }
			    
			        case 3: {
			            // If request is cancelled, the result arrays are empty.
			            if (grantResults.length > 0
			                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
							onDownloadLocationPermission();
			            }
			        }

			    }
			}
		
					
		
			/**
			 * Runs after permission is granted or already held: it enables the upload rows,
			 * computes the default upload location, starts SyncService and opens the upload
			 * location screen.
			 */
			public void onAutoUploadPermission() {
				
				getPreferenceScreen().getPreferenceManager().findPreference("uploadLocation").setEnabled(true);
				getPreferenceScreen().getPreferenceManager().findPreference("autouploadInstantly").setEnabled(true);
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				Preference prefWIFI = findPreference("instantuploadWIFI");
				prefWIFI.setEnabled(preferences.getBoolean("autouploadInstantly", false));
				
				UploadLocationActivity.calculateDefault(this);
				try {
					Intent intent = new Intent();
					intent.setClass(SettingsDownloadActivity.this, SyncService.class);
					startService(intent);
				} catch (Throwable e) {
				}

				Intent intent = new Intent();
				intent.setClass(SettingsDownloadActivity.this,  UploadLocationActivity.class);
				intent.putExtra("account", m_account);
				startActivity(intent);

				// Reschedules SyncWorker here because this is reached from dialog or permission
				// callbacks after onPreferenceTreeClick has already returned and done its own
				// rescheduling.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					SyncWorker.cancel(SettingsDownloadActivity.this);
					SyncWorker.schedule(SettingsDownloadActivity.this);
				}
		
				return;
		
			}
			
		
			@Override
			public boolean onOptionsItemSelected(MenuItem item) {
					switch (item.getItemId()) {
					// Home is the toolbar back arrow turned on by enableBackButton in onCreate; it
					// just closes this screen.
					case android.R.id.home:
						finish();
						return true;
					default:
						return super.onOptionsItemSelected(item);
					}
				}
				
			@Override
			protected void onPause() {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				// With the app lock preference on, the last-active time is recorded on pause; both
				// null checks are there because the manager or its app lock may not exist yet.
				if (preferences.getBoolean("lock", false)) {
					LockManager instance = LockManager.getInstance();
					if (instance != null && instance.getAppLock() != null) {
						instance.getAppLock().setLastActiveMillis();
					}
				}
				super.onPause();
			}
		
			@Override
			protected void onResume() {
				final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				View lview = findViewById(R.id.mainLayout);
				if (lview != null) {
					// Re-applies the padding set in onCreate, adding a 4 dp base on left, right
					// and bottom; with calibrate 10 and base L, those sides get L+10 and the top
					// stays 10 plus any TV padding.
					int lpadding = SDKHelper.scaleToDPI(this, 4);
					int calibrate = preferences.getInt("calibrate", 0);
					int spadding = 0;
					if (SDKHelper.isTV(this)) {
						spadding = SDKHelper.scaleToDPI(this, 8);
					}
					lview.setPadding(lpadding+calibrate, calibrate+spadding, lpadding+calibrate, lpadding+calibrate);
				}
				super.onResume();
			}
		
		}
