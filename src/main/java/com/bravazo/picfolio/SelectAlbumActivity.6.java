package com.bravazo.picfolio;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.adapters.AlbumListAdapter;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.tasks.GetAlbumsAsyncTask;
import com.bravazo.picfolio.tasks.PlayVideoTask;
import com.bravazo.picfolio.tasks.StartImportGooglePhotosAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.IAPActivity;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.RefreshUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback
{
	private SwipeRefreshLayout mSwipeLayout;

	public List<Account> m_accounts = null;
	public Bravazo m_bravazo = null;
	private MaterialDialog m_progressDialog = null;
	private EditText m_searchField = null;
	
	long mLastResume = 0;

	
	public void checkTrial()
	{
		// Without accounts, neither banner is touched and no reminder is considered.
		if (m_accounts == null || m_accounts.size() == 0)
			return;
		
		final View trial = findViewById(R.id.trial_layout);
		if (IAP.isTrial(this))
		{
			String template = SDKHelper.isTV(this) ? getResources().getString(com.bravazo.photos2.R.string.trialdays_tv) : getResources().getString(com.bravazo.photos2.R.string.trialdays_phone);
			long mills = IAP.trialRemaining(this);
			// Partial days round up. For example, 36 hours left gives toDays = 1, so 2 days are
			// shown, and 0 ms left still shows 1 day.
			long days = TimeUnit.MILLISECONDS.toDays(mills) + 1;
			String text = String.format(template, days);
			TextView textView = findViewById(R.id.trial_text);
			textView.setText(text);
			// The visibility guard stops each resume from adding another click handler and layout
			// listener. The text is still refreshed every time.
			if (trial.getVisibility() != View.VISIBLE)
			{
				trial.setVisibility(View.VISIBLE);
				View view = getListView();
				if (view != null)
					view.setNextFocusUpId(R.id.trial_layout);
				trial.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						IAP.show(SelectAlbumActivity.this);
					}
				});
				ViewTreeObserver viewTreeObserver = trial.getViewTreeObserver();
				if (viewTreeObserver.isAlive()) 
				{
					viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
					{
						@Override
						public void onGlobalLayout() 
						{
							// The listener removes itself so header sizes are recalculated once,
							// after the layout that reflects the new visibility.
							trial.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							recalculateHeaderSizes();
						}
					});
				}
			}
		}
		else
		{
			if (!IAP.isEntitled(this))
			{
				String text = SDKHelper.isTV(this) ? getResources().getString(com.bravazo.photos2.R.string.trialexpired_tv) : getResources().getString(com.bravazo.photos2.R.string.trialexpired_phone);
				TextView textView = findViewById(R.id.trial_text);
				textView.setText(text);
				if (trial.getVisibility() != View.VISIBLE)
				{
					trial.setVisibility(View.VISIBLE);
					View view = getListView();
					if (view != null)
						view.setNextFocusUpId(R.id.trial_layout);
					trial.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v)
						{
							IAP.show(SelectAlbumActivity.this);
						}
					});
					ViewTreeObserver viewTreeObserver = trial.getViewTreeObserver();
					if (viewTreeObserver.isAlive()) 
					{
						viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
						{
							@Override
							public void onGlobalLayout() 
							{
								trial.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								recalculateHeaderSizes();
							}
						});
					}
				}
			}
			else
			{
				// Only entitled users reach checkMigration from here, so trial and expired users
				// never get the migration banner through this path.
				if (trial.getVisibility() != View.GONE)
				{
					trial.setVisibility(View.GONE);
					ViewTreeObserver viewTreeObserver = trial.getViewTreeObserver();
					if (viewTreeObserver.isAlive()) 
					{
						viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
						{
							@Override
							public void onGlobalLayout() 
							{
								trial.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								recalculateHeaderSizes();
							}
						});
					}
				}
				checkMigration();
			}
		}
		if (RemoteConfig.bool("iap_reminder"))
		{
			try
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SelectAlbumActivity.this);
				// Reminders start only after a first login time has been stored.
				if (IAP.isFree() && IAP.isTrial(this) && prefs.getLong("app_first_login", 0) > 0)
				{
					long mills = IAP.trialRemaining(this);
					long days = TimeUnit.MILLISECONDS.toDays(mills) + 1;
					// A zero remainder forces zero days so the "zero" reminder text is chosen. The
					// banner above would show 1 for the same value, because it always adds one.
					if(mills == 0)
						days = 0;
					long trialdays = prefs.getLong("trialdays", RemoteConfig.number("trial_days"));
					// This defaults to trialdays, so no reminder is due until the day count falls
					// below the trial length. Storing the current count limits reminders to one
					// per day count. For example, with trialdays 7 and days 5, 7 != 5 and 5 < 7,
					// so a reminder fires, 5 is stored, and later resumes at 5 days stay quiet.
					long lastreminder = prefs.getLong("last_trial_reminder", trialdays);
					if (lastreminder != days && days < trialdays)
					{
						// The reminder is recorded and logged before the connectivity and canShow
						// checks, so a day count is used up even when no screen is opened.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("last_trial_reminder", days);
						editor.apply();
						Analytics.logEvent("iap_trial_reminder");
						if (IAP.canShow() && SDKHelper.isConnected(this))
						{
							String reminderMessage = getResources().getString(com.bravazo.photos2.R.string.trial_reminder_iap, days);
							if (days == 1)
								reminderMessage = getResources().getString(com.bravazo.photos2.R.string.trial_reminder_iap_one);
							else if (days == 0)
								reminderMessage = getResources().getString(com.bravazo.photos2.R.string.trial_reminder_iap_zero);
							Intent intent = new Intent(this, IAPActivity.class);
							intent.putExtra("reminder", reminderMessage);
							startActivity(intent);
						}
					}
				}
			}
			catch (Throwable e)
			{
				Bravazo.log("", e);
			}
		}
	}

	public void checkMigration()
	{
		Bravazo.log("Morgan - message: " + Constants.enablePicker(this) + " is picker: " + Constants.isPicker());
		if (!Constants.enablePicker(this))
			return;
		
		// The banner is shown only once accounts and m_bravazo exist.
		if (m_accounts == null || m_accounts.size() == 0)
			return;
		
		if (m_bravazo == null)
			return;
		
		if (!Constants.isPicker())
		{
			if (Constants.isPastPickerCutoff())
			{
				if (SDKHelper.isTV(this))
					((TextView)findViewById(R.id.migrate_text)).setText(com.bravazo.photos2.R.string.migration_header_message_expired_tv);
				else
					((TextView)findViewById(R.id.migrate_text)).setText(com.bravazo.photos2.R.string.migration_header_message_expired);
			}
			else
			{
				DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
				if (SDKHelper.isTV(this))
					((TextView)findViewById(R.id.migrate_text)).setText(getResources().getString(com.bravazo.photos2.R.string.migration_header_message_tv, dateFormat.format(new Date(RemoteConfig.number("picker_cutoff") * 1000))));
				else
					((TextView)findViewById(R.id.migrate_text)).setText(getResources().getString(com.bravazo.photos2.R.string.migration_header_message, dateFormat.format(new Date(RemoteConfig.number("picker_cutoff") * 1000))));
			}
			View migrate = findViewById(R.id.migrate_layout);
			if (migrate.getVisibility() != View.VISIBLE)
			{
				migrate.setVisibility(View.VISIBLE);
				View view = getListView();
				if (view != null)
					view.setNextFocusUpId(R.id.migrate_layout);
				migrate.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						startMigration();
					}
				});
				ViewTreeObserver viewTreeObserver = migrate.getViewTreeObserver();
				if (viewTreeObserver.isAlive()) 
				{
					viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
					{
						@Override
						public void onGlobalLayout() 
						{
							migrate.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							recalculateHeaderSizes();
						}
					});
				}
			}
		}
		else
		{
			View migrate = findViewById(R.id.migrate_layout);
			if (migrate.getVisibility() != View.GONE)
			{
				migrate.setVisibility(View.GONE);
				ViewTreeObserver viewTreeObserver = migrate.getViewTreeObserver();
				if (viewTreeObserver.isAlive()) 
				{
					viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
					{
						@Override
						public void onGlobalLayout() 
						{
							migrate.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							recalculateHeaderSizes();
						}
					});
				}
			}
		}
	}
	
	public void startMigration()
	{
		Analytics.logEvent("action_migrate");
		showMigrationDialog();
	}
	
	public void showMigrationDialog()
	{
		String content = SDKHelper.isTV(this) ? getResources().getString(com.bravazo.photos2.R.string.migration_dialog_tv, getResources().getString(com.bravazo.photos2.R.string.migration_details_url)) : getResources().getString(com.bravazo.photos2.R.string.migration_dialog);
		String importdm = Constants.isPastPickerCutoff() ? (SDKHelper.isTV(this) ? getResources().getString(com.bravazo.photos2.R.string.migration_dialog_expired_tv, getResources().getString(com.bravazo.photos2.R.string.migration_details_url)) : getResources().getString(com.bravazo.photos2.R.string.migration_dialog_expired)) : content;
    	MaterialDialog.Builder buider = new MaterialDialog.Builder(this)
            .title(com.bravazo.photos2.R.string.migration_title)
            .content(importdm)
            .positiveText(com.bravazo.photos2.R.string.action_import)
            .onPositive(new MaterialDialog.SingleButtonCallback()
            {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which)
                {
                    // Once the cutoff has passed, the import starts directly instead of going
                    // through the wizard.
                    if (Constants.isPastPickerCutoff())
                    	startGooglePhotosImport();
                    else
                    {
	        	    	Intent intent = new Intent();
	        	    	intent.setClass(SelectAlbumActivity.this, MigrationWizardActivity.class);
	        	    	// request code of the migration wizard
	        	    	startActivityForResult(intent, 888);
                    }
                }
            })
			.positiveFocus(true)
            .negativeText(com.bravazo.photos2.R.string.cancel)
			.canceledOnTouchOutside(false);
    	
    	// The Details button exists only off TV. The TV dialog text includes the URL instead.
    	MaterialDialog md = (!SDKHelper.isTV(this) ? buider.neutralText(com.bravazo.photos2.R.string.action_details)
    		.onNeutral(new MaterialDialog.SingleButtonCallback()
			{
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which)
				{
					try
					{
						// The URL resource has no scheme, so https is added. If no activity can
						// open it, the URL is shown in a plain dialog.
						String urlString = "https://" + getResources().getString(com.bravazo.photos2.R.string.migration_details_url);
	    	            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
	    	            startActivity(browserIntent);	
					}
					catch (Throwable e)
					{
						Constants.showOKDialog(SelectAlbumActivity.this, com.bravazo.photos2.R.string.migration_title, getResources().getString(com.bravazo.photos2.R.string.migration_details, getResources().getString(com.bravazo.photos2.R.string.migration_details_url)), null);
					}
				}
			}) : buider).build();
        
    	SharedConstants.roundCorners(md);
		md.show();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// When a search field exists, its text is retained instead of whatever the superclass
		// would keep.
		if (m_searchField != null)
		{
	       String search = m_searchField.getText().toString();	
		   return search;
		}
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
    protected void onPause()
	{
		stopProgress();
		super.onPause();
	}
	
	@Override
    protected void onResume()
	{
		if (getApplication() instanceof Application)
			((Application)getApplication()).refreshLocale();

		// The resume time is recorded even when setup has not finished.
		mLastResume = System.currentTimeMillis();

		// A missing swipe layout means the screen is not built yet. super.onResume must still be
		// called before returning.
		if (mSwipeLayout == null)
		{
			super.onResume();
			return;
		}
		// This clears static video state left behind by a previous playback.
		PlayVideoTask.mActiveTask = null;
		VideoActivity.mShowingVideo = false;
		VideoActivity.sGalleryActivity = null;
		
		checkTrial();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SelectAlbumActivity.this);

		mSwipeLayout.setEnabled(prefs.getBoolean("swipeToRefresh", true));

		View main = findViewById(R.id.mainLayout);
		if (main != null)
		{
			int calibration = prefs.getInt("calibrate", 0);
			int topMargin = SDKHelper.isTV(SelectAlbumActivity.this) ? SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8) : 0;
			// The calibration inset is applied on every side, and TV adds 8dp more at the top.
			main.setPadding(calibration, topMargin + calibration, calibration, calibration);
		}
		super.onResume();
		// An invalid grant rebuilds the screen through postCreate instead of refreshing, except
		// for local photos.
		if (prefs.getBoolean("invalid_grant", false) && !LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this))
		{
			postCreate(null);
		}
		else if (getListAdapter() instanceof AlbumListAdapter)
		{
			SnapImage[] albums = ((AlbumListAdapter)getListAdapter()).getAlbums();
			if (albums != null)
			{
				String refreshVariable = LocalTabHelper.refreshVariable(this, getType());
				// Imported and local albums refresh offline. Other types need a connection.
				if (getType() == LocalTabHelper.TYPE_IMPORTED || LocalTabHelper.isLocalPhotos(this) || SDKHelper.isConnected(this)) 
				{
					if (RefreshUtils.shouldBackgroundRefresh(this, refreshVariable, albums.length))
					{
						// The refresh is marked before the task is launched.
						RefreshUtils.doingBackgroundRefresh(this, refreshVariable);
						new GetAlbumsAsyncTask(this, albums, getType()).execute();
					}
				}
			}
		}
		invalidateOptionsMenu();
		supportLocalPhotos();
	}
	
	/**
	 * This selects the first row whose SnapImage id matches. Non-SnapImage rows are skipped, and
	 * any failure, including a null id, is only logged.
	 */
	public void selectItem(String id)
	{
		try
		{
			if (getListView() != null)
			{
		        BaseAdapter adapter = (BaseAdapter)getListView().getAdapter();
		        if (adapter != null)
		        {
			        int count = adapter.getCount();
			        for (int i = 0; i < count; i++)
			        {
			            if (adapter.getItem(i) instanceof SnapImage)
			            {
			                SnapImage si = (SnapImage) adapter.getItem(i);
			                if (id.equals(si.get("id")))
			                {
			                	getListView().setSelection(i);
			                    break;
			                }
			            }
			        }
		        }
			}
		}
		catch(Throwable e)
		{
			Bravazo.log("", e);			
		}
	}
	
	public void startGooglePhotosImport()
	{
		String message = getString(com.bravazo.photos2.R.string.starting_import);
		m_progressDialog = MyProgressDialog.show(SelectAlbumActivity.this, null, message, true, false);
		String startingLocation = null;
		String startingLocationLabel = null;
		// A starting location applies only to accounts migrated to the picker. "root" means none,
		// so both values stay null.
		if (m_bravazo.getAccount().isMigratedToPicker())
		{
			startingLocation = SDKHelper.getSessionString(SelectAlbumActivity.this, "startingLocation", "root");
			if ("root".equals(startingLocation))
			{
				startingLocation = null;
				startingLocationLabel = null;
			}
			else
				startingLocationLabel = SDKHelper.getSessionString(SelectAlbumActivity.this, "startingLocationLabel", "No Title");
		}
		new StartImportGooglePhotosAsyncTask(SelectAlbumActivity.this, m_bravazo, startingLocation, startingLocationLabel).execute();
	}
}
