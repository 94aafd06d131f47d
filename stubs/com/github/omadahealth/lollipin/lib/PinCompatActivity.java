// Stands in for lollipin's PinCompatActivity (com.github.omadahealth:lollipin, not served).
package com.github.omadahealth.lollipin.lib;

import androidx.appcompat.app.AppCompatActivity;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

/** An AppCompatActivity that shows the PIN lock screen when it resumes after the lock's timeout. */
public class PinCompatActivity extends AppCompatActivity {
	@Override
	protected void onResume() {
		super.onResume();
		AppLock appLock = LockManager.getInstance().getAppLock();
		if (appLock != null && appLock.shouldLockScreen(this))
			appLock.lock(this);
	}
}
