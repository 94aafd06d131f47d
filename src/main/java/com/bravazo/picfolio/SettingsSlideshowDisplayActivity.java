/*
 * Shows the slideshow display settings screen. Its options are inflated from
 * settings_slideshow_display, and their summaries and enabled states are kept in step with the
 * default shared preferences. Several helpers each read those preferences and update one group of
 * options: text size labels, weather options that depend on a saved location, and the
 * hide-extension switch that depends on the filename switch. Clicks on font, location and nested
 * screens are routed to a font dialog or to other activities. The toolbar action starts a test
 * slideshow in GalleryActivity after an account and entitlement check.
 */
package com.bravazo.picfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.FontListAdapter;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;

public class SettingsSlideshowDisplayActivity extends AppCompatPreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.slideshow_display);

		View v = findViewById(R.id.mainLayout);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// calibrate, 0 when unset, pads every side, and on a TV the top gets an extra 8 scaled by
		// SDKHelper.scaleToDPI; onResume later replaces this with padding that also has a scaled 4
		// on the sides and bottom.
		int pad = settings.getInt("calibrate", 0);
		int tvpad = 0;
		if (SDKHelper.isTV(this))
			tvpad = SDKHelper.scaleToDPI(this, 8);
		v.setPadding(pad, pad + tvpad, pad, pad);

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
        setSupportActionBar(toolbar);
        enableBackButton();
        
        String cropToFill = settings.getString("cropToFill", "never");
        // cropToFill defaults to "never", so the warning shows on a fresh install; it is only
        // checked here, so changing the value while the screen is open leaves the warning as it
        // was.
        if ("never".equals(cropToFill))
        	findViewById(R.id.warning_layout).setVisibility(View.VISIBLE);

        addPreferencesFromResource(R.layout.settings_slideshow_display);
        
        // The date and current-weather options are enabled only while slideshowClock is true,
        // which is its default. Like the other findPreference calls, these need the resource
        // inflated on the line above.
        getPreferenceScreen().getPreferenceManager().findPreference("slideshowDate").setEnabled(settings.getBoolean("slideshowClock", true));    	
        getPreferenceScreen().getPreferenceManager().findPreference("weatherCurrent").setEnabled(settings.getBoolean("slideshowClock", true));    	
        // Below Android M (API 23) the font option is removed from textCategory; from M on, its
        // summary shows the saved font, or "Default" when none is stored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
	        Preference textCategory = (Preference)findPreference("textCategory");
	        Preference font = (Preference)findPreference("font");
	        ((PreferenceCategory)textCategory).removePreference(font);
        }
        else
        {
        	String fontName = settings.getString("slideshowFont", "Default");
            Preference font = (Preference)findPreference("font");
            font.setSummary(fontName);
        }
        assignSize();

		Preference slideshowSize = (Preference)findPreference("slideshowTextSize");
		// The framework saves a list value only after this listener returns true. Writing newValue
		// first lets assignSize read the new size instead of the old one.
		slideshowSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("slideshowTextSize", newValue.toString());
				editor.apply();
				assignSize();
				return true;		            	  
			}
		});

		handleLocation();
        enableHideExtension();
    }

	/**
	 * Enables slideshowHideExtension only while slideshowFilename is true; that flag defaults to
	 * false, so the option starts disabled.
	 */
	public void enableHideExtension()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean enable = settings.getBoolean("slideshowFilename", false);
        getPreferenceScreen().getPreferenceManager().findPreference("slideshowHideExtension").setEnabled(enable);    	
	}
	
	/**
	 * With no saved weatherLocation, the forecast, high-and-low and units options are disabled and
	 * the location summary is left as the resource set it. Otherwise all three are enabled and the
	 * summary shows the saved location.
	 */
	public void handleLocation()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String location = settings.getString("weatherLocation", null);
		getPreferenceScreen().getPreferenceManager().findPreference("weatherForecast").setEnabled(location != null);    	
		getPreferenceScreen().getPreferenceManager().findPreference("weatherHighAndLow").setEnabled(location != null);    	
		getPreferenceScreen().getPreferenceManager().findPreference("units").setEnabled(location != null);    	
		if (location != null)
		{
			getPreferenceScreen().getPreferenceManager().findPreference("location").setSummary(location);
		}
	}
	
	/**
	 * Maps the stored size string to a label: "24" tiny, "36" small, "48" medium (also the default
	 * when unset), "60" large, "72" extra large, "96" from the R class of com.bravazo.photos2. Any
	 * other string leaves the summary unchanged.
	 */
	private void assignSize()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String size = settings.getString("slideshowTextSize", "48");
        
        Preference custom = (Preference)findPreference("slideshowTextSize");
        if (size.equals("48"))
        	custom.setSummary(R.string.medium);
        else if (size.equals("36"))
        	custom.setSummary(R.string.small);
        else if (size.equals("24"))
        	custom.setSummary(R.string.tiny);
        else if (size.equals("60"))
        	custom.setSummary(R.string.large);
        else if (size.equals("72"))
        	custom.setSummary(R.string.extralarge);
        else if (size.equals("96"))
        	custom.setSummary(com.bravazo.photos2.R.string.text_largest);
	}
	
    @Override 
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Runs before the key dispatch on every click, so toggling slideshowClock or
		// slideshowFilename updates the options that depend on them at once.
		getPreferenceScreen().getPreferenceManager().findPreference("slideshowDate").setEnabled(settings.getBoolean("slideshowClock", true));    	
		getPreferenceScreen().getPreferenceManager().findPreference("weatherCurrent").setEnabled(settings.getBoolean("slideshowClock", true));    	
		enableHideExtension();
		
		if ("font".equals(preference.getKey()))
		{
	        // Builds a dialog whose custom view holds a ListView filled by FontListAdapter. The
	        // view must be found through the dialog, because it is not part of the activity
	        // layout.
	        final MaterialDialog dialog = new MaterialDialog.Builder(this)
	        	.title(R.string.text_font)	        	
	        	.customView(R.layout.listview,false)
	        	.build();
	        
	        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
		    ((ListView)dialog.findViewById(R.id.listview)).setSelector(R.drawable.focused);			    
	        ((ListView)dialog.findViewById(R.id.listview)).setAdapter(new FontListAdapter(this));
	        ((ListView)dialog.findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int which, long id) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					SharedPreferences.Editor editor = settings.edit();
					// The clicked row position is turned into a font name by FontListAdapter. That
					// name is saved, shown as the font summary, and then the dialog is closed.
					String fontName = FontListAdapter.getFontName(which);
					editor.putString("slideshowFont", fontName);
					editor.apply();
					
					Preference custom = (Preference)findPreference("font");
			        custom.setSummary(fontName);
			        
			        dialog.dismiss();
				}
	        });
	        
	        dialog.show();
	        
	        // Returning true marks the click as handled, so the superclass does not process it.
	        return true;
		}
		else if ("slideshowDisplay".equals(preference.getKey()))
		{
			Intent intent = new Intent();
			// The slideshowDisplay key opens the weather settings screen.
			intent.setClass(this, SettingsSlideshowWeatherActivity.class);
					
			startActivity(intent);
			return true;
		}
		else if ("location".equals(preference.getKey()))
		{
			Intent intent = new Intent();
			// The location key opens GeolocationLookupActivity.
			intent.setClass(this, GeolocationLookupActivity.class);
					
			startActivity(intent);
			return true;
		}
		else if ("slideshowDisplay".equals(preference.getKey()))
		{
			Intent intent = new Intent();
			intent.setClass(this, SettingsSlideshowInformationActivity.class);
					
			startActivity(intent);
			return true;
		}
    	// Any key not matched above goes to the superclass.
    	return super.onPreferenceTreeClick(preferenceScreen, preference); 
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        	finish();
        else if (itemId == R.id.slideshow)
        {
			// Without an instance or an account the item does nothing, but it is still reported as
			// handled below.
			if (Bravazo.INSTANCE != null && Bravazo.INSTANCE.getAccount() != null)
			{
				if (!IAP.isEntitled(this))
				{
					// A user who is not entitled gets the purchase screen, and no slideshow is
					// started.
					IAP.show(this);
				}
				else
				{
		    		SnapAlbum album = new SnapAlbum();
		    		album.put("id", "slideshow");
		    		
					Intent intent = new Intent();
					intent.setClass(this, GalleryActivity.class);							
					intent.putExtra("account", Bravazo.INSTANCE.getAccount());				
					intent.putExtra("selection", 0);								
					// The start location comes from the session, or "root" when unset. When the
					// photos service is not the active source, the local starting location is used
					// instead, the album is tagged with the active local tab, and for network
					// photos the SMB data is loaded into the album map.
					String startingLocation = SDKHelper.getSessionString(this, "startingLocation", "root");
					if (!LocalTabHelper.isServicePhotos(this))
					{
						startingLocation = LocalTabHelper.getLocalStartingLocation(this, "root");
						album.put(PhotoUtils.getPROP_LOCAL_TYPE(), LocalTabHelper.activeTab(this));
						if (LocalTabHelper.isNetworkPhotos(this))
							LoadSMBPhotos.loadIntoAlbumMap(this, album.m_data);
					}
					// Example: "root" or "abc_root" keeps album id "slideshow" and sets
					// multiSlideshow, while "abc" sets the album id to "abc" and sets slideshow
					// instead.
					if (startingLocation.equals("root") || startingLocation.contains("_root"))
					{
						intent.putExtra("multiSlideshow", true);
					}
					else
					{
						album.put("id", startingLocation);
						intent.putExtra("slideshow", true);
					}
					// The album is added only after all the changes above, so the intent carries
					// the final id and data.
					intent.putExtra("album", album);								
					intent.putExtra("testSlideshow", true);
					intent.putExtra("finish", true);
					
					startActivity(intent);
				}
			}
        }
        else
            return super.onOptionsItemSelected(item);
        
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// When the activity was started with the gallery extra set to true, no slideshow action is
		// inflated.
		if (!getIntent().getBooleanExtra("gallery", false))
		{
	    	getMenuInflater().inflate(R.menu.slideshowmenu, menu);
	    	MenuItem item = menu.findItem(R.id.slideshow);
	    	// Adds a leading space to the title, which is shown beside the icon because of
	    	// SHOW_AS_ACTION_WITH_TEXT.
	    	item.setTitle(" " + item.getTitle());
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	protected void onPause() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Only when the lock setting is on, the lock library gets the current time as the last
		// activity.
		if (settings.getBoolean("lock", false))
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
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		View v = findViewById(R.id.mainLayout);
		if (v != null)
		{
			int smallpad = SDKHelper.scaleToDPI(this, 4);
			int pad = settings.getInt("calibrate", 0);
			int tvpad = 0;
			if (SDKHelper.isTV(this))
				tvpad = SDKHelper.scaleToDPI(this, 8);
			// Example: with calibrate 10 on a TV, a scaled small pad s and a scaled TV pad t, the
			// sides and bottom get s+10 and the top gets 10+t.
			v.setPadding(smallpad + pad, pad + tvpad, smallpad + pad, smallpad + pad);
		}
		super.onResume();
	}
}
