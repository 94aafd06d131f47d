/*
 * Sets up process-wide services once per process start: crash reporting, analytics, remote config
 * (whose completion overwrites limits in Constants), in-app purchase registration, screen size,
 * locale, app lock, a TV theme default, auto-upload time and periodic sync. The English-only
 * override is shared between refreshLocale and onConfigurationChanged through the locale and
 * oldLocale fields. oldLocale holds the default locale from before the override, so the original
 * language can be restored later. IAP registration for Google Play needs a login with the first
 * stored account, so it runs on its own thread.
 */
package com.bravazo.picfolio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.renderscript.RenderScript;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.multidex.MultiDexApplication;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.bravazo.picfolio.operations.SnapBasicOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.AccountFile;
import com.bravazo.picfolio.tasks.AltLoginAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.CrashlyticUtils;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class Application extends MultiDexApplication 
{
    /**
     * Assigned at the start of onCreate and null before it runs.
     */
    public static Application sInstance;

    private Locale locale 		= null;
    /**
     * Non-null only while the English override is active; the old default is restored from it and
     * then cleared.
     */
    private Locale oldLocale 	= null;

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	    Configuration config = new Configuration(newConfig);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.this);
		// English is forced when the "english" preference is set, or on the Amazon store while
		// "introDialog" is still true (default true), unless the new configuration is already
		// English.
		if (((Constants.AMAZON_STORE && prefs.getBoolean("introDialog", true)) || prefs.getBoolean("english", false)) && !newConfig.locale.equals(Locale.ENGLISH))
	    {
	    	config.locale = Locale.ENGLISH;
			Locale.setDefault(Locale.ENGLISH);
	        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	    }
		else if (oldLocale != null)
	    {
			config.locale = oldLocale;
			Locale.setDefault(newConfig.locale);
			oldLocale = null;
	        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	    }
	}
    
    @Override
    public void onCreate()
    {
        super.onCreate();

        sInstance = this;
        CrashlyticUtils.start(this, "P");

		Analytics.init(getApplicationContext(), "YOUR_ANALYTICS_KEY");
		SelectAlbumActivity.checkLogging(getApplicationContext());

		RemoteConfig.remoteConfig().setDefaultsAsync(R.xml.remote_config_defaults);

        // Runs on success and on failure alike. Expiry values are converted from minutes to
        // milliseconds, for example 30 becomes 30 × 60 × 1000 = 1,800,000 ms; the album size is
        // truncated to int.
        RemoteConfig.remoteConfig().fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>()
        {
            @Override
            public void onComplete(Task<Boolean> task)
            {
                Bravazo.log("Remote config onComplete");
                Constants.MAX_ALBUM_SIZE = (int) RemoteConfig.number("max_album_size");
                Constants.URL_EXPIRE_LIMIT = RemoteConfig.number("photo_url_expire") * 60 * 1000L;
                Constants.VIDEO_EXPIRE_LIMIT = RemoteConfig.number("video_url_expire") * 60 * 1000L;
            }
        });

        if (Constants.AMAZON_STORE)
    		IAP.init(getApplicationContext(), "YOUR_AMAZON_IAP_KEY", true);
        else
        	IAP.init(getApplicationContext(), "YOUR_GOOGLE_IAP_KEY", false);

		ExoUtils.initPool(getApplicationContext());
		
        // Set the screen dimensions
        try
        {
	        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	        DisplayMetrics metrics = new DisplayMetrics();
	        Display display = wm.getDefaultDisplay();
	    	display.getMetrics(metrics);
	    	// Stored in shared constants for the shared library; on failure the error is logged
	    	// and the previous values stay.
	    	SharedConstants.SCREEN_WIDTH = metrics.widthPixels;
	    	SharedConstants.SCREEN_HEIGHT = metrics.heightPixels;
        }
        catch (Throwable t)
        {
        	Bravazo.log("", t);
        }

        if (IAP.isFree())
        {
			IAP.registerExisting(getApplicationContext());
        }
        else 
        {
	        try
	        {
				// On Amazon, or when not yet registered, the standard entitlement is stored as
				// true before registration runs, and registration itself is attempted only when
				// online.
				if (Constants.AMAZON || !IAP.isRegistered(this))
				{
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.this);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(IAP.ENTITLEMENT_STANDARD, true);
					editor.apply();
					if (SDKHelper.isConnected(getApplicationContext()))
					{
						if (Constants.AMAZON_STORE)
						{
							IAP.registerAmazon(getApplicationContext());
						}
						else
						{
					        // The Google Play path runs off the main thread because it logs in
					        // with the first account from the account file to get its email. It is
					        // skipped when "invalid_grant" is set, and a missing account file is
					        // ignored silently.
					        Thread t = new Thread(new Runnable() 
					        {
					            public void run() 
						        {
					            	try
					            	{
					            		if (prefs.getBoolean("invalid_grant",  false))
					            		{
					            			
					            		}
					            		else
					            		{
											FileInputStream fis = SDKHelper.openFileInput(getApplicationContext(), AccountFile.FILENAME);
											List<Account> accounts = AccountFile.read(getApplicationContext(), prefs, fis);
											if (accounts.size() > 0)
											{
												Account account = accounts.get(0);
												SnapBasicOperations.login(getApplicationContext(), account, null);
												String email = AltLoginAsyncTask.getUserName(account);
												if (email != null)
												{
													Thread.sleep(250);
													IAP.registerGooglePlay(getApplicationContext(), email);
												}
											}
					            		}
					            	}
					            	catch (FileNotFoundException e) 
					            	{
					            		
					            	}
					            	catch (Throwable t)
					            	{
					            		try
					            		{
					            			Bravazo.log("", t);
					            		}
					            		catch (Throwable t2) 
						            	{
					            			Bravazo.log("", t2);
						            	}
					            	}
					            }
					        });
					        t.start();
						}
					}
				}
				else
				{
					IAP.registerExisting(this);
				}
	        }
	        catch (Throwable t)
	        {
	        	Bravazo.log("", t);
	        }
        }

        // Applies the English override from preferences at startup.
        refreshLocale();
        
		SharedPreferences prefs0 = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs0.edit();
		// Written as true on every launch, whatever was stored before.
		editor.putBoolean("enable_local_photos", true);
		SDKHelper.commit(editor);
		
		boolean locked = prefs0.getBoolean("lock", false);
		if (locked)
		{
			// Installs the lock before the timestamp reset below.
			enableLock(getBaseContext());
			// reset the lock's last active time
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor2 = prefs.edit();
			editor2.putLong("LAST_ACTIVE_MILLIS", 0);
			SDKHelper.commit(editor2);
		}
        
        // default theme on TV when none is set
        if (SDKHelper.isTV(this))
        {
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    		String theme = prefs.getString("theme", null);
    		if (theme == null)
    		{
    			editor = prefs.edit();
    			editor.putString("theme", "20");
    			SDKHelper.commit(editor);
    		}
        }

        // On Android 10 and newer, the first launch with auto-upload on records the current time
        // as the upload start and marks this done; while auto-upload is off the check repeats on
        // each launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !prefs0.getBoolean("initAutoUpload", false))
        {
        	if (prefs0.getBoolean("autoupload", false))
        	{
        		editor = prefs0.edit();
        		editor.putLong("autouploadtime",  System.currentTimeMillis());
        		editor.putBoolean("initAutoUpload", true);
        		SDKHelper.commit(editor);
        	}
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // Scheduled on every launch on Android 7 and newer.
            SyncWorker.schedule(getBaseContext());
        }
    }
    
    /**
     * Timeout is 60000 ms, one minute, and applies only after the app has been in the background;
     * it is static so any context can enable the lock when the preference changes.
     */
    public static void enableLock(Context context)
    {
		LockManager<SnapAppLockActivity> lockManager = LockManager.getInstance();
		lockManager.enableAppLock(context, SnapAppLockActivity.class);
		lockManager.getAppLock().setTimeout(60000);
		lockManager.getAppLock().setOnlyBackgroundTimeout(true);
		lockManager.getAppLock().setLogoId(R.drawable.icon);
    }

    public static Object sRenderScriptLock = new Object();
    
    public RenderScript mRenderScript = null;

	/**
	 * When "english" is set and the current locale is not English, the previous default is saved
	 * once and English is applied to the default and the resources. When the preference is off and
	 * a saved locale exists, that locale is restored and cleared; otherwise nothing changes.
	 */
	public void refreshLocale()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    Configuration config = new Configuration(getBaseContext().getResources().getConfiguration());
		if (prefs.getBoolean("english", false) && !config.locale.equals(Locale.ENGLISH))
	    {
			if (oldLocale == null)
				oldLocale = Locale.getDefault();
			Locale.setDefault(locale = Locale.ENGLISH);
			config.locale = locale;
	        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	    }
		else if (!prefs.getBoolean("english",  false) && oldLocale != null)
	    {
			Locale.setDefault(oldLocale);
			config.locale = oldLocale;
			oldLocale = null;
	        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	    }
	}
	
}
