/*
 * Builds the help and support screen. It fills in the support code, license code and version
 * summaries, removes entries that do not apply, and answers taps on entries. Most FAQ taps try to
 * open a web page; on TV, or when the launch throws, they show the answer in a dialog instead.
 * Branches that do not return, and keys not matched here, go on to FAQUtils.handlePreference and
 * then the superclass. Ten taps on the version entry add the advanced settings.
 */
package com.bravazo.picfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.FAQUtils;

public class SettingsSupportActivity extends AppCompatPreferenceActivity
{
	// number of taps on the version entry; the tenth one reveals the advanced settings
	private int mAdvanced = 0;
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle(R.string.settings_support);
		IAP.refreshPurchases(this);
		
		setSupportActionBar((Toolbar)findViewById(R.id.actionbar));
		enableBackButton();
		addPreferencesFromResource(R.layout.settings_support);
		// On TV the faq entry is removed; its click branch also does nothing on TV.
		if (SDKHelper.isTV(this))
		{
			PreferenceCategory c1 = (PreferenceCategory)findPreference("mainCategory");
			Preference p1 = (Preference)findPreference("faq");
			c1.removePreference(p1);
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		Preference mainCategory = findPreference("mainCategory");    
		Preference supportEmail = findPreference("emailSupport");
		// The support code is read from the crashlyticsUserId preference. The email summary falls
		// back to unknown and the code entry to -- when it is missing.
		supportEmail.setSummary("Email help@apps.example with any problems, questions, or ideas. Include support code " + preferences.getString("crashlyticsUserId", "unknown") + " if experiencing a problem.");
		Preference supportCode = findPreference("supportCode");
		String userId = preferences.getString("crashlyticsUserId", "--");
		supportCode.setSummary(userId);
		Preference licenseKey = findPreference("googlePlayID");
		licenseKey.setSummary(IAP.getFormattedLicenseCode(this));
		
		Preference version = findPreference("version");
		version.setSummary("7.0.22 (722)");
		
		// The slideshowstops entry is removed unless the Constants flag tested here is set, so its
		// click branch can only run when that flag is set.
		if (!Constants.AMAZON_TV)
		{
			PreferenceCategory p = (PreferenceCategory)findPreference("faqCategory");
			Preference preference = findPreference("slideshowstops");
			p.removePreference(preference);
		}
		
		// A Throwable is built only so Bravazo.log receives a stack trace marking that this screen
		// opened.
		Bravazo.log("Help Activity", new Throwable("Help Activity"));
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) 
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Each key check calls equals on getKey(), so every entry that reaches this method needs a
		// key.
		if (preference.getKey().equals("emailSupport"))
		{
			// Email is offered only off TV and when the Constants flag tested here is false;
			// otherwise the tap does nothing in this branch. The subject carries the stored
			// support code, or nothing if none is stored. This branch, like faq and version, does
			// not return, so the click also goes to FAQUtils and the superclass.
			if (!Constants.AMAZON && !SDKHelper.isTV(this))
			{
			    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			    emailIntent.setType("plain/text");
			    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "help@apps.example" } );
			    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "pixFolio for Google Photos - " + preferences.getString("crashlyticsUserId", ""));
			    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			}
		}
		else if (preference.getKey().equals("faq"))
		{
			if (!SDKHelper.isTV(this))
			{
				try
				{
				    final Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.apps.example/help/"));
				    startActivity(emailIntent);
				}
				catch (Throwable t)
				{
				}
			}
		}
		else if (preference.getKey().equals("version"))
		{
			// Pre-increment means the tenth tap adds the advanced preferences exactly once; later
			// taps go past 10 and add nothing more.
			if (++mAdvanced == 10)
			{
				addPreferencesFromResource(R.layout.settings_advanced);
			}
		}
		else if (preference.getKey().equals("missingPhotos"))
		{
			// found stays false on TV, or when startActivity throws, for example when no app can
			// open the link; the same answer is then shown in a dialog.
			boolean found = false;
			if (!SDKHelper.isTV(this))
			{
				try
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("https://www.apps.example/missing"));
					startActivity(i);
					found = true;
				}
				catch (Throwable t)
				{					
				}
			}
			
			if (!found)
				SharedConstants.okDialog(this, getResources().getString(com.bravazo.photos2.R.string.faq_missing_photos), getResources().getString(com.bravazo.photos2.R.string.pixfolio_missing_answer));
			return true;
		}
		else if (preference.getKey().equals("missingAlbums"))
		{
			// No link is tried here: the event is logged and the answer always goes to a dialog.
			Analytics.logEvent("action_missingAlbums");
		    SharedConstants.okDialog(this, getResources().getString(R.string.missing_shared), getResources().getString(R.string.missing_shared_desc));
			return true;
		}
		else if (preference.getKey().equals("howDelete"))
		{
			Analytics.logEvent("action_how_delete");
		    SharedConstants.okDialog(this, getResources().getString(com.bravazo.photos2.R.string.how_delete), getResources().getString(com.bravazo.photos2.R.string.how_delete_message));
			return true;
		}
		else if (preference.getKey().equals("purchase"))
		{
			Analytics.logEvent("action_help_purchase");
			boolean found = false;
			if (!SDKHelper.isTV(this))
			{
				try
				{
					String URL = getResources().getString(com.bravazo.photos2.R.string.trouble_url);
				    final Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + URL));
				    startActivity(emailIntent);
					found = true;
				}
				catch (Throwable t)
				{					
				}
			}
			
			if (!found)
				SharedConstants.okDialog(this, getResources().getString(com.bravazo.photos2.R.string.faq_purchase), getResources().getString(com.bravazo.photos2.R.string.faq_purchase_answer));
			return true;
		}
		else if (preference.getKey().equals("business"))
		{
			boolean found = false;
			if (!SDKHelper.isTV(this))
			{
				try
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("https://www.apps.example/business"));
					startActivity(i);
					found = true;
				}
				catch (Throwable t)
				{					
				}
			}
			
			if (!found)
				SharedConstants.okDialog(this, getResources().getString(com.bravazo.photos2.R.string.faq_business_license), getResources().getString(com.bravazo.photos2.R.string.faq_business_license_answer));
			return true;
		}
		else if (preference.getKey().equals("slideshowstops"))
		{
			boolean found = false;
			if (!SDKHelper.isTV(this))
			{
				try
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("https://www.apps.example/slideshowstops"));
					startActivity(i);
					found = true;
				}
				catch (Throwable t)
				{					
				}
			}
			
			if (!found)
				SharedConstants.okDialog(this, getResources().getString(com.bravazo.photos2.R.string.faq_slideshowstops), getResources().getString(com.bravazo.photos2.R.string.faq_slideshowstops_answer));
			return true;
		}
		
		// Keys that no branch above returned for reach FAQUtils. Anything it does not handle goes
		// to the superclass.
		if (FAQUtils.handlePreference(this, preference.getKey()))
			return true;
		
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	@Override
	protected void onDestroy() 
	{
		// checkLogging is called before super.onDestroy tears the activity down.
		SelectAlbumActivity.checkLogging(this);
		super.onDestroy();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
	    switch (item.getItemId()) 
	    {
		// Only the action bar's home button is handled here; it closes the screen.
		case android.R.id.home:
		    finish();
		    return true;
		default:
		return super.onOptionsItemSelected(item);
	    }
    }   

    @Override
	protected void onPause() 
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// With the lock preference on, stamps the app lock's last-active time after null-checking
		// the manager and its lock.
		if (preferences.getBoolean("lock", false))
		{
			LockManager lockManager = LockManager.getInstance();
			if (lockManager != null && lockManager.getAppLock() != null)
				lockManager.getAppLock().setLastActiveMillis();
		}

		super.onPause();
	}

    @Override
	protected void onResume() 
	{
		// Unlike the other two screens, onCreate sets no padding here, so this is the only place
		// it is applied: the top is calibrate plus the TV offset, and the sides and bottom are
		// calibrate plus a scaled 4.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		View mainLayout = (View)findViewById(R.id.mainLayout);
		if (mainLayout != null)
		{
			int userPad = SDKHelper.scaleToDPI(this, 4);
			int padding = preferences.getInt("calibrate", 0);
			int tvFactor = SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0;
			int p = padding + userPad;
			mainLayout.setPadding(p, padding + tvFactor, p, p);
		}
		
		super.onResume();
	}
}
