/*
 * Builds the display settings screen from the settings_display resource, then prunes preferences
 * according to whether the device is a TV, the API level, stored flags and purchase state. Clicks
 * are routed through onPreferenceTreeClick, which opens other activities, shows choice or password
 * dialogs, or writes default SharedPreferences keys such as "lock", "overlay", "readonly" and
 * "readonlyPassword". The app-lock flow spans three methods: the pin click starts the lock screen
 * with request code 1, onActivityResult turns the lock on, and onPause stamps the last active time
 * while the lock is on. updateOldestYear runs from onCreate, onResume and the year picker so that
 * the oldest-year summary always follows the stored session value.
 */
package com.bravazo.picfolio;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SettingsDisplayActivity extends AppCompatPreferenceActivity  {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settings);
        setTitle(R.string.settings_general);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());        

		Toolbar toolbar = findViewById(R.id.actionbar);
		setSupportActionBar(toolbar);
		enableBackButton();
	    
	    addPreferencesFromResource(R.layout.settings_display);
	    
	    // TV builds drop touch-oriented options such as forced landscape, brightness,
	    // swipe-to-refresh, fast scroll and overlay; other devices drop the TV-only calibration,
	    // scroll-to-top and rotate entries.
	    if (SDKHelper.isTV(this)) {
		    PreferenceScreen prefScreen = getPreferenceScreen();
		    Preference catPhotos = findPreference("photosCategory");
		    Preference forceLandscape = prefScreen.getPreferenceManager().findPreference("forceLandscape");
		    PreferenceCategory photosCategory = (PreferenceCategory)catPhotos;
		    photosCategory.removePreference(forceLandscape);
		    photosCategory.removePreference(prefScreen.getPreferenceManager().findPreference("maxBrightness"));
            Preference catGeneral = findPreference("generalCategory");
            Preference swipeToRefresh = prefScreen.getPreferenceManager().findPreference("swipeToRefresh");
            PreferenceCategory generalCategory = (PreferenceCategory)catGeneral;
            generalCategory.removePreference(swipeToRefresh);
            generalCategory.removePreference(prefScreen.getPreferenceManager().findPreference("enable_fastscroll"));
            generalCategory.removePreference(prefScreen.getPreferenceManager().findPreference("overlay"));
	    }
	    else {
		    PreferenceScreen prefScreen = getPreferenceScreen();
		    Preference catGeneral = findPreference("generalCategory");
		    Preference calibrate = prefScreen.getPreferenceManager().findPreference("calibration");
		    PreferenceCategory generalCategory = (PreferenceCategory)catGeneral;
		    generalCategory.removePreference(calibrate);
		    generalCategory.removePreference(prefScreen.getPreferenceManager().findPreference("scrollToTop"));
		    Preference catPhotos = findPreference("photosCategory");
		    Preference rotateTv = prefScreen.getPreferenceManager().findPreference("rotatetv");
		    ((PreferenceCategory)catPhotos).removePreference(rotateTv);
	    }
		// With the newer animation settings enabled, the older swipeAnimation entry is hidden so
		// the two don't both appear.
		if (prefs.getBoolean("new_animation_settings", false)) {
			Preference catPhotos = findPreference("photosCategory");
			Preference animation = getPreferenceScreen().getPreferenceManager().findPreference("swipeAnimation");
			((PreferenceCategory)catPhotos).removePreference(animation);
		}
	    
	    // Below API level 29, where SDKHelper.isLightTheme is always false, the whole theme
	    // category is hidden. Otherwise theme changes take effect immediately and "theme_photos"
	    // is hidden.
	    if (Build.VERSION.SDK_INT < 29) {
	    	Preference catTheme = findPreference("themeCategory");
	    	getPreferenceScreen().removePreference(catTheme);
		}
	    else {
			Preference catTheme = findPreference("themeCategory");
	    	ListPreference prefTheme = (ListPreference)getPreferenceScreen().getPreferenceManager().findPreference("theme");
			// The listener writes the theme itself before returning true, so assignTheme already
			// sees the new value and the theme changes while the screen is open.
			prefTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pref, Object newValue) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("theme", newValue.toString());
					editor.apply();
					SelectAlbumActivity.assignTheme(SettingsDisplayActivity.this);
					return true;
				}
			});
	    	Preference themePhotos = findPreference("theme_photos");
	    	((PreferenceCategory)catTheme).removePreference(themePhotos);
	    }

	    Preference catGeneral = findPreference("generalCategory");
	    // The pin switch is seeded from "lock" rather than from its own key, so it matches the
	    // state that onActivityResult and the pin click actually maintain.
	    SwitchPreference pin = (SwitchPreference)getPreferenceScreen().getPreferenceManager().findPreference("pin");
	    pin.setChecked(prefs.getBoolean("lock", false));
		// pauseVideos is removed whenever the layout defines it; the null check covers layouts
		// without it.
		Preference pauseVideos = getPreferenceScreen().getPreferenceManager().findPreference("pauseVideos");
		if (pauseVideos != null) {
			PreferenceCategory generalCategory = (PreferenceCategory)catGeneral;
			generalCategory.removePreference(pauseVideos);
		}
		// Without local photos there are no on-device files, so the dot-file option has no use;
		// the later check hides the VLC entry for the same reason.
		if (!prefs.getBoolean("enable_local_photos", false)) {
			Preference dotFiles = getPreferenceScreen().getPreferenceManager().findPreference("show_dot_files");
			if (dotFiles != null) {
				PreferenceCategory generalCategory = (PreferenceCategory)catGeneral;
				generalCategory.removePreference(dotFiles);
			}
		}
		updateOldestYear();
		// For users with neither business tier, when the remote flag allows it, the rotate entry
		// is relabelled and its summary gets the "business required" note appended. On non-TV
		// devices rotatetv was already removed above, which is why the null check is needed.
		if (!IAP.isBusiness(this) && !IAP.isLimitedBusiness(this) && RemoteConfig.bool("iap_show_business")) {
			Preference catPhotos = findPreference("photosCategory");
			Preference rotateTv = findPreference("rotatetv");
			if (rotateTv != null) {
				rotateTv.setTitle(getResources().getString(com.bravazo.photos2.R.string.settings_business_rotate_screen));
				rotateTv.setSummary(rotateTv.getSummary() + " " + getResources().getString(com.bravazo.photos2.R.string.setting_business_required));
			}
		}
		if (!prefs.getBoolean("enable_local_photos", false)) {
			Preference catVideo = findPreference("videosCategory");
			Preference vlc = getPreferenceScreen().getPreferenceManager().findPreference("vlc");
			((PreferenceCategory)catVideo).removePreference(vlc);
		}
		// The network tab option is removed from the root screen in every case.
		Preference showNetworkTab = getPreferenceScreen().getPreferenceManager().findPreference("show_network_tab");
		getPreferenceScreen().removePreference(showNetworkTab);
	}
	
	/**
	 * Either removes the options that don't apply to picker accounts or refreshes the oldest-year
	 * summary. Called again after each change so that the summary shows the clamped value.
	 */
	public void updateOldestYear() {
		Preference oldestYear = getPreferenceScreen().getPreferenceManager().findPreference("oldestYear");
		// Picker mode applies either globally or to an account migrated to the picker. The Bravazo
		// instance and account are null-checked because either may not exist yet.
		if (Constants.isPicker() || (Bravazo.INSTANCE != null && Bravazo.INSTANCE.getAccount() != null && Bravazo.INSTANCE.getAccount().isMigratedToPicker())) {
			if (oldestYear != null) {
				PreferenceCategory category = (PreferenceCategory) findPreference("generalCategory");
				category.removePreference(oldestYear);
			}
			Preference swipeToRefresh = getPreferenceScreen().getPreferenceManager().findPreference("swipeToRefresh");
			if (swipeToRefresh != null) {
				PreferenceCategory category = (PreferenceCategory) findPreference("generalCategory");
				category.removePreference(swipeToRefresh);
			}
		}
		else {
			Calendar now = Calendar.getInstance(Locale.US);
			int currentYear = now.get(Calendar.YEAR);
			long oldestYearValue = SDKHelper.getSessionLong(this, "oldest_year");
			// A stored year older than the allowed window shows the remote default instead. For
			// example, with current year Y, a limit of 5 and a stored value of Y-7, Y-7 < Y-5, so
			// the summary shows RemoteConfig "oldest_year".
			oldestYear.setSummary(String.valueOf(oldestYearValue < currentYear - RemoteConfig.number("oldest_year_limit") ? RemoteConfig.number("oldest_year") : oldestYearValue));
		}
	}
	@SuppressWarnings("deprecation")
	public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
		if (preference.getKey().equals("calibration")) {
			CalibrateActivity.startActivity(this);
			return true;
		}
		else if (preference.getKey().equals("pin")) {
			// Switch state has already toggled, but "lock" holds the previous state: when it is
			// off, the lock screen is started with type 0 and request code 1; when it is on, the
			// lock is cleared and its configuration removed.
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

			if (!prefs.getBoolean("lock", false)) {
				Intent intent = new Intent(this, SnapAppLockActivity.class);
				intent.putExtra("type", 0);
				startActivityForResult(intent, 1);
			} else {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("lock", false);
				editor.apply();
				LockManager.getInstance().getAppLock().disableAndRemoveConfiguration();
			}
		}
		else if (preference.getKey().equals("startingFolder")) {
			Intent intent = new Intent ();
			intent.setClass(this, AlbumSelector.class);
			intent.putExtra("action", AlbumSelector.ACTION_SET_STARTING_FOLDER);
			startActivity(intent);
			return true;
		}
		else if (preference.getKey().equals("vlc")) {
			Intent intent = new Intent ();
			intent.setClass(this, SettingsVLCActivity.class);
			startActivity(intent);
			return true;
		}
		if (preference.getKey().equals("reversePhotoSort")) {
			// Drops the cached image list after the sort direction flips, so that a cached listing
			// isn't shown in the old order.
			Bravazo bravazo = Bravazo.getInstance(this, null);
			if (bravazo != null) {
				bravazo.clearImageListCache();
			}
		}
		
		if (preference.getKey().equals("overlay")) {
			
			CharSequence[] hints = new CharSequence[] {
					getResources().getString(R.string.autohide),
					getResources().getString(R.string.taptotoggle),
					getResources().getString(R.string.Off)
			};
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());        
			
			// The stored index selects among the three hints in order: 0 auto-hide, 1 tap to
			// toggle, 2 off. The chosen index is written back as-is.
			int overlay = prefs.getInt("overlay", 0);
			
			MaterialDialog dialog = new MaterialDialog.Builder(this)
			.title(R.string.overlay)
			.items(hints)
            .itemsCallbackSingleChoice(overlay, new MaterialDialog.ListCallbackSingleChoice() {
				@Override
				public boolean onSelection(MaterialDialog dialog, View view, int which,
						CharSequence text) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("overlay", which);
					SDKHelper.commit(editor);
					return true;
				}
			})
			.build();
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			dialog.show();
		}
		else if (preference.getKey().equals("oldestYear")) {
			Calendar now = Calendar.getInstance(Locale.US);
			int currentYear = now.get(Calendar.YEAR);
			List<String> listing = new ArrayList<>();
			// The picker lists years from the current one down to one above lastChoice. With
			// current year Y and a limit of 3, the list holds Y, Y-1 and Y-2.
			long lastChoice = currentYear - RemoteConfig.number("oldest_year_limit");
			for (int year = currentYear; year > lastChoice; year--)
				listing.add(String.valueOf(year));
			// A stored year below lastChoice is not in the list, so the remote default is
			// preselected instead. This uses the same threshold as updateOldestYear.
			long valueLong = SDKHelper.getSessionLong(this, "oldest_year");
			if (valueLong < lastChoice)
				valueLong = RemoteConfig.number("oldest_year");
			String prevValue = String.valueOf(valueLong);
			SharedConstants.intPickerDialog(this, getResources().getString(com.bravazo.photos2.R.string.recents_oldest_year), listing, prevValue,  new MaterialDialog.ListCallbackSingleChoice() {
				
				@Override
				public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
					// Items are plain year strings, so parsing the chosen text gives the year to
					// store.
					long value = Long.parseLong(text.toString());
					SDKHelper.setSessionLong(SettingsDisplayActivity.this, "oldest_year", value);
					updateOldestYear();
					return true;
				}
			});
		}
		else if (preference.getKey().equals("parseFilename")) {
			SharedConstants.okDialog(this, getResources().getString(com.bravazo.photos2.R.string.setting_parse_filename), getResources().getString(com.bravazo.photos2.R.string.reload_open_folder));
		}
		else if (preference.getKey().equals("decoder_fallback")) {
			// Releases the current player only when the pool holds at least one, then rebuilds the
			// pool so that new players use the changed decoder setting.
			if (ExoUtils.getSExoPlayers().size() > 0)
				ExoUtils.currentExoPlayer().release();
			ExoUtils.reinitPool(this);
			return true;
		}

		if (preference.getKey().equals("readonly")) {
			Analytics.logEvent("action_readonly");
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

			// The switch has already written its toggled value, so true here means read-only was
			// just turned on. The old password is removed first, and a new one is stored only if
			// the user enters a non-empty one.
			if (prefs.getBoolean("readonly", false)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("readonlyPassword");
				editor.apply();
				LayoutInflater li = getLayoutInflater();
				View v = li.inflate(R.layout.readonly, null);
				TextView tv = (TextView) v.findViewById(R.id.password_label);
				tv.setText(com.bravazo.photos2.R.string.readonly_establish);
				final EditText pwText = (EditText) v.findViewById(R.id.password);

				new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
						.customView(v, false)
						.positiveText(R.string.dialog_ok)
						.negativeText(R.string.dialog_cancel)
						.showListener(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(DialogInterface dialog) {
								pwText.requestFocus();
							}
						})
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								if (pwText.getText().length() > 0) {
									SharedPreferences.Editor editor = prefs.edit();
									editor.putString("readonlyPassword", pwText.getText().toString());
									editor.apply();
								}
                            }
                        })
				.show();
			} else {
				// Turning read-only off without a stored password needs no check and is left to
				// the default handling.
				final String current = prefs.getString("readonlyPassword", null);
				if (current == null || current.equals(""))
					return super.onPreferenceTreeClick(screen, preference);

				LayoutInflater li = getLayoutInflater();
				View v = li.inflate(R.layout.readonly, null);
				TextView tv = (TextView) v.findViewById(R.id.password_label);
				tv.setText(com.bravazo.photos2.R.string.readonly_enter);
				final EditText pwText = (EditText) v.findViewById(R.id.password);
				// autoDismiss is off so that a wrong password keeps the dialog open. The positive
				// button dismisses only on a match, and cancel dismisses directly.
				new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
						.customView(v, false)
						.positiveText(R.string.dialog_ok)
						.negativeText(R.string.dialog_cancel)
						.autoDismiss(false)
						.showListener(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(DialogInterface dialog) {
								pwText.requestFocus();
							}
						})
						.dismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// The dismiss listener is the single place where the result is
								// decided: any dismissal without the matching password, including
								// cancel, writes readonly back to true and re-checks the switch.
								boolean readonly = true;
								if (current.equals(pwText.getText().toString())) {
									readonly = false;
								}
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("readonly", readonly);
								editor.apply();
								((SwitchPreference) preference).setChecked(readonly);
							}
						})
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								dialog.dismiss();
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								EditText tv = (EditText) dialog.findViewById(R.id.password);
								if (current.equals(tv.getText().toString())) {
									dialog.dismiss();
								}
								else {
									Bravazo.log("Passwords did not match");
								}
                            }
                        })
                        .show();
				return true;
			}
		}
		return super.onPreferenceTreeClick(screen, preference);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar's home (back) button simply closes the screen.
			case android.R.id.home:
				finish();
			
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
        	// Request code 1 comes from the pin click. The lock is enabled and "lock" is set to
        	// true whatever the result code, and the pin switch reads that value on the next
        	// create.
        	case 1:
                Application.enableLock(getBaseContext());
        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("lock", true);
                editor.apply();
            	break;
    	}
	}  
	@Override
	protected void onPause() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// With the lock on, the last active time is recorded on leaving, which the lock library
		// compares against on return. The manager and lock are null-checked before use.
		if (prefs.getBoolean("lock", false)) {
			LockManager<?> lockManager = LockManager.getInstance();
			if (lockManager != null && lockManager.getAppLock() != null) {
				lockManager.getAppLock().setLastActiveMillis();
			}
		}
		super.onPause();   
	}

	@Override
	protected void onResume() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		View v = findViewById(R.id.mainLayout);
		if (v != null) {
			// Each side gets a 4dp base padding plus the stored calibration offset, and the top
			// uses 8dp on TV and 0 otherwise. For example, if scaleToDPI returns 8 and calibrate
			// is 10, left, right and bottom become 18.
			int padding = SDKHelper.scaleToDPI(this, 4);
			int calibrate = prefs.getInt("calibrate", 0);
			int top = (SDKHelper.isTV(this)) ? SDKHelper.scaleToDPI(this, 8) : 0;
			v.setPadding(padding + calibrate, top + calibrate, padding + calibrate, padding + calibrate);
		}
		// Refreshed here as well so the oldest-year options pick up a picker migration or a year
		// changed elsewhere.
		updateOldestYear();
    	super.onResume();  
	}
	

}
