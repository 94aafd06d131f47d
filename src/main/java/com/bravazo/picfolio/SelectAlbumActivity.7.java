package com.bravazo.picfolio;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.bravazo.picfolio.adapters.AlbumListAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.AccountFile;
import com.bravazo.picfolio.tasks.GetAlbumsAsyncTask;
import com.bravazo.picfolio.tasks.PrefetchAlbumContentAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.Logger;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.WizardActivity;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Album grid screen. Results from login, the wizard, calibration, account files and the album and
 * gallery screens (request 202) all come back through onActivityResult.
 */
public class SelectAlbumActivity extends CastActivity  implements IProgress, IRefresh, AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback
{
	private LocalTabHelper mLocalTabHelper;
	public List<Account> m_accounts = null;
	public Bravazo m_bravazo = null;
	private MaterialDialog m_progressDialog = null;
	private boolean m_albumLaunch = false;
	private SnapImage[] m_albums = null;
	private EditText m_searchField = null;
	public String m_startingFolder = null;
	public long oldest_year = 0L;
	long mLastResume = 0L;
	boolean mAdding = false;

	/**
	 * Every result first refreshes the upload button, the trial check and the network tab.
	 * Branches that return early skip super.onActivityResult at the end.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		Bravazo.log("Dana - got request code: " + requestCode + " result: " + resultCode);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		addUploadButton();
		
		checkTrial();
		if (mLocalTabHelper != null)
		{
			mLocalTabHelper.enableNetworkTab();
		}
		
		if (SDKHelper.isTV(this) && requestCode == 202 && GalleryActivity.sRestoreOnBack != null && RemoteConfig.bool("select_on_back"))
		{
			selectItem(GalleryActivity.sRestoreOnBack);
		}
		// Cleared on every result, so a stored restore target is applied at most once and only on
		// TV for request 202.
		GalleryActivity.sRestoreOnBack = null;
			
		// Checked before any request code. TV and Amazon devices log in through TVLoginActivity;
		// others use AltLoginActivity with google_auth. Either way the result returns as request
		// 206.
		if (resultCode == 444)
		{
			Intent newIntent = new Intent();
			if (SDKHelper.isTV(this) || SharedConstants.AMAZON_DEVICE)
			{
				newIntent.setClass(this, TVLoginActivity.class);
			}
			else
			{
				newIntent.setClass(this, AltLoginActivity.class);
				newIntent.putExtra("google_auth", true);
			}
			startActivityForResult(newIntent, 206);
		}
		else if (requestCode == 716 && resultCode == RESULT_OK)
		{
			refresh();
			showStartWizard(true);
			return;
		}
		else if (requestCode == 715 && resultCode == RESULT_OK)
		{
			// Caches are emptied and the old instance cleaned up before m_bravazo is switched to
			// Bravazo.INSTANCE. If the account file cannot be read, m_accounts keeps its previous
			// list.
			m_bravazo.clearImageCaches();
			m_bravazo.clearImageListCache();
			m_bravazo.clearImageUrlCache();
			m_bravazo.cleanup();
            m_startingFolder = SDKHelper.getSessionString(this, "startingLocation", "root");
            m_bravazo = Bravazo.INSTANCE;
			try
			{
				List<Account> newAccounts = AccountFile.read(this, preferences, SDKHelper.openFileInput(this, AccountFile.FILENAME));
				m_accounts = newAccounts;
			}
			catch (Throwable t)
			{
				Bravazo.log("", t);
			}			
			mLocalTabHelper.activateTab();	
			refresh();
			return;
		}
		else if (requestCode == 888 && resultCode == RESULT_OK)
		{
			try
			{
				List<Account> newAccounts = AccountFile.read(this, preferences, SDKHelper.openFileInput(this, AccountFile.FILENAME));
				m_accounts = newAccounts;
			}
			catch (Throwable t)
			{
				Bravazo.log("", t);
			}
			Constants.showOKDialog(this, com.bravazo.photos2.R.string.success, com.bravazo.photos2.R.string.migration_complete);
			m_bravazo = Bravazo.INSTANCE;
			refresh();
			mLocalTabHelper.activateTab();				
			return;
		}
		else if (requestCode == 888 && resultCode == 888)
		{
			startGooglePhotosImport();
		}
		// This is a separate if chain. Results handled above without a return, such as a 444
		// result on request 206, are tested again here.
		if (requestCode == WizardActivity.START_REQUEST && resultCode == RESULT_OK)
		{
			if (RemoteConfig.bool("review_trial_immediate") && ReviewUtils.hasGooglePlayPrompt(this, SDKHelper.isTV(this)))
			{
				ReviewUtils.setReviewImmediate(this, true);
			}
		}
		else if (requestCode == CalibrateActivity.CALIBRATE_REQUEST && resultCode == CalibrateActivity.CALIBRATE_RESULT)
		{
			showStartWizard();
			return;
		}
		else if (requestCode == 206 || requestCode == 201)
		{
			if (resultCode == RESULT_OK)
			{
	         	try
	            {
	                List<Account> newAccounts = AccountFile.read(this, preferences, SDKHelper.openFileInput(this, AccountFile.FILENAME));
	                m_accounts = newAccounts;
	                // The first account becomes active. An empty list throws here, and the
	                // Throwable handler below then clears the stored auth flags.
	                m_bravazo = Bravazo.getInstance(this, newAccounts.get(0));
					Analytics.logEvent("login_complete");
	            }
	            catch (java.io.FileNotFoundException fnfex)
	            {
	                Log.w(Constants.LOG_TAG, "Account file " + AccountFile.FILENAME + " was not found.");
	            }
	            catch (Throwable t)
	            {
	                Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
	                SharedPreferences.Editor edit = preferences.edit();
	                edit.remove("googleAuth");
	                SDKHelper.commit(edit);
	                SDKHelper.setSessionBoolean(this, "googleAuth", false);
	                SDKHelper.setSessionBoolean(this, "istv", false);
	            }
	         	if (requestCode == 206)
	         	{
	         		startGooglePhotosImport();
	         	}
	         	else
	         	{
	         		// Skipped while m_progressDialog is set.
	         		if (m_progressDialog == null)
	         		{
	         	    	refresh();
	         		}
	         	}
			}
			else
			{
				// Login was not granted. The must_allow prompt is skipped while an extra account
				// is being added or in picker mode. Cancelling it finishes the activity, and
				// touches outside cannot cancel it. mAdding is reset either way.
				if (!mAdding && !Constants.isPicker())
				{
					final MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
					.title(R.string.app_name)
					.content(R.string.must_allow)
					.positiveText(R.string.login)
					.onPositive(new MaterialDialog.SingleButtonCallback()
					{
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which)
						{
							Analytics.logEvent("login_grant_retry");
							startNewAccount();
						}
					})
					.positiveFocus(true)
					.cancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							finish();
						}
					})
					.canceledOnTouchOutside(false);

					// The login-on-computer choice is offered only on tablets that are not TVs.
					final MaterialDialog.Builder builder2 = SDKHelper.isTablet(this) && !SDKHelper.isTV(this) ? builder.neutralText(R.string.login_on_computer).onNeutral(new MaterialDialog.SingleButtonCallback()
					{
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which)
						{
							Analytics.logEvent("login_start_computer");
							startNewAccount(false,true, false);
						}
					}) : builder;

					MaterialDialog dialog = builder2.build();
					SharedConstants.roundCorners(dialog);
					dialog.show();
				}
				mAdding = false;
			}
		}
		else if (requestCode == 202)
		{
			checkLogging(this);
			configView();
			AbsListView lv = getListView();
			if (lv != null)
			{
				enableFastScroll(lv);
			}
			// The pending review prompt fires only once the list holds more than 2 items. The flag
			// is cleared before asking, so it is asked at most once.
			if (ReviewUtils.reviewImmediate(this) && lv != null && lv.getCount() > 2)
			{
				ReviewUtils.setReviewImmediate(this, false);
				
				if (ReviewUtils.hasGooglePlayPrompt(this, SDKHelper.isTV(this)))
				{
					ReviewUtils.askGooglePlay(this, false);
				}
			}
			String newStartingFolder = SDKHelper.getSessionString(this, "startingLocation", "root");
			if (!LocalTabHelper.isServicePhotos(this))
			{
				newStartingFolder = LocalTabHelper.getLocalStartingLocation(this, "root");
			}
			// The service starting location is used for the photos service and the local one
			// otherwise. An oldest_year of 0 skips the year comparison. On a change the prefetch
			// is cancelled, the headers are rebuilt and the list is reloaded. The resultCode
			// branches below are then skipped.
			if (!newStartingFolder.equals(m_startingFolder) || ((oldest_year != 0) && (oldest_year != SDKHelper.getSessionLong(this, "oldest_year"))))
			{
				PrefetchAlbumContentAsyncTask.mCancel = true;
    			Bravazo.log("starting folder: " + newStartingFolder + " does not match " + m_startingFolder + ", refreshing");
    			m_startingFolder = newStartingFolder;
    			fillSortHeader();
    			fillYearHeader();
    			populateList(true, getType());
				return;
			}
			if (resultCode == Constants.RESULT_REFRESH)
			{
				refresh();
			}
			else if (resultCode == Constants.RESULT_NEWACCOUNT)
			{
				try
				{
					List<Account> newAccounts = AccountFile.read(this, preferences, SDKHelper.openFileInput(this, AccountFile.FILENAME));
					m_accounts = newAccounts;
				}
				catch (java.io.FileNotFoundException fnfex)
				{
					Log.w(Constants.LOG_TAG, "Account file " + AccountFile.FILENAME + " was not found.");
				}
				catch (Throwable t)
				{
					Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
					SharedPreferences.Editor edit = preferences.edit();
					edit.remove("googleAuth");
					SDKHelper.commit(edit);
					SDKHelper.setSessionBoolean(this, "googleAuth", false);
					SDKHelper.setSessionBoolean(this, "istv", false);
				}
				refresh();
			}
			else if (resultCode == Constants.RESULT_LIGHT_REFRESH || resultCode == Constants.RESULT_CASCADING_REFRESH)
			{
				lightRefresh();
			}
			else
			{
				if (getListView() != null)
				{
					getListView().invalidateViews();
				}
			}
		}
		else if (requestCode == 204 && resultCode == Constants.RESULT_CREATED)
		{
			refresh();
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Does nothing until the list has an adapter. Albums come from the "album" extra, then
	 * readAlbums(), then the current m_albums when internalAlbums is set. Only when all three are
	 * null are albums fetched again.
	 */
	public void lightRefresh()
	{
		if (getListView() != null && getListView().getAdapter() != null)
		{
			Intent intent = getIntent();
			
			Object[] intentAlbums = (Object[])intent.getSerializableExtra("album");
			
			if (intentAlbums == null)
			{
				intentAlbums = readAlbums();
				if (intentAlbums == null && intent.getBooleanExtra("internalAlbums", false))
				{
					intentAlbums = m_albums;
				}
			}
	
			if (intentAlbums != null)
			{
				m_albums = new SnapImage[intentAlbums.length];
				for (int ii = 0; ii < intentAlbums.length; ii++)
				{
					// Every element must be a SnapImage, or the cast throws.
					m_albums[ii] = (SnapImage)intentAlbums[ii];
				}
				m_albumLaunch = true;
				
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		    	if (preferences.getBoolean("sortAZ", false))
		    	{
	    			List<SnapImage> list = new ArrayList<SnapImage>(Arrays.asList(m_albums));
		    		Collections.sort(list);
		    		// The list is the same size as m_albums, so toArray fills that same array in
		    		// sorted order.
		    		m_albums = (SnapImage[])list.toArray(m_albums);
		    	}
				
				setListAdapter(new AlbumListAdapter(this, m_bravazo, m_albums));
				SDKHelper.invalidateOptionsMenu(this);
				return;
			}
			new GetAlbumsAsyncTask(this, false, true, getType()).execute();
		}
	}

