/*
 * Shows the display settings screen built from settings_display and removes entries that do not
 * apply to the device or to stored flags. Each removal looks up the displayCategory group and a
 * preference by key, so every key used must exist in that resource. A click on reversePhotoSort
 * clears the SmugMug image list cache. A click on overlay opens a single-choice dialog that stores
 * the chosen index. Every click is still passed on to the superclass.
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
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.photos2.operations.SmugMug;

public class SettingsDisplayActivity extends AppCompatPreferenceActivity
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

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settings);
		
		Toolbar toolbar = (Toolbar)findViewById(R.id.actionbar);
		setSupportActionBar(toolbar);

		enableBackButton();

		addPreferencesFromResource(R.layout.settings_display);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// The swipe entry appears only while allowScrollMultiple is true, which is its default
		// when unset.
		if (!prefs.getBoolean("allowScrollMultiple", true)) {
			Preference cat = findPreference("displayCategory");
			Preference pref = getPreferenceScreen().getPreferenceManager().findPreference("swipe");
			((PreferenceCategory)cat).removePreference(pref);
		}

		// albumThumbnails stays visible if extra large thumbnails are supported or the option is
		// already on, so a user who enabled it can still turn it off.
		if (!prefs.getBoolean("supportsExtraLargeThumbnails", false) && !prefs.getBoolean("albumThumbnails", false)) {
			Preference cat = findPreference("displayCategory");
			Preference pref = getPreferenceScreen().getPreferenceManager().findPreference("albumThumbnails");
			((PreferenceCategory)cat).removePreference(pref);
		}

		// On a TV, five entries are removed: autoRotate, maxBrightness, overlay, pauseVideos and
		// swipeAnimation.
		if (SDKHelper.isTV(this)) {
			Preference cat = findPreference("displayCategory");
			Preference pref = getPreferenceScreen().getPreferenceManager().findPreference("autoRotate");
			((PreferenceCategory)cat).removePreference(pref);
			pref = getPreferenceScreen().getPreferenceManager().findPreference("maxBrightness");
			((PreferenceCategory)cat).removePreference(pref);
			pref = getPreferenceScreen().getPreferenceManager().findPreference("overlay");
			((PreferenceCategory)cat).removePreference(pref);
			pref = getPreferenceScreen().getPreferenceManager().findPreference("pauseVideos");
			((PreferenceCategory)cat).removePreference(pref);
			pref = getPreferenceScreen().getPreferenceManager().findPreference("swipeAnimation");
			((PreferenceCategory)cat).removePreference(pref);
		}
		
		// swipeAnimation is also dropped below API level 11.
		if (Build.VERSION.SDK_INT < 11) {
			Preference cat = findPreference("displayCategory");
			Preference pref = getPreferenceScreen().getPreferenceManager().findPreference("swipeAnimation");
			((PreferenceCategory)cat).removePreference(pref);
		}
		
		if (SDKHelper.isPicasaDead()) {
			Preference cat = findPreference("displayCategory");
			Preference pref = getPreferenceScreen().getPreferenceManager().findPreference("exploreInteresting");
			((PreferenceCategory)cat).removePreference(pref);
			pref = getPreferenceScreen().getPreferenceManager().findPreference("exploreContacts");
			((PreferenceCategory)cat).removePreference(pref);
		}

	}

    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, Preference preference) 
	{
		// Toggling reversePhotoSort clears the cached image lists of the current SmugMug instance.
		// The step is skipped when getInstance returns null.
		if (preference.getKey().equals("reversePhotoSort")) {
			SmugMug instance = SmugMug.getInstance(this, null);
			if (instance != null)
				instance.clearImageListCache();
		}
		if (preference.getKey().equals("overlay")) {
			// The three labels map to stored values by position: 0 for autohide, 1 for tap to
			// toggle, 2 for off.
			CharSequence[] tags = { getResources().getString(R.string.autohide), getResources().getString(R.string.taptotoggle), getResources().getString(R.string.Off)};

			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// The stored value preselects its row, and 0 is used when it is unset.
			int selection= prefs.getInt("overlay", 0);

			new MaterialDialog.Builder(this)
					.title(R.string.overlay)
					.items(tags)
			        .itemsCallbackSingleChoice(selection, new MaterialDialog.ListCallbackSingleChoice()
					{
						@Override
						public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence cs)
					    {
							SharedPreferences.Editor editor = prefs.edit();
							// The chosen row index is written directly into the overlay
							// preference.
							editor.putInt("overlay", which);
							SDKHelper.commit(editor);
							return true;
					    }
					}).show();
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
        	finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    } 
}
