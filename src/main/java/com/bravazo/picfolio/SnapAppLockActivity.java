package com.bravazo.picfolio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.github.omadahealth.lollipin.lib.enums.KeyboardButtonEnum;
import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.sharedlibrary.Analytics;

//--------------------------------------------------------------------
public class SnapAppLockActivity extends AppLockActivity
{

	/*--------------------------------------------------------------------------------------------*/
	protected void onResume() 
	{
		// If the library's resume throws, the error is swallowed and the fingerprint image and
		// text are hidden, leaving only PIN entry on screen.
		try
		{
			super.onResume();
		}
		catch (Throwable t)
		{
            mFingerprintImageView.setVisibility(View.GONE);
            mFingerprintTextView.setVisibility(View.GONE);
		}
	}
	
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
        // Logs the concrete class name, so subclasses are reported under their own name.
        Analytics.logEvent(this.getClass().getSimpleName());
		// INVISIBLE rather than GONE keeps the link's space, so the layout does not shift.
		mForgotTextView.setVisibility(View.INVISIBLE);
        ImageView imageview = (ImageView)findViewById(com.bravazo.photos2.R.id.pin_code_logo_imageview);
        imageview.setImageResource(R.drawable.icon);
        imageview.setVisibility(View.VISIBLE);
		// Remote navigation needs every digit and the clear key to take focus; the focused
		// drawable shows which one is selected.
		if (SDKHelper.isTV(this))
		{
			findViewById(com.bravazo.photos2.R.id.pin_code_button_0).setBackgroundResource(R.drawable.focused);
			findViewById(com.bravazo.photos2.R.id.pin_code_button_0).setFocusable(true);
			findViewById(com.bravazo.photos2.R.id.pin_code_button_1).setBackgroundResource(R.drawable.focused);
			findViewById(com.bravazo.photos2.R.id.pin_code_button_1).setFocusable(true);
			findViewById(com.bravazo.photos2.R.id.pin_code_button_2).setBackgroundResource(R.drawable.focused);
			findViewById(com.bravazo.photos2.R.id.pin_code_button_2).setFocusable(true);
			findViewById(com.bravazo.photos2.R.id.pin_code_button_3).setBackgroundResource(R.drawable.focused);
			findViewById(com.bravazo.photos2.R.id.pin_code_button_3).setFocusable(true);
			findViewById(com.bravazo.photos2.R.id.pin_code_button_4).setBackgroundResource(R.drawable.focused);
			findViewById(com.bravazo.photos2.R.id.pin_code_button_4).setFocusable(true);
			findViewById(com.bravazo.photos2.R.id.pin_code_button_5).setBackgroundResource(R.drawable.focused);
			findViewById(com.bravazo.photos2.R.id.pin_code_button_5).setFocusable(true);
			findViewById(com.bravazo.photos2.R.id.pin_code_button_6).setBackgroundResource(R.drawable.focused);
			findViewById(com.bravazo.photos2.R.id.pin_code_button_6).setFocusable(true);
			findViewById(com.bravazo.photos2.R.id.pin_code_button_7).setBackgroundResource(R.drawable.focused);
			findViewById(com.bravazo.photos2.R.id.pin_code_button_7).setFocusable(true);
			findViewById(com.bravazo.photos2.R.id.pin_code_button_8).setBackgroundResource(R.drawable.focused);
			findViewById(com.bravazo.photos2.R.id.pin_code_button_8).setFocusable(true);
			findViewById(com.bravazo.photos2.R.id.pin_code_button_9).setBackgroundResource(R.drawable.focused);
			findViewById(com.bravazo.photos2.R.id.pin_code_button_9).setFocusable(true);
			findViewById(com.bravazo.photos2.R.id.pin_code_button_clear).setBackgroundResource(R.drawable.focused);
			findViewById(com.bravazo.photos2.R.id.pin_code_button_clear).setFocusable(true);
		}
    }

	//----------------------------------------------------------------------------------------------
	@Override
	public void showForgotDialog()
	{
	}
	
    //----------------------------------------------------------------------------------------------
    @Override
    public void onPinFailure(int attempt)
    {
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onPinSuccess(int attempt)
    {
    }

	//----------------------------------------------------------------------------------------------
	@Override
	public void onKeyboardClick (KeyboardButtonEnum buttonEnum)
	{
		super.onKeyboardClick(buttonEnum);
		// On TV the ripple-end handler runs right after each key instead of waiting for the
		// animation callback.
		if (SDKHelper.isTV(this))
		{
			onRippleAnimationEnd();
		}
	}

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPause()
    {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean lock = defaultSharedPreferences.getBoolean("lock", false);
		if (lock)
		{
			LockManager<SnapAppLockActivity> instance = LockManager.getInstance() ;
			if (instance != null && instance.getAppLock() != null)
			{
				// For lock type 4 the timestamp is left unchanged; every other type refreshes it
				// when lock is on.
				if (getType() != 4)
					instance.getAppLock().setLastActiveMillis();
			}
		}
        super.onPause();
    }
}
