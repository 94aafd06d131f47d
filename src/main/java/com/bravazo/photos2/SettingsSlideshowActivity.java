/*
 * Shows the slideshow settings from settings_slideshow and removes slideshowAnimation below API
 * level 11. It keeps muteVideos enabled only while slideshowVideos is on, both when the screen
 * opens and after each toggle of slideshowVideos. The up arrow closes the screen, and all other
 * clicks and menu items go on to the superclass.
 */
package com.bravazo.photos2;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class SettingsSlideshowActivity extends AppCompatPreferenceActivity
{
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
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		Toolbar toolbar = (Toolbar)findViewById(R.id.actionbar);
		setSupportActionBar(toolbar);

		enableBackButton();

		addPreferencesFromResource(R.layout.settings_slideshow);

		if (Build.VERSION.SDK_INT < 11) {
			// The removal looks up the slideshowCategory group, so slideshowAnimation must sit
			// inside that group in the resource.
			Preference cat = findPreference("slideshowCategory");
			Preference pref = getPreferenceScreen().getPreferenceManager().findPreference("slideshowAnimation");
			((PreferenceCategory)cat).removePreference(pref);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// An unset slideshowVideos counts as off here, so muteVideos starts disabled.
		Preference pref = getPreferenceScreen().getPreferenceManager().findPreference("muteVideos");
		pref.setEnabled(prefs.getBoolean("slideshowVideos", false));

	}

    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, Preference preference) 
	{
		if (preference.getKey().equals("slideshowVideos")) {
			// The stored value already reflects this click, so muteVideos follows the new setting.
			boolean current = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("slideshowVideos", true);
			Preference pref = preferenceScreen.getPreferenceManager().findPreference("muteVideos");
			pref.setEnabled(current);
		}
           
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        // Handle item selection
        switch (item.getItemId()) 
        {
        case android.R.id.home:
        	// The toolbar's up arrow closes this screen.
        	finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    } 
}
