package com.bravazo.picfolio;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravazo.picfolio.adapters.AlbumListAdapter;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.tasks.SendLogsAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.RefreshUtils;

/**
 * Album list screen. Search, sort, menu, media keys and the overflow bottom sheet all end in
 * handleOptionSelected, so each action has one place where its checks are made.
 */
public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
	public Bravazo m_bravazo = null;
	private MaterialDialog m_progressDialog = null;
	private EditText m_searchField = null;
	public String m_startingFolder = null; 
	private View.OnClickListener mAccountsListener = null;

	
	/**
	 * Swaps the search bar and the sort bar. When close is true, an open search bar is closed and
	 * a closed one is never opened.
	 */
	private void onSearch(boolean close) {
		Analytics.logTrialAction(SelectAlbumActivity.this, "search");

    	final View searchLayout = findViewById(R.id.search_layout);
		final View sortLayout = findViewById(R.id.sort_layout);
		if (searchLayout.getVisibility() == View.VISIBLE) {
			searchLayout.setVisibility(View.GONE);
			if (getListAdapter() != null) {
				// Clearing the text and filtering with "" brings back the full list, so a closed
				// search leaves nothing filtered out.
				m_searchField.setText("");
				((AlbumListAdapter) getListAdapter()).filter("");
			}
			hideKeyboard();
			sortLayout.setVisibility(View.VISIBLE);
			// Header sizes depend on which bar is visible, so they are measured after the next
			// layout pass, not right after the visibility change.
			ViewTreeObserver vto = sortLayout.getViewTreeObserver(); 
			if (vto.isAlive()) {
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
					@Override 
					public void onGlobalLayout() { 
						// The observer is fetched again because the one taken before layout may no
						// longer be alive. The listener removes itself so it runs once per toggle.
						ViewTreeObserver obs = sortLayout.getViewTreeObserver(); 
						obs.removeOnGlobalLayoutListener(this); 
						recalculateHeaderSizes();
					} 
				}); 
			}
		}
		else if (close == false) {
			sortLayout.setVisibility(View.GONE);
			searchLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.searchField).requestFocus();
			showKeyboard(m_searchField);
			ViewTreeObserver vto = searchLayout.getViewTreeObserver(); 
			if (vto.isAlive()) {
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
					@Override 
					public void onGlobalLayout() { 
						ViewTreeObserver obs = searchLayout.getViewTreeObserver(); 
						obs.removeOnGlobalLayoutListener(this); 
						recalculateHeaderSizes();
					} 
				}); 
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        // The menu key is sent straight to onKeyDown/onKeyUp so it opens the overflow sheet rather
        // than going through the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
        	final int keyCode = event.getKeyCode();
            final boolean  down = event.getAction() == KeyEvent.ACTION_DOWN;
            return (down ? onKeyDown(keyCode, event) : onKeyUp(keyCode, event));
        }
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Menu and media play keys reuse the same handlers as their menu items, so the entitlement
	    // checks also apply to remote keys.
	    if (keyCode == KeyEvent.KEYCODE_MENU) {
	    	handleOptionSelected(R.id.overflow);
	    	return true;
	    }
	    else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
	    	handleOptionSelected(R.id.slideshow);
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		// Without an m_bravazo, every menu item is consumed and does nothing. Key and bottom
		// sheet paths call handleOptionSelected directly and skip this check.
		if (m_bravazo == null) {
			return true;
		}
		return handleOptionSelected(item.getItemId());
	}

	/**
	 * Returns true for every id it knows, even when nothing happens because of entitlement, and
	 * false only for unknown ids.
	 */
	public boolean handleOptionSelected(int id) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    switch (id) { 
		    case R.id.sendLogs: 
				m_progressDialog = MyProgressDialog.show(SelectAlbumActivity.this, getString(R.string.app_name), "Sending Logs", true, false);
				new SendLogsAsyncTask(this).execute();
		    	return true; 
		    case android.R.id.home:
			    finish(); 
			    return true;
		    case R.id.refresh: 
	    		Analytics.logEvent("action_refresh");
	    		BaseAdapter la = ((BaseAdapter)getListView().getAdapter());
				// -1 means there is no adapter, which is kept apart from an empty list's 0.
				final int newCount = la != null ? la.getCount() : -1;
				if (RefreshUtils.shouldForegroundRefresh(this, LocalTabHelper.refreshVariable(this, getType()), newCount)) {
			        refresh(); 
				}
		        return true; 
		    case R.id.slideshow: 
		    	Analytics.logEvent("action_slideshow");
				// The business upgrade prompt takes priority over the entitlement check.
				if (IAP.promptBusinessUpgrade(this)) {
					IAP.show(this, true);
				}
		    	else if (IAP.isEntitled(this)) {
		    		startSlideshow();
		    	}
		    	else {
		    		IAP.show(this);
		    	}
		        return true; 
		    case R.id.accounts: 
				if (IAP.isEntitled(this)) {
					Intent intent = new Intent(this, AccountsActivity.class);
					startActivity(intent);
				}
		    	else {
		    		IAP.show(this);
		    	}
		        return true; 
		    case R.id.hide: 
				final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor edit = sp.edit();
				// The default true must match the one read when the sheet is built, or the switch
				// and the list will disagree for a fresh install.
				edit.putBoolean("hideAlbums", !sp.getBoolean("hideAlbums", true));
				SDKHelper.commit(edit);
				// The list is rebuilt with the new hidden-albums setting.
				populateList(false, getType());
		        return true; 
		    case R.id.search: 
		    	Analytics.logEvent("action_search");
				if (IAP.isEntitled(this)) {
		    		onSearch();
		    	}
		    	else {
		    		IAP.show(this);
		    	}
		        return true; 
		    case R.id.overflow: 
		    	Analytics.logEvent("action_overflow");
		    	final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
				final View bottomSheetLayout = getLayoutInflater().inflate(R.layout.account_bottomsheet, null);
				if (SDKHelper.isTV(this)) {
					// TV padding is the stored calibrate value plus 2 on every side. For example,
					// a stored 10 gives 12 px.
					int calibrate = prefs.getInt("calibrate", 0);
					calibrate += 2;
					bottomSheetLayout.setPadding(calibrate, calibrate, calibrate, calibrate);
					final View v = bottomSheetLayout.findViewById(R.id.nested_layout);
					if (v != null) {
						v.setPadding(SDKHelper.scaleToDPI(this, 8), 0, SDKHelper.scaleToDPI(this, 8), 0);
					}
				}
								
				((TextView)bottomSheetLayout.findViewById(R.id.bottom_sheet_header_title)).setText("pixfolio");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					((TextView)bottomSheetLayout.findViewById(R.id.bottom_sheet_header_title)).setTextAppearance(R.style.TitleTextAppearance);
				}
				((ImageView)bottomSheetLayout.findViewById(R.id.bottom_sheet_header_icon)).setImageResource(R.drawable.icon);
				bottomSheetLayout.findViewById(R.id.action_sendlogs).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				    	handleOptionSelected(R.id.sendLogs);
				    	bottomSheetDialog.dismiss();
					}
				});
				if (!Constants.DEBUG_EMAIL) {
					bottomSheetLayout.findViewById(R.id.action_sendlogs).setVisibility(View.GONE);	
				}
				bottomSheetLayout.findViewById(R.id.action_importgooglephotos).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_importgooglephotos");
						bottomSheetDialog.dismiss();
						startGooglePhotosImport();
					}
				});
				// In a picker build, import is always offered. Otherwise it is offered only to an
				// account migrated to the picker, and hidden when there is no account.
				if (Constants.isPicker()) {
					bottomSheetLayout.findViewById(R.id.action_importgooglephotos).setVisibility(View.VISIBLE);
				}
				else {
					if (m_bravazo == null || m_bravazo.getAccount() == null || !m_bravazo.getAccount().isMigratedToPicker()) {
						bottomSheetLayout.findViewById(R.id.action_importgooglephotos).setVisibility(View.GONE);
					}
					else {
						bottomSheetLayout.findViewById(R.id.action_importgooglephotos).setVisibility(View.VISIBLE);
					}
				}
				bottomSheetLayout.findViewById(R.id.action_new_folder).setVisibility(View.GONE);

				bottomSheetLayout.findViewById(R.id.action_uploads).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_uploads");
						Analytics.logTrialAction(SelectAlbumActivity.this, "upload");
				    	handleOptionSelected(R.id.uploads);
				    	bottomSheetDialog.dismiss();
					}
				});
				// Uploads are hidden on TV, in read-only modes and outside the photos service. The
				// picker checks below can only hide more, never show the item again.
				if (SDKHelper.isTV(this) || prefs.getBoolean("read_only", false) || prefs.getBoolean("force_read_only", false) || !LocalTabHelper.isServicePhotos(this)) {
					bottomSheetLayout.findViewById(R.id.action_uploads).setVisibility(View.GONE);	
				}
				if (Constants.isPicker()) {
					bottomSheetLayout.findViewById(R.id.action_uploads).setVisibility(View.GONE);
				}
				else {
					if (m_bravazo != null && m_bravazo.getAccount() != null && m_bravazo.getAccount().isMigratedToPicker()) {
						bottomSheetLayout.findViewById(R.id.action_uploads).setVisibility(View.GONE);
					}
				}
				bottomSheetLayout.findViewById(R.id.action_showhidden).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_showhidden");
				    	handleOptionSelected(R.id.hide);
				    	bottomSheetDialog.dismiss();
					}
				});
				bottomSheetLayout.findViewById(R.id.action_showrecent).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_showrecent");
						SDKHelper.setSessionBoolean(SelectAlbumActivity.this, "AutoRecent", false);
						SDKHelper.setSessionBoolean(SelectAlbumActivity.this, "IncreasePhotoLimit", true);
						SDKHelper.setSessionBoolean(SelectAlbumActivity.this, "forceAlbums", false);
						SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", "RECENT");
						SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", getResources().getString(R.string.set_recentphotostream));
						m_startingFolder = "RECENT";
						bottomSheetDialog.dismiss();
						populateList(true, getType());
					}
				});
				bottomSheetLayout.findViewById(R.id.action_showrecent).setVisibility(View.GONE);
				bottomSheetLayout.findViewById(R.id.action_showalbums).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_showalbums");
						SDKHelper.setSessionBoolean(SelectAlbumActivity.this, "AutoRecent", false);
						SDKHelper.setSessionBoolean(SelectAlbumActivity.this, "IncreasePhotoLimit", false);
						SDKHelper.setSessionBoolean(SelectAlbumActivity.this, "forceAlbums", true);
						SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", "root");
						SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", "All Albums");
						m_startingFolder = "root";
						bottomSheetDialog.dismiss();
						populateList(true, getType());
					}
				});
				bottomSheetLayout.findViewById(R.id.action_showalbums).setVisibility(View.GONE);
				
				// The switch is checked when albums are not hidden. Flipping it fires the item's
				// click, which toggles the preference through the hide case and closes the sheet.
				final boolean showHidden = prefs.getBoolean("hideAlbums", true);
				((BottomSheetItem)bottomSheetLayout.findViewById(R.id.action_showhidden)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						bottomSheetLayout.findViewById(R.id.action_showhidden).callOnClick();
					}
				}, !showHidden);
				// The hidden-albums toggle stays only at "root" or at a folder id containing
				// "_root". A null starting folder hides it.
				if (!"root".equals(m_startingFolder)) {
					if (m_startingFolder == null || !m_startingFolder.contains("_root")) {
						bottomSheetLayout.findViewById(R.id.action_showhidden).setVisibility(View.GONE);
						bottomSheetLayout.findViewById(R.id.action_showrecent).setVisibility(View.GONE);
					}
					else {
						bottomSheetLayout.findViewById(R.id.action_showalbums).setVisibility(View.GONE);
					}
				}
				else {
					bottomSheetLayout.findViewById(R.id.action_showalbums).setVisibility(View.GONE);
				}
				bottomSheetLayout.findViewById(R.id.action_forceoffline).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_forceoffline");
						Intent intent = new Intent();
						intent.setClass(SelectAlbumActivity.this, SyncStatsActivity.class);
						intent.putExtra("startSync", true);
						startActivity(intent);
				    	bottomSheetDialog.dismiss();
					}
				});
				// Offline sync is hidden in picker builds and when synchronize is off. It defaults
				// to on.
				if (Constants.isPicker() || !prefs.getBoolean("synchronize", true)) {
					bottomSheetLayout.findViewById(R.id.action_forceoffline).setVisibility(View.GONE);	
				}
		    	bottomSheetLayout.findViewById(R.id.action_addbusiness).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_addbusiness");
				    	IAP.show(SelectAlbumActivity.this, true);
				    	bottomSheetDialog.dismiss();
					}
				});
		    	bottomSheetLayout.findViewById(R.id.action_addbusiness).setVisibility(View.GONE);	
				bottomSheetLayout.findViewById(R.id.action_accounts).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_accounts");
				    	bottomSheetDialog.dismiss();
				    	// mAccountsListener must be set before this item can be tapped. The sheet
				    	// is dismissed first so the next screen does not open under it.
				    	mAccountsListener.onClick(v);
					}
				});
				if (LocalTabHelper.isLocalPhotos(this)) {
					((BottomSheetItem)bottomSheetLayout.findViewById(R.id.action_accounts)).setText(getResources().getString(com.bravazo.photos2.R.string.local_storage_location));
					((BottomSheetItem)bottomSheetLayout.findViewById(R.id.action_accounts)).setImageResource(com.bravazo.photos2.R.drawable.folder_open);
				}
				else if (LocalTabHelper.isNetworkPhotos(this)) {
					((BottomSheetItem)bottomSheetLayout.findViewById(R.id.action_accounts)).setText(getResources().getString(com.bravazo.photos2.R.string.network_shares_location));
					((BottomSheetItem)bottomSheetLayout.findViewById(R.id.action_accounts)).setImageResource(com.bravazo.photos2.R.drawable.ic_folder_share);
				}
				else if (Constants.isPicker()) {
					((BottomSheetItem)bottomSheetLayout.findViewById(R.id.action_accounts)).setVisibility(View.GONE);
				}
				bottomSheetLayout.findViewById(R.id.action_changelocation).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_changelocation");
				    	bottomSheetDialog.dismiss();
				    	Intent intent = new Intent();
						intent.setClass(SelectAlbumActivity.this, AlbumSelector.class);
						intent.putExtra("action", AlbumSelector.ACTION_SET_STARTING_FOLDER);
						// Request code 202 is shared with settings, so the result handler cannot
						// tell the two apart by code alone.
						startActivityForResult(intent, 202);
					}
				});
				// Changing the location is hidden when the setting is suppressed or local photos
				// are enabled.
				if (prefs.getBoolean("hide_starting_setting", false) || prefs.getBoolean("enable_local_photos", false)) {
					bottomSheetLayout.findViewById(R.id.action_changelocation).setVisibility(View.GONE);
				}
				bottomSheetLayout.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				    	handleOptionSelected(R.id.settings);
				    	bottomSheetDialog.dismiss();
					}
				});
				bottomSheetLayout.findViewById(R.id.action_refresh).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_refresh");
				    	bottomSheetDialog.dismiss();
				    	refresh();
					}
				});
				// Outside picker builds, refresh is shown exactly when import is hidden, so a
				// migrated account sees import and not refresh.
				if (Constants.isPicker()) {
					bottomSheetLayout.findViewById(R.id.action_refresh).setVisibility(View.GONE);
				}
				else {
					if (m_bravazo == null || m_bravazo.getAccount() == null || !m_bravazo.getAccount().isMigratedToPicker()) {
						bottomSheetLayout.findViewById(R.id.action_refresh).setVisibility(View.VISIBLE);
					}
					else {
						bottomSheetLayout.findViewById(R.id.action_refresh).setVisibility(View.GONE);
					}
				}
				bottomSheetDialog.setContentView(bottomSheetLayout);
				// The sheet opens fully expanded so every item can be reached without dragging,
				// which matters on TV.
				bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
				bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {				
					@Override
					public void onShow(DialogInterface dialog) {
						// Settings gets focus on show so a D-pad has an item to start from.
						bottomSheetLayout.findViewById(R.id.action_settings).requestFocus();
					}
				});
				bottomSheetDialog.show();
		        return true; 
		    case R.id.settings: 
		    	Analytics.logEvent("action_settings");
		    	// Settings needs the account, so without an m_bravazo this item does nothing.
		    	if (m_bravazo != null) {
		    		Intent intent = new Intent(this, SettingsActivity.class);
		    		intent.putExtra("account", m_bravazo.getAccount());
		    		startActivityForResult(intent, 202);
		    	}
		        return true; 
		    case R.id.newalbum: 
				if (IAP.isEntitled(this)) {
					Intent intent = new Intent(this, CreateAlbumActivity.class);
					intent.putExtra("account", m_bravazo.getAccount());
					// The result comes back under request code 204.
					startActivityForResult(intent, 204);
				}
		    	else {
		    		IAP.show(this);
		    	}
		        return true; 
		    case R.id.uploads: 
				if (IAP.isEntitled(this)) {
					Intent intent = new Intent(this, UploaderActivity.class);
					startActivity(intent);
				}
		    	else {
		    		IAP.show(this);
		    	}
		        return true; 
		    default: 
		        return false; 
		    }
	}
}
