/*
 * Shows the VLC player preference screen: an allowVLC switch gates a set of per-format toggles, an
 * install entry opens the store page for VLC, and a warning banner sits above the list. Stored
 * preferences are the shared state. evaluateEnabled reads allowVLC when the screen is built and
 * whenever that entry is clicked. onPause stamps the app-lock activity time when lock is set, and
 * onResume pads the main layout from the calibrate value.
 */
package com.bravazo.picfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.picfolio.operations.Bravazo;

//==================================================================================================
public class SettingsVLCActivity extends AppCompatPreferenceActivity
{
	//----------------------------------------------------------------------------------------------
	@Override
	public void onStart()
	{
	    super.onStart();
	}
	
	//----------------------------------------------------------------------------------------------
	@Override
	public void onStop()
	{
	    super.onStop();
	}
	
	//----------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The layout must be set before the toolbar and warning views are looked up below, or
		// findViewById returns null.
		setContentView(R.layout.activity_settings);
		setTitle(com.bravazo.photos2.R.string.settings_vlc);
		setSupportActionBar((Toolbar) findViewById(R.id.actionbar));
		enableBackButton ();
		
	    // Preferences must be inflated before evaluateEnabled, which looks up each key and calls
	    // setEnabled on the result; a key missing from settings_vlc would throw a
	    // NullPointerException there.
	    addPreferencesFromResource(R.layout.settings_vlc);
	    evaluateEnabled();
	    findViewById(R.id.warning_layout).setVisibility(View.VISIBLE);
	    ((TextView)findViewById(R.id.warning_layout_text)).setText(com.bravazo.photos2.R.string.vlc_warning);
	    ((TextView)findViewById(R.id.warning_layout_text)).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
	}

	//----------------------------------------------------------------------------------------------
	private void evaluateEnabled()
	{
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Format toggles stay disabled until allowVLC has been stored as true.
		boolean enabled = defaultSharedPreferences.getBoolean("allowVLC", false);

		getPreferenceScreen().getPreferenceManager().findPreference("vlcAVI").setEnabled(enabled);
		getPreferenceScreen().getPreferenceManager().findPreference("vlcFLV").setEnabled(enabled);
		getPreferenceScreen().getPreferenceManager().findPreference("vlcM4V").setEnabled(enabled);
		getPreferenceScreen().getPreferenceManager().findPreference("vlcMKV").setEnabled(enabled);
		getPreferenceScreen().getPreferenceManager().findPreference("vlcMP4").setEnabled(enabled);
		getPreferenceScreen().getPreferenceManager().findPreference("vlcMPG").setEnabled(enabled);
		getPreferenceScreen().getPreferenceManager().findPreference("vlcMPEG").setEnabled(enabled);
		getPreferenceScreen().getPreferenceManager().findPreference("vlcMOV").setEnabled(enabled);
		getPreferenceScreen().getPreferenceManager().findPreference("vlcMPG").setEnabled(enabled);
		getPreferenceScreen().getPreferenceManager().findPreference("vlcMPEG").setEnabled(enabled);
		getPreferenceScreen().getPreferenceManager().findPreference("vlcMTS").setEnabled(enabled);
		getPreferenceScreen().getPreferenceManager().findPreference("vlcWEBM").setEnabled(enabled);
		// WMV is the exception: it gets an explanatory summary and is disabled whatever allowVLC
		// holds.
		Preference pref = getPreferenceScreen().getPreferenceManager().findPreference("vlcWMV");
		pref.setSummary(com.bravazo.photos2.R.string.setting_wmv_summary);
		pref.setEnabled(false);
		getPreferenceScreen().getPreferenceManager().findPreference("vlc3GP").setEnabled(enabled);
    }
    
    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onPreferenceTreeClick (PreferenceScreen preferenceScreen, Preference preference) 
    {
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (preference.getKey().equals("installVLC"))
		{
			try
			{
                String url = "market://details?id=org.videolan.vlc";
                // Amazon store builds or devices swap the Play market URI for the Amazon appstore
                // scheme, keeping the same package name.
                if (Constants.AMAZON_STORE || Constants.AMAZON_DEVICE)
                {
                    url ="amzn://apps/android?p=org.videolan.vlc";
                }
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// NEW_TASK opens the store app in its own task rather than on top of this settings
				// stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			catch (Throwable t)
			{
				// Any failure, such as no app handling the URI scheme, is only logged and the
				// screen stays open.
				Bravazo.log("", t);
			}
		}
		else if (preference.getKey().equals("allowVLC"))
		{
			// Re-reads the stored allowVLC value so the format toggles follow the switch right
			// after it is clicked.
			evaluateEnabled();
		}
        // Always delegates, so default click handling still runs for every key, including the two
        // handled above.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	//----------------------------------------------------------------------------------------------
	@Override
    protected void onDestroy()
    {
        SelectAlbumActivity.checkLogging(this);
        super.onDestroy();
    }
    
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
    
	//----------------------------------------------------------------------------------------------
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
    }
    
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPause()
    {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // With the app lock on, recording the last-active time here lets the lock library measure
        // idle time from when this screen left the foreground. The null checks skip this when no
        // lock manager or app lock is set up.
        boolean lock = defaultSharedPreferences.getBoolean("lock", false);
		if (lock)
		{
			LockManager<SnapAppLockActivity> instance = LockManager.getInstance() ;
			if (instance != null && instance.getAppLock() != null)
			{
				instance.getAppLock().setLastActiveMillis();
			}
		}
        super.onPause();
    }
    
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        View mainView = findViewById(R.id.mainLayout);
        // Padding is skipped when the content layout has no mainLayout view.
        if (mainView != null)
        {
			int padding0 = SDKHelper.scaleToDPI(this, 4);
			int tvBottom = 0;
			int defvalue = 0;
			// padding0 is a fixed 4dp margin scaled to the screen, and calibrate adds a user
			// offset in pixels to every side. On TV an extra 8dp goes on the top only. Example:
			// with padding0 8, calibrate 10 and tvBottom 16, left, right and bottom get 18 and the
			// top gets 26.
			int padding = defvalue + defaultSharedPreferences.getInt("calibrate", defvalue);
			if (SDKHelper.isTV(this))
			{
				tvBottom = SDKHelper.scaleToDPI(this, 8);
			}
			mainView.setPadding(padding0+padding, padding+tvBottom, padding0+padding, padding0+padding);
        }

    	super.onResume();
    }
}
