package com.bravazo.picfolio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.exceptions.InvalidLoginException;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.RemoteConfig;

/**
 * App-wide flags, keys and the small dialog helpers shared by the tasks.
 */
public class Constants {
	public static final String LOG_TAG = "photos2";

	// Store build: this is the Google Play build.
	public static final boolean AMAZON = false;
	public static final boolean AMAZON_STORE = AMAZON;

	// Device flags
	public static final boolean AMAZON_DEVICE = "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	public static final boolean AMAZON_TV = AMAZON_DEVICE && Build.MODEL != null && Build.MODEL.startsWith("AFT");
	public static final boolean AMAZON_FIRE_PHONE = AMAZON_DEVICE && "SD4930UR".equals(Build.MODEL);
	public static final boolean AMAZON_DEVICE_FIREOS5 = AMAZON_DEVICE && Build.VERSION.SDK_INT >= 22;
	public static final boolean AMAZON_NO_GIF = AMAZON_TV;
	public static final boolean WINDOWS = Build.MODEL != null && Build.MODEL.startsWith("Subsystem for Android");

	public static boolean DEBUG = false;
	public static boolean DEBUG_EMAIL = false;
	public static final boolean DEBUG_HTTP = false;
	public static final boolean DEBUG_NEWACCOUNT = false;
	public static final boolean FORCE_DEBUG = false;
	public static final boolean FORCE_CAPTHA = false;

	public static final boolean LIMIT_API_CALLS = true;
	public static boolean LIMIT_DOWNLOADS = true;
	public static final boolean POOL_BITMAPS = false;

	public static final int DURATION_ERROR = Toast.LENGTH_LONG;
	public static final int WHATS_NEW_VERSION = 722;

	// Access tokens live an hour; renew a little before.
	public static final long EXPIRE_SESSION = 50 * 60 * 1000L;
	public static final long RESERVE_FREE_SPACE = 200L * 1024 * 1024;

	// Set from Remote Config (max_album_size, photo_url_expire, video_url_expire) at start.
	public static int MAX_ALBUM_SIZE = 20000;
	public static long URL_EXPIRE_LIMIT = 50 * 60 * 1000L;
	public static long VIDEO_EXPIRE_LIMIT = 50 * 60 * 1000L;

	public static final int RESULT_REFRESH = 100;
	public static final int RESULT_CREATED = 101;
	public static final int RESULT_NEWACCOUNT = 102;
	public static final int RESULT_LIGHT_REFRESH = 103;
	public static final int RESULT_CASCADING_REFRESH = 104;

	// OAuth clients (placeholders)
	public static final String OAUTH_CLIENTID = "YOUR_OAUTH_CLIENT_ID";
	public static final String OAUTH_SECRET = "YOUR_OAUTH_SECRET";
	public static final String OAUTH_CLIENTID_OLD = "YOUR_OAUTH_CLIENT_ID_OLD";
	public static final String OAUTH_CLIENTID_TV = "YOUR_OAUTH_CLIENT_ID_TV";
	public static final String OAUTH_SECRET_TV = "YOUR_OAUTH_SECRET_TV";
	public static final String OAUTH_GOOGLE_CLIENTID = "YOUR_GOOGLE_CLIENT_ID";
	public static final String OAUTH_GOOGLE_SECRET = "YOUR_GOOGLE_SECRET";
	public static final String TV_CLIENT_ID = "YOUR_TV_CLIENT_ID";
	public static final String TV_SECRET = "YOUR_TV_SECRET";

	public static final String OAUTH_REDIRECT = "com.bravazo.photos2:/oauth2redirect";
	public static final String OAUTH_REDIRECT_OLD = "urn:ietf:wg:oauth:2.0:oob";

