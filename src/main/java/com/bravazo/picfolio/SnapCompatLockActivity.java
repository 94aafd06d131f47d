/*
 * Base for PIN-protected screens. Every start path adds FLAG_ACTIVITY_NO_ANIMATION. onCreate marks
 * the window private and logs the screen before the superclass runs, and onResume refreshes
 * purchases except in VideoActivity. Pausing records the last-active time for the lock when lock
 * is set, and Escape acts as Back except in SelectAlbumActivity.
 */
package com.bravazo.picfolio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.PinCompatActivity;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;

//--------------------------------------------------------------------
public abstract class SnapCompatLockActivity extends PinCompatActivity
{

	/*--------------------------------------------------------------------------------------------*/
	public void noAnimation(Intent intent)
	{
		// Remove enter/exit animations from all activity transitions
		if (intent != null)
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
	}
	/*--------------------------------------------------------------------------------------------*/
	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		noAnimation(intent);
		super.startActivityForResult(intent, requestCode);
	}
	/*--------------------------------------------------------------------------------------------*/
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options)
	{
		noAnimation(intent);
		// Caller options are replaced by null here and in the other Bundle overloads, so custom
		// transitions or launch options passed in never reach the superclass.
		super.startActivityForResult(intent, requestCode, null);
    }
	/*--------------------------------------------------------------------------------------------*/
    @Override
    public void startActivity(Intent intent)
	{
		noAnimation(intent);
        super.startActivity(intent);
    }
	/*--------------------------------------------------------------------------------------------*/
    @Override
    public void startActivity(Intent intent, Bundle options)
	{
		noAnimation(intent);
		super.startActivity(intent, null);
    }
	/*--------------------------------------------------------------------------------------------*/
    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode)
	{
		noAnimation(intent);
		super.startActivityFromChild(child, intent, requestCode);
    }
	/*--------------------------------------------------------------------------------------------*/
    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options)
	{
		noAnimation(intent);
		super.startActivityFromChild(child, intent, requestCode, null);
    }

	//----------------------------------------------------------------------------------------------
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		// Runs before super.onCreate so the window flag is in place before any content is created.
		SDKHelper.setPrivateWindow(this);
        Analytics.logEvent(this.getClass().getSimpleName());
		super.onCreate(savedInstanceState);
    }

	//----------------------------------------------------------------------------------------------
	@Override
    protected void onResume()
    {
		// VideoActivity skips the purchase refresh on every resume.
		if (!(this instanceof VideoActivity))
		{
        	IAP.refreshPurchases (this);
		}
    	super.onResume();
    }
    
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPause()
    {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean lock = defaultSharedPreferences.getBoolean("lock", false);
		// Runs only when the lock preference is on; the null checks cover a lock manager or app
		// lock that was never set up.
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
    public void setSupportActionBar(Toolbar toolbar)
    {
    	super.setSupportActionBar(toolbar);
    	// On Android P and later the toolbar is told not to block focus, so key navigation can
    	// move into its children.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    	{
    		toolbar.setTouchscreenBlocksFocus(false);
    	}
    }
    
    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Escape is mapped to Back in every subclass except SelectAlbumActivity, which falls
    	// through to default key handling.
    	if (keyCode == KeyEvent.KEYCODE_ESCAPE && !(this instanceof SelectAlbumActivity))
    	{
    		this.onBackPressed();
    		return true;
    	}
    	else
    	{
    		return super.onKeyDown(keyCode, event);
    	}
    }    
}
