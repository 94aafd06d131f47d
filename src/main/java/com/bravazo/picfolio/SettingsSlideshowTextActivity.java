/*
 * Shows and edits how slideshow text looks, using the slideshowTextSize and slideshowFont keys in
 * the default shared preferences. onCreate builds and pads the screen, hides or labels the font
 * entry, and wires the size entry so each change is saved and its label refreshed by assignSize.
 * Tapping the font entry opens a list dialog; the chosen name is saved and shown as the summary.
 * The menu can launch GalleryActivity, and onPause and onResume handle the app lock and the final
 * padding.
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

public class SettingsSlideshowTextActivity extends AppCompatPreferenceActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// The layout must be set before the lookups of mainLayout and actionbar below, or
		// findViewById returns null and setPadding throws.
		setContentView(R.layout.activity_settings);
		
		setTitle(R.string.text_appearance);
		View mainLayout = (View)findViewById(R.id.mainLayout);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// The sides and bottom get the stored calibrate offset, and the top also adds a scaled 8
		// on TV. onResume later replaces this: with calibrate 10 off TV, this gives 10 on every
		// side, then onResume gives 10 plus a scaled 4 on the sides and bottom.
		int padding = preferences.getInt("calibrate", 0);
		int tvFactor = SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0;
		int p = padding + tvFactor;
		mainLayout.setPadding(padding, p, padding, padding);
		
		setSupportActionBar((Toolbar)findViewById(R.id.actionbar));
		enableBackButton();
		// Preferences must be loaded before any findPreference call below, which would otherwise
		// return null.
		addPreferencesFromResource(R.layout.settings_slideshow_text);
		
		// Below API 23 the font entry is removed from its category. From 23 on, its summary shows
		// the saved font name, or Default when none is saved.
		if (Build.VERSION.SDK_INT < 23)
		{
			PreferenceCategory c = (PreferenceCategory)findPreference("slideshowCategory");
			Preference n = (Preference)findPreference("font");
			c.removePreference(n);
		}
		else
		{
			String font = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("slideshowFont", "Default");
			findPreference("font").setSummary(font);
		}
		
		assignSize();

		// Android calls this before the new value is stored, so the value is written by hand
		// first; otherwise assignSize would read the old size. Returning true lets the Preference
		// store the value as well.
		Preference textSize = (Preference)findPreference("slideshowTextSize");
		textSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor edit = preferences.edit();
				edit.putString("slideshowTextSize", newValue.toString());
				edit.apply();
				assignSize();
				return true;
			}
		});		
	}
	
	/**
	 * Sets the size entry's summary from the stored string: 24 tiny, 36 small, 48 medium (also the
	 * default when nothing is stored), 60 large, 72 extra large. Any other string leaves the
	 * summary as it was.
	 */
	private void assignSize()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String textHeight = preferences.getString("slideshowTextSize", "48");
		Preference textSize = (Preference)findPreference("slideshowTextSize");
		if (textHeight.equals("48"))
			textSize.setSummary(R.string.medium);
		else if (textHeight.equals("36"))
			textSize.setSummary(R.string.small);
		else if (textHeight.equals("24"))
			textSize.setSummary(R.string.tiny);
		else if (textHeight.equals("60"))
			textSize.setSummary(R.string.large);
		else if (textHeight.equals("72"))
			textSize.setSummary(R.string.extralarge);
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) 
	{
		// Only the font key is handled here, and returning true consumes the click; every other
		// key goes to the superclass.
		if ("font".equals(preference.getKey()))
		{
			final MaterialDialog dialog = new MaterialDialog.Builder(SettingsSlideshowTextActivity.this)
		    	.title(R.string.text_font)
		    	.customView(R.layout.listview, false)
		    	.build();
			// Window background, list selector, adapter and item listener are all set up on the
			// built dialog before show() displays it.
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
		   	((ListView)dialog.findViewById(R.id.listview)).setSelector(R.drawable.focused);
		   	
	    	((ListView)dialog.findViewById(R.id.listview)).setAdapter(new FontListAdapter(SettingsSlideshowTextActivity.this));
	    	((ListView)dialog.findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener()
	    	{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					SharedPreferences.Editor edit = preferences.edit();
					// FontListAdapter maps the list position to a name, so the stored value is
					// that name, and the same string becomes the summary.
					String font = FontListAdapter.getFontName(position);
					edit.putString("slideshowFont", font);
					edit.apply();
					findPreference("font").setSummary(font);
					dialog.dismiss();
				}
	    	});
	    	dialog.show();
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
		// Starts GalleryActivity with the account from Bravazo.INSTANCE, a SnapAlbum whose id is
		// slideshow, and selection 0 with the multiSlideshow, testSlideshow and finish flags as
		// extras.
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
    	// The slideshow item gets a leading space in its title and is forced onto the action bar
    	// with its text.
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
		// When the lock preference is on, the app lock's last-active time is stamped as the screen
		// leaves the foreground; the manager and its lock are both null-checked first.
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
		// This runs after onCreate, so this padding is what stays on screen: the top is calibrate
		// plus the TV offset, and the sides and bottom are calibrate plus a scaled 4.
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