	/**
	 * FORCE_DEBUG turns every debug flag on and ignores the enableDebug preference. Otherwise the
	 * flags follow the preference, and nothing changes when DEBUG and the preference are both
	 * already true.
	 */
	public static void checkLogging(Context context)
	{
		if (Constants.FORCE_DEBUG)
		{
			Constants.DEBUG = true;
			Constants.DEBUG_EMAIL = true;
			SharedConstants.DEBUG = true;
			SharedConstants.DEBUG_EMAIL = true;

			return;
		}
	    
		boolean debug = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableDebug", false);
		
		
		if (!Constants.DEBUG || !debug)
		{
			if (!debug)
			{
				// Turning debugging off discards the collected log text.
				Logger.logBuilder = new StringBuilder();
			}
	    	Constants.DEBUG_EMAIL = debug;
        	Constants.DEBUG = debug;
        	SharedConstants.DEBUG_EMAIL = debug;
        	SharedConstants.DEBUG = debug;
		}
	}

	/**
	 * The business upgrade prompt is checked before entitlement. Either one stops the launch.
	 * Thumbnail tasks are restarted before any screen opens.
	 */
	public void launchAlbum(final View view, SnapImage snapImage)
	{
		if (IAP.promptBusinessUpgrade(this) && RemoteConfig.bool("iap_show_business"))
		{
			IAP.show(this, true);
			return;
		}
		if (!IAP.isEntitled(this))
		{
			IAP.show(this);
			return;
		}
		ThumbBaseAsyncTask.restart();
		SMBThumbBaseAsyncTask.restart();
        try
        {
            if ("CONTACTS".equals(snapImage.get("id")))
            {
            	Intent intent = new Intent();
         	     
        	    intent.setClass(SelectAlbumActivity.this, ContactListActivity.class);
        	    intent.putExtra("account", m_bravazo.getAccount());
        	    startActivityForResult(intent, 202);
            }
            else if ("POSTS".equals(snapImage.get("id")) || "INSTANTUPLOADS".equals(snapImage.get("id")))
            {
            	// With no internalAlbums list nothing is launched. Otherwise the albums are stored
            	// before a nested SelectAlbumActivity starts with internalAlbums set, which
            	// lightRefresh consults when the extra is absent.
            	List<SnapAlbum> posts = (List<SnapAlbum>)snapImage.get("internalAlbums");
            	if (posts != null)
               	{
                    SnapAlbum[] albums = new SnapAlbum[posts.size()];
                    posts.toArray(albums);
                	storeAlbums(albums);
                		
                	Intent intent = new Intent();
         	     
                	intent.setClass(SelectAlbumActivity.this, SelectAlbumActivity.class);
                	intent.putExtra("account", m_bravazo.getAccount());
        			intent.putExtra("internalAlbums", true);
        			SnapAlbum list = new SnapAlbum();
        			list.put("id", snapImage.get("id"));
        			intent.putExtra("virtualAlbum", list);
        	    	Bravazo.log("Launching on internal albums: " + posts.size());
        			startActivity(intent);
               	}
            }
            else 
            {
            	if (snapImage instanceof SnapAlbum || snapImage.isAlbum())
            	{
            		Intent intent = new Intent();
         	     
            		intent.setClass(SelectAlbumActivity.this, ThumbnailActivity.class);
            		intent.putExtra("account", m_bravazo.getAccount());
            		intent.putExtra("album", snapImage instanceof SnapAlbum ? snapImage : snapImage.toAlbum());

            		// Clip reveal needs API 23 (M). Older releases use a scale-up animation. Both
            		// use request 202, so returning goes through the 202 branch.
            		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						startActivityFromChild(SelectAlbumActivity.this, intent, 202, ActivityOptions.makeClipRevealAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
					}
					else
					{
						startActivityFromChild(SelectAlbumActivity.this, intent, 202, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
					}
            	}
            	else
            	{
                    // A plain photo opens the gallery on a virtual album built from the starting
                    // location. Local tabs replace the id and title and tag the album with the
                    // active tab. The network tab also loads its SMB settings into the album map.
                    PreferenceManager.getDefaultSharedPreferences(this);
                    SnapAlbum list = new SnapAlbum();
                    String id = SDKHelper.getSessionString(this, "startingLocation", "root");
                    String title = SDKHelper.getSessionString(this, "startingLocationLabel", "");
                    if (!LocalTabHelper.isServicePhotos(this))
            		{
                    	id = LocalTabHelper.getLocalStartingLocation(this, "root");
                    	title = LocalTabHelper.getLocalStartingLocationTitle(this, "");
                    	list.put(PhotoUtils.getPROP_LOCAL_TYPE(), LocalTabHelper.activeTab(this));
                    	if (LocalTabHelper.isNetworkPhotos(this))
                    	{
                    		LoadSMBPhotos.loadIntoAlbumMap(this, list.m_data);
                    	}
            		}
                    
                    list.put("id", id);
                    list.put("title", title);
                    Intent intent = new Intent();
         	     
                    intent.setClass(SelectAlbumActivity.this, GalleryActivity.class);
            	    intent.putExtra("account", getBravazo().getAccount());
                    intent.putExtra("album", list);
                    // The selection is an index into the filtered array, not the adapter. A photo
                    // missing from it gives -1, which is sent as 0.
                    SnapImage[] filteredArray = Bravazo.filterImages(((AlbumListAdapter)getListAdapter()).getAlbums(), id.contains("root"));
                    int selection = Arrays.asList(filteredArray).indexOf(snapImage);
                    intent.putExtra("selection", selection < 0 ? 0 : selection);
            	     
            		startActivityFromChild(SelectAlbumActivity.this, intent, 202, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
            	}
            }
        }
        catch (Throwable t)
        {
        	// Any failure while launching is only logged, and the user stays on this screen.
        	Bravazo.log("Dana - failed on click", t);
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		
		try
		{
			if (!Constants.AMAZON_DEVICE && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS && !SDKHelper.isTV(this))
			{
				inflater.inflate(R.menu.selectaccountmenu, menu);
				createCastButton(menu);
			}
			else
			{
				inflater.inflate(R.menu.selectaccountmenu_noncast, menu);				
			}
		}
		catch (Throwable t)
		{
			Bravazo.log("error creating cast containing menu", t);
			inflater.inflate(R.menu.selectaccountmenu_noncast, menu);				
		}
		
		// findItem must find all four items in whichever menu was inflated, or setTitle throws.
		if (Constants.AMAZON_DEVICE || SDKHelper.isTV(this) || SDKHelper.isTablet(this))
		{
			MenuItem item = menu.findItem(R.id.search);
			item.setTitle(" " + item.getTitle());
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			item = menu.findItem(R.id.slideshow);
			item.setTitle(" " + item.getTitle());
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			item = menu.findItem(R.id.refresh);
			item.setTitle(" " + item.getTitle());
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			item = menu.findItem(R.id.settings);
			item.setTitle(" " + item.getTitle());
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		prepareCastButton(menu);
		menu.findItem(R.id.sendLogs).setVisible(false);
		menu.findItem(R.id.accounts).setVisible(false);
		menu.findItem(R.id.uploads).setVisible(false);
		menu.findItem(R.id.hide).setVisible(false);
		menu.findItem(R.id.newalbum).setVisible(false);
		menu.findItem(R.id.accounts).setVisible(false);
		
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		// Settings shows on TV, or on a tablet while the display is wider than it is tall.
		menu.findItem(R.id.settings).setVisible(SDKHelper.isTV(this) || (SDKHelper.isTablet(this) && metrics.widthPixels > metrics.heightPixels));		
		if (!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("showFilter", true))
		{
			menu.findItem(R.id.search).setVisible(false);
		}
		if (LocalTabHelper.isServicePhotos(this) && m_bravazo != null)
		{
			Account account = m_bravazo.getAccount();
			// In picker mode or for a migrated account, the upload button is added and refresh is
			// hidden.
			if (Constants.isPicker() || (account != null && account.isMigratedToPicker()))
			{
				addUploadButton();
				menu.findItem(R.id.refresh).setVisible(false);
			}
		}
	    return super.onPrepareOptionsMenu(menu);
	 }	

	public Bravazo getBravazo()
	{
		return m_bravazo;
	}

	@Override
	public void onBackPressed()
	{
		GridView lv = (GridView)getListView();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// On TV with scrollToTop set, if more than last_resume_on_back2 ms have passed since
		// mLastResume and the selection is at index 15 or later, back jumps to the top instead of
		// leaving. Otherwise an open search bar is closed before back leaves.
		if (SDKHelper.isTV(this) && preferences.getBoolean("scrollToTop", false) && System.currentTimeMillis() - mLastResume > RemoteConfig.number("last_resume_on_back2") && lv != null && lv.getSelectedItemPosition() >= 15)
		{
			lv.setSelection(0);
		}
		else if (findViewById(R.id.search_layout).getVisibility() == View.VISIBLE)
		{
			onSearch(true);
		}
		else
		{
			super.onBackPressed();
		}
	}
    
	private void hideKeyboard()
	{
	    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Requires m_searchField to be set.
	    mgr.hideSoftInputFromWindow(m_searchField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	private void showKeyboard(View view)
	{
	    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    mgr.showSoftInput(view, 0);
	}

	private void onSearch()
	{
		onSearch(false);
	}
}
