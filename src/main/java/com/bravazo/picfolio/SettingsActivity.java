/*
 * Builds the app's main settings screen and routes taps on its rows. onCreate inflates the shared
 * preference XML plus a store-specific list of other apps, then removes rows according to store
 * build, review eligibility, license state (queried through IAP), TV or picker mode and storage
 * volumes. onPreferenceTreeClick dispatches on each row's key, opening sub-settings activities,
 * store listings, links or purchase flows, and manage() opens the right subscription page for the
 * store and device. onResume repeats the license-row pruning and refreshes the current-license
 * summary, and onPause records activity for the app lock when locking is enabled.
 */
package com.bravazo.picfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.TVReviewActivity;
import com.bravazo.sharedlibrary.weather.SnapWeatherOperations;

import java.io.File;
import java.util.Locale;

public class SettingsActivity extends AppCompatPreferenceActivity {

	/**
	 * Account handed in through the "account" intent extra; it stays null when the extra is
	 * absent. It is forwarded to the accounts, downloads and sync-location screens, and its picker
	 * migration flag forces picker mode in onCreate.
	 */
	private Account m_account = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
		setTitle(R.string.menu_settings);
        // Purchase state is refreshed before any IAP query below; onResume prunes the license rows
        // again, so rows are re-checked each time the screen returns.
        IAP.refreshPurchases(this);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        setSupportActionBar((Toolbar) findViewById(R.id.actionbar));
 		enableBackButton();

		// getSerializableExtra returns null when the caller passed no account, which is why the
		// picker check below tests for null.
		m_account = (Account)getIntent().getSerializableExtra("account");
		
		// The main settings XML must be inflated before any findPreference call, since every
		// lookup below searches the rows added here; the store-specific apps list is appended
		// after it.
		addPreferencesFromResource(R.layout.settings);
		// The store build decides which rating row survives: the store build keeps "amazon" and
		// drops "androidMarket", any other build keeps "androidMarket" and drops "amazon".
		if (Constants.AMAZON_STORE) {
			addPreferencesFromResource(R.layout.amazonapps);
			PreferenceCategory category = (PreferenceCategory) findPreference("settingsCategory");
			Preference remove = findPreference("androidMarket");
			category.removePreference(remove);
		}
		else {
			addPreferencesFromResource(R.layout.apps);
			PreferenceCategory category = (PreferenceCategory) findPreference("settingsCategory");
			Preference remove = findPreference("amazon");						
			category.removePreference(remove);
		}
		
		// One of the two rating rows was already removed above, and findPreference no longer finds
		// a removed row, so both lookups are null-checked before removing the survivor.
		if (!ReviewUtils.reviewAllowed(this) || IAP.isTrial(this)) {
			PreferenceCategory category = (PreferenceCategory) findPreference("settingsCategory");
			Preference remove = findPreference("amazon");
			if (remove != null)
				category.removePreference(remove);			
			remove = findPreference("androidMarket");
			if (remove != null)
				category.removePreference(remove);
		}