	public static final String OAUTH_SCOPES = "https://www.googleapis.com/auth/photoslibrary https://www.googleapis.com/auth/userinfo.email";
	public static final String PICKER_SCOPES = "https://www.googleapis.com/auth/photospicker.mediaitems.readonly https://www.googleapis.com/auth/userinfo.email";
	public static final String MIGRATION_SCOPES = "https://www.googleapis.com/auth/photoslibrary https://www.googleapis.com/auth/photospicker.mediaitems.readonly https://www.googleapis.com/auth/userinfo.email";

	// The picker-only build; this build reaches the Library API until the cutoff.
	private static final boolean PICKER = false;

	public static boolean isPicker() {
		return PICKER;
	}

	/**
	 * The picker (and the migration to it) is on once Remote Config names a cutoff date.
	 */
	public static boolean enablePicker(Context context) {
		return PICKER || RemoteConfig.number("picker_cutoff") > 0;
	}

	/**
	 * picker_cutoff is in seconds since the epoch, like the other dated cutoffs.
	 */
	public static boolean isPastPickerCutoff() {
		return RemoteConfig.number("picker_cutoff") > 0 && System.currentTimeMillis() >= RemoteConfig.number("picker_cutoff") * 1000L;
	}

	/**
	 * Sync interval in ms for the downloadFrequency index 0..3: daily, 2 days, 3 days, weekly.
	 */
	public static long getFrequency(int index) {
		long day = 24 * 60 * 60 * 1000L;
		switch (index) {
			case 1: return 2 * day;
			case 2: return 3 * day;
			case 3: return 7 * day;
			default: return day;
		}
	}

	public static long getReserveSpace(Context context) {
		return RESERVE_FREE_SPACE;
	}

	/**
	 * A tenth of the volume, at most 500 MB, and never below RESERVE_FREE_SPACE.
	 */
	public static long getReserveSpace(Context context, long totalBytes) {
		return Math.max(getReserveSpace(context), Math.min(totalBytes / 10, 500L * 1024 * 1024));
	}

	public static void showError(Context context, int text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	public static void showOKDialog(Context context, int title, int text) {
		showOKDialog(context, title, context.getResources().getString(text), null);
	}

	public static void showOKDialog(Context context, int title, int text, DialogInterface.OnClickListener listener) {
		showOKDialog(context, title, context.getResources().getString(text), listener);
	}

	public static void showOKDialog(Context context, int title, String text) {
		showOKDialog(context, title, text, null);
	}

	public static void showOKDialog(Context context, int title, String text, final DialogInterface.OnClickListener listener) {
		MaterialDialog dialog = new MaterialDialog.Builder(context)
				.title(title)
				.content(text)
				.positiveText(R.string.dialog_ok)
				.positiveFocus(true)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						if (listener != null)
							listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				})
				.build();
		dialog.show();
	}

	/**
	 * Handles the errors that need the user to sign in again: it tells the user and, on OK,
	 * opens the login for the current account. Returns false for every other error, which the
	 * caller then shows itself.
	 */
	public static boolean checkException(UserException e, final Activity activity, Bravazo bravazo, final boolean finish) {
		boolean relogin = e instanceof InvalidLoginException
				|| e.getResourceText() == R.string.error_invalidsession
				|| e.getResourceText() == R.string.error_unauthorized;
		if (!relogin)
			return false;
		showOKDialog(activity, R.string.dialog_error, e.getResourceText(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				if (SDKHelper.isTV(activity) || AMAZON_DEVICE) {
					intent.setClass(activity, TVLoginActivity.class);
				} else {
					intent.setClass(activity, AltLoginActivity.class);
				}
				activity.startActivityForResult(intent, 201);
				if (finish)
					activity.finish();
			}
		});
		return true;
	}

	/**
	 * Mails a log or error report to support.
	 */
	public static void sendEmail(Activity activity, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@apps.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " - " + PreferenceManager.getDefaultSharedPreferences(activity).getString("crashlyticsUserId", ""));
		intent.putExtra(Intent.EXTRA_TEXT, body);
		activity.startActivity(Intent.createChooser(intent, "Send mail..."));
	}
}
