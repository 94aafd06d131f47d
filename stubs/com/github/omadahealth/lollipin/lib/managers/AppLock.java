// Stands in for lollipin's AppLock (com.github.omadahealth:lollipin, not served).
package com.github.omadahealth.lollipin.lib.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The PIN lock: the stored PIN (hashed), the last active time and the timeout after which a
 * screen that resumes shows the lock screen again.
 */
public class AppLock {
	public static final int ENABLE_PINLOCK = 0;
	public static final int UNLOCK_PIN = 4;
	public static final String EXTRA_TYPE = "type";

	private static final String PASSWORD = "PASSCODE";
	private static final String LAST_ACTIVE_MILLIS = "LAST_ACTIVE_MILLIS";
	private static final String TIMEOUT = "TIMEOUT_MILLIS";

	private final Context mContext;
	private final Class<?> mActivityClass;
	private final SharedPreferences mPrefs;
	private int mLogoId = 0;

	AppLock(Context context, Class<?> activityClass) {
		mContext = context;
		mActivityClass = activityClass;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void setTimeout(long timeout) {
		mPrefs.edit().putLong(TIMEOUT, timeout).apply();
	}

	public void setOnlyBackgroundTimeout(boolean only) {
		// the last active time is stamped as each screen pauses, so the timeout always counts from leaving the app
	}

	public void setLogoId(int logoId) {
		mLogoId = logoId;
	}

	public int getLogoId() {
		return mLogoId;
	}

	public void setLastActiveMillis() {
		mPrefs.edit().putLong(LAST_ACTIVE_MILLIS, System.currentTimeMillis()).apply();
	}

	public void disableAndRemoveConfiguration() {
		mPrefs.edit().remove(PASSWORD).remove(LAST_ACTIVE_MILLIS).remove(TIMEOUT).apply();
	}

	public boolean isPasscodeSet() {
		return mPrefs.contains(PASSWORD);
	}

	public void setPasscode(String passcode) {
		mPrefs.edit().putString(PASSWORD, hash(passcode)).apply();
	}

	public boolean checkPasscode(String passcode) {
		return hash(passcode).equals(mPrefs.getString(PASSWORD, null));
	}

	/** A screen other than the lock itself resumes more than the timeout after the app was last active. */
	public boolean shouldLockScreen(Activity activity) {
		if (mActivityClass == null || !isPasscodeSet() || mActivityClass.isInstance(activity))
			return false;
		long last = mPrefs.getLong(LAST_ACTIVE_MILLIS, 0);
		return System.currentTimeMillis() - last > mPrefs.getLong(TIMEOUT, 0);
	}

	/** Shows the lock screen over the activity. */
	public void lock(Activity activity) {
		Intent intent = new Intent(activity, mActivityClass);
		intent.putExtra(EXTRA_TYPE, UNLOCK_PIN);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.startActivity(intent);
	}

	private static String hash(String passcode) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(passcode.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
