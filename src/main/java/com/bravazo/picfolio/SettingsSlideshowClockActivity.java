/*
 * Shows the slideshow clock settings screen, built from the settings_slideshow_clock preference
 * resource inside the shared settings layout, with a toolbar and a back button. The enabled state
 * of the slideshowDate option follows the stored slideshowClock flag. It is set once on creation
 * and read again on every preference click. The toolbar's slideshow action opens GalleryActivity
 * as a test slideshow. The pause and resume hooks stamp the app lock's last active time and re-pad
 * the layout from the stored calibrate value.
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

public class SettingsSlideshowClockActivity extends AppCompatPreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.clock);

		View v = findViewById(R.id.mainLayout);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The stored calibrate value, 0 when unset, pads all four sides; on a TV the top also gets
		// 8 scaled by SDKHelper.scaleToDPI.
		int pad = settings.getInt("calibrate", 0);
		int tvpad = 0;
		if (SDKHelper.isTV(this))
			tvpad = SDKHelper.scaleToDPI(this, 8);
		// onResume runs after onCreate and overwrites this padding with one that also adds a
		// scaled 4 on the left, right and bottom.
		v.setPadding(pad, pad + tvpad, pad, pad);

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
        setSupportActionBar(toolbar);
        enableBackButton();
        
        addPreferencesFromResource(R.layout.settings_slideshow_clock);

        // slideshowClock defaults to true, so the date option starts enabled when the flag was
        // never saved. This line must follow addPreferencesFromResource, because findPreference
        // needs the inflated screen.
        getPreferenceScreen().getPreferenceManager().findPreference("slideshowDate").setEnabled(settings.getBoolean("slideshowClock", true));
    }

    @Override 
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// A checkbox stores its new value before this callback runs, so toggling the clock switch
		// enables or disables the date option at once.
		getPreferenceScreen().getPreferenceManager().findPreference("slideshowDate").setEnabled(settings.getBoolean("slideshowClock", true));    	

    	return super.onPreferenceTreeClick(preferenceScreen, preference); 
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        	finish();
        else if (itemId == R.id.slideshow)
        {
    		// Builds an album whose id is "slideshow" and passes it to GalleryActivity with the
    		// current account, selection 0 and the multiSlideshow, testSlideshow and finish flags.
    		SnapAlbum album = new SnapAlbum();
    		album.put("id", "slideshow");
    		
			Intent intent = new Intent();
			intent.setClass(this, GalleryActivity.class);							
			intent.putExtra("account", Bravazo.INSTANCE.getAccount());				
			intent.putExtra("album", album);								
			intent.putExtra("selection", 0);								
			intent.putExtra("multiSlideshow", true);
			intent.putExtra("testSlideshow", true);
			intent.putExtra("finish", true);
			
			startActivity(intent);
        }
        else
            return super.onOptionsItemSelected(item);
        
        // Home and slideshow both report the item as handled; any other id goes to the superclass.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.slideshowmenu, menu);
    	MenuItem item = menu.findItem(R.id.slideshow);
    	// Adds a leading space to the title, which is shown beside the icon because of
    	// SHOW_AS_ACTION_WITH_TEXT.
    	item.setTitle(" " + item.getTitle());
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	protected void onPause() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Only when the lock setting is on, the lock library gets the current time as the last
		// activity, so its idle time counts from leaving this screen.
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
			// Example: with calibrate 10 on a non-TV device and a scaled small pad s, the left,
			// right and bottom padding is s+10 and the top padding is 10.
			v.setPadding(smallpad + pad, pad + tvpad, smallpad + pad, smallpad + pad);
		}
		super.onResume();
	}

}
