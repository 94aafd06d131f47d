/*
 * Static helpers used across the app for themes, storage paths, per-user preference keys and
 * files, EXIF access, connectivity, device classes and window or system-bar changes. Many reach
 * platform APIs through reflection and catch every Throwable, handing back a fallback such as 0,
 * null or false. The storage helpers form a chain: getDataDirectoryProperty starts from
 * getDefaultDataDirectory, may switch to a saved writable location, and maps it to an external
 * volume root, and getStorageLocation and getDownloadDirectory build on that result. The session
 * helpers share one rule: when the "currentUser" preference is set, each key or file name gets "_"
 * plus the URL-encoded user name appended, and every preference write goes through commit. The
 * cached debug flag and the RenderScript instance held on Application are the only state kept
 * across calls.
 */
package com.bravazo.picfolio;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.renderscript.RenderScript;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.bravazo.picfolio.operations.Bravazo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class SDKHelper {
	/**
	 * Read once from SDK_INT when the class loads; the storage helpers compare it with 19 and
	 * supportsWallpaper compares it with 5.
	 */
	public static int VERSION = Build.VERSION.SDK_INT;
	/**
	 * Null until isDebugBuild first runs, then fixed for the life of the process.
	 */
	private static Boolean _isDebugBuild = null;
	
	/**
	 * Used as the folder name in the storage paths built by getStorageLocation and
	 * getStorageLocationPrefix.
	 */
	public static String getAppId() {
		return "photos2";
	}

	/**
	 * Only the language code is compared, so both "en_US" and "en_GB" defaults give true.
	 */
	public static boolean isEnglish() {
		Locale enLocale = new Locale("en");

		final boolean current  = Locale.getDefault().getLanguage().equals(enLocale.getLanguage());

		return current;
	}

	/**
	 * Below API 29 this always answers dark. The "theme" preference "10" forces light and "20"
	 * forces dark; any other value, including the default "0", follows the night bits of the
	 * current configuration, where an undefined night mode also counts as dark.
	 */
	public static boolean isLightTheme(Context context) {
		if (Build.VERSION.SDK_INT < 29)
			return false;
		
		SharedPreferences	prefs 	 			= PreferenceManager.getDefaultSharedPreferences(context);
		String preftheme = prefs.getString("theme", "0");
		if (preftheme.equals("10")) {
			return true;
		}
		else if (preftheme.equals("20")) {
			return false;
		}
		int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		if (currentNightMode == Configuration.UI_MODE_NIGHT_NO) {
		    return true;
		} else {
		    return false;              
		}
	}

	/**
	 * Follows the same rules as isLightTheme but reads "theme_photos". With no forced value it
	 * asks the activity's AppCompat delegate for its local night mode, and only MODE_NIGHT_NO
	 * gives light, so a local mode that follows the system is reported as dark.
	 */
	public static boolean isLightGallery(GalleryActivity activity) {
		if (Build.VERSION.SDK_INT < 29)
			return false;
		
		SharedPreferences	prefs 	 			= PreferenceManager.getDefaultSharedPreferences(activity);
		String preftheme = prefs.getString("theme_photos", "0");
		if (preftheme.equals("10")) {
			return true;
		}
		else if (preftheme.equals("20")) {
			return false;
		}
		int currentNightMode = activity.getDelegate().getLocalNightMode(); 
		if (currentNightMode == AppCompatDelegate.MODE_NIGHT_NO) {
		    return true;
		} else {
		    return false;              
		}
	}

	/**
	 * A null argument throws NullPointerException, since only the two checked exceptions are
	 * caught; if either is thrown the method returns null.
	 */
	public static String MD5(String md5) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// compute the hash of the given string
			byte[] array = md.digest(md5.getBytes("UTF-8"));

			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// Each byte is masked to 0..255 and OR'd with 0x100 so it always prints as three
				// hex digits, and dropping the first digit leaves exactly two. For example 0x0A
				// becomes 0x10A, then "10a", then "0a", so the result is always 32 lowercase
				// characters.
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
			}

			return sb.toString();
		}
		catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
		}
		return null;
	}
	
	/** Converts a size in dp to pixels for the current display density */
	public static int scaleToDPI(Context context, int expectedSize) {
		// Uses the application context, so a short-lived activity context is not held by the
		// window service.
		WindowManager windowMgr = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowMgr.getDefaultDisplay().getMetrics(metrics);
		// densityDpi / 160 gives the scale factor, and the cast truncates toward zero. For example
		// 24 at 480 dpi gives 24 * 3 = 72, and 10 at 213 dpi gives 13.31, which becomes 13.
		return (int)(expectedSize * (metrics.densityDpi / 160f));
	}
	
	public static String getDefaultDataDirectory(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// When the "targetSDK23" preference is set the base comes from the app-specific external
		// directory; otherwise the legacy path under the storage root is used.
		boolean useExternal = prefs.getBoolean("targetSDK23", false);
		
		if (useExternal) {
			File f = context.getExternalFilesDir(null);
			if (f != null) {
				String path = f.getAbsolutePath();
				int index = path.indexOf("com.bravazo");
				String base = path.substring(0, index);
				// The result ends with the shared package prefix, and callers append the
				// app-specific remainder. For example,
				// "/storage/emulated/0/Android/data/com.bravazo.photos2/files" gives
				// "/storage/emulated/0/Android/data/com.bravazo.".
				return base + "com.bravazo.";
			}
		}
		
		// Both branches end in the same "com.bravazo." prefix, which getDataDirectoryProperty and
		// getStorageLocationPrefix test for with endsWith.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.bravazo.";
	}
	
	/**
	 * Ethernet also counts as Wi-Fi here. With no active network the result is false.
	 */
	public static boolean isWIFI(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET)
				return true;
		}
		return false;
	}
	
	/**
	 * Tries apply first, which writes in the background, and falls back to the synchronous commit
	 * if the lookup or the call fails. A failure of both is logged, not thrown, so callers never
	 * see an exception from here.
	 */
	public static void commit(SharedPreferences.Editor editor) {
		try {
			Method m = SharedPreferences.Editor.class.getMethod("apply");
			if (m != null)
				m.invoke(editor);
		}
		catch (Throwable t) {
			try {
				Method m = SharedPreferences.Editor.class.getMethod("commit");
				if (m != null)
					m.invoke(editor);
			}
			catch (Throwable x) {
				Bravazo.log("", x);
			}
		}
	}
	
	public static String getDownloadDirectory(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		String dataDir = getDataDirectoryProperty(context);
		// The "<dataDir>/download" form is used only when the data directory lies outside primary
		// external storage, exists on disk, and the API level is below 19.
		if (!dataDir.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
			File f = new File(dataDir);
			if (f.exists() && VERSION < 19) {
				return f.getAbsolutePath() + "/download";
			}
		}
		
		Field f;
		try {
			// The field is read by reflection; if it cannot be found or read, the literal
			// "/download" folder under the storage root is returned instead.
			f = Environment.class.getDeclaredField("DIRECTORY_DOWNLOADS");
			if (f != null) {
				// The field is static, so the argument passed to get is ignored.
				String downloads = (String)f.get(Environment.class);
				String ret = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + downloads;
				return ret;
			}
		} catch (Throwable e) {
		}
		
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/download";
	}
	
	/**
	 * True only when there is an active network and it reports itself connected.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected())
			return true;
		return false;
	}
	
	/**
	 * The order of checks matters: the store build on API 25 or later that is not a TV returns
	 * true before the next check returns false for every other store build.
	 */
	public static boolean supportsWallpaper() {
		/* disable wallpaper setting for Amazon TV's, no support */
		if (Constants.AMAZON && Build.VERSION.SDK_INT >= 25 && !Constants.AMAZON_TV)
			return true;

		if (Constants.AMAZON)
			return false;
		else
			return VERSION < 5 ? false : true;
	}
	
	/**
	 * Gives the per-app memory class in megabytes, or 48 when the system reports low memory.
	 */
	public static int getMaxMemory(Activity activity) {
		final ActivityManager activityManager = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		
		try {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			// A null manager throws here; the exception is caught and logged, and the null check
			// below then returns 48.
			activityManager.getMemoryInfo(mi);
			if (mi.lowMemory) {
				return 48;
			}
		}
		catch (Throwable t) {
			Bravazo.log("", t);
		}
		if (activityManager != null) {
			return activityManager.getMemoryClass();
		}
		return 48;
	}
	
	/**
	 * Reads the memory class by reflection and answers true at 48 MB or more; any failure gives
	 * false.
	 */
	public static boolean isHighMemory(Activity activity) {
		final ActivityManager activityManager = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		
		try {
			Method m = ActivityManager.class.getMethod("getMemoryClass");
			Integer mem = (Integer) m.invoke(activityManager);
			if (mem >= 48)
				return true;
		} catch (Throwable e) {
			e.printStackTrace();
		}	  
		return false;
	}
	
	/**
	 * Sets inPreferQualityOverSpeed only when the field exists; otherwise the options stay
	 * unchanged.
	 */
	public static void setHighQuality(BitmapFactory.Options options) {
		try {
			Field f = BitmapFactory.Options.class.getDeclaredField("inPreferQualityOverSpeed");
			if (f != null) {
				f.set(options, true);
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Only the framework action bar is consulted. When there is none, invoke returns null, the
	 * next lookup throws, and the method returns 0.
	 */
	public static int getActionBarHeight(Activity activity) {
		try {
			Method m = Activity.class.getMethod("getActionBar");
			Object actionBar = m.invoke(activity);
			m = actionBar.getClass().getMethod("getHeight");
			return (Integer)m.invoke(actionBar);
		} 
		catch (Throwable e) {
		}
		return 0;
	}
			
	/**
	 * Hides the custom action bar layout and then sets the system UI flags through reflection;
	 * every failure is ignored.
	 */
	public static void lightsOut(AppCompatActivity activity, View decorView) {
		try {
			View v = activity.findViewById(R.id.actionbarLayout);
			if (v != null)
				v.setVisibility(View.GONE);

			Method m = View.class.getMethod("setSystemUiVisibility", int.class);
			if (m != null) {
				// When the device flag pair in Constants marks the older device path, only
				// LOW_PROFILE is applied; every other device also gets immersive,
				// hidden-navigation and fullscreen flags.
				if (Constants.AMAZON_DEVICE && !Constants.AMAZON_DEVICE_FIREOS5)
					m.invoke(decorView, View.SYSTEM_UI_FLAG_LOW_PROFILE);
				else
					m.invoke(decorView, View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
			}
		} 
		catch (Throwable e) {
		}
	}

	/**
	 * Reverses lightsOut. setSystemUiVisibility replaces all flags, so the immersive and
	 * fullscreen flags are cleared in both branches.
	 */
	public static void lightsOn(AppCompatActivity activity, View decorView) {
		try {
			View v = activity.findViewById(R.id.actionbarLayout);
			if (v != null)
				v.setVisibility(View.VISIBLE);

			int currentNightMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK; 
			// In day mode the navigation bar is drawn light so that its icons stay readable; in
			// night mode every flag is set to 0.
			if (currentNightMode == Configuration.UI_MODE_NIGHT_NO) {
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
			} else {
				decorView.setSystemUiVisibility(0);
			}
		} 
		catch (Throwable e) {
		}
	}

	/**
	 * Installs the R.id.actionbar toolbar as the support action bar and turns on the up arrow. An
	 * exception, such as a missing toolbar, is ignored and leaves the activity without an up
	 * button.
	 */
	public static void homeUp(AppCompatActivity activity) {
		try {
			activity.setSupportActionBar((Toolbar)activity.findViewById(R.id.actionbar));
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
			activity.getSupportActionBar().setHomeButtonEnabled(true);
			((Toolbar)activity.findViewById(R.id.actionbar)).setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap on the navigation icon acts like the back key.
					activity.onBackPressed();
				}
			});
		} 
		catch (Throwable e) {
		}
			
	}
	
	/**
	 * Calls invalidateOptionsMenu by reflection; if it cannot be found or called, nothing happens.
	 */
	public static void invalidateOptionsMenu(Activity activity) {
		try {
			Method m = activity.getClass().getMethod("invalidateOptionsMenu");
			if (m != null)
				m.invoke(activity);
		} 
		catch (Throwable e) {
		}
	}

	/**
	 * latLong needs at least two slots; ExifInterface fills them as latitude then longitude. The
	 * reference tags then fix the signs: "W" or "O" makes a positive longitude negative and "S"
	 * makes a positive latitude negative. For example longitude 2.35 with reference "W" becomes
	 * -2.35. If an exception occurs partway, false is returned and the array may already be
	 * written.
	 */
	public static boolean getPhotoLatLong(String path, float latLong[]) {
		if (path == null)
			return false;
		
		try {
			Class<?> exifClass = Class.forName("android.media.ExifInterface");
			Constructor<?> ctor = exifClass.getConstructor(new Class[] {String.class});
			Object exif = ctor.newInstance(new Object[] {path});
			Method m = exifClass.getMethod("getLatLong", new Class[] {float[].class});
			// getLatLong leaves the array as it was when the file has no GPS data, which is why
			// its result is returned rather than being inferred from the array.
			Boolean hasLatLng  = (Boolean)m.invoke(exif, latLong);
			m = exifClass.getMethod("getAttribute", new Class[] {String.class});
			String ref = (String)m.invoke(exif, ExifInterface.TAG_GPS_LONGITUDE_REF);
			Bravazo.log(ExifInterface.TAG_GPS_LONGITUDE_REF + ": " + ref);
			if (ref != null) {
				if (ref.toLowerCase().equals("w") || ref.toLowerCase().equals("o")) {
					// Only positive values are flipped, so a value that is already negative is not
					// turned positive again.
					if (latLong[1] > 0)
						latLong[1] *= -1;
				}
			}
			ref = (String)m.invoke(exif, ExifInterface.TAG_GPS_LATITUDE_REF);
			Bravazo.log(ExifInterface.TAG_GPS_LATITUDE_REF + ": " + ref);
			if (ref != null) {
				if (ref.toLowerCase().equals("s")) {
					if (latLong[0] > 0)
						latLong[0] *= -1;
				}
			}
			return hasLatLng;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Returns the raw TAG_ORIENTATION string, or null when the path is null, the tag is missing or
	 * reading fails.
	 */
	public static String getPhotoOrientation(String path) {
		try {
			if (path == null) {
				Bravazo.log("getPhotoOrientation filename was null");
				return null;
			}
			Class<?> exifClass = Class.forName("android.media.ExifInterface");
			Constructor<?> ctor = exifClass.getConstructor(new Class[] {String.class});
			Object exif = ctor.newInstance(new Object[] {path});
			Method m = exifClass.getMethod("getAttribute", new Class[] {String.class});
			return (String)m.invoke(exif, ExifInterface.TAG_ORIENTATION);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Copies a fixed list of tags, each only when the source has it, then saves the destination
	 * once. If any step throws, the rest is skipped and the error is logged; values set before the
	 * failure are not written, since saving happens last.
	 */
	public static void copyEXIF(String filenameFrom, String filenameTo) {
		try { 
			Class<?> exifClass = Class.forName("android.media.ExifInterface");
			Constructor<?> ctor = exifClass.getConstructor(new Class[] {String.class});
			Object exifFrom = ctor.newInstance(new Object[] {filenameFrom});
			Object exifTo = ctor.newInstance(new Object[] {filenameTo});
			Method getAttribute = exifClass.getMethod("getAttribute", new Class[] {String.class});
			Method setAttribute = exifClass.getMethod("setAttribute", new Class[] {String.class, String.class});
			String value = (String)getAttribute.invoke(exifFrom, ExifInterface.TAG_ORIENTATION);
			if (value != null)
				setAttribute.invoke(exifTo, ExifInterface.TAG_ORIENTATION, value);
			value = (String)getAttribute.invoke(exifFrom, ExifInterface.TAG_WHITE_BALANCE);
			if (value != null)
				setAttribute.invoke(exifTo, ExifInterface.TAG_WHITE_BALANCE, value);
			value = (String)getAttribute.invoke(exifFrom, ExifInterface.TAG_MODEL);
			if (value != null)
				setAttribute.invoke(exifTo, ExifInterface.TAG_MODEL, value);
			value = (String)getAttribute.invoke(exifFrom, ExifInterface.TAG_MAKE);
			if (value != null)
				setAttribute.invoke(exifTo, ExifInterface.TAG_MAKE, value);
			value = (String)getAttribute.invoke(exifFrom, ExifInterface.TAG_GPS_LONGITUDE_REF);
			if (value != null)
				setAttribute.invoke(exifTo, ExifInterface.TAG_GPS_LONGITUDE_REF, value);
			value = (String)getAttribute.invoke(exifFrom, ExifInterface.TAG_GPS_LONGITUDE);
			if (value != null)
				setAttribute.invoke(exifTo, ExifInterface.TAG_GPS_LONGITUDE, value);
			value = (String)getAttribute.invoke(exifFrom, ExifInterface.TAG_GPS_LATITUDE_REF);
			if (value != null)
				setAttribute.invoke(exifTo, ExifInterface.TAG_GPS_LATITUDE_REF, value);
			value = (String)getAttribute.invoke(exifFrom, ExifInterface.TAG_GPS_LATITUDE);
			if (value != null)
				setAttribute.invoke(exifTo, ExifInterface.TAG_GPS_LATITUDE, value);
			value = (String)getAttribute.invoke(exifFrom, ExifInterface.TAG_FLASH);
			if (value != null)
				setAttribute.invoke(exifTo, ExifInterface.TAG_FLASH, value);
			value = (String)getAttribute.invoke(exifFrom, ExifInterface.TAG_DATETIME);
			if (value != null)
				setAttribute.invoke(exifTo, ExifInterface.TAG_DATETIME, value);
			value = (String)getAttribute.invoke(exifFrom, ExifInterface.TAG_FOCAL_LENGTH);
			if (value != null)
				setAttribute.invoke(exifTo, ExifInterface.TAG_FOCAL_LENGTH, value);
			value = (String)getAttribute.invoke(exifFrom, ExifInterface.TAG_GPS_DATESTAMP);
			if (value != null)
				setAttribute.invoke(exifTo, ExifInterface.TAG_GPS_DATESTAMP, value);
			value = (String)getAttribute.invoke(exifFrom, ExifInterface.TAG_GPS_TIMESTAMP);
			if (value != null)
				setAttribute.invoke(exifTo, ExifInterface.TAG_GPS_TIMESTAMP, value);
			value = (String)getAttribute.invoke(exifFrom, ExifInterface.TAG_GPS_ALTITUDE);
			if (value != null)
				setAttribute.invoke(exifTo, ExifInterface.TAG_GPS_ALTITUDE, value);
			value = (String)getAttribute.invoke(exifFrom, ExifInterface.TAG_ISO_SPEED_RATINGS);
			if (value != null)
				setAttribute.invoke(exifTo, ExifInterface.TAG_ISO_SPEED_RATINGS, value);
			value = (String)getAttribute.invoke(exifFrom, ExifInterface.TAG_EXPOSURE_TIME);
			if (value != null)
				setAttribute.invoke(exifTo, ExifInterface.TAG_EXPOSURE_TIME, value);
			value = (String)getAttribute.invoke(exifFrom, ExifInterface.TAG_F_NUMBER);
			if (value != null)
				setAttribute.invoke(exifTo, ExifInterface.TAG_F_NUMBER, value);
			// saveAttributes rewrites the destination file, so it must come after every
			// setAttribute call.
			Method saveAttributes = exifClass.getMethod("saveAttributes", new Class[] {});
			saveAttributes.invoke(exifTo, new Object[] {});
			File fileFrom = new File(filenameFrom);
			File fileTo = new File(filenameTo);
			// Done after the save, because rewriting the file changes its modification time.
			fileTo.setLastModified(fileFrom.lastModified());
			
		} catch (Throwable e) {
			Bravazo.log("", e);
		}
	}
	
	public static String getFileName(Context context, Uri uri) {
	    String result = null;
	    Cursor cursor = null;
	    try {
	    	String scheme = uri.toString();
	    	if (scheme != null && scheme.startsWith("file://")) {
	    		File file =  new File (uri.getPath());
	    		String name = file.getName();
	    		return name;
	    	}

	    	String[] proj = { OpenableColumns.DISPLAY_NAME };
	        cursor = context.getContentResolver().query(uri,  proj, null, null, null );

	        int column_index = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);

	    	cursor.moveToFirst();

	    	result = cursor.getString(column_index);
	    	cursor.close();
	    	return result;
	    } 
	    catch (Throwable e) {
	    }
	    finally {
	    	if (cursor != null)
	    		cursor.close();
	    }
	    
	    return null;
	}

	/**
	 * Works like getFileName but reads the DATA column. On failure it logs and returns
	 * uri.toString(), so a non-null URI always yields a non-null string.
	 */
	public static String getRealPathFromURI(Context context, Uri uri) {
	    String result = null;
	    Cursor cursor = null;
	    try {
	    	String scheme = uri.toString();
	    	if (scheme != null && scheme.startsWith("file://")) {
	    		return uri.getPath();
	    	}

	    	String[] proj = { MediaStore.Images.Media.DATA };
	        cursor = context.getContentResolver().query(uri,  proj, null, null, null );

	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

	    	cursor.moveToFirst();

	    	result = cursor.getString(column_index);
	    	cursor.close();
	    	return result;
	    } 
	    catch (Throwable e) {
	    	Bravazo.log("error getting real path of uri: " + uri.toString(), e);
	    }
	    finally {
	    	if (cursor != null)
	    		cursor.close();
	    }
	    
	    return uri.toString();
	}


	/**
	 * Starts multi-select mode; the result is typed Object so that callers can pass it straight to
	 * invalidateActionMode. Any failure gives null.
	 */
	public static Object startActionMode(ThumbnailActivity activity) {
		try {
		    return activity.startSupportActionMode(new MultiSelectActionMode(activity));
		}
		catch (Throwable t) {
		}
		return null;
	}

	/**
	 * A null action mode throws inside the try and is ignored, so calling this without an active
	 * mode does nothing.
	 */
	public static void invalidateActionMode(Object actionMode) {
		try {
			Method m = actionMode.getClass().getMethod("invalidate");
			if (m != null)
				m.invoke(actionMode);
		} 
		catch (Throwable e) {
		}
	}

	/**
	 * Starts at textSizeHigh and steps down by 1 while the text does not fit in one line.
	 * setTextSize(float) takes sp units. Example with high 20 and low 18: 20, 19 and 18 are tried;
	 * 17 is below low and stops the loop, so the view stays at 18 even if the text still does not
	 * fit.
	 */
	public static void shrinkTextToFit(float availableWidth, TextView textView, float textSizeHigh, float textSizeLow) {
	    CharSequence text = textView.getText();

	    float size = textSizeHigh;
	    textView.setTextSize(size);
	    // TextUtils.ellipsize returns the same instance when the text fits, so this reference
	    // comparison means "it needs truncating".
	    while (text != TextUtils.ellipsize(text, textView.getPaint(), availableWidth, TextUtils.TruncateAt.END)) {
			size -= 1f;
	        if (size < textSizeLow) break;
	        textView.setTextSize(size);
	    }
	}

	/**
	 * The flag is set to false before the lookup, so a NameNotFoundException leaves it false.
	 * Otherwise it becomes true when any signing signature's hashCode equals the fixed constant,
	 * and the result is cached from then on.
	 */
	public static Boolean isDebugBuild(Context context) {
	    if (_isDebugBuild == null) {
            try {
				_isDebugBuild = false;
				Signature []sigs = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
				for (int i = 0; i < sigs.length; i++) {
					if (sigs[i].hashCode() == -739192473) {
						_isDebugBuild = true;
						break;
					}
				}
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return _isDebugBuild;
    }

    public static void maxBrightness(Activity activity) {
		WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
		// 1F is full brightness, applied only to this activity's window.
		layout.screenBrightness = 1F;
		activity.getWindow().setAttributes(layout);
	}

	/**
	 * Below API 29, clears ViewConfiguration's private sHasPermanentMenuKey so the action bar
	 * shows its overflow button even on devices with a hardware menu key; any reflection failure
	 * is ignored.
	 */
	public static void enableOverflowMenu(Context context) {
		try {
			if (Build.VERSION.SDK_INT < 29) {
			  ViewConfiguration config = ViewConfiguration.get(context);
			  Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			  if (menuKeyField != null) {
			    menuKeyField.setAccessible(true);
			    menuKeyField.setBoolean(config, false);
			  }
			}
		}
		catch (Exception ex) {
			// Ignore
		}
	}
	
	/**
	 * Returns one entry per external volume, and entries can be null when a volume is not mounted;
	 * callers check each one.
	 */
	public static File[] getExternalFilesDirs(Context context) {
		return context.getExternalFilesDirs(null);
	}

	/**
	 * The saved "storageLocation" is used only if "<dir>/Android/data/com.bravazo.<LOG_TAG>"
	 * exists and is writable. On API 19 and later a result not ending in the shared prefix is
	 * mapped to a volume root: the one that prefixes it, else the first non-"emulated" volume,
	 * else the last entry. For example
	 * "/storage/emulated/0/Android/data/com.bravazo.photos2/files" gives the root
	 * "/storage/emulated/0/".
	 */
	public static String getDataDirectoryProperty(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String ret = getDefaultDataDirectory(context);
		String dir = prefs.getString("storageLocation", null);
		if (dir != null) {
			File fdir = new File(dir + "/Android/data/com.bravazo." + Constants.LOG_TAG);
			if (fdir.exists() && fdir.canWrite())
				ret = dir;
		}
		
		if (VERSION >= 19) {
			if (!ret.endsWith("/Android/data/com.bravazo.")) {
				File[] dirs = getExternalFilesDirs(context);
				for (File d: dirs) {
					if (d != null) {
						// indexOf + 1 keeps the slash before "Android", so each root ends with
						// "/".
						String base = d.getAbsolutePath().substring(0, d.getAbsolutePath().indexOf("/Android/data") + 1);
						if (ret.startsWith(base)) {
							return base;
						}
					}
				}
				
				for (File d: dirs) {
					if (d != null) {
						String base = d.getAbsolutePath().substring(0, d.getAbsolutePath().indexOf("/Android/data") + 1);
						if (!base.contains("emulated")) {
							return base;
						}		
					}
				}
				// Reached only when no volume matches and every non-null volume is emulated; the
				// last entry is then used as the fallback.
				File d = dirs[dirs.length - 1];
				if (d != null) {
					String base = d.getAbsolutePath().substring(0, d.getAbsolutePath().indexOf("/Android/data") + 1);
					Bravazo.log("didn't find " + ret + " so returning last ext files path: " + base);
					return base;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * With rootOnly the path ends in "imported/". Otherwise it ends in "files/", with a per-user
	 * folder when a user is set. For example user "a b" gives
	 * "/Android/data/com.bravazo.photos2/files/USER_a%20b/", because Uri.encode turns the space
	 * into %20.
	 */
	public static String getStorageLocation(Context context, boolean rootOnly) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		String dir = getDataDirectoryProperty(context);
		// Only the prefix is kept, not the data directory itself. The result is either
		// "photos2/..." or "/Android/data/com.bravazo.photos2/...".
		dir = getStorageLocationPrefix(dir);
		
		if (rootOnly)
			return dir + SDKHelper.getAppId() + "/imported/";
					
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
			return dir + SDKHelper.getAppId() + "/files/";
		else
			return dir + SDKHelper.getAppId() + "/files/USER_" + Uri.encode(currentUser) + "/";
	}
	
	/**
	 * Empty when base already ends in the shared prefix, or below API 19 when
	 * "<base>photos2/files/" already exists; otherwise it returns the shared prefix, so appending
	 * the app id yields "/Android/data/com.bravazo.photos2".
	 */
	public static String getStorageLocationPrefix(String base) {
		String ret = "";
		File dir = new File(base + SDKHelper.getAppId() + "/files/");
		if (base.endsWith("/Android/data/com.bravazo.") || (VERSION < 19 && dir.exists())) {
			ret = "";
		}
		else {
			ret = "/Android/data/com.bravazo.";
		}
		return ret;
	}

	/**
	 * The per-user name is "<name>_<encoded user>"; deleteFile, getFileStreamPath and
	 * openFileOutput use the same mapping, so all four reach the same file. It throws
	 * FileNotFoundException when that user's file does not exist.
	 */
	public static FileInputStream openFileInput(Context context, String name) throws FileNotFoundException {
		SharedPreferences prefs 	 			= PreferenceManager.getDefaultSharedPreferences(context);
		
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
			return context.openFileInput(name);
		else
			return context.openFileInput(name + "_" + Uri.encode(currentUser));

	}

	/**
	 * Deletes only the current user's copy; files of other users are untouched.
	 */
	public static boolean deleteFile(Context context, String name) {
		SharedPreferences prefs 	 			= PreferenceManager.getDefaultSharedPreferences(context);
		
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
			return context.deleteFile(name);
		else
			return context.deleteFile(name + "_" + Uri.encode(currentUser));

	}

	/**
	 * Returns the path of the current user's copy without checking that it exists.
	 */
	public static File getFileStreamPath(Context context, String name) {
		SharedPreferences prefs 	 			= PreferenceManager.getDefaultSharedPreferences(context);
		
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
			return context.getFileStreamPath(name);
		else
			return context.getFileStreamPath(name + "_" + Uri.encode(currentUser));

	}

	/**
	 * mode is passed through unchanged, so append or private behaviour is the caller's choice.
	 */
	public static FileOutputStream openFileOutput(Context context, String name, int mode) throws FileNotFoundException {
		SharedPreferences prefs 	 			= PreferenceManager.getDefaultSharedPreferences(context);
		
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
			return context.openFileOutput(name, mode);
		else
			return context.openFileOutput(name + "_" + Uri.encode(currentUser), mode);
	}
	
	/**
	 * Removes the current user's session time; getSessionTime then returns 0 for that user.
	 */
	public static void deleteSessionTime(Context context) {
		SharedPreferences prefs 	 			= PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("sessiontime");
			SDKHelper.commit(editor);
		}
		else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("sessiontime"+"_"+Uri.encode(currentUser));
			SDKHelper.commit(editor);
		}	
	}

	/**
	 * Stores the current wall-clock time in milliseconds under the user-specific key.
	 */
	public static void setSessionTime(Context context) {
		SharedPreferences prefs 	 			= PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("sessiontime", System.currentTimeMillis());
			SDKHelper.commit(editor);
		}
		else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("sessiontime"+"_"+Uri.encode(currentUser), System.currentTimeMillis());
			SDKHelper.commit(editor);
		}	
	}

	/**
	 * Returns 0 when no session time has been stored for the current user.
	 */
	public static long getSessionTime(Context context) {
		SharedPreferences prefs 	 			= PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
			return prefs.getLong("sessiontime", 0);
		else
			return prefs.getLong("sessiontime"+"_"+Uri.encode(currentUser), 0);
	}

	/**
	 * Changing "currentUser" hides values stored under another user's suffix without deleting
	 * them.
	 */
	public static void setSessionBoolean(Context context, String property, boolean value) {
		SharedPreferences prefs 	 			= PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
			if (currentUser == null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(property, value);
				SDKHelper.commit(editor);
			}
			else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(property+"_"+Uri.encode(currentUser), value);
			SDKHelper.commit(editor);	
		}
	}


	/**
	 * Missing values read as false.
	 */
	public static boolean getSessionBoolean(Context context, String property) {
		return getSessionBoolean(context, property, false);
	}
	
	public static boolean getSessionBoolean(Context context, String property, boolean defaultValue) {
		SharedPreferences prefs 	 			= PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
			if (currentUser == null) {
			return prefs.getBoolean(property, defaultValue);
		}
			else {
			return prefs.getBoolean(property+"_"+Uri.encode(currentUser), defaultValue);
		}
	}

	public static void setSessionLong(Context context, String property, long value) {
		SharedPreferences prefs 	 			= PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
			if (currentUser == null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(property, value);
				SDKHelper.commit(editor);
			}
			else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(property+"_"+Uri.encode(currentUser), value);
			SDKHelper.commit(editor);	
		}
	}

	/**
	 * Missing values read as 0.
	 */
	public static long getSessionLong(Context context, String property) {
		SharedPreferences prefs 	 			= PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null) {
			return prefs.getLong(property, 0);
		}
		else {
			return prefs.getLong(property+"_"+Uri.encode(currentUser), 0);
		}
	}

	/**
	 * Missing values read as null.
	 */
	public static String getSessionString(Context context, String property) {
		return getSessionString(context, property, null);
	}
	
	public static String getSessionString(Context context, String property, String defaultValue) {
		SharedPreferences prefs 	 			= PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
			if (currentUser == null) {
				return prefs.getString(property, defaultValue);
			}
			else {
				return prefs.getString(property+"_"+Uri.encode(currentUser), defaultValue);
		}
	}

	public static void setSessionString(Context context, String property, String value) {
		SharedPreferences prefs 	 			= PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
			if (currentUser == null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(property, value);
				SDKHelper.commit(editor);
			}
			else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(property+"_"+Uri.encode(currentUser), value);
			SDKHelper.commit(editor);	
		}
	}
	
	/**
	 * A failed lookup counts as a touch screen, so touch behaviour is the default.
	 */
	public static boolean hasTouchScreen(Context context) {
		try {
			return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
		}
		catch (Throwable t) {
		}
		return true;
	}

	public static boolean isChromebook(Context context) {
		boolean hasArc = false;
		try {
			// A failed lookup leaves this false; a build flag in Constants can still make the
			// method return true.
			hasArc = context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
		}
		catch (Throwable t) {
		}
		
		return hasArc || Constants.WINDOWS;
	}

	public static boolean isTV(Context context) {
		// isChromebook also counts, so desktop-class devices follow the same TV code paths, for
		// example in accelerateVideos.
		return Constants.AMAZON_TV || isAndroidTV(context) || isChromebook(context);
	}

	public static boolean isAndroidTV(Context context) {
		if (Constants.AMAZON_TV)
			return false;
		
		// The value comes from resources, so resource qualifiers decide it; 1 means a television.
		int ret = context.getResources().getInteger(R.integer.isTelevision);
		if (ret == 1)
			return true;
		return false;
	}

	public static boolean isTablet(Context context) {
		// True for the large and xlarge screen layout sizes, since the size values rise in that
		// order.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Reaches into the private fast-scroll object and its thumb image to tint the thumb with
	 * SRC_ATOP. A missing field gives false, and so does fast scrolling being off, since reading
	 * from the null fast-scroll object throws NullPointerException, which is caught.
	 */
	public static boolean setFastScrollThumbColor(AbsListView v, int color) {
		try {
			Field f = AbsListView.class.getDeclaredField("mFastScroll");
			f.setAccessible(true);
			Object o = f.get(v);
			f = f.getType().getDeclaredField("mThumbImage");
			f.setAccessible(true);
			ImageView iv = (ImageView)f.get(o);
			iv.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	public static void setScrollbarFadingEnabled(WebView view, boolean enabled) {
	}

	public static boolean isTVMenuButton() {
	    // Prints the current call stack into a string and checks whether a method named
	    // onKeyDownPanel is on it, so the answer depends on which path reached this call; the full
	    // trace is built on every call.
	    Throwable t = new Throwable();
	    StringWriter err = new StringWriter();
	    t.printStackTrace(new PrintWriter(err));
	    return err.toString().contains("onKeyDownPanel");
	}

	public static void setPrivateWindow(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		boolean lock = prefs.getBoolean("lock", false);
		if (lock) {
			// FLAG_SECURE blocks screenshots and showing the window on non-secure displays. It is
			// only added here, never cleared.
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
	}
	
	public static boolean isNookHD() {
		return false;
	}
	
	/**
	 * FLAG_IMMUTABLE exists from API 23; returning 0 below that lets callers OR the result in on
	 * every version.
	 */
	public static int getImmutable() {
		if (Build.VERSION.SDK_INT >= 23)
			return PendingIntent.FLAG_IMMUTABLE;
		return 0;
	}
	
	public static boolean isPicasaDead() {
		return true;
	}
	
	public static boolean isMapsAvailable() {
		boolean googleMapsAvailable = false;
		return googleMapsAvailable;
	}
	
	/**
	 * The first call creates the instance under sRenderScriptLock, and the second null check stops
	 * two threads that passed the first check from both creating one. The context is used only for
	 * that creation. Returns null when Application.sInstance is not set yet.
	 */
	public static RenderScript getRenderscript(Context context) {
		Application application = Application.sInstance;
		if (application != null) {
			if (application.mRenderScript == null) {
				synchronized (Application.sRenderScriptLock) {
					if (application.mRenderScript == null) {
						application.mRenderScript = RenderScript.create(context);
						application.mRenderScript.setMessageHandler(new RenderScript.RSMessageHandler());
					}
				}
			}
			return application.mRenderScript;
		}
		return null;
	}

	/**
	 * Every non-TV device gets true; on TV-class devices only two fixed manufacturer names get
	 * true.
	 */
	public static boolean accelerateVideos(Context context) {
		if (isTV(context)) {
			if ("NVIDIA".equals(Build.MANUFACTURER)) {
				return true;
			}
			if ("Google".equals(Build.MANUFACTURER)) {
				return true;
			}
			return false;
		}
		return true;
	}	
}
