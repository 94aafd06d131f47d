/*
 * Builds the slideshow settings screen from an XML preference resource, then removes or relabels
 * preferences according to stored flags, API level, device kind and purchase state. Clicks are
 * routed through onPreferenceTreeClick, which opens sub-screens, blocks paid switches behind a
 * purchase prompt, shows time pickers for sleep hours and asks for overlay permission when boot
 * start is on for API 29+. All methods share the default SharedPreferences, and recalculateSleep
 * and recalculateAutoStart re-sync the visible switches and summaries with the stored values after
 * each change. The options menu can also launch a test slideshow in GalleryActivity.
 */
package com.bravazo.picfolio;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.takisoft.datetimepicker.TimePickerDialog;
import com.takisoft.datetimepicker.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Settings screen whose preference values live in the default SharedPreferences; widgets on screen
 * are adjusted to match those stored values.
 */
public class SettingsSlideshowActivity extends AppCompatPreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle(R.string.settings_slideshow);

		View mainLayout = findViewById(R.id.mainLayout);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The stored calibrate value pads all four sides equally; on TV the top gets an extra 8 dp
		// so the toolbar clears the screen edge.
		int calibrate = preferences.getInt("calibrate", 0);
		mainLayout.setPadding(calibrate, SDKHelper.isTV(this) ? calibrate + SDKHelper.scaleToDPI(this, 8) : calibrate, calibrate, calibrate);

		Toolbar toolbar = findViewById(R.id.actionbar);
		setSupportActionBar(toolbar);
		enableBackButton();

		// Without overlay permission on API 29+, the boot-start flag is cleared before the
		// preferences are inflated, so the switch shows as off instead of claiming a start that
		// cannot happen.
		if (Build.VERSION.SDK_INT >= 29) {
			if (!Settings.canDrawOverlays(this)) {
				SharedPreferences.Editor edit = preferences.edit();
				edit.putBoolean("startOnBootNew", false);
				edit.apply();
			}
		}
		// Every findPreference lookup below depends on the hierarchy inflated here, so this call
		// must stay ahead of them.
		addPreferencesFromResource(R.layout.settings_slideshow);
		// Muting only applies when videos are in the slideshow, so the mute switch follows the
		// stored slideshowVideos value; the click handler repeats this on each toggle.
		if (preferences.getBoolean("slideshowVideos", false))
			getPreferenceScreen().getPreferenceManager().findPreference("slideshowMuteVideos").setEnabled(true);
		else
			getPreferenceScreen().getPreferenceManager().findPreference("slideshowMuteVideos").setEnabled(false);

		// Only one refresh option is kept: with newAutoUpdate the manual slideshowRefresh entry is
		// dropped and the automatic one may get a business note appended, otherwise the automatic
		// one is dropped.
		if (preferences.getBoolean("newAutoUpdate", false)) {
			Preference cat = this.findPreference("contentCategory");
			Preference refresh = this.findPreference("slideshowRefresh");
			((PreferenceCategory)cat).removePreference(refresh);
			if (!IAP.isBusiness(this) && RemoteConfig.bool("iap_show_business")) {
				refresh = this.findPreference("slideshowAutoRefresh");
				if (refresh != null) {
					String summary = refresh.getSummary() + " " + getResources().getString(com.bravazo.photos2.R.string.business_auto_update);
					refresh.setSummary(summary);
				}
			}
		}
		else {
			Preference cat = this.findPreference("contentCategory");
			Preference refresh = this.findPreference("slideshowAutoRefresh");
			((PreferenceCategory)cat).removePreference(refresh);
		}

		// Picks which boot-start switch survives: on API 29+ Amazon devices keep startOnBoot with
		// an Amazon summary and lose startOnBootNew, other API 29+ devices keep only
		// startOnBootNew, and older devices keep only startOnBoot.
		if (Build.VERSION.SDK_INT >= 29) {
			if (Constants.AMAZON_DEVICE) {
				Preference cat = this.findPreference("startCategory");
				Preference auto = this.findPreference("startOnBoot");
				auto.setSummary(com.bravazo.photos2.R.string.auto_start_amazon);
				Preference factory = this.findPreference("startOnBootNew");
				((PreferenceCategory)cat).removePreference(factory);
			}
			else {
				Preference cat = this.findPreference("startCategory");
				Preference auto = this.findPreference("startOnBoot");
				((PreferenceCategory)cat).removePreference(auto);
			}
		}
		else {
			Preference cat = this.findPreference("startCategory");
			Preference factory = this.findPreference("startOnBootNew");
			((PreferenceCategory)cat).removePreference(factory);
		}

		// On TV the tap-to-stop option is removed and the start preference gets a TV-specific
		// summary.
		if (SDKHelper.isTV(this)) {
			Preference cat = this.findPreference("startCategory");
			Preference tapToStop = this.findPreference("tapToStop");
			((PreferenceCategory)cat).removePreference(tapToStop);

			Preference start = this.findPreference("slideshowStart");
			if (start != null) {
				start.setSummary(com.bravazo.photos2.R.string.auto_start_slideshow_tv);
			}
		}
		// Sets the enabled state and time summaries of the sleep window entries from the stored
		// values.
		recalculateSleep();

		// The repeat-videos switch is shown only while its stored value is true; after it is
		// turned off it disappears the next time this screen opens.
		if (!preferences.getBoolean("slideshowRepeatVideos", false)) {
			Preference cat = this.findPreference("slideshowCategory");
			Preference repeat = this.findPreference("slideshowRepeatVideos");
			((PreferenceCategory)cat).removePreference(repeat);
		}

		// For users without either business tier, when remote config shows business offers, the
		// boot-start and sleep entries are retitled and marked as needing business.
		if (!IAP.isBusiness(this) && !IAP.isLimitedBusiness(this) && RemoteConfig.bool("iap_show_business")) {
			Preference cat = this.findPreference("startCategory");
			Preference auto = this.findPreference("startOnBootNew");
			if (auto != null) {
				auto.setTitle(getResources().getString(com.bravazo.photos2.R.string.settings_business_auto_start));
				String summary = auto.getSummary() + " " + getResources().getString(com.bravazo.photos2.R.string.setting_business_required);
				auto.setSummary(summary);
			}
			Preference sleep = this.findPreference("sleep");
			if (sleep != null) {
				sleep.setTitle(getResources().getString(com.bravazo.photos2.R.string.settings_business_sleep));
				String summary = sleep.getSummary() + " " + getResources().getString(com.bravazo.photos2.R.string.setting_business_required);
				sleep.setSummary(summary);
			}
		}

		// The warning banner is shown only on Amazon TV devices with API 23 through 29.
		if (SDKHelper.isTV(this) && Constants.AMAZON_DEVICE && Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 30) {
			TextView warningText = findViewById(R.id.warning_layout_text);
			warningText.setText(com.bravazo.photos2.R.string.still_watching_warning);

			View warningLayout = findViewById(R.id.warning_layout);
			warningLayout.setVisibility(View.VISIBLE);
		}

		// With local photos enabled the combine-sources switch names the cloud tab in its summary;
		// otherwise the switch is removed because there is only one source.
		if (preferences.getBoolean("enable_local_photos", false)) {
			SwitchPreference combineSources = (SwitchPreference)this.findPreference("slideshowCombineSources");
			combineSources.setSummary(getResources().getString(com.bravazo.photos2.R.string.combine_slideshow_summary, getResources().getString(com.bravazo.photos2.R.string.tab_googlephotos)));
		}
		else {
			Preference cat = this.findPreference("contentCategory");
			Preference combineSources = this.findPreference("slideshowCombineSources");
			((PreferenceCategory)cat).removePreference(combineSources);
		}
		// In picker mode the auto-refresh entry is removed; it may already be gone through the
		// newAutoUpdate branch, hence the null check.
		if (Constants.isPicker() || (Bravazo.INSTANCE != null && Bravazo.INSTANCE.getAccount() != null && Bravazo.INSTANCE.getAccount().isMigratedToPicker())) {
			Preference auto = this.getPreferenceScreen().getPreferenceManager().findPreference("slideshowAutoRefresh");
			if (auto != null) {
				Preference cat = this.findPreference("contentCategory");
				((PreferenceCategory) cat).removePreference(auto);
			}
		}
	}

	/**
	 * Runs after a switch has stored its new value, so each branch reads SharedPreferences as the
	 * new state. Branches that return true consume the click; the rest fall through to the
	 * superclass.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if ("slideshowAlbums".equals(preference.getKey())) {
			Intent intent = new Intent(this, SlideshowAlbumsActivity.class);

			startActivity(intent);
		} else if ("slideshowAlbumTitle".equals(preference.getKey())) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor edit = preferences.edit();
			// Turning album titles on also turns captions on in storage; turning it off leaves
			// captions unchanged.
			if (preferences.getBoolean("slideshowAlbumTitle", false)) {
				edit.putBoolean("slideshowCaptions", true);
				edit.apply();
			}
			return true;
		} else if ("slideshowDisplay".equals(preference.getKey())) {
			Intent intent = new Intent();
			intent.setClass(this, SettingsSlideshowDisplayActivity.class);
			intent.putExtra("gallery", getIntent().getBooleanExtra("gallery", false));
			startActivity(intent);
			return true;
		} else if ("slideshowmusic".equals(preference.getKey())) {
			Intent intent = new Intent();
			intent.setClass(this, SettingsMusicActivity.class);
			startActivity(intent);
			return true;
		} else if ("slideshowVideos".equals(preference.getKey())) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			if (preferences.getBoolean("slideshowVideos", false))
				getPreferenceScreen().getPreferenceManager().findPreference("slideshowMuteVideos").setEnabled(true);
			else
				getPreferenceScreen().getPreferenceManager().findPreference("slideshowMuteVideos").setEnabled(false);
		} else if ("sleep".equals(preference.getKey())) {
			// Only turning sleep on is checked. Users who already hold some purchase (lifetime,
			// subscription, or paid without limited_business) see the prompt with the extra true
			// argument; others see the plain prompt only if not entitled. Either rejection sets
			// the switch back off and returns false, skipping recalculateSleep.
			if (((SwitchPreference)preference).isChecked()) {

				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				if (!IAP.isBusiness(this) && !IAP.isTrial(this) && !IAP.isLimitedBusiness(this) && RemoteConfig.bool("iap_show_business")) {
					if (IAP.isLifetime(this) || IAP.isSubscription(this) || (!IAP.isFree() && !preferences.getBoolean("limited_business", false))) {
						IAP.show(SettingsSlideshowActivity.this, true);
						SwitchPreference auto = (SwitchPreference)getPreferenceScreen().getPreferenceManager().findPreference("sleep");
						auto.setChecked(false);
						return false;
					}
					else {
						if (!IAP.isEntitled(this)) {
							IAP.show(SettingsSlideshowActivity.this);
							SwitchPreference auto = (SwitchPreference)getPreferenceScreen().getPreferenceManager().findPreference("sleep");
							auto.setChecked(false);
							return false;
						}
					}
				}
			}
			recalculateSleep();
		} else if ("sleepStart".equals(preference.getKey())) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

			// Defaults of 0:00 for start and 7:00 for end must match those in recalculateSleep, or
			// the picker and the summary would disagree for unset values.
			int hour = prefs.getInt("sleepStartHour", 0);
			int min = prefs.getInt("sleepStartMinute", 0);

			TimePickerDialog dpd = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					SharedPreferences.Editor edit = prefs.edit();
					edit.putInt("sleepStartHour", hourOfDay);
					edit.putInt("sleepStartMinute", minute);
					edit.apply();
					recalculateSleep();
				}
			}, hour, min, DateFormat.is24HourFormat(this));
			// Focus backgrounds are set before showing, while the OK button is looked up after
			// show because the dialog creates its buttons when shown; earlier, getButton would
			// give null and the focus link would be skipped.
			fixTimePickerDialog(dpd);
			dpd.show();
			fixTimePickerDialog2(dpd);
		} else if ("sleepEnd".equals(preference.getKey())) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

			int hour = prefs.getInt("sleepEndHour", 7);
			int min = prefs.getInt("sleepEndMinute", 0);

			// Same flow as sleepStart, writing the end hour and minute and refreshing the
			// summaries.
			TimePickerDialog dpd = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					SharedPreferences.Editor edit = prefs.edit();
					edit.putInt("sleepEndHour", hourOfDay);
					edit.putInt("sleepEndMinute", minute);
					edit.apply();
					recalculateSleep();
				}
			}, hour, min, DateFormat.is24HourFormat(this));
			fixTimePickerDialog(dpd);
			dpd.show();
			fixTimePickerDialog2(dpd);
		} else if ("startOnBootNew".equals(preference.getKey())) {
			// Same purchase check as the sleep branch, applied to the boot-start switch.
			if (((SwitchPreference) preference).isChecked()) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				if (!IAP.isBusiness(this) && !IAP.isTrial(this) && !IAP.isLimitedBusiness(this) && RemoteConfig.bool("iap_show_business")) {
					if (IAP.isLifetime(this) || IAP.isSubscription(this) || (!IAP.isFree() && !preferences.getBoolean("limited_business", false))) {
						IAP.show(SettingsSlideshowActivity.this, true);
						SwitchPreference auto = (SwitchPreference) getPreferenceScreen().getPreferenceManager().findPreference("startOnBootNew");
						auto.setChecked(false);
						return false;
					} else {
						if (!IAP.isEntitled(this)) {
							IAP.show(SettingsSlideshowActivity.this);
							SwitchPreference auto = (SwitchPreference) getPreferenceScreen().getPreferenceManager().findPreference("startOnBootNew");
							auto.setChecked(false);
							return false;
						}
					}
				}
			}
			// Once boot start is on for API 29+, overlay permission is still required; the dialog
			// either opens the system overlay settings for this package or, on cancel, lets
			// recalculateAutoStart switch the option back off.
			if (Build.VERSION.SDK_INT >= 29) {
				if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("startOnBootNew", false)) {
					if (!Settings.canDrawOverlays(this)) {
						MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
								.title(R.string.start_app)
								.content(R.string.slideshow_start_permission_dialog)
								.positiveText(R.string.dialog_ok).positiveFocus(true).onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
										try {
											Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
											intent.setData(Uri.parse("package:" + getPackageName()));
											startActivity(intent);
										} catch (Throwable e) {
											Bravazo.log("", e);
											Constants.showOKDialog(SettingsSlideshowActivity.this, R.string.app_name, com.bravazo.photos2.R.string.no_overlay_launch);
										}
									}
								})
								.negativeText(R.string.dialog_cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
										recalculateAutoStart();
									}
								});
						// The dialog is built rather than shown directly so its window background
						// can be replaced with the rounded-corner drawable first.
						MaterialDialog md = builder.build();
						Window window = md.getWindow();
						window.setBackgroundDrawableResource(R.drawable.dialog_corners);
						md.show();
					}
				}
			}
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Gives the hour, minute and AM/PM fields the focused background so D-pad focus is visible;
	 * the lookups return null when the picker layout lacks those ids.
	 */
	public void fixTimePickerDialog(TimePickerDialog dpd) {
		View minute = null, hour = null, amPm = null;
		hour = dpd.getTimePicker().findViewById(com.bravazo.photos2.R.id.hour);
		minute = dpd.getTimePicker().findViewById(com.bravazo.photos2.R.id.minute);
		amPm = dpd.getTimePicker().findViewById(com.bravazo.photos2.R.id.amPm);
		if (hour != null) {
			hour.setBackgroundResource(R.drawable.focused);
			minute.setBackgroundResource(R.drawable.focused);
			amPm.setBackgroundResource(R.drawable.focused);
		}
	}

	/**
	 * Links right-focus from the last time field to the OK button: from the minute field when
	 * AM/PM is hidden (24-hour clock), otherwise from the AM/PM field. Nothing changes if either
	 * field or the button is missing.
	 */
	public void fixTimePickerDialog2(TimePickerDialog dpd) {
		View minute = null, amPm = null;
		minute = dpd.getTimePicker().findViewById(com.bravazo.photos2.R.id.minute);
		amPm = dpd.getTimePicker().findViewById(com.bravazo.photos2.R.id.amPm);
		if (minute != null && amPm != null) {
			Button btn = dpd.getButton(DialogInterface.BUTTON_POSITIVE);
			if (btn != null) {
				if (amPm.getVisibility() != View.VISIBLE)
					minute.setNextFocusRightId(btn.getId());
				else
					amPm.setNextFocusRightId(btn.getId());
			}
		}
	}

	/**
	 * Applies only on non-Amazon API 29+ devices. Clears the stored boot-start flag when overlay
	 * permission is missing, then copies the stored value to the switch; called from onResume so a
	 * permission granted in system settings shows on return.
	 */
	public void recalculateAutoStart() {
		if (Build.VERSION.SDK_INT >= 29 && !Constants.AMAZON_DEVICE) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			if (!Settings.canDrawOverlays(this)) {
				SharedPreferences.Editor edit = preferences.edit();
				edit.putBoolean("startOnBootNew", false);
				edit.apply();
			}
			SwitchPreference auto = (SwitchPreference)getPreferenceScreen().getPreferenceManager().findPreference("startOnBootNew");
			if (auto != null) {
				auto.setChecked(preferences.getBoolean("startOnBootNew", false));
			}
		}
	}

	/**
	 * Enables the start and end entries only while sleep is on, then writes the two times as
	 * summaries. For example, a stored start of 22 and 30 shows "22:30" on a 24-hour device and
	 * "10:30 PM" otherwise. Today's date is used only as a holder for hour and minute.
	 */
	public void recalculateSleep() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (prefs.getBoolean("sleep", false)) {
			getPreferenceScreen().getPreferenceManager().findPreference("sleepStart").setEnabled(true);
			getPreferenceScreen().getPreferenceManager().findPreference("sleepEnd").setEnabled(true);
		} else {
			getPreferenceScreen().getPreferenceManager().findPreference("sleepStart").setEnabled(false);
			getPreferenceScreen().getPreferenceManager().findPreference("sleepEnd").setEnabled(false);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
		if (DateFormat.is24HourFormat(this)) {
			sdf = new SimpleDateFormat("HH:mm");
		}
		int hour = prefs.getInt("sleepStartHour", 0);
		int min = prefs.getInt("sleepStartMinute", 0);
		Date time = new Date();
		time.setHours(hour);
		time.setMinutes(min);
		getPreferenceScreen().getPreferenceManager().findPreference("sleepStart").setSummary(sdf.format(time));

		// The same Date object is reused for the end time after the start summary has already been
		// formatted.
		hour = prefs.getInt("sleepEndHour", 7);
		min = prefs.getInt("sleepEndMinute", 0);
		time.setHours(hour);
		time.setMinutes(min);
		getPreferenceScreen().getPreferenceManager().findPreference("sleepEnd").setSummary(sdf.format(time));
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
			// The toolbar back button closes this screen.
			case android.R.id.home:
				finish();
				ret = true;
				break;
			case R.id.slideshow: {
				ret = true;
				// Without a live session, the first stored account is loaded. Any failure leaves
				// bravazo null, and then nothing is started.
				Bravazo bravazo = Bravazo.INSTANCE;
				if (bravazo == null) {
					try {
						Account account = (Account) AccountFile.read(this, PreferenceManager.getDefaultSharedPreferences(this), SDKHelper.openFileInput(this, AccountFile.FILENAME)).get(0);
						bravazo = Bravazo.getInstance(this, account);
					} catch (Throwable ex) {
					}
				}
				// The entitlement check runs even when no account could be loaded; in that case an
				// entitled user gets no slideshow and no message.
				if (!IAP.isEntitled(this)) {
					IAP.show(this);
					ret = true;
				} else {
					if (bravazo != null) {
						SnapAlbum album = new SnapAlbum();
						album.put("id", "slideshow");
						Intent intent = new Intent();
						intent.setClass(this, GalleryActivity.class);
						intent.putExtra("account", bravazo.getAccount());
						intent.putExtra("selection", 0);
						// With the cloud photo service the session's starting location is used,
						// otherwise the local one. "root" or any id containing "_root" starts a
						// multi-album slideshow; any other id, for example "abc", replaces the
						// album id so only that album is shown.
						String startLoc = SDKHelper.getSessionString(this, "startingLocation", "root");
						if (!LocalTabHelper.isServicePhotos(this))
							startLoc = LocalTabHelper.getLocalStartingLocation(this, "root");
						if (startLoc.equals("root") || startLoc.contains("_root")) {
							intent.putExtra("multiSlideshow", true);
						} else {
							album.put("id", startLoc);
							intent.putExtra("slideshow", true);
						}
						intent.putExtra("album", album);
						// Marks the run as a test launched from settings, with finish passed so
						// the gallery can close when it ends.
						intent.putExtra("testSlideshow", true);
						intent.putExtra("finish", true);
						this.startActivity(intent);
					}
				}
			}
			break;
			default:
				ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = super.onCreateOptionsMenu(menu);
		return ret;
	}

	/**
	 * When the app lock is on, records this moment as last activity so the lock timeout counts
	 * from leaving this screen.
	 */
	@Override
	protected void onPause()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (preferences.getBoolean("lock", false)) {
			LockManager lockManager = LockManager.getInstance();
			if (lockManager != null && lockManager.getAppLock() != null)
				lockManager.getAppLock().setLastActiveMillis();
		}
		super.onPause();
	}

	/**
	 * Replaces the padding set in onCreate with a 4 dp base on the sides and bottom plus
	 * calibrate, and an 8 dp top extra on TV. It then re-checks boot start, which covers returning
	 * from the overlay permission screen.
	 */
	@Override
	protected void onResume() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		View mainLayout = findViewById(R.id.mainLayout);
		if (mainLayout != null) {
			int padding = SDKHelper.scaleToDPI(this, 4);
			int calibrate = preferences.getInt("calibrate", 0);
			int calibrateTop = SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0;
			mainLayout.setPadding(padding + calibrate, calibrate + calibrateTop, padding + calibrate, padding + calibrate);
		}
		recalculateAutoStart();
		super.onResume();
	}

}
