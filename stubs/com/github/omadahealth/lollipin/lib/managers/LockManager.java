// Stands in for lollipin's LockManager (com.github.omadahealth:lollipin, not served).
package com.github.omadahealth.lollipin.lib.managers;

import android.content.Context;

/** Holds the one AppLock of the app once enableAppLock has been called. */
public class LockManager<T extends AppLockActivity> {
	private static LockManager sInstance;
	private AppLock mAppLock;

	@SuppressWarnings("unchecked")
	public static synchronized <T extends AppLockActivity> LockManager<T> getInstance() {
		if (sInstance == null)
			sInstance = new LockManager<T>();
		return sInstance;
	}

	public void enableAppLock(Context context, Class<T> activityClass) {
		mAppLock = new AppLock(context.getApplicationContext(), activityClass);
	}

	public AppLock getAppLock() {
		return mAppLock;
	}
}
