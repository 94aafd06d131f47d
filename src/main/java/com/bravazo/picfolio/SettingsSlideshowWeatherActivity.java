/*
 * Lets the user set the weather options for the slideshow. The four weather entries are enabled
 * only once a location string is stored under weatherLocation, and handleLocation applies that
 * rule and shows the location as a summary. handleLocation runs in onCreate and again in onResume,
 * so a return from GeolocationLookupActivity, which the location entry opens, refreshes the
 * screen. A display entry opens SettingsSlideshowDisplayActivity. The menu, lock stamping and
 * padding work as on the text settings screen.
 */
package com.bravazo.picfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.operations.Bravazo;

public class SettingsSlideshowWeatherActivity extends AppCompatPreferenceActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle(R.string.weather);
		View mainLayout = (View)findViewById(R.id.mainLayout);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// Same padding rule as the text screen: calibrate on the sides and bottom, plus a scaled 8
		// on top on TV. onResume replaces it.
		int padding = preferences.getInt("calibrate", 0);
		int tvFactor = SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0;
		int p = padding + tvFactor;
		mainLayout.setPadding(padding, p, padding, padding);
		
		setSupportActionBar((Toolbar)findViewById(R.id.actionbar));
		enableBackButton();
		// The preferences must be loaded before handleLocation, because it looks up entries by
		// key.
		addPreferencesFromResource(R.layout.settings_slideshow_weather);
		handleLocation();
	}

	/**
	 * Enables weatherCurrent, weatherForecast, weatherHighAndLow and units only when
	 * weatherLocation holds a value. With nothing stored the default is null, so all four are
	 * disabled. The location summary is set only when a value exists, so it is not cleared if the
	 * value is later removed.
	 */
	public void handleLocation()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String location = preferences.getString("weatherLocation", null);
		getPreferenceScreen( ).getPreferenceManager( ).findPreference("weatherCurrent").setEnabled(location != null);
		getPreferenceScreen( ).getPreferenceManager( ).findPreference("weatherForecast").setEnabled(location != null);
		getPreferenceScreen( ).getPreferenceManager( ).findPreference("weatherHighAndLow").setEnabled(location != null);
		getPreferenceScreen( ).getPreferenceManager( ).findPreference("units").setEnabled(location != null);
		
		if (location != null)
		{
			Preference locPref = (Preference)getPreferenceScreen( ).getPreferenceManager( ).findPreference("location");
			locPref.setSummary(location);					
		}
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) 
	{
		// Both keys open another screen and consume the click; any other key goes to the
		// superclass.
		if ("slideshowDisplay".equals(preference.getKey()))
		{
			Intent i = new Intent();
			i.setClass(this, SettingsSlideshowDisplayActivity.class);
			startActivity(i);
			return true;
		}
		else if ("location".equals(preference.getKey()))
		{
			Intent i = new Intent();
			i.setClass(this, GeolocationLookupActivity.class);
			startActivity(i);
			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
	    switch (item.getItemId()) 
	    {
		case android.R.id.home:
		    finish();
		    return true;
		// Launches GalleryActivity with a slideshow-id album, the current account, selection 0 and
		// the multiSlideshow, testSlideshow and finish flags.
		case R.id.slideshow:
		    {
				SnapAlbum album = new SnapAlbum();
				album.put("id", "slideshow");
				Intent aintent = new Intent();
				aintent.setClass(this, GalleryActivity.class);
				aintent.putExtra("account", Bravazo.INSTANCE.getAccount());
				aintent.putExtra("album", album);
				aintent.putExtra("selection", 0);
				aintent.putExtra("multiSlideshow", true);
				aintent.putExtra("testSlideshow", true);
				aintent.putExtra("finish", true);
				startActivity(aintent);
				return true;
		    }
	    default:
		return super.onOptionsItemSelected(item);
	    }
    }   

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	getMenuInflater().inflate(R.menu.slideshowmenu, menu);
        MenuItem item = menu.findItem(R.id.slideshow);
		item.setTitle(" " + item.getTitle());
    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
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
		
		// The location is checked again on every return, so a location saved while another screen
		// was on top enables the entries and updates the summary.
		handleLocation();
		super.onResume();
	}
}
