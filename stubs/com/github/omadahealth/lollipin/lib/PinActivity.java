// Stands in for lollipin's PinActivity (com.github.omadahealth:lollipin, not served).
package com.github.omadahealth.lollipin.lib;

import android.app.Activity;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

/** An Activity that shows the PIN lock screen when it resumes after the lock's timeout. */
public class PinActivity extends Activity {
	@Override
	protected void onResume() {
		super.onResume();
		AppLock appLock = LockManager.getInstance().getAppLock();
		if (appLock != null && appLock.shouldLockScreen(this))
			appLock.lock(this);
	}
}
