/*
 * Keeps one account's albums, image lists, contacts and decoded bitmaps in memory. It reads them
 * first from gzip-compressed JSON files in app storage and otherwise fetches them through the
 * Snap*Operations helpers, writing each fetch back to its file. getInstance hands out a single
 * process-wide instance, and its constructor preloads the service, imported, network and local
 * album arrays. getAlbums turns those arrays into filtered, sorted SnapImage arrays, and
 * getImages, getContactImages and search keep per-id image lists behind soft references. getImage
 * maps each image to a file on disk, downloads it when the file is empty and decodes it into the
 * static bitmap cache, while ensureSpace deletes older cached files when storage runs low. Each
 * network fetch is retried once after an invalid-session error, clearing the session time and
 * logging in again where the source needs a login.
 */
package com.bravazo.picfolio.operations;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravazo.picfolio.Application;
import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.GalleryActivity;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapComment;
import com.bravazo.picfolio.data.SnapEXIF;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.data.SnapStatistics;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.http.HttpHelpers;
import com.bravazo.picfolio.pool.GlideBitmapFactory;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.ImageCache;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.Logger;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RefreshUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bravazo {
	static final int color = 0xff424242;
	/**
	 * Names of private files in app storage; the contact list is stored under FILE_CONTACTS, and
	 * FILE_IMAGES and CONTACT_IMAGES are prefixes that get an underscore plus an album or contact
	 * id appended, e.g. FILE_IMAGES + "_" + "42".
	 */
	public static final String FILE_CONTACTS = "GPCONTACTLIST";
	public static final String FILE_CONTACTALBUMS = "GPCONTACT_";
	public static final String FILE_GPALBUMS = "GPALBUMS";
	public static final String FILE_IMAGES = "GPIMAGES";
	public static final String CONTACT_IMAGES = "GPCONTACT_IMAGES";

	/**
	 * Monitor guarding sAlbumLocks; getAlbumLock and the non-apply branch of getAlbums both create
	 * per-album lock objects lazily under it, so two threads asking for the same id always receive
	 * the same object.
	 */
	public static final Object sAlbumLock = new Object();
	public static Map<String,Object> sAlbumLocks = new HashMap<>();
	public static boolean sAlbumRefreshing = false;

	/**
	 * Static, so shared by every instance; getImage keys it by the image file's absolute path with
	 * the rounded flag appended, e.g. a path ending "x.jpg" cached as "...x.jpgfalse".
	 */
	public static ImageCache m_bitmaps = new ImageCache();
	/**
	 * Access-ordered LinkedHashMap (third argument true), so every get moves an entry to the tail;
	 * removeEldestEntry then drops the least recently used entry as soon as a put pushes the size
	 * to 76, capping the album bitmap cache at 75 entries.
	 */
	public static LinkedHashMap<String, Bitmap> m_albumBitmaps = new LinkedHashMap<String, Bitmap>(100, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > 75;
		}

		;
	};

	/**
	 * Album id to (image id to baseUrl), filled by getImages only when Constants.LIMIT_API_CALLS
	 * is set; the outer map is synchronized and each inner map is built under that album's lock
	 * before being published.
	 */
	public Map<String, Map<String, String>> mAlbumImageUrlMap = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());

	/**
	 * The shared instance returned by getInstance; it is replaced whenever a different account is
	 * passed and set to null by clearMemoryCaches.
	 */
	static public Bravazo INSTANCE = null;
	private Account m_account = null;
	private Context m_context = null;

	/**
	 * Parsed album arrays per source, null meaning "not loaded", which makes getAlbums fetch them;
	 * the imported array starts empty so imported albums can be added before any file exists.
	 */
	private JSONArray m_serviceAlbums = null;
	private JSONArray m_localAlbums = null;
	private JSONArray m_importedAlbums = new JSONArray();
	private JSONArray m_networkAlbums = null;
	/**
	 * File name m_networkAlbums was parsed from; getAlbums re-reads the network file only when
	 * albumFileVariable returns a different name.
	 */
	private String m_networkAlbumName = null;
	/**
	 * Image lists keyed by album, contact or search id; the soft references let the garbage
	 * collector drop lists under memory pressure, after which the readers fall back to the gzip
	 * file.
	 */
	private HashMap<String, SoftReference<List<SnapImage>>> m_images = new HashMap<>();

	/**
	 * Matches a run of digits at the very start of a string; used by extractLeadingNumber for
	 * natural-number sorting.
	 */
	static Pattern pattern = Pattern.compile("^\\d+");

	/**
	 * Strong reference to the list most recently returned, keeping it reachable even if its soft
	 * reference in m_images would otherwise be cleared.
	 */
	private List<SnapImage> m_lastUsed = null;

	public Context getContext() {
		return m_context;
	}

	/**
	 * Running totals behind the average thumbnail and full-image download sizes reported in
	 * downloadBitmap; both pairs reset to a single sample if a sum or count goes negative on
	 * overflow.
	 */
	static long sThumbnailCount = 0;
	static long sThumbnailSizes = 0;
	static long sImageCount = 0;
	static long sImageSizes = 0;
	static boolean sImageSizeSet = false;
	/**
	 * Set by ensureSpace when free space falls under the reserve and freeing starts; nothing in
	 * this class clears it.
	 */
	public static boolean mLowSpace = false;
	static final Rect rect50 = new Rect(0, 0, 50, 50);
	static final RectF rectF50 = new RectF(rect50);

	/**
	 * Remote expiry limits are refreshed on every call, even when the cached instance is reused. A
	 * new instance is built only when no instance exists or the accounts compare unequal; it is
	 * given the application context so it does not hold an Activity, and the account's user is
	 * first set from the "currentUser" preference.
	 */
	public static Bravazo getInstance(Context context, Account account) {
		// Remote values are minutes converted to milliseconds, e.g. 30 becomes 1,800,000.
		Constants.URL_EXPIRE_LIMIT = RemoteConfig.number("photo_url_expire") * 60000L;
		Constants.VIDEO_EXPIRE_LIMIT = RemoteConfig.number("video_url_expire") * 60000L;
		if (INSTANCE != null && INSTANCE.getAccount().compareTo(account) == 0) {
			return INSTANCE;
		}
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String user = sharedPrefs.getString("currentUser", null);
		account.setUser(user);

		INSTANCE = new Bravazo(context.getApplicationContext(), account);
		return INSTANCE;
	}

	/**
	 * Drops every cache and the singleton, so the next getInstance constructs a fresh instance
	 * that re-reads the album files.
	 */
	public static void clearMemoryCaches() {
		if (INSTANCE != null) {
			INSTANCE.clearCaches();
			INSTANCE = null;
		}
	}

	/**
	 * Nulling the album arrays forces the next getAlbums to fetch them again; the two bitmap
	 * caches are static, so this also empties them for any other instance.
	 */
	public void clearCaches() {
		m_serviceAlbums = null;
		m_importedAlbums = null;
		m_localAlbums = null;
		m_networkAlbums = null;
		m_networkAlbumName = null;
		m_images.clear();
		m_bitmaps.clear();
		m_albumBitmaps.clear();
		m_lastUsed = null;
	}

	/**
	 * Installs a new synchronized map instead of clearing the old one; any caller still holding
	 * the previous map keeps seeing its former contents.
	 */
	public void clearImageUrlCache() {
		mAlbumImageUrlMap = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
	}

	/**
	 * Replaces the album-bitmap cache with a new 75-entry LRU map and empties m_images; any
	 * Throwable is swallowed so a cache reset never fails the caller.
	 */
	public void clearImageListCache() {
		try {
			m_albumBitmaps = new LinkedHashMap<String, Bitmap>(100, 0.75f, true) {
				protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
					return size() > 75;
				}

				;
			};

			// Iterating a copied key array lets entries be removed from m_images without a
			// ConcurrentModificationException from its key set.
			Object[] keys = m_images.keySet().toArray();
			for (Object o : keys) {
				SoftReference<List<SnapImage>> ref = m_images.get(o);
				if (ref != null) {
					m_images.remove(o);
				}
			}
		}
		catch (Throwable e) {
		}
	}

	/**
	 * Lighter than clearCaches: only the two bitmap caches are reset, while image lists and album
	 * arrays stay loaded.
	 */
	public void cleanup() {
		try {
			m_albumBitmaps = new LinkedHashMap<String, Bitmap>(100, 0.75f, true) {
				protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
					return size() > 75;
				}

				;
			};

			m_bitmaps.clear();
		}
		catch (Throwable e) {
		}
	}

	public static void log(String msg) {
		Logger.log(msg);
	}

	public static void log(String msg, Throwable e) {
		Logger.log(msg, e);
	}

	/**
	 * Each of the four album files is loaded in its own try, so one bad file does not stop the
	 * rest. A missing file is silent and leaves the field at its initial value; any other failure
	 * closes the streams, logs and deletes that file, so the next getAlbums fetches it again. The
	 * service file goes through SDKHelper's open and delete, the others through the context
	 * directly.
	 */
	Bravazo(Context context, Account account) {
		m_account = account;
		m_context = context;
		FileInputStream fis = null;
		GZIPInputStream gis = null;
		try {
			long tm = System.currentTimeMillis();
			fis = SDKHelper.openFileInput(context, LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_SERVICE));
			gis = new GZIPInputStream(fis);
			// The whole decompressed file is collected in memory before parsing;
			// ByteArrayOutputStream.toString decodes with the platform default charset, matching
			// the getBytes() used when the files are written.
			BufferedInputStream bis = new BufferedInputStream(gis, 8192);
			byte[] buffer = new byte[4096];
			int n;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
			while ((n = bis.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
			bos.flush();
			long tm2 = System.currentTimeMillis();
			String json = baos.toString();
			// A JSONException here is caught by the Throwable branch, which deletes the file as
			// corrupt.
			m_serviceAlbums = new JSONArray(json);
			long tm3 = System.currentTimeMillis();
			Log.i(Constants.LOG_TAG, "album file loaded. " + (tm2 - tm) + "ms to read file. " + (tm3 - tm2) + "ms to parse it.  Total: " + (tm3 - tm));
			bis.close();
			fis.close();
			bos.close();
			baos.close();
		}
		catch (FileNotFoundException e) {
		}
		catch (Throwable e) {
			closeQuietly(gis);
			closeQuietly(fis);
			e.printStackTrace();
			SDKHelper.deleteFile(m_context, LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_SERVICE));
		}
		try {
			long tm = System.currentTimeMillis();
			fis = m_context.openFileInput(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_IMPORTED));
			gis = new GZIPInputStream(fis);
			BufferedInputStream bis = new BufferedInputStream(gis, 8192);
			byte[] buffer = new byte[4096];
			int n;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
			while ((n = bis.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
			bos.flush();
			long tm2 = System.currentTimeMillis();
			String json = baos.toString();
			m_importedAlbums = new JSONArray(json);
			long tm3 = System.currentTimeMillis();
			Log.i(Constants.LOG_TAG, "import file loaded. " + (tm2 - tm) + "ms to read file. " + (tm3 - tm2) + "ms to parse it.  Total: " + (tm3 - tm) + " size: " + m_importedAlbums.length());
			bis.close();
			fis.close();
			bos.close();
			baos.close();
		}
		catch (FileNotFoundException e) {
		}
		catch (Throwable e) {
			closeQuietly(gis);
			closeQuietly(fis);
			log("Jordan - unable to load import", e);
			m_context.deleteFile(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_IMPORTED));
		}
		try {
			long tm = System.currentTimeMillis();
			String name = LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK);
			fis = m_context.openFileInput(name);
			gis = new GZIPInputStream(fis);
			BufferedInputStream bis = new BufferedInputStream(gis, 8192);
			byte[] buffer = new byte[4096];
			int n;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
			while ((n = bis.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
			bos.flush();
			long tm2 = System.currentTimeMillis();
			String json = baos.toString();
			m_networkAlbums = new JSONArray(json);
			// Recorded so getAlbums can tell whether the network file name has changed since this
			// load.
			m_networkAlbumName = name;
			long tm3 = System.currentTimeMillis();
			Log.i(Constants.LOG_TAG, "network file loaded. " + (tm2 - tm) + "ms to read file. " + (tm3 - tm2) + "ms to parse it.  Total: " + (tm3 - tm));
			bis.close();
			fis.close();
			bos.close();
			baos.close();
		}
		catch (FileNotFoundException e) {
		}
		catch (Throwable e) {
			closeQuietly(gis);
			closeQuietly(fis);
			log("", e);
			m_context.deleteFile(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK));
		}
		try {
			long tm = System.currentTimeMillis();
			fis = m_context.openFileInput(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_LOCAL));
			gis = new GZIPInputStream(fis);

			BufferedInputStream bis = new BufferedInputStream(gis, 8192);
			byte[] buffer = new byte[4096];
			int n;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
			while ((n = bis.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
			bos.flush();
			long tm2 = System.currentTimeMillis();
			String json = baos.toString();
			m_localAlbums = new JSONArray(json);
			long tm3 = System.currentTimeMillis();
			Log.i(Constants.LOG_TAG, "local file loaded. " + (tm2 - tm) + "ms to read file. " + (tm3 - tm2) + "ms to parse it.  Total: " + (tm3 - tm) + " size: " + m_localAlbums.length());
			bis.close();
			fis.close();
			bos.close();
			baos.close();
		}
		catch (FileNotFoundException e) {
		}
		catch (Throwable e) {
			closeQuietly(gis);
			closeQuietly(fis);
			e.printStackTrace();
			m_context.deleteFile(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_LOCAL));
		}
	}

	public Account getAccount() {
		return m_account;
	}

	public void login(Context context) throws UserException {
		SnapBasicOperations.login(context, m_account, null);
	}

	/**
	 * Keeps entries that are not SnapAlbum instances; when includeAlbumFolders is true, entries
	 * whose isAlbum() is true are dropped as well. Example: [SnapAlbum A, folder F (isAlbum),
	 * photo P] gives [P] with true and [F, P] with false; order is preserved.
	 */
	public static SnapImage[] filterImages(SnapImage[] albums, boolean includeAlbumFolders) {
		List<SnapImage> filtered = new ArrayList<SnapImage>();
		for (SnapImage image : albums) {
			if (image instanceof SnapAlbum == false && (!includeAlbumFolders || image.isAlbum() == false)) {
				filtered.add(image);
			}
		}
		SnapImage[] filteredAlbums = new SnapImage[filtered.size()];
		filtered.toArray(filteredAlbums);
		return filteredAlbums;
	}

	/**
	 * Keeps SnapAlbum entries as they are, converts entries reporting isAlbum() through toAlbum,
	 * and drops everything else, preserving order.
	 */
	public static SnapAlbum[] filterAlbums(SnapImage[] albums) {
		List<SnapAlbum> filtered = new ArrayList<SnapAlbum>();
		for (SnapImage image : albums) {
			if (image instanceof SnapAlbum) {
				filtered.add((SnapAlbum)image);
			}
			else if (image.isAlbum()) {
				filtered.add(image.toAlbum());
			}
		}
		SnapAlbum[] filteredAlbums = new SnapAlbum[filtered.size()];
		filtered.toArray(filteredAlbums);
		return filteredAlbums;
	}

	/**
	 * For the service type the location comes from the session, for other types from the tab's own
	 * setting, but the label always comes from the session. "root" or any value containing "_root"
	 * returns the root albums with sort 0; otherwise a one-element array holds a stub album with
	 * that id and label, filled from LoadSMBPhotos for network locations.
	 */
	public SnapAlbum[] getStartingAlbums(Context context, boolean force, int type) throws UserException {
		String startingLocation = SDKHelper.getSessionString(context, "startingLocation", "root");
		String startingLocationLabel = SDKHelper.getSessionString(context, "startingLocationLabel", "No Label");

		if (type != PhotoUtils.TYPE_SERVICE) {
			startingLocation = LocalTabHelper.getLocalStartingLocation(context, type, "root");
		}
		if (startingLocation.equals("root") || startingLocation.contains("_root")) {
			SnapAlbum[] albums = getRootAlbums(context, 0, force, type);
			return albums;
		}
		SnapAlbum al = new SnapAlbum();
		al.put("id", startingLocation);
		al.put("title", startingLocationLabel);
		al.put(PhotoUtils.getPROP_LOCAL_TYPE(), type);
		if (type == PhotoUtils.TYPE_NETWORK) {
			LoadSMBPhotos.loadIntoAlbumMap(context, al.m_data);
		}
		SnapAlbum[] albums = {al};
		return albums;
	}

	/**
	 * Ignores any starting location and always lists service-type albums only.
	 */
	public SnapAlbum[] getRealRootAlbums(Context context, int sort, boolean force) throws UserException {
		return filterAlbums(getAlbums(context, sort, force, true, false, true, LocalTabHelper.TYPE_SERVICE));
	}

	public SnapAlbum[] getRootAlbums(Context context, int sort, boolean force, int type) throws UserException {
		return filterAlbums(getAlbums(context, sort, force, true, false, type));
	}

	public SnapImage[] getAlbums(Context context, int sort, boolean force, int type) throws UserException {
		return getAlbums(context, sort, force, true, false, type);
	}

	public SnapImage[] getAlbums(Context context, int sort, boolean force, boolean apply, boolean nosort, int type) throws UserException {
		return getAlbums(context, sort, force, apply, nosort, false, type);
	}

	/**
	 * Picker mode reads imported albums in place of service ones. When a non-root starting
	 * location applies, the images of that location are returned instead of albums. Otherwise the
	 * cached array (or, for network, the file) is used; a missing array, or force on a
	 * non-imported type, triggers a fetch that is stored and written back. The array is then
	 * turned into SnapImages, filtered for hidden and unusable albums, and either sorted or given
	 * album locks.
	 */
	public SnapImage[] getAlbums(Context context, int sort, boolean force, boolean apply, boolean nosort, boolean ignoreStartingLocation, int type) throws UserException {
		log("Jordan - get albums: " + type + " isPicker: " +Constants.isPicker());
		if (type == LocalTabHelper.TYPE_SERVICE && Constants.isPicker()) {
			type = LocalTabHelper.TYPE_IMPORTED;
			log("Jordan - switching type to imported");
		}
		SnapImage[] result = null;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String startingLocation = SDKHelper.getSessionString(context, "startingLocation", "root");

		if (type != LocalTabHelper.TYPE_SERVICE && type != LocalTabHelper.TYPE_IMPORTED) {
			startingLocation = LocalTabHelper.getLocalStartingLocation(context, type, "root");
		}
		if (!ignoreStartingLocation && !startingLocation.equals("root") && !startingLocation.contains("_root")) {
			//special case: we have a stale recent?
			if (type == LocalTabHelper.TYPE_SERVICE && RemoteConfig.bool("auto_recent_album") && startingLocation.equals("RECENT") && SDKHelper.getSessionBoolean(context, "AutoRecent", false)) {
				try {
					if (type == LocalTabHelper.TYPE_SERVICE) {
						SnapBasicOperations.login(context, m_account, null);
					}
					m_serviceAlbums = SnapAlbumOperations.get(m_context, this, "default", type);
					if (m_serviceAlbums.length() > 0) {
						startingLocation = "root";
						SDKHelper.setSessionBoolean(context, "AutoRecent", false);
						SDKHelper.setSessionBoolean(context, "IncreasePhotoLimit", false);
						SDKHelper.setSessionString(context, "startingLocation", "root");
						SDKHelper.setSessionString(context, "startingLocationLabel", "All Albums");
					}
				}
				catch (UserException e) {
				}
			}
			// Empty on purpose: a root location skips the single-location branch and continues
			// with the album listing.
			if (startingLocation.equals("root") || startingLocation.contains("_root")) {
			}
			else {
				SnapAlbum al = new SnapAlbum();
				al.put("id", startingLocation);
				al.put(PhotoUtils.getPROP_LOCAL_TYPE(), type);
				if (type == LocalTabHelper.TYPE_NETWORK) {
					LoadSMBPhotos.loadIntoAlbumMap(context, al.m_data);
				}
				else if (type == LocalTabHelper.TYPE_LOCAL) {
					log("Jordan - local location: " + startingLocation);
				}
				// A null image list makes this method return null rather than an empty array.
				List<SnapImage> list = getImages(context, al, sort, force, "");
				if (list != null) {
					list = sortImages(context, al, list);
					SnapImage[] albums = new SnapImage[list.size()];
					list.toArray(albums);
					return albums;
				}
				return null;
			}
		}
		JSONArray serviceAlbums = null;
		if (type == LocalTabHelper.TYPE_SERVICE) {
			serviceAlbums = m_serviceAlbums;
		}
		else if (type == LocalTabHelper.TYPE_IMPORTED) {
			serviceAlbums = m_importedAlbums;
		}
		else if (type == LocalTabHelper.TYPE_LOCAL) {
			serviceAlbums = m_localAlbums;
		}
		else if (type == LocalTabHelper.TYPE_NETWORK) {
			FileInputStream fis = null;
			GZIPInputStream gis = null;
			try {
				long tm = System.currentTimeMillis();
				String name = LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK);
				// The network file is parsed only when its name differs from the one last loaded;
				// on a parse or read failure the file is deleted and serviceAlbums stays null,
				// which triggers the fetch below.
				if (!name.equals(m_networkAlbumName)) {
					fis = m_context.openFileInput(name);
					gis = new GZIPInputStream(fis);
					BufferedInputStream bis = new BufferedInputStream(gis, 8192);
					byte[] buffer = new byte[4096];
					int n;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
					while ((n = bis.read(buffer)) != -1) {
						bos.write(buffer, 0, n);
					}
					bos.flush();
					long tm2 = System.currentTimeMillis();
					String json = baos.toString();
					serviceAlbums = new JSONArray(json);
					m_networkAlbums = serviceAlbums;
					m_networkAlbumName = name;
					long tm3 = System.currentTimeMillis();
					Log.i(Constants.LOG_TAG, "album file loaded. " + (tm2 - tm) + "ms to read file. " + (tm3 - tm2) + "ms to parse it.  Total: " + (tm3 - tm));
					bis.close();
					fis.close();
					bos.close();
					baos.close();
				}
				else {
					serviceAlbums = m_networkAlbums;
				}
			}
			catch (FileNotFoundException e) {
			}
			catch (Throwable e) {
				closeQuietly(gis);
				closeQuietly(fis);
				log("", e);
				m_context.deleteFile(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK));
			}
		}
		// Imported albums are maintained by addImportedAlbum and related methods, so force alone
		// does not refetch them; they are fetched only when the array is missing.
		if (serviceAlbums == null || (force && type != LocalTabHelper.TYPE_IMPORTED)) {
			try {
				if (type == LocalTabHelper.TYPE_SERVICE) {
					SnapBasicOperations.login(context, m_account, null);
				}
				serviceAlbums = SnapAlbumOperations.get(m_context, this, "default", type);
			}
			catch (UserException e) {
				// Only an invalid-session error is retried, once, after clearing the session time;
				// a second failure, or any other error, propagates to the caller.
				if (e.getResourceText() == R.string.error_invalidsession) {
					if (type == LocalTabHelper.TYPE_SERVICE) {
						SDKHelper.deleteSessionTime(context);
						SnapBasicOperations.login(context, m_account, null);
					}
					serviceAlbums = SnapAlbumOperations.get(m_context, this, "default", type);
				}
				else {
					throw e;
				}
			}
			// The fetched array replaces the matching cached field so later calls skip the
			// network.
			if (type == LocalTabHelper.TYPE_SERVICE) {
				m_serviceAlbums = serviceAlbums;
			}
			else if (type == LocalTabHelper.TYPE_IMPORTED) {
				m_importedAlbums = serviceAlbums;
			}
			else if (type == LocalTabHelper.TYPE_LOCAL) {
				m_localAlbums = serviceAlbums;
			}
			else if (type == LocalTabHelper.TYPE_NETWORK) {
				m_networkAlbums = serviceAlbums;
			}

			// Marks a foreground refresh under this type's refresh key, then stamps
			// "allAlbumRefresh" before writing the file; a write failure is only logged, so the
			// fetched array is still used below.
			RefreshUtils.doingForegroundRefresh(m_context, LocalTabHelper.refreshVariable(context, type));
			try {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putLong("allAlbumRefresh", System.currentTimeMillis());
				SDKHelper.commit(editor);
				FileOutputStream fos = null;
				if (type == LocalTabHelper.TYPE_SERVICE) {
					fos = SDKHelper.openFileOutput(m_context, LocalTabHelper.albumFileVariable(context, type), Context.MODE_PRIVATE);
				}
				else {
					fos = m_context.openFileOutput(LocalTabHelper.albumFileVariable(context, type), Context.MODE_PRIVATE);
				}
				GZIPOutputStream gos = new GZIPOutputStream(fos);
				BufferedOutputStream bos = new BufferedOutputStream(gos, 8192);
				bos.write(serviceAlbums.toString().getBytes());
				bos.flush();
				fos.flush();
				bos.close();
				fos.close();
			}
			catch (FileNotFoundException e) {
				log("FileNotFound while writing albums file?", e);
			}
			catch (Throwable e) {
				log("Problem while writing albums file?", e);
			}
		}
		try {
			List<SnapImage> imv = new ArrayList<SnapImage>();
			// An album counts as hidden only when "hideAlbums" (default true) is on and the
			// preference "a" + id is true, e.g. id "123" is hidden by "a123".
			boolean hidden = sharedPrefs.getBoolean("hideAlbums", true);
			if (type == LocalTabHelper.TYPE_SERVICE) {
				// A service account with no albums, unless "forceAlbums" is set, switches the
				// session to the RECENT location; the "no_albums" analytics event is sent once,
				// guarded by the "no_albums_reported" preference.
				if (RemoteConfig.bool("auto_recent_album") && m_serviceAlbums.length() == 0 && SDKHelper.getSessionBoolean(context, "forceAlbums", false) == false) {
					SDKHelper.setSessionBoolean(context, "AutoRecent", true);
					SDKHelper.setSessionBoolean(context, "IncreasePhotoLimit", true);
					SDKHelper.setSessionString(context, "startingLocation", "RECENT");
					SDKHelper.setSessionString(context, "startingLocationLabel", context.getResources().getString(R.string.set_recentphotostream));
					if (sharedPrefs.getBoolean("no_albums_reported", false) == false) {
						SharedPreferences.Editor editor = sharedPrefs.edit();
						editor.putBoolean("no_albums_reported", true);
						SDKHelper.commit(editor);
						Analytics.logEvent("no_albums");
					}
				}
				// The Recent album always takes index 0, which is why the server albums below are
				// numbered from 1.
				SnapAlbum recent = SnapAlbumOperations.getRecent(context);
				recent.put("index", 0);
				String id = (String)recent.get("id");
				boolean reallyHidden = hidden && sharedPrefs.getBoolean("a" + id, false);
				if (!hidden || !reallyHidden) {
					imv.add(recent);
				}
			}
			long now = System.currentTimeMillis();
			for (int i = 0; i < serviceAlbums.length(); i++) {
				SnapImage al = SnapAlbumOperations.fromJSON(m_context, this, serviceAlbums.getJSONObject(i));
				// index and sequence keep the server position plus one, so skipped entries leave
				// gaps; LastUpdated falls by one per position, e.g. with now = 5000 positions 0,
				// 1, 2 get "5000", "4999", "4998", which applySort orders descending.
				int index = i + 1;
				al.put("index", index);
				al.put("sequence", index);
				al.put("LastUpdated", String.valueOf(now - i));
				String url = (String)al.get("URL");
				String id = (String)al.get("id");
				boolean reallyHidden = hidden && sharedPrefs.getBoolean("a" + id, false);
				String title = (String)al.get("title");
				if (title != null) {
					// Titles starting "Hangout:" are skipped entirely.
					if (title.startsWith("Hangout:")) {
						continue;
					}
					// Titles starting "pFolio" act as switches: "Auto Download" sets
					// limit_downloads to whether the device is a TV, and the two "Increase ...
					// Limit" titles set their flags to true; these albums are still listed if they
					// pass the checks below.
					if (title.startsWith("pFolio")) {
						if (title.startsWith("pFolio Show Auto Download")) {
							SharedPreferences.Editor editor = sharedPrefs.edit();
							editor.putBoolean("limit_downloads", SDKHelper.isTV(context));
							SDKHelper.commit(editor);
						}
						else if (title.startsWith("pFolio Increase Photo Limit")) {
							SharedPreferences.Editor editor = sharedPrefs.edit();
							editor.putBoolean("IncreasePhotoLimit", true);
							SDKHelper.commit(editor);
						}
						else if (title.startsWith("pFolio Increase Album Limit")) {
							SharedPreferences.Editor editor = sharedPrefs.edit();
							editor.putBoolean("IncreaseAlbumLimit", true);
							SDKHelper.commit(editor);
						}
					}
				}
				// Entries that are not SnapAlbums are added without the hidden check; SnapAlbums
				// need to be local, have a URL or be imported, and must not be hidden.
				if (al instanceof SnapAlbum == false) {
					imv.add(al);
				}
				else if ((PhotoUtils.isLocal(al.m_data) || url != null || al.isImported()) && reallyHidden == false) {
					imv.add(al);
				}
			}
			result = new SnapImage[imv.size()];
			imv.toArray(result);
		}
		catch (JSONException e) {
			log("Problem getting JSON album?", e);
			throw new UserException(R.string.error_json, e);
		}
		// The album sort value and reverse flag are read for the active tab, with 5 as the default
		// sort.
		if (apply) {
			SharedPreferences mEditablePrefs = PreferenceManager.getDefaultSharedPreferences(context);
			int sortA = mEditablePrefs.getInt(LocalTabHelper.sortAlbumsVariable(context, LocalTabHelper.activeTab(context)), 5);
			boolean reverse = mEditablePrefs.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(context, LocalTabHelper.activeTab(context)), false);
			result = applySort(result, sortA, reverse, type);
		}
		else {
			//just make sure we have a lock
			synchronized (sAlbumLock) {
				// Same lazy creation as getAlbumLock, done under the same monitor, so every
				// returned id already has a lock.
				for (SnapImage i : result) {
					String id = (String)i.get("id");
					if (sAlbumLocks.get(id) == null) {
						sAlbumLocks.put(id, new Object());
					}
				}
			}
		}
		return result;
	}

	/**
	 * Stamps date_long with the current time, which applySort's date ordering uses for imported
	 * albums, then appends without checking for an existing id and rewrites the whole imported
	 * file; a failed stamp is only logged.
	 */
	public void addImportedAlbum(Context context, JSONObject album) {
		try {
			album.put("date_long", System.currentTimeMillis());
		}
		catch (JSONException e) {
			log("", e);
		}
		m_importedAlbums.put(album);
		saveImportedAlbums(context);
	}

	/**
	 * Every entry with a matching id gets a new date_long, and the file is rewritten even when
	 * none matched; an entry without "id" throws, which is logged and stops the update.
	 */
	public void touchImportedAlbum(Context context, String id) {
		try {
			int len = m_importedAlbums.length();
			for (int idx = 0; idx < len; idx++) {
				JSONObject obj = m_importedAlbums.getJSONObject(idx);
				if (id.equals(obj.getString("id"))) {
					obj.put("date_long", System.currentTimeMillis());
				}
			}
			saveImportedAlbums(context);
		}
		catch (JSONException e) {
			log("", e);
		}
	}

	/**
	 * Linear scan by id; getString throws JSONException for an entry without "id".
	 */
	public boolean hasImportedAlbum(Context context, String id) throws JSONException {
		int len = m_importedAlbums.length();
		for (int idx = 0; idx < len; idx++) {
			JSONObject obj = m_importedAlbums.getJSONObject(idx);
			if (id.equals(obj.getString("id"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes only the first entry with that id and rewrites the file only when one was found.
	 */
	public void removeImportedAlbum(Context context, String id) throws JSONException {
		int found = -1;
		int len = m_importedAlbums.length();
		for (int idx = 0; idx < len; idx++) {
			JSONObject obj = m_importedAlbums.getJSONObject(idx);
			if (obj.getString("id").equals(id)) {
				found = idx;
				break;
			}
		}
		if (found != -1) {
			m_importedAlbums.remove(found);
			saveImportedAlbums(context);
		}
	}

	/**
	 * Never returns null: a missing file gives an empty array, and an unreadable or unparsable
	 * file is deleted and also gives an empty array.
	 */
	public JSONArray readImportedImages(Context context, String albumId) throws JSONException {
		String name = FILE_IMAGES + "_" + albumId;
		JSONArray images = null;
		FileInputStream fis = null;
		GZIPInputStream gis = null;
		try {
			long tm = System.currentTimeMillis();
			fis = m_context.openFileInput(name);
			gis = new GZIPInputStream(fis);
			BufferedInputStream bis = new BufferedInputStream(gis, 8192);
			byte[] buffer = new byte[1024];
			int n;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
			while ((n = bis.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
			bos.flush();
			long tm2 = System.currentTimeMillis();
			String json = baos.toString();
			images = new JSONArray(json);
			long tm3 = System.currentTimeMillis();
			Log.i(Constants.LOG_TAG, "Image file loaded. " + (tm2 - tm) + "ms to read file. " + (tm3 - tm2) + "ms to parse it.  Total: " + (tm3 - tm));
			bis.close();
			fis.close();
			gis.close();
			bos.close();
			baos.close();
		}
		catch (FileNotFoundException e) {
		}
		catch (Throwable e) {
			closeQuietly(gis);
			closeQuietly(fis);
			m_context.deleteFile(name);
		}
		if (images == null) {
			images = new JSONArray();
		}
		return images;
	}

	/**
	 * Touches the album first so its date_long moves to now, then overwrites the album's image
	 * file, the same FILE_IMAGES name getImages reads for non-service albums; write failures are
	 * only logged.
	 */
	public void writeImportedImages(Context context, String albumId, JSONArray images) throws JSONException {
		String name = FILE_IMAGES + "_" + albumId;
		touchImportedAlbum(context, albumId);
		try {
			FileOutputStream fos = m_context.openFileOutput(name, Context.MODE_PRIVATE);
			GZIPOutputStream gos = new GZIPOutputStream(fos);
			BufferedOutputStream bos = new BufferedOutputStream(gos, 8192);
			bos.write(images.toString().getBytes());
			bos.flush();
			gos.flush();
			fos.flush();
			bos.close();
			gos.close();
			fos.close();
		}
		catch (FileNotFoundException e) {
			log("FileNotFound while writing images file?", e);
		}
		catch (Throwable e) {
			log("Problem while writing images file?", e);
		}
	}

	/**
	 * Adding a photo whose id is already present returns without writing anything.
	 */
	public void addImportedPhoto(Context context, String albumId, JSONObject photo) throws JSONException {
		log("Jordan - adding imported photo: " + photo.getString("id") + " to " + albumId);
		String id = photo.getString("id");
		JSONArray images = readImportedImages(context, albumId);
		for (int idx = 0, len = images.length(); idx < len; idx++) {
			JSONObject obj = images.getJSONObject(idx);
			if (id.equals(obj.getString("id"))) {
				log("Jordan - image already imported: " + id);
				return;
			}
		}
		images.put(photo);
		writeImportedImages(context, albumId, images);
	}

	/**
	 * Removes the first entry matching photoId and rewrites only when one was removed.
	 */
	public void removeImportedPhoto(Context context, String albumId, String photoId) throws JSONException {
		int found = -1;
		JSONArray images = readImportedImages(context, albumId);
		for (int idx = 0, len = images.length(); idx < len; idx++) {
			JSONObject obj = images.getJSONObject(idx);
			if (obj.getString("id").equals(photoId)) {
				found = idx;
				break;
			}
		}
		if (found != -1) {
			images.remove(found);
			writeImportedImages(context, albumId, images);
		}
	}

	/**
	 * Walks backwards so a removal never shifts an index still to be visited; e.g. ids {b} over
	 * [a, b, b] removes index 2, then index 1, leaving [a]. The file is rewritten, and the album
	 * touched, even when nothing matched.
	 */
	public void removeImportedPhotos(Context context, String albumId, List<SnapImage> photos) throws JSONException {
		JSONArray images = readImportedImages(context, albumId);
		HashSet<String> ids = new HashSet<>();
		for (SnapImage photo : photos) {
			ids.add((String)photo.get("id"));
		}
		int old = images.length();
		for (int idx = images.length(); idx > 0; idx--) {
			JSONObject obj = images.getJSONObject(idx - 1);
			if (ids.contains(obj.getString("id"))) {
				images.remove(idx - 1);
			}
		}
		log("Jordan - remove photos, old size=" + old + " new size: " + images.length());
		writeImportedImages(context, albumId, images);
	}

	/**
	 * Also stamps "allAlbumRefresh", the same key getAlbums sets after a fetch; write failures are
	 * only logged.
	 */
	public void saveImportedAlbums(Context context) {
		try {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putLong("allAlbumRefresh", System.currentTimeMillis());
			SDKHelper.commit(editor);
			FileOutputStream fos = m_context.openFileOutput(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_IMPORTED), Context.MODE_PRIVATE);
			GZIPOutputStream gos = new GZIPOutputStream(fos);
			BufferedOutputStream bos = new BufferedOutputStream(gos, 8192);
			bos.write(m_importedAlbums.toString().getBytes());
			bos.flush();
			fos.flush();
			bos.close();
			fos.close();
		}
		catch (FileNotFoundException e) {
			log("FileNotFound while writing albums file?", e);
		}
		catch (Throwable e) {
			log("Problem while writing albums file?", e);
		}
	}

	/**
	 * Returns the one lock object for an album id, creating it on first use; callers synchronize
	 * on it, as getImages does around the URL map.
	 */
	public static Object getAlbumLock(String id) {
		synchronized (sAlbumLock) {
			Object lock = sAlbumLocks.get(id);
			if (lock == null) {
				lock = new Object();
				sAlbumLocks.put(id, lock);
			}
			return lock;
		}
	}

	/**
	 * Entries with a sequence come first in ascending order and entries without one sort last;
	 * e.g. (3, null) gives -1 and (null, null) gives 0.
	 */
	public static int compareSequence(SnapImage i0, SnapImage i1) {
		Integer s0 = (Integer)i0.get("sequence");
		Integer s1 = (Integer)i1.get("sequence");
		if (s0 != null && s1 != null) {
			return s0.compareTo(s1);
		}
		else if (s0 == null && s1 == null) {
			return 0;
		}
		else if (s0 == null) {
			return 1;
		}
		return -1;
	}

	/**
	 * Sort values other than 5 use filename order when the first entry is not a SnapAlbum, or the
	 * natural ordering of SnapImage (reversed on request) when it is. Sort 5 uses newest date_long
	 * first for imported albums or when a network or local tab is active, and otherwise sequence
	 * ascending with LastUpdated descending as the tie-breaker.
	 */
	public SnapImage[] applySort(SnapImage[] result, int sortA, boolean reverse, int type) {
		if (sortA != 5) {
			List<SnapImage> sorted = new ArrayList<SnapImage>(Arrays.asList(result));
			// Only the first element decides which ordering a mixed array gets.
			if (result.length > 0 && !(result[0] instanceof SnapAlbum)) {
				Collections.sort(sorted, new StringComparator("filename", reverse, true));
			}
			else {
				Collections.sort(sorted);
				if (reverse) {
					Collections.reverse(sorted);
				}
			}
			result = sorted.toArray(new SnapImage[sorted.size()]);
		}
		else {
			List<SnapImage> sorted = new ArrayList<SnapImage>(Arrays.asList(result));
			if (type == LocalTabHelper.TYPE_IMPORTED || PhotoUtils.isNetworkOrLocalActive(Application.sInstance.getApplicationContext())) {
				// SizeComparator inverts when its direction is true, so passing !reverse gives
				// newest date_long first when reverse is false.
				Collections.sort(sorted, new SizeComparator("date_long", !reverse));
			}
			else {
				Collections.sort(sorted, new Comparator<SnapImage>() {
					public int compare(SnapImage i0, SnapImage i1) {
						int cmp = compareSequence(i0, i1);
						if (cmp != 0) {
							return cmp;
						}
						String u0 = (String)i0.get("LastUpdated");
						String u1 = (String)i1.get("LastUpdated");
						if (u0 != null && u1 == null) {
							return -1;
						}
						else if (u0 == null && u1 != null) {
							return 1;
						}
						else if (u0 == null && u1 == null) {
							return 0;
						}
						else {
							// Arguments swapped so larger LastUpdated strings come first.
							cmp = u1.compareTo(u0);
							return cmp;
						}
					}
				});
				if (reverse) {
					Collections.reverse(sorted);
				}
			}
			// The sorted list has the same length as result, so toArray fills and returns that
			// same array.
			result = sorted.toArray(result);
		}
		return result;
	}

	/**
	 * Unless forced, reads the contact list file; if it is missing or unreadable, logs in, fetches
	 * with one invalid-session retry and writes the file back. Custom contacts from the session
	 * are appended before the natural sort. A JSONException while building is logged and returns
	 * null.
	 */
	public SnapAlbum[] getContacts(Context context, boolean force) throws UserException {
		SnapAlbum[] albums = null;
		JSONArray result = null;
		if (force == false) {
			FileInputStream fis = null;
			GZIPInputStream gis = null;
			try {
				fis = SDKHelper.openFileInput(m_context, FILE_CONTACTS);
				gis = new GZIPInputStream(fis);
				BufferedInputStream bis = new BufferedInputStream(gis, 8192);
				byte[] buffer = new byte[1024];
				int n;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
				while ((n = bis.read(buffer)) != -1) {
					bos.write(buffer, 0, n);
				}
				bos.flush();
				String json = baos.toString();
				result = new JSONArray(json);
				try {
					bis.close();
					fis.close();
					gis.close();
					bos.close();
					baos.close();
				}
				catch (FileNotFoundException e) {
				}
			}
			catch (FileNotFoundException e) {
			}
			catch (Throwable e) {
				closeQuietly(gis);
				closeQuietly(fis);
				SDKHelper.deleteFile(m_context, FILE_CONTACTS);
			}
		}
		if (result == null) {
			try {
				SnapBasicOperations.login(context, m_account, null);
				result = SnapAlbumOperations.getContacts(this);
			}
			catch (UserException e) {
				if (e.getResourceText() == R.string.error_invalidsession) {
					SDKHelper.deleteSessionTime(context);
					SnapBasicOperations.login(context, m_account, null);
					result = SnapAlbumOperations.getContacts(this);
				}
				else {
					throw e;
				}
			}
			try {
				FileOutputStream fos = SDKHelper.openFileOutput(m_context, FILE_CONTACTS, Context.MODE_PRIVATE);
				GZIPOutputStream gos = new GZIPOutputStream(fos);
				BufferedOutputStream bos = new BufferedOutputStream(gos, 8192);
				bos.write(result.toString().getBytes());
				bos.flush();
				fos.flush();
				bos.close();
				fos.close();
			}
			catch (FileNotFoundException e) {
				log("FileNotFound while writing contacts file?", e);
			}
			catch (Throwable e) {
				log("Problem while writing contacts file?", e);
			}
		}
		try {
			List<SnapAlbum> imv = new ArrayList<SnapAlbum>();
			for (int i = 0; i < result.length(); i++) {
				imv.add(SnapAlbumOperations.fromContactJSON(this, result.getJSONObject(i)));
			}
			String customContacts = SDKHelper.getSessionString(context, "customContacts");
			if (customContacts != null) {
				// The session string is split on single backslashes, e.g. "555\556" yields two
				// custom contact albums, each using the token as id, title and name.
				StringTokenizer tokens = new StringTokenizer(customContacts, "\\");
				while (tokens.hasMoreElements()) {
					String tel = tokens.nextToken();
					if (tel != null && tel.equals("") == false) {
						SnapAlbum album = new SnapAlbum();
						album.put("contact", true);
						album.put("id", tel);
						album.put("title", tel);
						album.put("name", tel);
						album.put("custom", true);
						imv.add(album);
					}
				}
			}
			Collections.sort(imv);
			albums = new SnapAlbum[imv.size()];
			imv.toArray(albums);
		}
		catch (JSONException e) {
			log("Problem getting JSON contact?", e);
		}
		return albums;
	}

	/**
	 * Returns the leading digits only when there are fewer than four, else -1; e.g. "12 Beach"
	 * gives 12, "1234 x" gives -1 and "abc" gives -1.
	 */
	private static long extractLeadingNumber(String str) {
		try {
			Matcher matcher = pattern.matcher(str);
			if (matcher.find()) {
				String s = matcher.group();
				if (s.length() < 4) {
					long num = Long.parseLong(s);
					return num;
				}
			}
		}
		catch (Throwable e) {
		}
		return -1;
	}

	/**
	 * Sorts the given list in place and returns it. The per-album setting (type key plus id) wins;
	 * its default -1 falls back to the type-wide setting, defaulting to SnapAlbum.defaultSort. A
	 * value of 5 is replaced by defaultSort(context); values without a case leave the order
	 * unchanged, and any error is logged with the list returned as it stands.
	 */
	public List<SnapImage> sortImages(Context context, SnapAlbum al, List<SnapImage> images) {
		try {
			SharedPreferences mEditablePrefs = PreferenceManager.getDefaultSharedPreferences(m_context);
			String id = (String)al.get("id");
			int sort = mEditablePrefs.getInt(LocalTabHelper.sortThumbnailsVariable(context, PhotoUtils.getType(al.m_data)) + id, -1);
			boolean reverse = mEditablePrefs.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(context, PhotoUtils.getType(al.m_data)) + id, false);
			if (sort == -1) {
				sort = mEditablePrefs.getInt(LocalTabHelper.sortThumbnailsVariable(context, PhotoUtils.getType(al.m_data)), SnapAlbum.defaultSort(m_context));
				reverse = mEditablePrefs.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(context, PhotoUtils.getType(al.m_data)), false);
			}
			if (sort == 5) {
				sort = SnapAlbum.defaultSort(context);
			}
			log("Sort: " + sort + " reverse: " + reverse);
			switch (sort) {
				// 12 orders by sequence, reversed on request.
				case 12:
					Collections.sort(images, new Comparator<SnapImage>() {
						public int compare(SnapImage i0, SnapImage i1) {
							return compareSequence(i0, i1);
						}
					});
					if (reverse) {
						Collections.reverse(images);
					}
					break;
				// 4 orders by description with leading-number handling.
				case 4:
					Collections.sort(images, new StringComparator("description", reverse, true));
					break;
				// 1 orders by date taken; RECENT, YEAR* albums or the "124_sort_fix" flag flip the
				// direction. Local albums compare the numeric date_taken_long, others compare the
				// date_taken string.
				case 1:
					if (id.equals("RECENT") || id.startsWith("YEAR") || mEditablePrefs.getBoolean("124_sort_fix", false)) {
						reverse = !reverse;
					}
					if (PhotoUtils.isLocal(al.m_data)) {
						Collections.sort(images, new SizeComparator("date_taken_long", !reverse));
					}
					else {
						Collections.sort(images, new StringComparator("date_taken", reverse, false));
					}
					break;
				// Reached only when defaultSort yields 5: local albums order by date_long, others
				// keep the order the server returned.
				case 5:
					if (PhotoUtils.isLocal(al.m_data)) {
						Collections.sort(images, new SizeComparator("date_long", !reverse));
					}
					else {
						//depend on server precedence
					}
					break;
				// 3 and 0 share filename ordering with leading numbers.
				case 3:
				case 0:
					Collections.sort(images, new StringComparator("filename", reverse, true));
					break;
				// 6 orders by extension; "124_sort_fix" flips the direction.
				case 6:
					if (mEditablePrefs.getBoolean("124_sort_fix", false)) {
						reverse = !reverse;
					}
					Collections.sort(images, new StringComparator("ext", reverse, false));
					break;
			}
		}
		catch (Throwable e) {
			log("", e);
		}
		return images;
	}

	/**
	 * Lookup runs memory, then file, then network, and imported albums never go to the network
	 * when forced. The list is built from JSON, sorted, counted into "count-" + album id and
	 * cached under id. `sorted` is true only after a network fetch; it is passed to fromJSON and
	 * gates the lastload and lastRefreshed timestamps.
	 */
	public List<SnapImage> getImages(Context context, SnapAlbum al, int sort, boolean force, String path) throws UserException {
		SnapAlbum forceAl = al;
		String id = (String)al.get("id");

		// With "recent_by_year" on and no "recents_override", RECENT loads a year album instead:
		// "startingRecentYear" from the session, or the current year when that is 0.
		if (RemoteConfig.bool("recent_by_year") && "RECENT".equals(id) && SDKHelper.getSessionBoolean(context, "recents_override", false) == false) {
			//auto direct to the most recent year available.  it might be this year already
			long year = SDKHelper.getSessionLong(context, "startingRecentYear");
			if (year == 0) {
				Calendar calendar = Calendar.getInstance(Locale.US);
				year = calendar.get(Calendar.YEAR);
			}
			forceAl = SnapAlbumOperations.getRecentYear(context, (int)year);
			// From here the cache key and file name use the year album's id.
			id = (String)forceAl.get("id");
			log("Jordan - switched recent images load to year " + year);
		}
		// Imported lists exist only in local files, so force is ignored for them.
		if (forceAl.isImported()) {
			force = false;
		}
		String fileName = FILE_IMAGES + "_" + id;
		File file = null;
		if (PhotoUtils.isService(forceAl.m_data)) {
			file = SDKHelper.getFileStreamPath(m_context, fileName);
		}
		else {
			file = m_context.getFileStreamPath(fileName);
		}
		// Marks the list file as recently used; for a missing file setLastModified just returns
		// false.
		if (file != null) {
			file.setLastModified(new Date().getTime());
		}
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(m_context);
		JSONArray result = null;
		if (force == false) {
			// A memory hit returns the cached list object itself, unsorted again and shared with
			// every other caller.
			SoftReference<List<SnapImage>> ref = m_images.get(id);
			if (ref != null) {
				List<SnapImage> iv = ref.get();
				if (iv != null) {
					m_lastUsed = iv;
					return iv;
				}
			}
			FileInputStream fis = null;
			GZIPInputStream gis = null;
			try {
				long tm = System.currentTimeMillis();
				if (PhotoUtils.isService(forceAl.m_data)) {
					fis = SDKHelper.openFileInput(m_context, fileName);
				}
				else {
					fis = m_context.openFileInput(fileName);
				}
				gis = new GZIPInputStream(fis);
				BufferedInputStream bis = new BufferedInputStream(gis, 8192);
				byte[] buffer = new byte[1024];
				int n;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
				while ((n = bis.read(buffer)) != -1) {
					bos.write(buffer, 0, n);
				}
				bos.flush();
				long tm2 = System.currentTimeMillis();
				String json = baos.toString();
				result = new JSONArray(json);
				long tm3 = System.currentTimeMillis();
				Log.i(Constants.LOG_TAG, "Image file loaded. " + (tm2 - tm) + "ms to read file. " + (tm3 - tm2) + "ms to parse it.  Total: " + (tm3 - tm));
				bis.close();
				fis.close();
				gis.close();
				bos.close();
				baos.close();
			}
			catch (FileNotFoundException e) {
			}
			catch (Throwable e) {
				closeQuietly(gis);
				closeQuietly(fis);
				if (PhotoUtils.isService(forceAl.m_data)) {
					SDKHelper.deleteFile(m_context, fileName);
				}
				else {
					m_context.deleteFile(fileName);
				}
			}
		}
		if (result != null) {
			log("Jordan - read images " + fileName + " images: " + result.length());
		}
		else {
			log("Jordan - read images " + fileName + " was null");
		}
		boolean sorted = false;
		if (result == null || force == true) {
			sorted = true;
			// If the fetch changes "recents_override" and the album is the current year's, id and
			// forceAl switch back to RECENT; fileName was fixed earlier, so the file keeps the
			// year id while the memory cache and lastload key use RECENT.
			boolean oldOverride = SDKHelper.getSessionBoolean(context, "recents_override", false);
			try {
				if (PhotoUtils.isService(forceAl.m_data)) {
					SnapBasicOperations.login(context, m_account, null);
				}
				result = SnapImageOperations.getImages(context, this, m_account, forceAl);
			}
			catch (UserException e) {
				if (e.getResourceText() == R.string.error_invalidsession) {
					if (PhotoUtils.isService(forceAl.m_data)) {
						SDKHelper.deleteSessionTime(context);
						SnapBasicOperations.login(context, m_account, null);
					}
					result = SnapImageOperations.getImages(context, this, m_account, forceAl);
				}
				else {
					throw e;
				}
			}
			if (oldOverride != SDKHelper.getSessionBoolean(context, "recents_override", false)) {
				if (id != null && id.startsWith("YEAR")) {
					Calendar calendar = Calendar.getInstance(Locale.US);
					int year = calendar.get(Calendar.YEAR);
					if (forceAl.getYear() == year) {
						id = "RECENT";
						forceAl = SnapAlbumOperations.getRecent(context);
					}
				}
			}
			// The fetched JSON overwrites the list file; failures are logged and the finally block
			// closes the file stream whatever happened.
			FileOutputStream fos = null;
			try {
				if (PhotoUtils.isService(forceAl.m_data)) {
					fos = SDKHelper.openFileOutput(m_context, fileName, Context.MODE_PRIVATE);
				}
				else {
					fos = m_context.openFileOutput(fileName, Context.MODE_PRIVATE);
				}
				GZIPOutputStream gos = new GZIPOutputStream(fos);
				BufferedOutputStream bos = new BufferedOutputStream(gos, 8192);
				bos.write(result.toString().getBytes());
				bos.flush();
				gos.flush();
				fos.flush();
				bos.close();
				gos.close();
				fos.close();
			}
			catch (FileNotFoundException e) {
				log("FileNotFound while writing images file?", e);
			}
			catch (Throwable e) {
				log("Problem while writing images file?", e);
			}
			finally {
				closeQuietly(fos);
			}
		}
		List<SnapImage> images = SnapImageOperations.fromJSON(m_context, forceAl, result, sorted);
		images = sortImages(m_context, forceAl, images);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("count-" + forceAl.get("id").toString(), images.size());
		SDKHelper.commit(editor);

		// Builds the image-id to baseUrl map under the album's lock so concurrent loads of the
		// same album do not interleave.
		if (Constants.LIMIT_API_CALLS) {
			Object lock = getAlbumLock(forceAl.get("id").toString());
			synchronized (lock) {
				Map<String, String> albumImages = new HashMap<String, String>();
				for (SnapImage image : images) {
					String imageId = (String)image.get("id");
					String url = (String)image.get("baseUrl");
					albumImages.put(imageId, url);
				}
				mAlbumImageUrlMap.put((String)forceAl.get("id"), albumImages);
			}
		}

		m_images.put(id, new SoftReference<List<SnapImage>>(images));
		m_lastUsed = images;
		if (images != null) {
			log("G: images loaded: " + images.size());
		}
		// Timestamps are recorded only after a network fetch, not for memory or file hits.
		if (sorted) {
			editor = sharedPrefs.edit();
			editor.putLong("lastload." + id, System.currentTimeMillis());
			editor.putLong("lastRefreshed" + forceAl.get("id").toString(), System.currentTimeMillis());
			SDKHelper.commit(editor);
		}
		return images;
	}

	/**
	 * Same memory, file, network pattern as getImages, but it always logs in before fetching,
	 * stores files through SDKHelper under CONTACT_IMAGES plus the contact id, and does not sort.
	 * Lists share m_images with album lists, keyed by contact id.
	 */
	public List<SnapImage> getContactImages(Context context, SnapAlbum al, boolean force, boolean set) throws UserException {
		String id = (String)al.get("id");
		String fileName = CONTACT_IMAGES + "_" + id;
		File file = SDKHelper.getFileStreamPath(m_context, fileName);
		if (file != null) {
			file.setLastModified(new Date().getTime());
		}

		JSONArray result = null;
		if (force == false) {
			SoftReference<List<SnapImage>> ref = m_images.get(id);
			if (ref != null) {
				List<SnapImage> iv = ref.get();
				if (iv != null) {
					m_lastUsed = iv;
					return iv;
				}
			}
			FileInputStream fis = null;
			GZIPInputStream gis = null;
			try {
				fis = SDKHelper.openFileInput(m_context, fileName);
				gis = new GZIPInputStream(fis);
				BufferedInputStream bis = new BufferedInputStream(gis, 8192);
				byte[] buffer = new byte[1024];
				int n;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
				while ((n = bis.read(buffer)) != -1) {
					bos.write(buffer, 0, n);
				}
				bos.flush();
				String json = baos.toString();
				result = new JSONArray(json);
				try {
					bis.close();
					fis.close();
					gis.close();
					bos.close();
					baos.close();
				}
				catch (FileNotFoundException e) {
				}
			}
			catch (FileNotFoundException e) {
			}
			catch (Throwable e) {
				closeQuietly(gis);
				closeQuietly(fis);
				SDKHelper.deleteFile(m_context, fileName);
			}
		}
		if (result == null || force == true) {
			try {
				SnapBasicOperations.login(context, m_account, null);
				result = SnapImageOperations.getImages(context, this, m_account, al);
			}
			catch (UserException e) {
				if (e.getResourceText() == R.string.error_invalidsession) {
					SDKHelper.deleteSessionTime(context);
					SnapBasicOperations.login(context, m_account, null);
					result = SnapImageOperations.getImages(context, this, m_account, al);
				}
				else {
					throw e;
				}
			}
			try {
				FileOutputStream fos = SDKHelper.openFileOutput(m_context, fileName, Context.MODE_PRIVATE);
				GZIPOutputStream gos = new GZIPOutputStream(fos);
				BufferedOutputStream bos = new BufferedOutputStream(gos, 8192);
				bos.write(result.toString().getBytes());
				bos.flush();
				gos.flush();
				fos.flush();
				bos.close();
				gos.close();
				fos.close();
			}
			catch (FileNotFoundException e) {
				log("FileNotFound while writing images file?", e);
			}
			catch (Throwable e) {
				log("Problem while writing images file?", e);
			}
		}
		List<SnapImage> images = SnapImageOperations.fromJSON(m_context, al, result, false);
		m_images.put(id, new SoftReference<List<SnapImage>>(images));
		m_lastUsed = images;
		return images;
	}

	/**
	 * Like getContactImages, except the cache file is named by the search album's id itself and
	 * results are fetched from offset 0.
	 */
	public List<SnapImage> search(Context context, SnapAlbum al, boolean force) throws UserException {
		String id = (String)al.get("id");
		JSONArray result = null;
		if (force == false) {
			SoftReference<List<SnapImage>> ref = m_images.get(id);
			if (ref != null) {
				List<SnapImage> iv = ref.get();
				if (iv != null) {
					m_lastUsed = iv;
					return iv;
				}
			}
			FileInputStream fis = null;
			GZIPInputStream gis = null;
			try {
				fis = SDKHelper.openFileInput(m_context, id);
				gis = new GZIPInputStream(fis);
				BufferedInputStream bis = new BufferedInputStream(gis, 8192);
				byte[] buffer = new byte[1024];
				int n;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
				while ((n = bis.read(buffer)) != -1) {
					bos.write(buffer, 0, n);
				}
				bos.flush();
				String json = baos.toString();
				result = new JSONArray(json);
				try {
					bis.close();
					fis.close();
					gis.close();
					bos.close();
					baos.close();
				}
				catch (FileNotFoundException e) {
				}
			}
			catch (FileNotFoundException e) {
			}
			catch (Throwable e) {
				closeQuietly(gis);
				closeQuietly(fis);
				SDKHelper.deleteFile(m_context, id);
			}
		}
		if (result == null || force == true) {
			try {
				SnapBasicOperations.login(context, m_account, null);
				result = SnapImageOperations.search(context, this, m_account, al, 0);
			}
			catch (UserException e) {
				if (e.getResourceText() == R.string.error_invalidsession) {
					SDKHelper.deleteSessionTime(context);
					SnapBasicOperations.login(context, m_account, null);
					result = SnapImageOperations.search(context, this, m_account, al, 0);
				}
				else {
					throw e;
				}
			}
			try {
				FileOutputStream fos = SDKHelper.openFileOutput(m_context, id, Context.MODE_PRIVATE);
				GZIPOutputStream gos = new GZIPOutputStream(fos);
				BufferedOutputStream bos = new BufferedOutputStream(gos, 8192);
				bos.write(result.toString().getBytes());
				bos.flush();
				gos.flush();
				fos.flush();
				bos.close();
				gos.close();
				fos.close();
			}
			catch (FileNotFoundException e) {
				log("FileNotFound while writing images file?", e);
			}
			catch (Throwable e) {
				log("Problem while writing images file?", e);
			}
		}
		List<SnapImage> images = SnapImageOperations.fromJSON(m_context, al, result, false);
		m_images.put(id, new SoftReference<List<SnapImage>>(images));
		m_lastUsed = images;
		return images;
	}

	/**
	 * CONTACTS delegates to getRandomContactIcon. Otherwise it returns the album directory's
	 * ".thumbnail" when present, which setAsFolderThumbnail writes. Failing that, it returns the
	 * first file containing "-Ti" inside the first entry File.list returns, whose order depends on
	 * the file system. It returns null when nothing matches.
	 */
	public String getRandomThumbnailFilename(Context context, SnapAlbum al) {
		String id = (String)al.get("id");
		if ("CONTACTS".equals(id)) {
			return getRandomContactIcon(context);
		}
		log("Jordan - get random imported: " + al.isImported());
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String datadir = SDKHelper.getDataDirectoryProperty(context);
		File inputDirectory = new File(datadir + SDKHelper.getStorageLocation(context, al.isImported()) + "." + id);
		String fileName = null;
		if (inputDirectory.exists()) {
			File thumb = new File(inputDirectory, ".thumbnail");
			if (thumb.exists()) {
				return thumb.getAbsolutePath();
			}
			fileName = null;
			String[] children = inputDirectory.list();
			if (children != null && children.length > 0) {
				Random random = new Random(children.hashCode());
				int index = 0;
				int total = 0;
				int initialIndex = -1;
				initialIndex = 0;
				total = children.length;
				String[] images = new File(inputDirectory, children[initialIndex]).list();
				if (images != null) {
					for (int i = 0; i < images.length; i++) {
						// indexOf > 0 requires "-Ti" to appear after the first character, so a
						// name starting with it is skipped.
						if (images[i].indexOf("-Ti") > 0) {
							fileName = "/" + children[index] + "/" + images[i];
							break;
						}
					}
				}
			}
		}
		if (fileName != null) {
			return new File(inputDirectory, fileName).getAbsolutePath();
		}
		return null;
	}

	/**
	 * Arrays use identity hashCode, so the seed, and thus the chosen icon, can differ on every
	 * call; with a single file index 0 is used without drawing.
	 */
	public String getRandomContactIcon(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String datadir = SDKHelper.getDataDirectoryProperty(context);
		File inputDirectory = new File(datadir + SDKHelper.getStorageLocation(context, false) + ".contacticons");
		if (inputDirectory.exists()) {
			String[] children = inputDirectory.list();
			if (children != null && children.length > 0) {
				Random random = new Random(children.hashCode());
				int index = 0;
				if (children.length > 1) {
					index = random.nextInt(children.length);
				}
				return new File(inputDirectory, children[index]).getAbsolutePath();
			}
		}
		return null;
	}

	/**
	 * Builds the file URI of the path getImage stores the image at: data dir, storage location,
	 * "." + album id, "/." + image id, then the conformed file name; it does not check that the
	 * file exists.
	 */
	public String getImageFileURL(Context context, String id, SnapImage image, String label) {
		String fileName = image.getFileName(label);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String datadir = SDKHelper.getDataDirectoryProperty(context);
		File createDirectory = new File(datadir + SDKHelper.getStorageLocation(context, image.isImported()) + "." + id + "/." + image.get("id") + "/");
		File inputFile = new File(createDirectory, PhotoUtils.conformFilename(fileName, image.m_data, "thumbnail".equals(label)));
		return Uri.fromFile(inputFile).toString();
	}

	/**
	 * Returns a cached bitmap when present. A null cancelTask means read only: a missing file
	 * returns null instead of downloading. Work is synchronized on the image so concurrent
	 * requests do not download it twice. A decode failure deletes the file and downloads once
	 * more, and any bitmap produced is stored in the cache.
	 */
	public Bitmap getImage(Activity activity, ICancelTask cancelTask, TextView waitTextView, String id, SnapImage image, String label, String newSize, boolean rounded) throws UserException {
		String fileName = image.getFileName(label);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String datadir = SDKHelper.getDataDirectoryProperty(activity);
		// External storage is required only when the default data directory is in use.
		if (datadir.equals(SDKHelper.getDefaultDataDirectory(activity))) {
			if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) == false) {
				throw new UserException(R.string.error_nosdcard);
			}
		}
		File createDirectory = new File(datadir + SDKHelper.getStorageLocation(activity, image.isImported()) + "." + id + "/." + image.get("id") + "/");
		createDirectory.mkdirs();
		File inputFile = new File(createDirectory, PhotoUtils.conformFilename(fileName, image.m_data, "thumbnail".equals(label)));
		Bitmap bitmap = null;
		bitmap = m_bitmaps.get(inputFile.getAbsolutePath() + rounded);
		if (bitmap != null && bitmap.isRecycled() == false) {
			return bitmap;
		}
		if (cancelTask != null && cancelTask.isCancelled()) {
			return null;
		}
		synchronized (image) {
			// File.length returns 0 for a missing file, so missing and empty files both take the
			// download path.
			if (inputFile.length() == 0) {
				if (cancelTask == null) {
					return null;
				}
				if (cancelTask != null && cancelTask.isCancelled()) {
					return null;
				}
				// The wait label is cleared and shown on the UI thread, and only for
				// GalleryActivity.
				if (activity != null && waitTextView != null && activity instanceof GalleryActivity) {
					final Activity fActivity = activity;
					final TextView fWaitTextView = waitTextView;
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (fActivity instanceof GalleryActivity) {
								fWaitTextView.setText("");
							}
							fWaitTextView.setVisibility(View.VISIBLE);
						}
					});
				}
				if (cancelTask != null && cancelTask.isCancelled()) {
					return null;
				}
				if (activity != null) {
					// Service images need a connection and a login before downloading; without a
					// connection null is returned.
					if (PhotoUtils.isService(image.m_data)) {
						if (SDKHelper.isConnected(activity) == false) {
							return null;
						}
						SnapBasicOperations.login(activity, m_account, null);
					}
				}
				if (cancelTask != null && cancelTask.isCancelled()) {
					return null;
				}
				downloadBitmap(activity, cancelTask, this, inputFile, newSize, id, image, label.equals("thumbnail"));
			}
			if (cancelTask != null && cancelTask.isCancelled()) {
				return null;
			}
			// todo get rid of some of these duplicate code paths here
			bitmap = readBitmap(inputFile, !(activity instanceof GalleryActivity));
			// readBitmap's flag is false for GalleryActivity, which selects the pooled decoder or
			// high-quality options, and true elsewhere, which decodes with default options.
			if (bitmap == null) {
				if (cancelTask == null) {
					return null;
				}
				log("Error reading bitmap from file on 1st try, retrying: " + inputFile.getAbsolutePath());
				if (cancelTask != null && cancelTask.isCancelled()) {
					return null;
				}
				// The unreadable file is deleted so the retry downloads it again instead of
				// decoding the same bytes.
				inputFile.delete();
				if (cancelTask != null && cancelTask.isCancelled()) {
					return null;
				}
				if (activity != null) {
					if (PhotoUtils.isService(image.m_data)) {
						if (SDKHelper.isConnected(activity) == false) {
							return null;
						}
						SnapBasicOperations.login(activity, m_account, null);
					}
				}
				if (cancelTask != null && cancelTask.isCancelled()) {
					return null;
				}
				downloadBitmap(activity, cancelTask, this, inputFile, newSize, id, image, label.equals("thumbnail"));
				if (cancelTask != null && cancelTask.isCancelled()) {
					return null;
				}
				bitmap = readBitmap(inputFile, !(activity instanceof GalleryActivity));
				if (bitmap == null) {
					log("Error reading bitmap from file on 2nd try: " + inputFile.getAbsolutePath());
				}
			}
		}
		// getRoundedCornerBitmap returns its input unchanged, so rounded currently changes only
		// the cache key.
		if (rounded && bitmap != null && activity != null) {
			bitmap = getRoundedCornerBitmap(activity, bitmap);
		}
		if (bitmap != null) {
			m_bitmaps.put(inputFile.getAbsolutePath() + rounded, bitmap);
		}
		return bitmap;
	}

	/**
	 * Local images are copied by PhotoUtils and remote ones fetched by HttpHelpers, with the
	 * options argument carrying the album id passed by getImage. With "calculate_sizes" on, each
	 * non-empty download updates a running average reported as crash-report custom keys, e.g. 4
	 * thumbnails totalling 800,000 bytes report 200,000.
	 */
	public static void downloadBitmap(Context context, ICancelTask cancelTask, Bravazo bravazo, File inputFile, String newSize, String options, SnapImage image, boolean isThumbnail) throws UserException {
		if (PhotoUtils.isLocal(image.m_data)) {
			PhotoUtils.downloadBitmap(context, image.m_data, inputFile, isThumbnail);
		}
		else {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			HttpHelpers.getImage(cancelTask, bravazo, inputFile, newSize, options, image, sharedPrefs);
			if (RemoteConfig.bool("calculate_sizes")) {
				try {
					long len = inputFile.length();
					if (len > 0) {
						if (isThumbnail) {
							sThumbnailCount++;
							sThumbnailSizes += len;
							if (sThumbnailCount < 0 || sThumbnailSizes < 0) {
								sThumbnailCount = 1;
								sThumbnailSizes = len;
							}
							long size = sThumbnailSizes / sThumbnailCount;
							FirebaseCrashlytics.getInstance().setCustomKey("thumbnails_count", sThumbnailCount);
							FirebaseCrashlytics.getInstance().setCustomKey("thumbnails_avg", size);
						}
						else {
							sImageCount++;
							sImageSizes += len;
							if (sImageSizes < 0 || sImageCount < 0) {
								sImageCount = 1;
								sImageSizes = len;
							}
							long size = sImageSizes / sImageCount;
							FirebaseCrashlytics.getInstance().setCustomKey("lightbox_count", sImageCount);
							FirebaseCrashlytics.getInstance().setCustomKey("lightbox_avg", size);
							if (sImageSizeSet == false) {
								sImageSizeSet = true;
								// Reports the URL suffix from the last "=w" onward only once per
								// process, e.g. "...=w1024-h768" gives "=w1024-h768"; any
								// exception is swallowed by the surrounding catch.
								int size2 = newSize.lastIndexOf("=w");
								newSize = newSize.substring(size2);
								FirebaseCrashlytics.getInstance().setCustomKey("lightbox_url", newSize);
							}
						}
					}
				}
				catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Returns null on failure instead of throwing. With pooling on and hq false the pooled decoder
	 * handles it; otherwise it decodes the stream, applying high-quality options only when hq is
	 * false. An OutOfMemoryError triggers one retry after a collection with high-quality options.
	 */
	private static Bitmap readBitmap(File file, boolean hq) {
		Bitmap bitmap = null;
		try {
			FileInputStream fis = null;
			BufferedInputStream bis = null;
			try {
				if (Constants.POOL_BITMAPS && !hq) {
					return GlideBitmapFactory.decodeFile(file.getAbsolutePath());
				}

				fis = new FileInputStream(file.getAbsolutePath());
				bis = new BufferedInputStream(fis, 8192);
				BitmapFactory.Options options = new BitmapFactory.Options();
				if (hq == false) {
					SDKHelper.setHighQuality(options);
				}
				bitmap = BitmapFactory.decodeStream(bis, null, options);
				bis.close();
				fis.close();
			}
			catch (OutOfMemoryError e) {
				try {
					closeQuietly(bis);
					closeQuietly(fis);
					System.gc();
					fis = new FileInputStream(file.getAbsolutePath());
					bis = new BufferedInputStream(fis, 8192);
					BitmapFactory.Options options = new BitmapFactory.Options();
					SDKHelper.setHighQuality(options);
					bitmap = BitmapFactory.decodeStream(bis, null, options);
					bis.close();
					fis.close();
				}
				catch (Throwable ex) {
					log("Error reading bitmap: " + file.getAbsolutePath() + " " + ex.getLocalizedMessage());
				}
			}
			finally {
				closeQuietly(bis);
				closeQuietly(fis);
			}
		}
		catch (Throwable e) {
			log("Error reading bitmap: " + file.getAbsolutePath() + " " + e.getLocalizedMessage());
		}
		return bitmap;
	}

	/**
	 * Closes a stream when non-null, ignoring IOException; used in error paths where the normal
	 * close calls were skipped.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			}
			catch (IOException e) {
			}
		}
	}

	/**
	 * Logs in and fetches the comments with one invalid-session retry, then reverses the parsed
	 * list before returning it.
	 */
	public List<SnapComment> getComments(Bravazo bravazo, Activity activity, SnapAlbum album, SnapImage picture) throws UserException {
		JSONArray result = null;
		try {
			SnapBasicOperations.login(activity.getBaseContext(), m_account, null);
			result = SnapCommentOperations.getComments(bravazo, m_account, album, picture);
		}
		catch (UserException e) {
			if (e.getResourceText() == R.string.error_invalidsession) {
				SDKHelper.deleteSessionTime(activity);
				SnapBasicOperations.login(activity.getBaseContext(), m_account, null);
				result = SnapCommentOperations.getComments(bravazo, m_account, album, picture);
			}
			else {
				throw e;
			}
		}
		List<SnapComment> comments = SnapCommentOperations.fromJSON(result);
		Collections.reverse(comments);
		return comments;
	}

	/**
	 * Passes the account's current session with the paging offset and count; one retry after an
	 * invalid-session error.
	 */
	public SnapStatistics getStats(Activity activity, boolean mine, String anonymizeKey, int offset, int count) throws UserException {
		JSONObject result = null;
		try {
			SnapBasicOperations.login(activity.getBaseContext(), m_account, null);
			result = SnapStatOperations.getStats(m_account.getSession(), mine, anonymizeKey, offset, count);
		}
		catch (UserException e) {
			if (e.getResourceText() == R.string.error_invalidsession) {
				SDKHelper.deleteSessionTime(activity);
				SnapBasicOperations.login(activity.getBaseContext(), m_account, null);
				result = SnapStatOperations.getStats(m_account.getSession(), mine, anonymizeKey, offset, count);
			}
			else {
				throw e;
			}
		}
		SnapStatistics stats = SnapStatOperations.fromJSON(result);
		return stats;
	}

	/**
	 * Same login and one-retry pattern, returning the parsed EXIF object.
	 */
	public SnapEXIF getEXIF(Bravazo bravazo, Activity activity, SnapAlbum album, SnapImage picture) throws UserException {
		JSONObject result = null;
		try {
			SnapBasicOperations.login(activity.getBaseContext(), m_account, null);
			result = SnapEXIFOperations.getEXIF(bravazo, m_account, album, picture);
		}
		catch (UserException e) {
			if (e.getResourceText() == R.string.error_invalidsession) {
				SDKHelper.deleteSessionTime(activity);
				SnapBasicOperations.login(activity.getBaseContext(), m_account, null);
				result = SnapEXIFOperations.getEXIF(bravazo, m_account, album, picture);
			}
			else {
				throw e;
			}
		}
		SnapEXIF exif = SnapEXIFOperations.fromJSON(result);
		return exif;
	}

	/**
	 * Read once per instance from remote config; it serves both as the throttle interval for
	 * ensureSpace and as the minimum age of deletable files, compared directly against millisecond
	 * differences.
	 */
	long STORAGE_TTL = RemoteConfig.number("storage_ttl");

	/**
	 * Throttled by "last_ensure_space", but a zero or negative difference still runs the check. It
	 * returns early when free bytes exceed the reserve or another call is freeing. Otherwise it
	 * walks shuffled dot-prefixed directories and deletes files older than STORAGE_TTL until the
	 * deficit is covered. Early returns skip the final free-space check at the end.
	 */
	public void ensureSpace(Context context, String dir) throws UserException {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		long tm = sharedPrefs.getLong("last_ensure_space", 0);
		long change = System.currentTimeMillis() - tm;
		if (change > 0 && change < STORAGE_TTL) {
			//we just checked recently, don't check again
			return;
		}
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putLong("last_ensure_space", System.currentTimeMillis());
		editor.apply();

		String datadir = SDKHelper.getDataDirectoryProperty(context);
		File deletableDirectory = new File(datadir + SDKHelper.getStorageLocation(context, false));
		long availSize = Long.MAX_VALUE;
		long spaceSaved = 0;
		try {
			deletableDirectory.mkdirs();
			if (deletableDirectory.exists() == false) {
				return;
			}
			StatFs stat = new StatFs(deletableDirectory.getPath());
			long blockSize = stat.getBlockSizeLong();
			long availableBlocks = stat.getAvailableBlocksLong();
			// Free bytes are available blocks times block size, e.g. 2,000 blocks of 4,096 bytes
			// give 8,192,000.
			availSize = availableBlocks * blockSize;
			FirebaseCrashlytics.getInstance().setCustomKey("free_storage", availSize);
			if (availSize > Constants.getReserveSpace(context, stat.getTotalBytes())) {
				return;
			}
			if (mFreeingSpace) {
				return;
			}
			synchronized (this) {
				mFreeingSpace = true;
				mLowSpace = true;
				// Example: 5 MiB free against a 50 MiB reserve gives a 45 MiB deficit, and
				// deletion stops once more than that has been freed.
				long deficit = Math.abs(availSize - Constants.getReserveSpace(context, stat.getTotalBytes()));
				Log.i(Constants.LOG_TAG, "Jordan - EnsureSpace space, not enough left.  Deficit: " + deficit);
				try {
					// Re-measured after taking the lock, since another caller may already have
					// freed enough.
					stat = new StatFs(deletableDirectory.getPath());
					blockSize = stat.getBlockSizeLong();
					availableBlocks = stat.getAvailableBlocksLong();
					availSize = availableBlocks * blockSize;
					if (availSize > Constants.getReserveSpace(context, stat.getTotalBytes())) {
						return;
					}

					List<String> files = Arrays.asList(deletableDirectory.list());
					Collections.shuffle(files);

					for (String name : files) {
						// Only dot-prefixed entries are candidates, ".remote_uploads" is never
						// touched, and deletion goes two levels down: album directory, item
						// directory, then files.
						if (name.startsWith(".")) {
							if (name.equals(".remote_uploads")) {
								continue;
							}
							File deletableAlbum = new File(deletableDirectory, name);
							if (deletableAlbum.isDirectory()) {
								File[] items = deletableAlbum.listFiles();
								if (items.length > 0) {
									for (File deletable : items) {
										if (spaceSaved > deficit) {
											break;
										}
										File[] files2 = deletable.listFiles();
										if (files2 != null && files2.length > 0) {
											for (File deletableFile : files2) {
												if (deletableFile.lastModified() < (System.currentTimeMillis() - STORAGE_TTL)) {
													spaceSaved += deletableFile.length();
													deletableFile.delete();
												}
											}
										}
									}
								}
							}
						}
						if (spaceSaved > deficit) {
							break;
						}
					}
					Log.i(Constants.LOG_TAG, "Jordan - EnsureSpace spaceSaved: " + spaceSaved + " deficit: " + deficit);
				}
				catch (Throwable e) {
					log("EnsureSpace", e);
				}
				finally {
					// Cleared in finally so a failure during deletion does not block later calls.
					mFreeingSpace = false;
				}
			}
		}
		catch (Throwable t) {
			log("Jordan - EnsureSpace", t);
		}
		// Fails unless at least 1,024 bytes were freed or at least 10 MiB was free at the last
		// measurement; e.g. 8 MiB free with 512 bytes freed throws, while 2,048 bytes freed
		// passes.
		if (!(spaceSaved >= 1024 || availSize >= (10 * 1024 * 1024))) {
			throw new UserException(R.string.error_freespace);
		}
	}

	public boolean mFreeingSpace = false;

	/**
	 * Consumes keys from the head of keyList. If the first key maps to start, that key is skipped
	 * and the next one's value returned; otherwise the first key's value is returned. Example:
	 * keys [1, 2], map {1: "a", 2: "b"}, start "a" returns "b" and empties the list.
	 */
	public String getNextKey(HashMap<Long, String> map, List<Long> keyList, String start) {
		if (keyList.size() > 0) {
			Long key = keyList.remove(0);
			if (map.get(key).equals(start)) {
				if (keyList.size() > 0) {
					return map.get(keyList.remove(0));
				}
				return null;
			}
			return map.get(key);
		}
		return null;
	}

	/**
	 * Folders come before non-folders whenever both types are known, regardless of direction. With
	 * leading numbers on, entries with a short leading number come first in numeric order, e.g. "2
	 * a" before "10 b" before "apple". Ties fall back to case-insensitive text, then sequence, and
	 * mDirection true inverts everything after the folder check.
	 */
	public static class StringComparator implements Comparator<SnapImage> {
		private String mProperty;
		private boolean mDirection;
		private boolean mLeadingNumbers;

		public StringComparator(String property, boolean direction, boolean leading) {
			mProperty = property;
			mDirection = direction;
			mLeadingNumbers = leading;
		}

		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(SnapImage obj0, SnapImage obj1) {
			String type0 = (String)obj0.get("type");
			String type1 = (String)obj1.get("type");
			if (type0 != null && type1 != null) {
				if (type0.equals("folder") && !type1.equals("folder")) {
					return -1;
				}
				if (!type0.equals("folder") && type1.equals("folder")) {
					return 1;
				}
			}

			String property0 = (String)obj0.get(mProperty);
			String property1 = (String)obj1.get(mProperty);
			Integer s0 = (Integer)obj0.get("sequence");
			Integer s1 = (Integer)obj1.get("sequence");
			int cmp = 0;
			if (property0 != null && property1 != null) {
				long leading0 = mLeadingNumbers ? extractLeadingNumber(property0) : -1;
				long leading1 = mLeadingNumbers ? extractLeadingNumber(property1) : -1;
				if (leading0 != -1 && leading1 != -1) {
					cmp = Long.compare(leading0, leading1);
					if (cmp == 0) {
						cmp = property0.compareToIgnoreCase(property1);
						if (cmp == 0) {
							if (s0 != null && s1 != null) {
								cmp = s0.compareTo(s1);
							}
						}
					}
				}
				else if (leading0 != -1) {
					cmp = -1;
				}
				else if (leading1 != -1) {
					cmp = 1;
				}
				else {
					cmp = property0.compareToIgnoreCase(property1);
					if (cmp == 0) {
						if (s0 != null && s1 != null) {
							cmp = s0.compareTo(s1);
						}
					}
				}
			}
			else {
				// A missing property sorts before any value. When both are missing, both entries
				// are expected to carry a sequence.
				cmp = (property0 == null ? 0 : 1) - (property1 == null ? 0 : 1);
				if (cmp == 0)
					cmp = s0.compareTo(s1);
			}
			// Inversion is applied here, after the folder check has returned, so folders stay
			// first in both directions.
			if (mDirection) {
				if (cmp < 0) {
					return 1;
				}
				else if (cmp > 0) {
					return -1;
				}
				return 0;
			}
			return cmp;
		}
	}

	/**
	 * Compares an Integer property with sequence as the fallback; unlike the other comparators,
	 * mDirection false is what inverts the result.
	 */
	private class CountComparator implements Comparator<SnapImage> {

		private String mProperty;
		private boolean mDirection;
		@SuppressWarnings("unused")
		public CountComparator(String property, boolean direction) {
			mProperty = property;
			mDirection = direction;
		}

		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(SnapImage obj0, SnapImage obj1) {
			Integer property0 = (Integer)obj0.get(mProperty);
			Integer property1 = (Integer)obj1.get(mProperty);
			Integer s0 = (Integer)obj0.get("sequence");
			Integer s1 = (Integer)obj1.get("sequence");
			int cmp = 0;
			if (property0 != null && property1 != null) {
				cmp = property0.compareTo(property1);
				if (cmp == 0) {
					cmp = s0.compareTo(s1);
				}
			}
			else {
				cmp = s0.compareTo(s1);
			}
			if (!mDirection) {
				if (cmp < 0) {
					return 1;
				}
				else if (cmp > 0) {
					return -1;
				}
				return 0;
			}
			return cmp;
		}
	}

	/**
	 * Folders first, then the Long property ascending with sequence as tie-breaker or fallback
	 * when either value is missing; mDirection true inverts. A failing comparison is logged and
	 * falls back to sequence.
	 */
	private class SizeComparator implements Comparator<SnapImage> {

		private String mProperty;
		private boolean mDirection;
		public SizeComparator(String property, boolean direction) {
			mProperty = property;
			mDirection = direction;
		}

		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(SnapImage obj0, SnapImage obj1) {
			String type0 = (String)obj0.get("type");
			String type1 = (String)obj1.get("type");
			if (type0 != null && type1 != null) {
				if (type0.equals("folder") && !type1.equals("folder")) {
					return -1;
				}
				if (!type0.equals("folder") && type1.equals("folder")) {
					return 1;
				}
			}

			Long property0 = (Long)obj0.get(mProperty);
			Long property1 = (Long)obj1.get(mProperty);
			Integer s0 = (Integer)obj0.get("sequence");
			Integer s1 = (Integer)obj1.get("sequence");
			int cmp = 0;
			if (property0 != null && property1 != null) {
				try {
					cmp = property0.compareTo(property1);
					if (cmp == 0) {
						cmp = s0.compareTo(s1);
					}
				}
				catch (Throwable e) {
					log("", e);
					cmp = s0.compareTo(s1);
				}
			}
			else {
				cmp = s0.compareTo(s1);
			}
			if (mDirection) {
				if (cmp < 0) {
					return 1;
				}
				else if (cmp > 0) {
					return -1;
				}
				return 0;
			}
			return cmp;
		}
	}

	/**
	 * Both overloads return the input bitmap unchanged.
	 */
	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap input) {
		return getRoundedCornerBitmap(context, input, false);
	}

	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap input, boolean corners) {
		return input;
	}

	/**
	 * Resize an image to a nxn image, center crop
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int width) {
		if (bitmap == null) {
			return null;
		}
		// A bitmap already within width on both sides is returned as is, so it is never enlarged
		// or cropped.
		if (bitmap.getWidth() <= width && bitmap.getHeight() <= width) {
			return bitmap;
		}

		Matrix matrix = new Matrix();
		Bitmap resizedBitmap;
		// Crops the centred square of the shorter side and scales it to width, e.g. 400x300 with
		// width 150 starts at x = 50, takes 300x300 and scales by 0.5.
		if (bitmap.getWidth() >= bitmap.getHeight()) {
			matrix.postScale(width / (float)bitmap.getHeight(), width / (float)bitmap.getHeight());
			resizedBitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - bitmap.getHeight()) / 2, 0, bitmap.getHeight(), bitmap.getHeight(), matrix, true);
		}
		else {
			matrix.postScale(width / (float)bitmap.getWidth(), width / (float)bitmap.getWidth());
			resizedBitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - bitmap.getWidth()) / 2, bitmap.getWidth(), bitmap.getWidth(), matrix, true);

		}
		return resizedBitmap;
	}

	/**
	 * A recycled bitmap counts as a miss but stays in the cache until evicted or cleared.
	 */
	public Bitmap checkCache(String file) {
		Bitmap bitmap = m_bitmaps.get(file);
		if (bitmap != null && !bitmap.isRecycled()) {
			return bitmap;
		}
		return null;
	}

	public void putCache(String file, Bitmap bitmap) {
		if (bitmap != null) {
			m_bitmaps.put(file, bitmap);
		}
	}

	/**
	 * Same miss rule as checkCache, applied to the 75-entry album cache; a get also refreshes the
	 * entry's LRU position.
	 */
	public Bitmap checkAlbumCache(String file) {
		Bitmap bitmap = m_albumBitmaps.get(file);
		if (bitmap != null && !bitmap.isRecycled()) {
			return bitmap;
		}
		return null;
	}

	public void putAlbumCache(String file, Bitmap bitmap) {
		if (bitmap != null) {
			m_albumBitmaps.put(file, bitmap);
		}
	}

	public ImageCache getImageCache() {

		return m_bitmaps;
	}

	public void clearImageCaches() {
		m_images.clear();
		m_bitmaps.clear();
		m_albumBitmaps.clear();
	}

	/**
	 * Runs on a new thread. getImage gets a null cancelTask, so only a thumbnail already on disk
	 * is used and nothing is downloaded. That file is copied to the album directory's
	 * ".thumbnail", which getRandomThumbnailFilename prefers, after clearing the session's
	 * "RANDOM" entry for the album. Image caches are then cleared, and any failure is only logged.
	 */
	public void setAsFolderThumbnail(final Activity activity, final SnapAlbum album, final SnapImage image) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String id = (String)image.get("id");
					String newSize = image.getURLForType(activity, (String)album.get("URL"), "thumbnail");
					Bitmap bitmap = Bravazo.this.getImage(activity, null, null, (String)album.get("id"), image, "thumbnail", newSize, false);
					Bravazo.log("Jordan - bitmap " + bitmap);
					File file = new File(Uri.parse(Bravazo.this.getImageFileURL(activity, (String)album.get("id"), image, "thumbnail")).getPath());
					Bravazo.log("Jordan - source " + file.getAbsolutePath() + " exists? " + file.exists());
					if (file.exists()) {
						SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
						String toid = (String)album.get("id");
						SDKHelper.setSessionString(activity, toid + "RANDOM", null);
						String datadir = SDKHelper.getDataDirectoryProperty(activity);
						File inputDirectory = new File(datadir + SDKHelper.getStorageLocation(activity, album.isImported()) + "." + toid);
						File thumb = new File(inputDirectory, ".thumbnail");
						try (FileInputStream in = new FileInputStream(file); FileOutputStream out = new FileOutputStream(thumb)) {
							byte[] buffer = new byte[1024];
							int length;
							while ((length = in.read(buffer)) > 0) {
								out.write(buffer, 0, length);
							}
							Bravazo.log("Jordan - copied file from " + file.getAbsolutePath() + " to " + thumb.getAbsolutePath());
						}
						catch (IOException e) {
							e.printStackTrace();
						}
					}
					Bravazo.this.clearImageCaches();
				}
				catch (Throwable t) {
					Bravazo.log("", t);
				}
			}
		}).start();
	}
}
