/*
 * Static helpers that hide Android version differences behind reflection and version checks, and
 * that scope storage paths, private files and preference keys to the signed-in account. Many
 * methods look up an API by name at run time and catch any Throwable, so a missing method or field
 * becomes a no-op or a default result. For storage, getStorageLocation calls
 * getDataDirectoryProperty, which reads the "storageLocation" preference and on API 19+ matches it
 * against getExternalFilesDirs, and then getStorageLocationPrefix decides whether to add the app's
 * data folder. The per-user helpers read the "currentUser" preference and, when it is set, add "_"
 * plus its URI-encoded value to the file name or key.
 */
package com.bravazo.photos2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.photos2.operations.SmugMug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class SDKHelper {

	/**
	 * Parsed once at class load from the legacy string SDK field; most version checks here compare
	 * against it, while a few read SDK_INT directly.
	 */
	public static int VERSION = Integer.valueOf(Build.VERSION.SDK);
	/**
	 * Cache for isDebugBuild; null means not yet computed, so the package signatures are only read
	 * on the first call.
	 */
	private static Boolean _isDebugBuild = null;
	
	public static int scaleToDPI(Context context, int size) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dis = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dis);
		// Converts dp to pixels with densityDpi/160 as the factor, truncating toward zero; e.g.
		// 480 dpi gives factor 3, so size 10 becomes 30.
		return (int)(size * (dis.densityDpi / 160f));
		
	}
	
	public static  String getDefaultDataDirectory(Context context) {
		// The result ends in "com.bravazo." with no trailing slash; getDataDirectoryProperty and
		// getStorageLocationPrefix test for exactly this ending.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "Android/data/" + "com.bravazo.";
	}
	
	public static  boolean isWIFI(Context context) {
	    	ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo netInfo = conMan.getActiveNetworkInfo();
	    	// A missing active network counts as not Wi-Fi rather than throwing.
	    	if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI)
	    		return true;
		return false;
	}

	/**
	 * Looks up apply by reflection and falls back to commit if lookup or invocation throws; if
	 * both fail the edits are only logged and never saved. Every session setter in this class
	 * persists through here.
	 */
	public static void commit(Editor editor) {
		try {
			Method m = SharedPreferences.Editor.class.getMethod("apply");
			if (m != null) {
				m.invoke(editor);
			}
		}
		catch(Throwable t) {
			try {
				Method m = SharedPreferences.Editor.class.getMethod("commit");
				if (m != null) {
					m.invoke(editor);
				}
			}
			catch(Throwable t2) {
				SmugMug.log("", t2);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public static String getDownloadDirectory(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String location = getDataDirectoryProperty(context);
		if (location.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
		}
		else {
			//not pointing really to external storage
    		File f = new File(location);
    		if (f.exists()) {
    			if (SDKHelper.VERSION < 19) {
    				return f.getAbsolutePath() + "/download";
    			}
    		}
    	}  
		try {
			Field f = Environment.class.getDeclaredField("DIRECTORY_DOWNLOADS");
			if (f != null) {
				// DIRECTORY_DOWNLOADS is static, so the object passed to get is ignored.
				String value = (String)f.get(Environment.class);
				return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + value;
			}
		}
		catch(Throwable t) {
			//do nothing
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/download";
	}
	
	public static  boolean isConnected(Context context) {
	    	ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo netInfo = conMan.getActiveNetworkInfo();
	    	// True only when an active network exists and reports itself connected.
	    	if (netInfo != null && netInfo.isConnected())
	    		return true;
		return false;
	}
	
	public static boolean supportsWallpaper() {
		return !Constants.AMAZON && VERSION >= 5;
	}
	
	public static void setScrollbarFadingEnabled(WebView webView, boolean state) {
		if (VERSION >= 5) {
		}
	}
	
	public static boolean isTablet() {
		// Decides by API level alone, with any level above 10 counting, and never looks at the
		// screen; the Context overload checks the screen size class instead.
		return VERSION > 10;
	}
	
	public static boolean isTablet(Context context) {
    	// Screen size constants ascend, so both large and extra-large layouts pass this test.
    	return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
	
	public static int getMaxMemory(Activity activity) {
		ActivityManager am = ((ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE));
        if (am != null)
        	return am.getMemoryClass();
		// Memory class is in megabytes; 48 is returned only when no ActivityManager is available.
		return 48;//min reasonable
	}
	
	public static boolean isHighMemory(Activity activity) {
		boolean ret = false;
		ActivityManager am = ((ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE));
		try {
			Method m = ActivityManager.class.getMethod("getMemoryClass");
			Object amount = m.invoke(am);
			// 48 MB or more counts as high memory; any reflection failure leaves the result false.
			if ((Integer)amount >= 48) 
				ret = true;
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		return ret;
	}
	
	public static void setHighQuality(BitmapFactory.Options options) {
		try {
			// Sets the option only where the field exists; otherwise the options are left
			// untouched.
			Field f = BitmapFactory.Options.class.getDeclaredField("inPreferQualityOverSpeed");
			if (f != null) {
				f.set(options, true);
			}
		}
		catch(Throwable t) {
		}
	}
	
	/**
	 * Reads the framework action bar, not the support toolbar set up by homeUp; a null bar throws
	 * inside the try, so the result is 0.
	 */
	public static int getActionBarHeight(Activity activity) {
		int rc = 0;
		try {
			Method m = Activity.class.getMethod("getActionBar");
			Object bar = m.invoke(activity);
			m = bar.getClass().getMethod("getHeight");
			rc = (Integer)m.invoke(bar);
		}
		catch(Throwable t) {
		}
		return rc; 
	}

    @SuppressLint("NewApi")
	public static int getSoftButtonsHeight(Context context) {
    	int realHeight = 0;
    	if (Build.VERSION.SDK_INT >= 17) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            // The same metrics object is filled twice, so the usable height must be copied before
            // getRealMetrics overwrites it.
            int usableHeight = metrics.heightPixels;
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
            realHeight = metrics.heightPixels;
            // The gap is the space taken by on-screen buttons; e.g. real 1920 and usable 1794 give
            // 126 pixels.
            if (realHeight > usableHeight)
                return realHeight - usableHeight;
            else
                return 0;
        }
        else
        	return 0;
    }
    
	public static void lightsOut(final AppCompatActivity activity, final View view) {
		try {
			Method m = View.class.getMethod("setSystemUiVisibility", int.class);
			if (m != null) {
				// Immersive mode also hides the navigation bar; on older levels or when
				// AMAZON_DEVICE is set, the bars are only dimmed.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !Constants.AMAZON_DEVICE) {
					m.invoke(view, View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
				}
				else {
					m.invoke(view, View.SYSTEM_UI_FLAG_LOW_PROFILE);
				}
			}
			// If the reflective call above throws, this step is skipped as well, so the
			// actionbarLayout view stays visible.
			View actionbar = activity.findViewById(R.id.actionbarLayout);
			if (actionbar != null)
				actionbar.setVisibility(View.GONE);
		}
		catch(Throwable t) {
		}
	}
    
	public static void lightsOn(final AppCompatActivity activity, final View view) {
		try {
			Method m = View.class.getMethod("setSystemUiVisibility", int.class);
			if (m != null) {
				// Clears the flags set by lightsOut, and the actionbarLayout view is then shown
				// again.
				m.invoke(view, View.SYSTEM_UI_FLAG_VISIBLE);
			}
			View actionbar = activity.findViewById(R.id.actionbarLayout);
			if (actionbar != null)
				actionbar.setVisibility(View.VISIBLE);
		}
		catch(Throwable t) {
		}
	}
	
	public static void homeUp(final AppCompatActivity activity) {
		try {
			Toolbar toolbar = (Toolbar) activity.findViewById(R.id.actionbar);
			// If the actionbar toolbar is missing, the following calls fail and are silently
			// skipped, leaving the up button disabled.
			activity.setSupportActionBar(toolbar);
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
			activity.getSupportActionBar().setHomeButtonEnabled(true);
			((Toolbar) activity.findViewById(R.id.actionbar)).setNavigationOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The toolbar's navigation icon behaves like the system back key.
							activity.onBackPressed();
						}
					});
		}
		catch(Throwable t) {
		}
	}
	
	public static void invalidateOptionsMenu(Activity activity) {
		try {
			// A no-op when the activity class has no such method.
			Method m = activity.getClass().getMethod("invalidateOptionsMenu");
			if (m != null) {
				m.invoke(activity);
			}
		}
		catch(Throwable t) {
		}
	}
	
	/**
	 * Fills coords[0] with latitude and coords[1] with longitude, so coords needs at least two
	 * slots. Returns getLatLong's own result, and false for a null filename or any exception.
	 */
	public static boolean getPhotoLatLong(String filename, float[] coords) {
		boolean ret = false;
		if (filename == null)
			return ret;
		try {
			Class<?> c = Class.forName("android.media.ExifInterface");
			Constructor<?> consructor = c.getConstructor(String.class);
			Object o = consructor.newInstance(filename);
			Method m = c.getMethod("getLatLong", float[].class);
			ret = (Boolean)m.invoke(o, new Object[]{coords});
			m = c.getMethod("getAttribute", String.class);
			String lo = (String)m.invoke(o, ExifInterface.TAG_GPS_LONGITUDE_REF);
			SmugMug.log("GPSLongitudeRef: " + lo);
			if (lo != null && (lo.toLowerCase().equals("w") || lo.toLowerCase().equals("o"))) {//W=west, O=ouest
				// The positive check keeps an already negative value from being flipped back; e.g.
				// 2.35 with ref "W" becomes -2.35, while -2.35 stays as it is.
				if (coords[1] > 0)
					coords[1] *= -1;
			}
			String la = (String)m.invoke(o, ExifInterface.TAG_GPS_LATITUDE_REF);
			SmugMug.log("GPSLatitudeRef: " + la);
			if (la != null && la.toLowerCase().equals("s")) {//S=south
				if (coords[0] > 0)  
					coords[0] *= -1;
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
			ret = false;
		}
		return ret;
	}
	
	public static String getPhotoOrientation(String filename) {
		// Returns the raw orientation tag string, or null when the tag is absent or the file can't
		// be read.
		String ret = null;
		try {
			Class<?> c = Class.forName("android.media.ExifInterface");
			Constructor<?> consructor = c.getConstructor(String.class);
			Object o = consructor.newInstance(filename);
			Method m = c.getMethod("getAttribute", String.class);
			ret = (String)m.invoke(o, ExifInterface.TAG_ORIENTATION);
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Copies a fixed list of tags from oldFile to newFile, skipping any the source lacks, then
	 * saves. An exception at any step is logged and stops all later steps, so the tags not yet
	 * copied and the timestamp are left as they were.
	 */
	public static void copyEXIF(String oldFile, String newFile) {
		try {
			Class<?> c = Class.forName("android.media.ExifInterface");
			Constructor<?> consructor = c.getConstructor(String.class);
			Object o = consructor.newInstance(oldFile);
			Object n = consructor.newInstance(newFile);
			Method g = c.getMethod("getAttribute", String.class);
			Method s = c.getMethod("setAttribute", String.class, String.class);
			String value = (String)g.invoke(o, ExifInterface.TAG_ORIENTATION);
			if (value != null)
				s.invoke(n, ExifInterface.TAG_ORIENTATION, value);
			value = (String)g.invoke(o, ExifInterface.TAG_WHITE_BALANCE);
			if (value != null)
				s.invoke(n, ExifInterface.TAG_WHITE_BALANCE, value);
			value = (String)g.invoke(o, ExifInterface.TAG_MODEL);
			if (value != null)
				s.invoke(n, ExifInterface.TAG_MODEL, value);
			value = (String)g.invoke(o, ExifInterface.TAG_MAKE);
			if (value != null)
				s.invoke(n, ExifInterface.TAG_MAKE, value);
			value = (String)g.invoke(o, ExifInterface.TAG_GPS_LONGITUDE_REF);
			if (value != null)
				s.invoke(n, ExifInterface.TAG_GPS_LONGITUDE_REF, value);
			value = (String)g.invoke(o, ExifInterface.TAG_GPS_LONGITUDE);
			if (value != null)
				s.invoke(n, ExifInterface.TAG_GPS_LONGITUDE, value);
			value = (String)g.invoke(o, ExifInterface.TAG_GPS_LATITUDE_REF);
			if (value != null)
				s.invoke(n, ExifInterface.TAG_GPS_LATITUDE_REF, value);
			value = (String)g.invoke(o, ExifInterface.TAG_GPS_LATITUDE);
			if (value != null)
				s.invoke(n, ExifInterface.TAG_GPS_LATITUDE, value);
			value = (String)g.invoke(o, ExifInterface.TAG_FLASH);
			if (value != null)
				s.invoke(n, ExifInterface.TAG_FLASH, value);
			value = (String)g.invoke(o, ExifInterface.TAG_DATETIME);
			if (value != null)
				s.invoke(n, ExifInterface.TAG_DATETIME, value);
			value = (String)g.invoke(o, ExifInterface.TAG_FOCAL_LENGTH);
			if (value != null)
				s.invoke(n, ExifInterface.TAG_FOCAL_LENGTH, value);
			value = (String)g.invoke(o, ExifInterface.TAG_GPS_DATESTAMP);
			if (value != null)
				s.invoke(n, ExifInterface.TAG_GPS_DATESTAMP, value);
			value = (String)g.invoke(o, ExifInterface.TAG_GPS_TIMESTAMP);
			if (value != null)
				s.invoke(n, ExifInterface.TAG_GPS_TIMESTAMP, value);
			value = (String)g.invoke(o, ExifInterface.TAG_GPS_ALTITUDE);
			if (value != null)
				s.invoke(n, ExifInterface.TAG_GPS_ALTITUDE, value);
			value = (String)g.invoke(o, ExifInterface.TAG_ISO);
			if (value != null)
				s.invoke(n, ExifInterface.TAG_ISO, value);
			value = (String)g.invoke(o, ExifInterface.TAG_EXPOSURE_TIME);
			if (value != null)
				s.invoke(n, ExifInterface.TAG_EXPOSURE_TIME, value);
			value = (String)g.invoke(o, ExifInterface.TAG_F_NUMBER);
			if (value != null)
				s.invoke(n, ExifInterface.TAG_F_NUMBER, value);
			
			// Nothing reaches newFile's file until saveAttributes runs.
			Method save = c.getMethod("saveAttributes");
			save.invoke(n);
			
			// The timestamp is copied after saving because saving rewrites the file and changes
			// its modification time.
			File f = new File(oldFile);
			File nf = new File(newFile);
			nf.setLastModified(f.lastModified());

		}
		catch(Throwable t) {
			SmugMug.log("", t);
		}
	}


    public static String getRealPathFromURI(Context context, Uri contentUri) {
    	String realPath;
		try {
			String fileUri = contentUri.toString();
			if (fileUri != null && fileUri.startsWith("file://")) {
				realPath = contentUri.getPath();
				return realPath;
			}
	
	    	String[] proj = { MediaStore.Images.Media.DATA };
	    	Cursor c = context.getContentResolver().query(contentUri, proj, null, null, null);
	    	try {
	    		int column_index = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    		// The return value is ignored; an empty cursor makes getString throw, which leads
	    		// to the fallback below.
	    		c.moveToFirst();
	    		realPath = c.getString(column_index);
	    	}
	    	finally {
	    		if (c != null)
	    			c.close();
	    	}
		}
		catch(Throwable t) {
	    	SmugMug.log("error getting real path of uri: " + contentUri.toString(), t);
	    	// On any failure, including a null cursor, the URI's own string is returned so callers
	    	// always get a non-null value.
	    	realPath = contentUri.toString();
		}
		return realPath;
    }
    
	/**
	 * Returns the mode as Object, or null on failure; callers pass it back to
	 * invalidateActionMode.
	 */
	public static Object startActionMode(ThumbnailActivity activity) {
		ActionMode mode = null;
		try{
			mode = activity.startSupportActionMode(new MultiSelectActionMode(activity));
		}
		catch(Throwable t){
		}
		return mode;		
	}

	public static void invalidateActionMode(Object mode) {
		try {
			// A null mode throws here and is swallowed, making the call a no-op.
			Method m = mode.getClass().getMethod("invalidate");
			if (m != null) {
				m.invoke(mode);
			}
		}
		catch(Throwable t) {
		}
	}

    public static void shrinkTextToFit(float availableWidth, TextView textView, float startingTextSize, float minimumTextSize) {  
        CharSequence text = textView.getText();  
        float textSize = startingTextSize;  
        textView.setTextSize(startingTextSize);  
        // Relies on ellipsize handing back the same object when the text already fits, so the
        // comparison is by reference.
        while (text != TextUtils.ellipsize(text, textView.getPaint(), availableWidth, TextUtils.TruncateAt.END)) {  
            textSize--;
            // e.g. start 20, minimum 12: sizes 19 down to 12 are applied in turn; on reaching 11
            // the loop breaks without applying it, so the text may stay truncated at 12.
            if (textSize < minimumTextSize)
            	break;  
            textView.setTextSize(textSize);  
        }  
    }  

    public static boolean isMapsAvailable() {
        boolean isMapsAvailable=false;
        try {
            // Only the presence of the class is tested; no map is created.
            Class.forName("com.google.android.maps.MapView");
            isMapsAvailable=true;
        } catch (ClassNotFoundException e) {
        }
        return isMapsAvailable;
    }
    
    public static Boolean isDebugBuild(Context context) {
    	if (_isDebugBuild == null) {
	    	try {
		        _isDebugBuild = false;
				Signature[] sigs = context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNATURES).signatures;
				for (int i = 0; i < sigs.length; i++) {
					// Any one signing signature whose hash matches the fixed value marks the
					// build; the answer is cached, and a failed package lookup caches false.
					if (sigs[i].hashCode() == -739192473) {
						_isDebugBuild = true;
						break;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
    	}
		return _isDebugBuild;
    }
    
    public static void maxBrightness(Activity activity) {
    	WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
    	// Changes brightness for this activity's window only, not the system setting.
    	lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
    	activity.getWindow().setAttributes(lp); 
    }
    
    public static void enableOverflowMenu(Context context) {
    	try {
    		ViewConfiguration config = ViewConfiguration.get(context);
    		// Clears ViewConfiguration's private static sHasPermanentMenuKey flag through
    		// reflection; any exception, such as the field being absent, is ignored.
    		Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
    		if (menuKeyField != null) {
	    		menuKeyField.setAccessible(true);
		        menuKeyField.setBoolean(config, false);
    		}            	
    	} 
    	catch (Exception ex) {
    		// Ignore
    	}
    }
    
    public static boolean isNookHD() {
    	return false;
    }

    @TargetApi(19)
    public static File[] getExternalFilesDirs(Context context) {
    	return context.getExternalFilesDirs(null);
    }
    
	/**
	 * Each external files dir is cut to its storage root, up to and including the slash before
	 * "/Android/data"; e.g. "/storage/sdcard1/Android/data/pkg/files" gives "/storage/sdcard1/".
	 * The first root that prefixes the stored location wins, then the first root without
	 * "emulated", then the last entry. Below API 19, for the default location, or when the last
	 * entry is null, the stored value is returned as it is.
	 */
	public static String getDataDirectoryProperty(Context context) {
		//get location of primary storage
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String location = prefs.getString("storageLocation", SDKHelper.getDefaultDataDirectory(context));
		
		if (VERSION >= 19 && !location.endsWith("/Android/data/com.bravazo.")) {
			//try to use the new API to find the primary storage and see if it matches.  Otherwise prefer a non-emulated one, then the last one
			File[] files = SDKHelper.getExternalFilesDirs(context);
			for(File file : files) {
				if (file != null) {
					String root = file.getAbsolutePath().substring(0, file.getAbsolutePath().indexOf("/Android/data") + 1);
					if (location.startsWith(root))
						return root;
				}
			}
			for(File file : files) {
				if (file != null) {
					String root = file.getAbsolutePath().substring(0, file.getAbsolutePath().indexOf("/Android/data") + 1);
					if (!root.contains("emulated"))
						return root;
				}
			}
			File fi = files[files.length - 1];
			if (fi != null) {
				String ret = fi.getAbsolutePath().substring(0, fi.getAbsolutePath().indexOf("/Android/data") + 1);
				SmugMug.log("didn't find " + location + " so returning last ext files path: " + ret);
				return ret;
			}
		}
		
		return location;
	}
    
	/**
	 * Returns only the part below the storage root, not loc itself; e.g. user "a b" with the
	 * app-folder prefix gives "/Android/data/com.bravazo.photos2/files/USER_a%20b/".
	 */
	public static String getStorageLocation(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String loc = getDataDirectoryProperty(context);
		String prefix = getStorageLocationPrefix(loc);
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
			return prefix + "photos2/files/";
		else
			return prefix + "photos2/files/" + "USER_" + Uri.encode(currentUser) + "/";
	}
	
	/**
	 * The prefix is empty when loc already ends in the app folder, or below API 19 when
	 * photos2/files exists directly under loc; e.g. "/storage/sdcard1/" on API 21 gets
	 * "/Android/data/com.bravazo." instead.
	 */
	public static String getStorageLocationPrefix(String loc) {
		String prefix = "";
		File test = new File(loc + "photos2/files/");
		if (loc.endsWith("/Android/data/com.bravazo.") || (VERSION < 19 && test.exists()))
			prefix = "";
		else
			prefix = "/Android/data/com.bravazo.";
		return prefix;
	}
    
	/**
	 * deleteFile, getFileStreamPath and openFileOutput below use the same naming, so a file
	 * written while one user is current is only found while that user is current again.
	 */
	public static FileInputStream openFileInput(Context context, String name) throws FileNotFoundException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
			return context.openFileInput(name);
		else
			return context.openFileInput(name + "_" + Uri.encode(currentUser));
	}
	
	public static boolean deleteFile(Context context, String name) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
			return context.deleteFile(name);
		else
			return context.deleteFile(name + "_" + Uri.encode(currentUser));
	}
	
	public static File getFileStreamPath(Context context, String name) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
			return context.getFileStreamPath(name);
		else
			return context.getFileStreamPath(name + "_" + Uri.encode(currentUser));
	}
	
	public static FileOutputStream openFileOutput(Context context, String name, int mode) throws FileNotFoundException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
			return context.openFileOutput(name, mode);
		else
			return context.openFileOutput(name + "_" + Uri.encode(currentUser), mode);
		}

	/**
	 * "sessiontime" is scoped to the user the same way; setSessionTime stores the current time in
	 * milliseconds, and getSessionTime returns 0 if no time is stored.
	 */
	public static void deleteSessionTime(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null) {
			Editor editor = prefs.edit();
			editor.remove("sessiontime");
			SDKHelper.commit(editor);
		}
		else {
			Editor editor = prefs.edit();
			editor.remove("sessiontime" + "_" + Uri.encode(currentUser));
			SDKHelper.commit(editor);
		}
	}
	public static void setSessionTime(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null) {
			Editor editor = prefs.edit();
			editor.putLong("sessiontime", System.currentTimeMillis());
			SDKHelper.commit(editor);
		}
		else {
			Editor editor = prefs.edit();
			editor.putLong("sessiontime" + "_" + Uri.encode(currentUser), System.currentTimeMillis());
			SDKHelper.commit(editor);
		}
	}

	public static long getSessionTime(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null) {
			return prefs.getLong("sessiontime", 0);
		}
		else {
			return prefs.getLong("sessiontime" + "_" + Uri.encode(currentUser), 0);
		}
	}
	/**
	 * The uri string serves directly as the preference key, and null is returned when nothing is
	 * stored.
	 */
	public static String getSessionString(Context context, String uri) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null) {
			return prefs.getString(uri, null);
		}
		else {
			return prefs.getString(uri + "_" + Uri.encode(currentUser), null);
		}
	}
	
	public static void setSessionString(Context context, String uri, String val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null) {
			Editor editor = prefs.edit();
			editor.putString(uri, val);
			SDKHelper.commit(editor);
		}
		else {
			Editor editor = prefs.edit();
			editor.putString(uri + "_" + Uri.encode(currentUser), val);
			SDKHelper.commit(editor);
		}
	}
	
	public static boolean isTV(Context context) {
		// When AMAZON_TV is false, the answer depends on the isTelevision resource being 1.
		if (Constants.AMAZON_TV || isAndroidTV(context))
			return true;
		return false;
	}
	
	public static boolean isAndroidTV(Context context) {
		if (!Constants.AMAZON_TV)
			return context.getResources().getInteger(R.integer.isTelevision) == 1;
		else
			return false;
	}
	
	/**
	 * Reaches the private fast-scroller field, whose name differs from Lollipop on, and then its
	 * thumb ImageView on KitKat+ or its thumb Drawable before that, tinting it with SRC_ATOP.
	 * Returns false on any exception, for instance when no fast scroller exists.
	 */
	public static boolean setFastScrollThumbColor(AbsListView listView, int color) {
		try {
			Field f = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				f = AbsListView.class.getDeclaredField("mFastScroll");
			else
				f = AbsListView.class.getDeclaredField("mFastScroller");
	        f.setAccessible(true);
	        Object o = f.get(listView);
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		        f = f.getType().getDeclaredField("mThumbImage");
		        f.setAccessible(true);
		        ImageView iv = (ImageView) f.get(o);
		        iv.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
	        }
	        else {
		        f = f.getType().getDeclaredField("mThumbDrawable");
		        f.setAccessible(true);
		        Drawable drawable = (Drawable) f.get(o);
		        drawable.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
	        }
	        return true;
		} catch (Exception e) {
	        //if trouble, fail silently and leave to standard color
		}
		return false;
	}
	
	public static boolean isPicasaDead() {
		// Depends on the device clock passing a fixed millisecond cutoff.
		return System.currentTimeMillis() > 1462060800000L;
	}
}