		// An entitled, non-trial user loses the purchase row and sees the current license as the
		// summary of the "current" row; everyone else loses the "current" row instead.
		if (IAP.isEntitled(this) && !IAP.isTrial(this)) {
			PreferenceCategory category = (PreferenceCategory) findPreference("licenseCategory");
            Preference remove = findPreference("purchase");
            category.removePreference(remove);
			remove = findPreference("current");
			remove.setSummary(IAP.getCurrentLicense(this));
		}
		else {
			PreferenceCategory category = (PreferenceCategory) findPreference("licenseCategory");
			Preference remove = findPreference("current");
			category.removePreference(remove);
		}
        Bravazo.log("IAP isTrial: "+ IAP.isTrial(this));
        Bravazo.log("IAP isEntitled: "+ IAP.isEntitled(this));
        Bravazo.log("IAP isSubscription: "+ IAP.isSubscription(this));
        Bravazo.log("IAP isLifetime: "+ IAP.isLifetime(this));
        Bravazo.log("IAP isBusiness: "+ IAP.isBusiness(this));
        Bravazo.log("IAP isLimitedBusiness: "+ IAP.isLimitedBusiness(this));
		// Three exclusive cases choose which upgrade rows stay. Paid builds that are not business
		// drop lifetime, and also drop business when the remote flag is off or the user
		// subscribes. Business, trial or unentitled users drop both. A non-subscriber drops
		// lifetime only. Example: free build, entitled, not trial, not business, subscriber
		// matches none of the three, so lifetime and business both remain.
		Preference remove = null;
		if (!IAP.isFree() && !IAP.isBusiness(this)) {
			PreferenceCategory category = (PreferenceCategory) findPreference("licenseCategory");
			remove = findPreference("lifetime");
			category.removePreference(remove);
            if (!RemoteConfig.bool("iap_show_business") || IAP.isSubscription(this)) {
                remove = findPreference("business");
                category.removePreference(remove);
            }
		}
		else if (IAP.isBusiness(this) || IAP.isTrial(this) || !IAP.isEntitled(this)) {
			PreferenceCategory category = (PreferenceCategory) findPreference("licenseCategory");
			remove = findPreference("business");
			category.removePreference(remove);
			remove = findPreference("lifetime");
			category.removePreference(remove);
		}		
		else if (!IAP.isSubscription(this)) {
			PreferenceCategory category = (PreferenceCategory) findPreference("licenseCategory");
			remove = findPreference("lifetime");
			category.removePreference(remove);
		}		

		// The manage-subscription row only makes sense for subscribers, so it is removed for
		// everyone else.
		if (!IAP.isSubscription(this)) {
			PreferenceCategory category = (PreferenceCategory) findPreference("licenseCategory");
			remove = findPreference("manage");
			category.removePreference(remove);
		}		
		// Picker mode comes from the global constant, or is forced on when the passed account has
		// been migrated to the picker.
		boolean isPicker = Constants.isPicker();
		if (m_account != null && m_account.isMigratedToPicker())
			isPicker = true;
		// On TV or in picker mode the downloads-and-uploads and beta rows are removed entirely;
		// otherwise the downloads row is kept and only its title changes.
		if (SDKHelper.isTV(this) || isPicker) {
			PreferenceCategory category = (PreferenceCategory) findPreference("settingsCategory");
            Preference remove1 = findPreference("downloadsanduploads");
            category.removePreference(remove1);
            remove1 = findPreference("iosbeta");
            category.removePreference(remove1);
		}
		else {
			// The "limit_downloads" preference, defaulting to true, is copied into the static
			// Constants.LIMIT_DOWNLOADS; when limited the row is titled as uploads only, otherwise
			// as downloads.
			Constants.LIMIT_DOWNLOADS = sp.getBoolean("limit_downloads", true);
			if (Constants.LIMIT_DOWNLOADS) {
				PreferenceCategory category = (PreferenceCategory) findPreference("settingsCategory");
                Preference remove1 = findPreference("downloadsanduploads");
                remove1.setTitle(R.string.menu_uploads);
			}
			else {
				PreferenceCategory category = (PreferenceCategory) findPreference("settingsCategory");
                Preference remove1 = findPreference("downloadsanduploads");
                remove1.setTitle(R.string.settings_downloads);
			}				
		}
		
		// The "review" row is removed unconditionally on every build and device.
		PreferenceCategory category = (PreferenceCategory) findPreference("settingsCategory");
		Preference remove1 = findPreference("review");						
		category.removePreference(remove1);			

