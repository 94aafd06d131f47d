/*
 * Lets the user type a place name, runs a location lookup through SnapWeatherOperations and saves
 * the picked result as the weather location. Each search first dismisses any earlier progress
 * dialog, shows a new modal one and hands the query, the list view and this activity to the
 * lookup. The dialog lives in m_progressDialog, which setProgress can replace and stopProgress
 * dismisses and clears, both on a new search and on pause. Tapping a row writes the location's
 * name, latitude and longitude to the default shared preferences and closes the screen.
 */
package com.bravazo.picfolio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.IStopProgress;
import com.bravazo.sharedlibrary.weather.Geolocation;
import com.bravazo.sharedlibrary.weather.SnapWeatherOperations;

public class GeolocationLookupActivity extends SnapCompatLockActivity implements IProgress, AdapterView.OnItemClickListener, IStopProgress {
    /**
     * The progress dialog on screen, or null. It is set by search and setProgress and cleared only
     * by stopProgress.
     */
    public MaterialDialog		m_progressDialog = null;
	private EditText mSearchField = null;
    private ListView				mListView = null;
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.geolookup);
		setTitle(R.string.location);
		PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		 
		mSearchField = findViewById(R.id.search);
		mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				search();
				// Any editor action, not only the search key, runs a search, and returning true
				// marks the action as handled.
				return true;			
			}
		});
		  
		findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
	    });

		mListView = findViewById(R.id.listview);
		mListView.setVisibility(View.GONE);
		mListView.setOnItemClickListener(this);
		mListView.setFastScrollEnabled(false);
		SDKHelper.setFastScrollThumbColor(mListView, getResources().getColor(R.color.accent));
		SDKHelper.homeUp(this);
		
		this.mSearchField.requestFocus();
 	}

	public void search() {
		String location = this.mSearchField.getText().toString().trim();
		// only the part before the first comma is used for the lookup
		int comma = location.indexOf(',');
		// Only a comma after the first character cuts the text. ",Rome" is searched unchanged, and
		// "Paris , France" becomes "Paris " with its trailing space, because the text is not
		// trimmed again.
		if (comma > 0)
			location = location.substring(0, comma);
		// Dismisses a dialog left by an earlier search before the field is overwritten, so no
		// shown dialog loses its reference.
		stopProgress();
		
		this.m_progressDialog = MyProgressDialog.show(this, this.getResources().getString(R.string.app_name), this.getResources().getString(R.string.loading), true, false);
		SnapWeatherOperations.updateLocations(location, mListView, this);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
    	if (itemId == android.R.id.home) { 
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void stopProgress() {
		if (this.m_progressDialog != null) {
			// Any exception from dismiss is printed, and the field is still cleared so the same
			// dialog is never dismissed twice.
			try {
				this.m_progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.m_progressDialog = null;
		}		
	}

	@Override
	public void setProgress(MaterialDialog m_progressDialog) {
		// Replaces the stored dialog without dismissing it, and the log shows the one being
		// replaced.
		Bravazo.log("SelectAlbumActivity::set progressDialog " + this.m_progressDialog);
		this.m_progressDialog = m_progressDialog;
	}
	
	@Override
	protected void onPause() {
		// Dismisses the dialog so it does not stay up over a paused screen.
		stopProgress();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		View mainLayout = findViewById(R.id.mainLayout);
		if (mainLayout != null) {
			int current = prefs.getInt("calibrate", 0);
			boolean isTVLayout = SDKHelper.isTV(this);
			// The "calibrate" preference pads every side, and TV layouts add scaleToDPI(this, 8)
			// on top. With calibrate 10 on a TV, the top is 10 plus that value and the rest are
			// 10. This runs on every resume, so a changed calibration takes effect on return.
			mainLayout.setPadding(current,  current + (isTVLayout ? SDKHelper.scaleToDPI(this, 8) : 0), current, current);
		}
		
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BaseAdapter ba = (BaseAdapter)mListView.getAdapter();
		// The item is read from mListView's adapter and cast to Geolocation, so that adapter must
		// hold Geolocation items.
		Geolocation geo = (Geolocation) ba.getItem(position);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		SharedPreferences.Editor edit = prefs.edit();
		String weatherLocation = SnapWeatherOperations.cityName(geo);
		edit.putString("weatherLocation", weatherLocation);
		// The coordinates are narrowed from double to float, which keeps about seven significant
		// digits.
		edit.putFloat("weatherLat", (float) geo.getLat());
		edit.putFloat("weatherLon", (float) geo.getLon());
		// apply saves in the background, so the values are in memory before finish closes the
		// screen.
		edit.apply();

		finish();
	}
}