		category = (PreferenceCategory) findPreference("settingsCategory");
		remove1 = findPreference("syncLocation");
		// The sync location row survives only on TV devices that have more than one storage
		// location; every non-TV device loses it.
		if (SDKHelper.isTV(this)) {
			// From API 19 the app's external files directories are counted; below that the mounts
			// listed by DownloadLocationActivity decide, and an empty list removes the row.
			if (SDKHelper.VERSION >= 19) {				
				File[] folders = SDKHelper.getExternalFilesDirs(this);
				if (folders != null) {
					// a sync location choice only makes sense with more than one storage volume
					int i = 0;
					// Null entries are skipped because a volume that is not currently available
					// can be reported as null. Example: [primary, null] counts 1 and removes the
					// row, [primary, card] counts 2 and keeps it.
					for (File file : folders) {
						if (file != null)
							i++;
					}
					if (i <= 1)
						category.removePreference(remove1);					
				}
				else
					category.removePreference(remove1);
			}
			else {
				if (DownloadLocationActivity.getExternalMounts().size() <= 0)
					category.removePreference(remove1);
			}
		}
		else
			category.removePreference(remove1);

		// When no weather location has been stored yet, a default one is loaded so weather
		// settings start with a value.
		String weatherLocation = sp.getString("weatherLocation", null);
		if (weatherLocation == null)
			SnapWeatherOperations.loadDefaultLocation(this);

        // Runs after every row has been pruned, passing the TV and store flags to the shared
        // review helper.
        ReviewUtils.settings(this, SDKHelper.isTV(this), Constants.AMAZON_STORE);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		try {
			if (preference.getKey().equals("accountSettings")) {
				Intent intent = new Intent();
				intent.setClass(this, AccountsActivity.class);
				intent.putExtra("account", m_account);
				startActivity(intent);
				return true;
			} else if (preference.getKey().equals("forceSync")) {
				Intent intent = new Intent();
				intent.setClass(this, SyncStatsActivity.class);
				intent.putExtra("startSync", true);
				startActivity(intent);
			} else if (preference.getKey().equals("androidMarket")) {
				// The review flags are written and committed before the store is opened, so the
				// user is marked as reviewed even if the launch below throws.
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("askedReview", true);
				editor.putBoolean("reviewed", true);
				editor.putBoolean("askAgain", false);
                editor.putLong("lastReviewTime", 0);
				SDKHelper.commit(editor);
				// TV devices get a dedicated review screen given a short store URL chosen by the
				// store build, since a store page cannot be opened there the usual way.
				if (SDKHelper.isTV(this)) {
					Intent intent = new Intent();
					intent.setClass(this, TVReviewActivity.class);
					intent.putExtra("url_short", Constants.AMAZON_STORE ? SharedConstants.AMAZON_REVIEW_SHORT : SharedConstants.GOOGLE_PLAY_REVIEW_SHORT);
					startActivity(intent);
				}
				else {
					// Above API 23 the shared in-app review helper is used; older versions open
					// the store listing through a market: intent.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
						ReviewUtils.askGooglePlay(this);
					}
					else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.bravazo.photos2"));
						startActivity(intent);
					}
				}
                // The same editor is reused to overwrite the zero timestamp with the current time;
                // this second commit only happens if no launch above threw.
                editor.putLong("lastReviewTime", System.currentTimeMillis());
				SDKHelper.commit(editor);
			} else if (preference.getKey().equals("amazon")) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("askedReview", true);
				editor.putBoolean("reviewed", true);
				editor.putBoolean("askAgain", false);
				// Unlike the rating branch above, the timestamp is set to the current time in the
				// first commit.
				editor.putLong("lastReviewTime", System.currentTimeMillis());
				SDKHelper.commit(editor);
				if (SDKHelper.isTV(this)) {
					Intent intent = new Intent();
					intent.setClass(this, TVReviewActivity.class);
					intent.putExtra("url_short", Constants.AMAZON_STORE ? SharedConstants.AMAZON_REVIEW_SHORT : SharedConstants.GOOGLE_PLAY_REVIEW_SHORT);
					startActivity(intent);
				}
				else {
					// The store app's own URI scheme is tried first; if starting it throws, for
					// example because no installed app handles that scheme, the same listing is
					// opened as a web URL.
					try {
						Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=com.bravazo.picfolio"));
						intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent2);
					} catch (Throwable e) {
						Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.bravazo.photos2"));
						intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent2);
					}
				}
			} else if (preference.getKey().equals("iosbeta")) {
				// The beta row is marked as shown with apply(), which writes asynchronously,
				// before the web page is opened.
				Analytics.logEvent("action_iosbeta");
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("shownBeta", true);
				editor.apply();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.apps.example/iphone-ipad-and-apple-tv/")));
			} else if (preference.getKey().equals("facebook")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/pages/example-page/0000000000")));
			} else if (preference.getKey().equals("twitter")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=pFolio is a great Android app for my Picasa pictures!&url=http://short.example/app&hashtags=android,picasa")));
			} else if (preference.getKey().equals("flickfolio")) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("market://details?id=com.bravazo.flickfolio"));
				startActivity(marketIntent);
			} else if (preference.getKey().equals("fotofolio2")) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("market://details?id=com.bravazo.fotofolio2"));
				startActivity(marketIntent);
			} else if (preference.getKey().equals("gfolio")) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("market://details?id=com.bravazo.gfolio"));
				startActivity(marketIntent);
			} else if (preference.getKey().equals("photofolio")) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("market://details?id=com.bravazo.photofolio"));
				startActivity(marketIntent);
			} else if (preference.getKey().equals("picfolio")) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("market://details?id=com.bravazo.photos2"));
				startActivity(marketIntent);
			} else if (preference.getKey().equals("smugfolio")) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("market://details?id=com.bravazo.smugfolio"));
				startActivity(marketIntent);
			} else if (preference.getKey().equals("skyfolio")) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("market://details?id=com.bravazo.skyfolio"));
				startActivity(marketIntent);
			} else if (preference.getKey().equals("zfolio")) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("market://details?id=com.bravazo.zfolio"));
				startActivity(marketIntent);
			} else if (preference.getKey().equals("shutterfolio")) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("market://details?id=com.bravazo.shutterfolio"));
				startActivity(marketIntent);
			} else if (preference.getKey().equals("dfolio")) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("market://details?id=com.bravazo.dropfolio"));
				startActivity(marketIntent);
			} else if (preference.getKey().equals("simple")) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("market://details?id=tv.presentations.presentations"));
				startActivity(marketIntent);
			} else if (preference.getKey().equals("asimple")) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("amzn://apps/android?p=tv.presentations.presentations&ie=UTF8&camp=1789&creative=9325&creativeASIN=B07K1P13LC&linkCode=as2&tag=AFFILIATE_TAG&linkId=LINK_ID"));
				startActivity(marketIntent);
			} else if (preference.getKey().equals("aflickfolio")) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("amzn://apps/android?p=com.bravazo.flickfolio&ie=UTF8&camp=1789&creative=9325&creativeASIN=B004ECJI9O&linkCode=as2&tag=AFFILIATE_TAG&linkId=LINK_ID"));
				startActivity(marketIntent);
			} else if (preference.getKey().equals("apicfolio")) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("amzn://apps/android?p=com.bravazo.picfolio&ie=UTF8&camp=1789&creative=9325&creativeASIN=B004L0NGEC&linkCode=as2&tag=AFFILIATE_TAG&linkId=LINK_ID"));
				startActivity(marketIntent);
			} else if (preference.getKey().equals("agfolio")) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("amzn://apps/android?p=com.bravazo.gfolio&ie=UTF8&camp=1789&creative=9325&creativeASIN=B00BLKFB9S&linkCode=as2&tag=AFFILIATE_TAG&linkId=LINK_ID"));
				startActivity(marketIntent);
			} else if (preference.getKey().equals("adfolio")) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("amzn://apps/android?p=com.bravazo.dropfolio&ie=UTF8&camp=1789&creative=9325&creativeASIN=B00ANATEVI&linkCode=as2&tag=AFFILIATE_TAG&linkId=LINK_ID"));
				startActivity(marketIntent);
			} else if (preference.getKey().equals("askyfolio")) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("amzn://apps/android?p=com.bravazo.skyfolio&ie=UTF8&camp=1789&creative=9325&creativeASIN=B006OR6B2Y&linkCode=as2&tag=AFFILIATE_TAG&linkId=LINK_ID"));
				startActivity(marketIntent);
			} else if (preference.getKey().equals("slideshow")) {
				// The "gallery" flag this activity was started with is passed on to the slideshow
				// settings, defaulting to false.
				Intent intent = new Intent();
				intent.setClass(this, SettingsSlideshowActivity.class);
				intent.putExtra("gallery", getIntent().getBooleanExtra("gallery", false));
				startActivity(intent);
				return true;
			} else if (preference.getKey().equals("support")) {
				Intent intent = new Intent();
				intent.setClass(this, SettingsSupportActivity.class);
				startActivity(intent);
				return true;
			} else if (preference.getKey().equals("display")) {
				Intent intent = new Intent();
				intent.setClass(this, SettingsDisplayActivity.class);
				startActivity(intent);
				return true;
			} else if (preference.getKey().equals("downloadsanduploads")) {
				Intent intent = new Intent();
				intent.setClass(this, SettingsDownloadActivity.class);
				intent.putExtra("account", m_account);
				startActivity(intent);
				return true;
			} else if (preference.getKey().equals("helpTranslate")) {
				// The translation help email carries the device's current display language in its
				// body and is sent through a chooser so the user picks a mail app.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"help@apps.example"});
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Help Translate");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, "Send me this email as well as your desired language (" + Locale.getDefault().getDisplayLanguage() + ").  I'll contact you on how you can help translate.");
				this.startActivity(Intent.createChooser(intent, "Send email..."));
				return true;
			} else if (preference.getKey().equals("syncLocation")) {
				// Started for a result under request code 87, with the current account so the
				// location applies to it.
				Intent intent = new Intent();
				intent.setClass(this, DownloadLocationActivity.class);
				intent.putExtra("account", m_account);
				startActivityForResult(intent, 87);
				return true;
			} else if (preference.getKey().equals("threads")) {
				// On TV the tap is still consumed but nothing is opened.
				if (!SDKHelper.isTV(this)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://www.threads.net/example_account"));
					startActivity(intent);
				}
				return true;
			} else if (preference.getKey().equals("manage")) {
				// Both the manage row and a subscriber's tap on the current license row go through
				// manage().
				manage();
			} else if (preference.getKey().equals("lifetime")) {
				Constants.showOKDialog(this, R.string.app_name, com.bravazo.photos2.R.string.lifetime_directions);
			} else if (preference.getKey().equals("business")) {
				// The business row and the purchase row both open the purchase flow; the business
				// row passes true and the purchase row uses the one-argument form.
				IAP.show(this, true);
			} else if (preference.getKey().equals("purchase")) {
				IAP.show(this);
			} else if (preference.getKey().equals("current")) {
				if (!IAP.isFree() && !IAP.isBusiness(this))
					IAP.show(this, true);
				else if (IAP.isTrial(this) || !IAP.isEntitled(this))
					IAP.show(this);
				else if (IAP.isLifetime(this) && !IAP.isBusiness(this)){
				    if (!IAP.isBundle(this)) {
                        IAP.show(this, true);
                    }
                }
				else if (IAP.isSubscription(this)) {
					manage();
				}
			}
		}
		catch (Throwable ignore) {
			Bravazo.log("", ignore);
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Chooses where subscriptions are managed: on the store build on a store device, TV shows a
	 * dialog and other devices open the store app's subscriptions library; on the store build on
	 * any other device a web page is opened; on other builds TV shows a dialog and other devices
	 * open the store's subscriptions web page. Any failure is logged and swallowed.
	 */
	public void manage() {
		try {
			Analytics.logEvent("iap_manage_subscription");
			if (Constants.AMAZON_DEVICE && Constants.AMAZON_STORE) {
				if (SDKHelper.isTV(this)) {
                    Constants.showOKDialog(this, R.string.app_name, com.bravazo.photos2.R.string.amazon_tv_manage_subscription);
				}
				else {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.setData(Uri.parse("amzn://apps/library/subscriptions"));
					startActivity(marketIntent);
				}
			}
			else if (Constants.AMAZON_STORE) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("https://www.amazon.com/gp/mas/your-account/myapps/yoursubscriptions"));
				startActivity(marketIntent);
			}
			else {
				if (SDKHelper.isTV(this)) {
                    Constants.showOKDialog(this, R.string.app_name, com.bravazo.photos2.R.string.android_tv_manage_subscription);
				}
				else {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.setData(Uri.parse("https://play.google.com/store/account/subscriptions?package=com.bravazo.photos2"));
					startActivity(marketIntent);
				}
			}
		}
		catch (Throwable ignore) {
			Bravazo.log("", ignore);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The toolbar's up button, enabled in onCreate, closes this screen rather than navigating
		// up.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
    @Override
    protected void onPause() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // When the app lock is enabled, leaving this screen updates the lock's last-active time;
        // both the manager and its lock are null-checked because either may not be set up yet.
        if (sp.getBoolean("lock", false)) {
            LockManager lockManager = LockManager.getInstance();
            if (lockManager != null) {
                AppLock appLock = lockManager.getAppLock();
                if (appLock != null)
                    appLock.setLastActiveMillis();
            }
        }

        super.onPause();
    }

	@Override
    protected void onResume() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// Padding is a density-scaled base plus the user's "calibrate" offset, with a larger
		// scaled top edge only on TV. Example: a base of 8 with offset 2 on a phone gives left 10,
		// top 2, right 10, bottom 10.
		View main = findViewById(R.id.mainLayout);
		if (main != null) {
			int height = (int) SDKHelper.scaleToDPI(this, 4);
			int offset = sp.getInt("calibrate", 0);
			int edge = !SDKHelper.isTV(this) ? 0 : SDKHelper.scaleToDPI(this, 8);
			main.setPadding(height + offset, edge + offset, height + offset, height + offset);
		}

        super.onResume();
		PreferenceCategory category = (PreferenceCategory)findPreference("licenseCategory");
		Preference purchase = findPreference("purchase");
		Preference manage = findPreference("manage");
		Preference lifetime = findPreference("lifetime");
		Preference business = findPreference("business");
		Preference change = findPreference("current");
		// A bundle counts only when the stored or queried bundle purchase is exactly "business" or
		// "standard"; the pixfolio build reads the value from preferences, other builds ask IAP.
		boolean bundle = false;
		if (SharedConstants.isPixfolio()) {
			String bundlePurchase = sp.getString(IAP.IAP_BUNDLE, null);
			if (bundlePurchase != null && (bundlePurchase.equals("business") || bundlePurchase.equals("standard"))) {
				bundle = true;
			}
		}
		else {
			String bundlePurchase = IAP.queryBundlePurchase(this);
			if (bundlePurchase != null && (bundlePurchase.equals("business") || bundlePurchase.equals("standard"))) {
				bundle = true;
			}
		}

		// If the purchase row is still present but the user is now entitled and not on trial, the
		// screen was built before the purchase took effect, so it is closed instead of being
		// patched.
		if (purchase != null && IAP.isEntitled(this) && !IAP.isTrial(this))
			 finish();
		// Rows removed earlier are no longer found and come back null, so repeating this pruning
		// on every resume is harmless. Lifetime is removed for non-subscribers or bundle holders,
		// business for business users or bundle holders.
		if (manage != null && !IAP.isSubscription(this))
			category.removePreference(manage);
		if (lifetime != null && (!IAP.isSubscription(this) || bundle))
			category.removePreference(lifetime);
		if (business != null && (IAP.isBusiness(this) || bundle))
			category.removePreference(business);
		// The summary is refreshed on each resume so a license change made in another screen shows
		// up on return.
		if (change != null)
			change.setSummary(IAP.getCurrentLicense(this));
    }

}
