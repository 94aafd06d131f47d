/*
 * Serves as the single per-account store for album lists, contact lists, image lists and image
 * bitmaps, sitting between the screens and the operations classes that talk to the server. Each
 * listing method follows the same path: return an in-memory copy if it is still reachable,
 * otherwise read a gzip-compressed JSON file from app storage, otherwise log in and fetch, and
 * write the result back to that file. Bitmaps are downloaded into per-album directories, decoded,
 * optionally cropped, resized and rounded, and kept in shared in-memory caches. ensureSpace frees
 * storage by deleting cached photos of the albums whose image lists were used least recently,
 * using the file times that getImages refreshes.
 */
package com.bravazo.photos2.operations;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.bravazo.photos2.Constants;
import com.bravazo.photos2.GalleryActivity;
import com.bravazo.photos2.R;
import com.bravazo.photos2.SDKHelper;
import com.bravazo.photos2.ThumbnailActivity;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugComment;
import com.bravazo.photos2.data.SmugEXIF;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.data.SmugStatistics;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.http.HttpHelpers;
import com.bravazo.photos2.storage.Account;
import com.bravazo.photos2.storage.ImageCache;
import com.bravazo.photos2.tasks.ICancelTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmugMug
{
	/**
	 * Names of private cache files. CONTACT_ has the contact's user appended, and IMAGES and
	 * CONTACT_IMAGES are followed by "_" and an album id, so each album gets its own file.
	 */
	public static final String	FILE_ALBUMS			= "ALBUMS";
	public static final String	FILE_CONTACTALBUMS	= "CONTACT_";
	public static final String	FILE_CONTACTS		= "CONTACTLIST";
	public static final String	FILE_IMAGES			= "IMAGES";
	public static final String	CONTACT_IMAGES		= "CONTACT_IMAGES";

	/**
	 * Replaced by getInstance whenever a different account is requested, which also discards every
	 * in-memory cache held by the previous instance.
	 */
	private static SmugMug		INSTANCE;
	/**
	 * Raw album list as parsed JSON; null until the constructor loads the file or getAlbums
	 * fetches it, and getAlbums fetches whenever it is still null.
	 */
	private JSONArray			m_albums;
	private Account				m_account;
	private Context				m_context;

	/**
	 * Collects log text while debug email logging is on; it is reset only when already longer than
	 * LOG_SIZE (80 * 1024 = 81920 chars) before an append, so it can briefly exceed that limit by
	 * one entry.
	 */
	public static StringBuilder	m_logBuilder	= new StringBuilder();
	private static final int	LOG_SIZE		= 80 * 1024;

	/**
	 * Image lists keyed by album id. Soft references let the VM reclaim a list under memory
	 * pressure, after which the listing methods fall back to the file cache.
	 */
	private HashMap<String, SoftReference<List<SmugImage>>> m_images = new HashMap<String, SoftReference<List<SmugImage>>>();
	public ImageCache			m_bitmaps		= new ImageCache();
	/**
	 * Access-ordered map (third argument true), so each get moves an entry to the end;
	 * removeEldestEntry then drops the least recently used thumbnail as soon as a 76th entry is
	 * added, keeping at most 75.
	 */
	public LinkedHashMap<String, Bitmap> m_albumBitmaps	= new LinkedHashMap<String, Bitmap>(100, 0.75f, true)
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest)
		{
			return size() > 75;
		}
	};
	/**
	 * Strong reference to the most recently returned image list, which keeps that one list from
	 * being reclaimed through its soft reference.
	 */
	private List<SmugImage>		m_lastUsed		= null;

	/**
	 * Loads the saved album list into m_albums. A missing file silently leaves it null; any other
	 * failure, such as corrupt gzip or JSON, deletes the file so the next getAlbums call fetches a
	 * fresh copy.
	 */
	SmugMug(Context context, Account account)
	{
		m_albums = null;
		m_account = account;
		m_context = context;

		FileInputStream input = null;
		try
		{
			long start = System.currentTimeMillis();
			input = SDKHelper.openFileInput(m_context, FILE_ALBUMS);
			// The gzip stream is decompressed in 4 KB chunks into memory before parsing, because
			// JSONArray needs the whole text at once.
			BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(input), 8192);
			byte[] data = new byte[4 * 1024];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
			int count;
			while ((count = bis.read(data)) != -1)
			{
				bos.write(data, 0, count);
			}
			bos.flush();
			long fileRead = System.currentTimeMillis();
			// toString uses the platform default charset, the same one getBytes uses when
			// getAlbums writes the file.
			String temp = baos.toString();
			m_albums = new JSONArray(temp);
			long createJSON = System.currentTimeMillis();

			Log.i("picfolio", "album file loaded. " + (fileRead - start) + "ms to read file. " + (createJSON - fileRead) + "ms to parse it.  Total: " + (createJSON - start));

			bis.close();
			input.close();
			bos.close();
			baos.close();
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			closeQuietly(input);
			SDKHelper.deleteFile(m_context, FILE_ALBUMS);
		}
	}

	/**
	 * The cached instance is reused only while its account compares equal to the requested one;
	 * otherwise a new one is built with empty memory caches.
	 */
	public static SmugMug getInstance(Context context, Account account)
	{
		if (INSTANCE == null || INSTANCE.getAccount().compareTo(account) != 0)
			INSTANCE = new SmugMug(context, account);
		return INSTANCE;
	}

	/**
	 * Replaces the album thumbnail map with a fresh capped one and removes every image list,
	 * leaving the bitmap cache m_bitmaps untouched. The keys are copied to an array first, so
	 * removing entries does not disturb the key set being walked.
	 */
	public void clearImageListCache()
	{
		try
		{
			m_albumBitmaps = new LinkedHashMap<String, Bitmap>(100, 0.75f, true)
			{
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest)
				{
					return size() > 75;
				}
			};
			Object[] keys = m_images.keySet().toArray();
			for (Object object : keys)
			{
				SoftReference<List<SmugImage>> sref = m_images.get((String) object);
				if (sref != null)
				{
					m_images.remove((String) object);
				}
			}
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Drops album thumbnails and clears the bitmap cache while keeping the image lists, the
	 * reverse of clearImageListCache.
	 */
	public void cleanup()
	{
		try
		{
			m_albumBitmaps = new LinkedHashMap<String, Bitmap>(100, 0.75f, true)
			{
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest)
				{
					return size() > 75;
				}
			};
			m_bitmaps.clear();
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Does nothing unless Constants.DEBUG is set. With DEBUG_EMAIL the line also goes into
	 * m_logBuilder for later sending. Any error while logging is swallowed so logging cannot break
	 * a caller.
	 */
	public static void log(String logline)
	{
		try
		{
			if (Constants.DEBUG)
			{
				if (Constants.DEBUG_EMAIL)
				{
					if (m_logBuilder.length() > LOG_SIZE)
						m_logBuilder = new StringBuilder();
					Log.i("picfolio", logline);
					m_logBuilder.append(logline + "\n");
				}
				else
					Log.i("picfolio", logline);
			}
		}
		catch (Throwable t)
		{
		}
	}

	public static void log(Throwable t)
	{
		SmugMug.log("", t);
	}

	/**
	 * For the email buffer the stack trace is rendered to text through a StringWriter, because
	 * StringBuilder cannot take a Throwable directly.
	 */
	public static void log(String logline, Throwable t)
	{
		try
		{
			if (Constants.DEBUG)
			{
				if (Constants.DEBUG_EMAIL)
				{
					if (m_logBuilder.length() > LOG_SIZE)
						m_logBuilder = new StringBuilder();
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					t.printStackTrace(pw);
					m_logBuilder.append(logline + "\n" + sw.toString() + "\n");
					Log.i("picfolio", logline + "\n" + sw.toString() + "\n");
				}
				else
					Log.i("picfolio", logline, t);
			}
		}
		catch (Throwable t1)
		{
		}
	}

	public Account getAccount()
	{
		return m_account;
	}

	public void login(Context context) throws UserException
	{
		SmugBasicOperations.login(context, m_account, null);
	}

	/**
	 * Sorted, full list: type-based hiding and grouping still apply.
	 */
	public SmugAlbum[] getAlbums(Context context, int lastUpdated, boolean refresh) throws UserException
	{
		return getAlbums(context, lastUpdated, refresh, true, false);
	}

	/**
	 * Builds the album list shown to the user. The server list is fetched only when nothing is
	 * cached or refresh is set; it is then filtered by preferences, special album types are
	 * grouped into virtual albums, and the optional A–Z or reverse sort is applied.
	 */
	public SmugAlbum[] getAlbums(Context context, int lastUpdated, boolean refresh, boolean performSort, boolean simpleList) throws UserException
	{
		SmugAlbum[] result = null;

		if (m_albums == null || refresh)
		{
			try
			{
				SmugBasicOperations.login(context, m_account, null);
				m_albums = SmugAlbumOperations.get(this, "default");
			}
			catch (UserException e1)
			{
				// Only an invalid-session error gets a retry: deleting the stored session time
				// forces login to authenticate again, and the fetch is repeated once. Any other
				// UserException, or a failure on the retry, reaches the caller.
				if (e1.getResourceText() != R.string.error_invalidsession)
					throw e1;
				SDKHelper.deleteSessionTime(context);
				SmugBasicOperations.login(context, m_account, null);
				m_albums = SmugAlbumOperations.get(this, "default");
			}
			try
			{
				// Write failures are only logged, so the freshly fetched list is still returned
				// even when it cannot be cached.
				FileOutputStream output = SDKHelper.openFileOutput(m_context, FILE_ALBUMS, 0);
				BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(output), 8192);
				bos.write(m_albums.toString().getBytes());
				bos.flush();
				output.flush();
				bos.close();
				output.close();
			}
			catch (FileNotFoundException fnf)
			{
				log("FileNotFound while writing albums file?", fnf);
			}
			catch (Throwable t)
			{
				log("Problem while writing albums file?", t);
			}
		}

		try
		{
			List<SmugAlbum> modified = new ArrayList<SmugAlbum>();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// Virtual albums for interesting photos and contact photos go at the head of the list
			// when their preferences are on (both default true) and the SDKHelper availability
			// check returns false.
			if (preferences.getBoolean("exploreInteresting", true) && !SDKHelper.isPicasaDead())
				modified.add(SmugAlbumOperations.getInteresting(context));

			if (preferences.getBoolean("exploreContacts", true) && !SDKHelper.isPicasaDead())
				modified.add(SmugAlbumOperations.getContactPhotos(context));

			boolean showGoogle = preferences.getBoolean("showGoogle", true);
			// Album id stored under "autouploadalbum"; an album of type "InstantUpload" is listed
			// only when its id equals this value, or when the album has no id.
			String autouploadLaunch = preferences.getString("autouploadalbum", null);

			SmugAlbum buzz = null;
			SmugAlbum iuauto = null;
			for (int i = 0; i < m_albums.length(); i++)
			{
				SmugAlbum album = SmugAlbumOperations.fromJSON(this, m_albums.getJSONObject(i));
				String url = (String) album.get("URL");
				String id = (String) album.get("id");

				boolean skip = false;
				if (!"InstantUpload".equals(album.get("albumType")) || id == null || id.equals(autouploadLaunch))
				{
					// Albums with no URL, or with exactly this base URL, are dropped before any
					// other rule applies.
					if (url != null && !url.equals("https://picasaweb.google.com/data"))
					{
						// An album is hidden through its own "a" + id preference, and only while
						// "hideAlbums" is on.
						if (preferences.getBoolean("hideAlbums", true) && preferences.getBoolean("a" + id, false))
							skip = true;

						// With simpleList, hiding and grouping by album type are skipped, so every
						// album that passed the checks above is listed on its own.
						if (!simpleList)
						{
							// With showGoogle off, the five special album types are dropped
							// outright instead of being grouped.
							if (!showGoogle)
							{
								String albumType = ((String) album.get("albumType"));
								if (albumType != null && ("buzz".equalsIgnoreCase(albumType) || "instantuploadauto".equalsIgnoreCase(albumType) || "blogger".equalsIgnoreCase(albumType) || "profilephotos".equalsIgnoreCase(albumType) || "scrapbook".equalsIgnoreCase(albumType)))
									skip = true;
							}
							else
							{
								String albumType = ((String) album.get("albumType"));
								// The first "buzz" album creates one virtual album that takes its
								// Highlight and takes its place in the list. Later "buzz" albums
								// are only added to that virtual album's "internalAlbums" list.
								// For example, three buzz albums become one entry holding all
								// three.
								if ("buzz".equalsIgnoreCase(albumType))
								{
									if (buzz == null)
									{
										buzz = SmugAlbumOperations.getPhotosFromPosts(context);
										List<SmugAlbum> internalAlbums = new ArrayList<SmugAlbum>();
										internalAlbums.add(album);
										buzz.put("internalAlbums", internalAlbums);
										buzz.put("Highlight", album.get("Highlight"));
										modified.add(buzz);
										skip = true;
									}
									else
									{
										List<SmugAlbum> internalAlbums = (List<SmugAlbum>) buzz.get("internalAlbums");
										internalAlbums.add(album);
										skip = true;
									}
								}
								else if ("instantuploadauto".equalsIgnoreCase(albumType))
								{
									if (iuauto == null)
									{
										iuauto = SmugAlbumOperations.getInstantUpload(context);
										List<SmugAlbum> internalAlbums = new ArrayList<SmugAlbum>();
										internalAlbums.add(album);
										iuauto.put("internalAlbums", internalAlbums);
										iuauto.put("Highlight", album.get("Highlight"));
										modified.add(iuauto);
										skip = true;
									}
									else
									{
										List<SmugAlbum> internalAlbums = (List<SmugAlbum>) iuauto.get("internalAlbums");
										internalAlbums.add(album);
										skip = true;
									}
								}
							}
						}
						if (!skip)
						{
							modified.add(album);
						}
					}
				}
			}

			// When a JSONException occurs, result stays null, and null is returned after the sort
			// step is skipped.
			result = new SmugAlbum[modified.size()];
			modified.toArray(result);
		}
		catch (JSONException e)
		{
			log("Problem getting JSON album?", e);
		}

		// "sortAZ" sorts by SmugAlbum's natural order. "reverseSort" reverses either that sorted
		// order or the original order. toArray(result) refills the same array, since the lengths
		// match.
		if (performSort && result != null)
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			boolean sort = preferences.getBoolean("sortAZ", false);
			boolean reversesort = preferences.getBoolean("reverseSort", false);

			if (sort)
			{
				List<SmugAlbum> arr = new ArrayList<SmugAlbum>(Arrays.asList(result));
				Collections.sort(arr);
				if (reversesort)
					Collections.reverse(arr);
				result = arr.toArray(result);
			}
			else
			{
				if (reversesort)
				{
					List<SmugAlbum> arr = new ArrayList<SmugAlbum>(Arrays.asList(result));
					Collections.reverse(arr);
					result = arr.toArray(result);
				}
			}
		}
		return result;
	}

	/**
	 * Unlike getAlbums, this reads the saved file unless refresh is set and fetches only when no
	 * readable file exists. Each album is tagged with "User" and "contact" so later image calls
	 * load from that user. There is no hiding by preference or URL here, "InstantUpload" albums
	 * are skipped, and the list is never reversed.
	 */
	public SmugAlbum[] getContactAlbums(Context context, String user, boolean refresh) throws UserException
	{
		SmugAlbum[] result = null;

		JSONArray contacts = null;

		if (!refresh)
		{
			try
			{
				FileInputStream input = SDKHelper.openFileInput(m_context, FILE_CONTACTALBUMS + user);
				GZIPInputStream gzip = new GZIPInputStream(input);
				BufferedInputStream bis = new BufferedInputStream(gzip, 8192);
				byte[] data = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
				int count;
				while ((count = bis.read(data)) != -1)
				{
					bos.write(data, 0, count);
				}
				bos.flush();
				String temp = baos.toString();
				contacts = new JSONArray(temp);

				bis.close();
				input.close();
				gzip.close();
				bos.close();
				baos.close();
			}
			catch (FileNotFoundException e)
			{
			}
			catch (Throwable t)
			{
				// An unreadable file is deleted and contacts stays null, which makes the code
				// below fetch from the server.
				SDKHelper.deleteFile(m_context, FILE_CONTACTALBUMS + user);
			}
		}

		if (contacts == null)
		{
			try
			{
				SmugBasicOperations.login(context, m_account, null);
				contacts = SmugAlbumOperations.get(this, user);
			}
			catch (UserException e1)
			{
				if (e1.getResourceText() != R.string.error_invalidsession)
					throw e1;
				SDKHelper.deleteSessionTime(context);
				SmugBasicOperations.login(context, m_account, null);
				contacts = SmugAlbumOperations.get(this, user);
			}
			try
			{
				FileOutputStream output = SDKHelper.openFileOutput(m_context, FILE_CONTACTALBUMS + user, 0);
				BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(output), 8192);
				bos.write(contacts.toString().getBytes());
				bos.flush();
				output.flush();
				bos.close();
				output.close();
			}
			catch (FileNotFoundException fnf)
			{
				log("FileNotFound while writing contacts file?", fnf);
			}
			catch (Throwable t)
			{
				log("Problem while writing contacts file?", t);
			}
		}

		try
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			boolean showGoogle = preferences.getBoolean("showGoogle", true);

			SmugAlbum buzz = null;
			SmugAlbum iuauto = null;

			List<SmugAlbum> modified = new ArrayList<SmugAlbum>();
			for (int i = 0; i < contacts.length(); i++)
			{
				boolean skip = false;
				SmugAlbum album = SmugAlbumOperations.fromJSON(this, contacts.getJSONObject(i));
				if (!"InstantUpload".equals(album.get("albumType")))
				{
					album.put("User", user);
					album.put("contact", true);
					if (!showGoogle)
					{
						String albumType = ((String) album.get("albumType"));
						if (albumType != null && ("buzz".equalsIgnoreCase(albumType) || "instantuploadauto".equalsIgnoreCase(albumType) || "blogger".equalsIgnoreCase(albumType) || "profilephotos".equalsIgnoreCase(albumType) || "scrapbook".equalsIgnoreCase(albumType)))
							skip = true;
					}
					else
					{
						String albumType = ((String) album.get("albumType"));
						if ("buzz".equalsIgnoreCase(albumType))
						{
							if (buzz == null)
							{
								buzz = SmugAlbumOperations.getPhotosFromPosts(context);
								// The virtual album is marked as a contact album too, like the
								// albums it groups.
								buzz.put("contact", true);
								List<SmugAlbum> internalAlbums = new ArrayList<SmugAlbum>();
								internalAlbums.add(album);
								buzz.put("internalAlbums", internalAlbums);
								buzz.put("Highlight", album.get("Highlight"));
								modified.add(buzz);
								skip = true;
							}
							else
							{
								List<SmugAlbum> internalAlbums = (List<SmugAlbum>) buzz.get("internalAlbums");
								internalAlbums.add(album);
								skip = true;
							}
						}
						else if ("instantuploadauto".equalsIgnoreCase(albumType))
						{
							if (iuauto == null)
							{
								iuauto = SmugAlbumOperations.getInstantUpload(context);
								iuauto.put("contact", true);
								List<SmugAlbum> internalAlbums = new ArrayList<SmugAlbum>();
								internalAlbums.add(album);
								iuauto.put("internalAlbums", internalAlbums);
								iuauto.put("Highlight", album.get("Highlight"));
								modified.add(iuauto);
								skip = true;
							}
							else
							{
								List<SmugAlbum> internalAlbums = (List<SmugAlbum>) iuauto.get("internalAlbums");
								internalAlbums.add(album);
								skip = true;
							}
						}
					}
					if (!skip)
					{
						modified.add(album);
					}
				}
			}
			result = new SmugAlbum[modified.size()];
			modified.toArray(result);
		}
		catch (Throwable t)
		{
			log("Problem getting JSON contact?", t);
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean sort = preferences.getBoolean("sortAZ", false);
		if (sort && result != null)
		{
			List<SmugAlbum> arr = new ArrayList<SmugAlbum>(Arrays.asList(result));
			Collections.sort(arr);
			result = arr.toArray(result);
		}

		return result;
	}

	/**
	 * Returns the user's contacts as album-like entries, sorted by SmugAlbum's natural order.
	 * Server contacts come from the saved file or a fetch, following the same pattern as
	 * getContactAlbums. Entries from the "customContacts" session string are added with id, Title
	 * and name set to the token and flagged "custom"; for example, the stored text a\b gives two
	 * entries, a and b.
	 */
	public SmugAlbum[] getContacts(Context context, boolean refresh) throws UserException
	{
		SmugAlbum[] result = null;

		JSONArray contacts = null;

		if (!refresh)
		{
			try
			{
				FileInputStream input = SDKHelper.openFileInput(m_context, FILE_CONTACTS);
				GZIPInputStream gzip = new GZIPInputStream(input);
				BufferedInputStream bis = new BufferedInputStream(gzip, 8192);
				byte[] data = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
				int count;
				while ((count = bis.read(data)) != -1)
				{
					bos.write(data, 0, count);
				}
				bos.flush();
				String temp = baos.toString();
				contacts = new JSONArray(temp);

				bis.close();
				input.close();
				gzip.close();
				bos.close();
				baos.close();
			}
			catch (FileNotFoundException e)
			{
			}
			catch (Throwable t)
			{
				SDKHelper.deleteFile(m_context, FILE_CONTACTS);
			}
		}

		if (contacts == null)
		{
			try
			{
				SmugBasicOperations.login(context, m_account, null);
				contacts = SmugAlbumOperations.getContacts(this);
			}
			catch (UserException e1)
			{
				if (e1.getResourceText() != R.string.error_invalidsession)
					throw e1;
				SDKHelper.deleteSessionTime(context);
				SmugBasicOperations.login(context, m_account, null);
				contacts = SmugAlbumOperations.getContacts(this);
			}
			try
			{
				FileOutputStream output = SDKHelper.openFileOutput(m_context, FILE_CONTACTS, 0);
				BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(output), 8192);
				bos.write(contacts.toString().getBytes());
				bos.flush();
				output.flush();
				bos.close();
				output.close();
			}
			catch (FileNotFoundException fnf)
			{
				log("FileNotFound while writing contacts file?", fnf);
			}
			catch (Throwable t)
			{
				log("Problem while writing contacts file?", t);
			}
		}

		try
		{
			List<SmugAlbum> modified = new ArrayList<SmugAlbum>();
			for (int i = 0; i < contacts.length(); i++)
			{
				modified.add(SmugAlbumOperations.fromContactJSON(this, contacts.getJSONObject(i)));
			}

			String customContacts = SDKHelper.getSessionString(context, "customContacts");
			if (customContacts != null)
			{
				// The delimiter string is one backslash character; StringTokenizer skips runs of
				// delimiters, so no empty tokens reach the loop.
				StringTokenizer stringTokenizer = new StringTokenizer(customContacts, "\\");
				while (stringTokenizer.hasMoreElements())
				{
					String contact = stringTokenizer.nextToken();
					if (contact != null && !contact.equals(""))
					{
						SmugAlbum custom = new SmugAlbum();
						custom.put("contact", true);
						custom.put("id", contact);
						custom.put("Title", contact);
						custom.put("name", contact);
						custom.put("custom", true);
						modified.add(custom);
					}
				}
			}
			Collections.sort(modified);
			result = new SmugAlbum[modified.size()];
			modified.toArray(result);
		}
		catch (JSONException e)
		{
			log("Problem getting JSON contact?", e);
		}

		return result;
	}

	/**
	 * Sorts the list in place by the album's preferences: id + ".sort" selects 1 date taken, 2
	 * upload date, 3 filename, 4 caption, and any other value leaves the order alone; id +
	 * ".sort.reverse" flips it. When a sort is active and the context is an Activity, a short
	 * notice is posted on the UI thread. Errors are logged and the list is returned as it stands.
	 */
	public List<SmugImage> sortImages(final Context context, SmugAlbum album, List<SmugImage> resultArray)
	{
		try
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_context);
			String key = (String) album.get("id");

			int sort = preferences.getInt(key + ".sort", 0);
			if (sort > 0 && context instanceof Activity)
			{
				((Activity) context).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Constants.showError(context, R.string.active_sort, Toast.LENGTH_SHORT);
					}
				});
			}
			boolean reverse = preferences.getBoolean(key + ".sort.reverse", false);

			switch (sort)
			{
			case 1:
			{
				Collections.sort(resultArray, new StringComparator("date_taken", reverse));
				break;
			}
			case 2:
			{
				Collections.sort(resultArray, new StringComparator("date_upload", reverse));
				break;
			}
			case 3:
			{
				Collections.sort(resultArray, new StringComparator("filename", reverse));
				break;
			}
			case 4:
			{
				Collections.sort(resultArray, new StringComparator("Caption", reverse));
				break;
			}
			default:
				break;
			}
		}
		catch (Throwable t)
		{
			SmugMug.log("", t);
		}
		return resultArray;
	}

	/**
	 * Loads an album's images from memory, then from the saved file, then from the server, and
	 * returns them sorted according to the preferences.
	 */
	public List<SmugImage> getImages(Context activity, SmugAlbum album, int lastUpdated, boolean refresh, String key) throws UserException
	{
		String filename = (String) album.get("id");
		JSONArray images = null;

		File file = SDKHelper.getFileStreamPath(m_context, FILE_IMAGES + "_" + filename);
		// The images file's modification time serves as the album's last-use time: ensureSpace
		// deletes photos of the albums with the oldest times first, so this is touched on every
		// call, refresh included.
		if (file != null)
			file.setLastModified(new Date().getTime());

		List<SmugImage> resultArray = null;
		if (!refresh)
		{
			// A memory hit is returned as cached, without applying the sort preferences again.
			SoftReference<List<SmugImage>> sref = m_images.get(filename);
			if (sref != null)
			{
				resultArray = (List<SmugImage>) sref.get();
				if (resultArray != null)
				{
					m_lastUsed = resultArray;
					return resultArray;
				}
			}
			FileInputStream input = null;
			try
			{
				long starttime = System.currentTimeMillis();
				input = SDKHelper.openFileInput(m_context, FILE_IMAGES + "_" + filename);
				GZIPInputStream gzip = new GZIPInputStream(input);
				BufferedInputStream bis = new BufferedInputStream(gzip, 8192);
				byte[] data = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
				int count;
				while ((count = bis.read(data)) != -1)
				{
					bos.write(data, 0, count);
				}
				bos.flush();
				long endfileread = System.currentTimeMillis();
				String temp = baos.toString();
				images = new JSONArray(temp);
				long endtime = System.currentTimeMillis();
				Log.i("picfolio", "Image file loaded. " + (endfileread - starttime) + "ms to read file. " + (endtime - endfileread) + "ms to parse it.  Total: " + (endtime - starttime));

				bis.close();
				input.close();
				gzip.close();
				bos.close();
				baos.close();
			}
			catch (FileNotFoundException e)
			{
			}
			catch (Throwable t)
			{
				closeQuietly(input);
				SDKHelper.deleteFile(m_context, FILE_IMAGES + "_" + filename);
			}
		}

		// With refresh set, both caches above are skipped and the list is always fetched.
		if (images == null || refresh)
		{
			try
			{
				SmugBasicOperations.login(activity, m_account, null);
				images = SmugImageOperations.getImages(activity, this, m_account, album, lastUpdated);
			}
			catch (UserException e)
			{
				if (e.getResourceText() != R.string.error_invalidsession)
					throw e;
				SDKHelper.deleteSessionTime(activity);
				SmugBasicOperations.login(activity, m_account, null);
				images = SmugImageOperations.getImages(activity, this, m_account, album, lastUpdated);
			}

			try
			{
				FileOutputStream output = SDKHelper.openFileOutput(m_context, FILE_IMAGES + "_" + filename, 0);
				GZIPOutputStream gos = new GZIPOutputStream(output);
				BufferedOutputStream bos = new BufferedOutputStream(gos, 8192);
				bos.write(images.toString().getBytes());
				bos.flush();
				gos.flush();
				output.flush();
				bos.close();
				gos.close();
				output.close();
			}
			catch (FileNotFoundException fnf)
			{
				log("FileNotFound while writing images file?", fnf);
			}
			catch (Throwable t)
			{
				log("Problem while writing images file?", t);
			}
		}

		// Every comparator in sortImages breaks ties by "sequence", so when a per-album sort is
		// active the reversal here only decides the order of images whose compared value and
		// sequence are both equal.
		resultArray = SmugImageOperations.fromJSON(this, images);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean reverseSort = preferences.getBoolean("reversePhotoSort", false);
		if (reverseSort)
			Collections.reverse(resultArray);
		sortImages(m_context, album, resultArray);

		// The soft reference may be cleared later; m_lastUsed keeps this newest list strongly
		// reachable.
		m_images.put(filename, new SoftReference<List<SmugImage>>(resultArray));
		m_lastUsed = resultArray;

		return resultArray;
	}

	/**
	 * Follows the same memory, file, fetch path as getImages, using the CONTACT_IMAGES file and
	 * fetching from the album's "User". The result is not sorted and not reversed.
	 */
	public List<SmugImage> getContactImages(Context context, SmugAlbum album, boolean refresh, boolean performSort) throws UserException
	{
		String filename = (String) album.get("id");

		JSONArray images = null;

		File file = SDKHelper.getFileStreamPath(m_context, CONTACT_IMAGES + "_" + filename);
		if (file != null)
			file.setLastModified(new Date().getTime());
		List<SmugImage> resultArray = null;
		if (!refresh)
		{
			SoftReference<List<SmugImage>> sref = m_images.get(filename);
			if (sref != null)
			{
				resultArray = (List<SmugImage>) sref.get();
				if (resultArray != null)
				{
					m_lastUsed = resultArray;
					return resultArray;
				}
			}
			try
			{
				FileInputStream input = SDKHelper.openFileInput(m_context, CONTACT_IMAGES + "_" + filename);
				GZIPInputStream gzip = new GZIPInputStream(input);
				BufferedInputStream bis = new BufferedInputStream(gzip, 8192);
				byte[] data = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
				int count;
				while ((count = bis.read(data)) != -1)
				{
					bos.write(data, 0, count);
				}
				bos.flush();
				String temp = baos.toString();
				images = new JSONArray(temp);

				bis.close();
				input.close();
				gzip.close();
				bos.close();
				baos.close();
			}
			catch (FileNotFoundException e)
			{
			}
			catch (Throwable t)
			{
				SDKHelper.deleteFile(m_context, CONTACT_IMAGES + "_" + filename);
			}
		}

		if (images == null || refresh)
		{
			try
			{
				SmugBasicOperations.login(context, m_account, null);
				images = SmugImageOperations.getImages(context, this, m_account, album, (String) album.get("User"), 0);
			}
			catch (UserException e)
			{
				if (e.getResourceText() != R.string.error_invalidsession)
					throw e;
				SDKHelper.deleteSessionTime(context);
				SmugBasicOperations.login(context, m_account, null);
				images = SmugImageOperations.getImages(context, this, m_account, album, (String) album.get("User"), 0);
			}

			try
			{
				FileOutputStream output = SDKHelper.openFileOutput(m_context, CONTACT_IMAGES + "_" + filename, 0);
				GZIPOutputStream gos = new GZIPOutputStream(output);
				BufferedOutputStream bos = new BufferedOutputStream(gos, 8192);
				bos.write(images.toString().getBytes());
				bos.flush();
				gos.flush();
				output.flush();
				bos.close();
				gos.close();
				output.close();
			}
			catch (FileNotFoundException fnf)
			{
				log("FileNotFound while writing images file?", fnf);
			}
			catch (Throwable t)
			{
				log("Problem while writing images file?", t);
			}
		}

		resultArray = SmugImageOperations.fromJSON(this, images);
		m_images.put(filename, new SoftReference<List<SmugImage>>(resultArray));
		m_lastUsed = resultArray;
		return resultArray;
	}

	/**
	 * Follows the same caching path, but the album id itself is the cache file name, with no
	 * prefix, and the images come from a search rather than an album listing.
	 */
	public List<SmugImage> search(Context context, SmugAlbum album, boolean refresh) throws UserException
	{
		JSONArray images = null;
		String filename = (String) album.get("id");

		List<SmugImage> resultArray = null;
		if (!refresh)
		{
			SoftReference<List<SmugImage>> sref = m_images.get(filename);
			if (sref != null)
			{
				resultArray = (List<SmugImage>) sref.get();
				if (resultArray != null)
				{
					m_lastUsed = resultArray;
					return resultArray;
				}
			}
			try
			{
				FileInputStream input = SDKHelper.openFileInput(m_context, filename);
				GZIPInputStream gzip = new GZIPInputStream(input);
				BufferedInputStream bis = new BufferedInputStream(gzip, 8192);
				byte[] data = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(baos, 8192);
				int count;
				while ((count = bis.read(data)) != -1)
				{
					bos.write(data, 0, count);
				}
				bos.flush();
				String temp = baos.toString();
				images = new JSONArray(temp);

				bis.close();
				input.close();
				gzip.close();
				bos.close();
				baos.close();
			}
			catch (FileNotFoundException e)
			{
			}
			catch (Throwable t)
			{
				SDKHelper.deleteFile(m_context, filename);
			}
		}

		if (images == null || refresh)
		{
			try
			{
				SmugBasicOperations.login(context, m_account, null);
				images = SmugImageOperations.search(context, this, m_account, album, 0);
			}
			catch (UserException e)
			{
				if (e.getResourceText() != R.string.error_invalidsession)
					throw e;
				SDKHelper.deleteSessionTime(context);
				SmugBasicOperations.login(context, m_account, null);
				images = SmugImageOperations.search(context, this, m_account, album, 0);
			}

			try
			{
				FileOutputStream output = SDKHelper.openFileOutput(m_context, filename, 0);
				GZIPOutputStream gos = new GZIPOutputStream(output);
				BufferedOutputStream bos = new BufferedOutputStream(gos, 8192);
				bos.write(images.toString().getBytes());
				bos.flush();
				gos.flush();
				output.flush();
				bos.close();
				gos.close();
				output.close();
			}
			catch (FileNotFoundException fnf)
			{
				log("FileNotFound while writing images file?", fnf);
			}
			catch (Throwable t)
			{
				log("Problem while writing images file?", t);
			}
		}

		resultArray = SmugImageOperations.fromJSON(this, images);
		m_images.put(filename, new SoftReference<List<SmugImage>>(resultArray));
		m_lastUsed = resultArray;
		return resultArray;
	}

	/**
	 * For "CONTACTS" returns a random contact icon. Otherwise it picks a random subdirectory of
	 * the album's photo directory and returns the absolute path of its first file whose name
	 * contains "-Ti" after the first character, or null. The Random seed is the array's identity
	 * hash code, so the pick usually differs between calls.
	 */
	public String getRandomThumbnailFilename(Context context, String albumID)
	{
		String result = null;

		if ("CONTACTS".equals(albumID))
		{
			result = getRandomContactIcon(context);
		}
		else
		{
			PreferenceManager.getDefaultSharedPreferences(context);
			String storageLocation = SDKHelper.getDataDirectoryProperty(context);

			File rootDir = new File(storageLocation + SDKHelper.getStorageLocation(context) + "." + albumID);
			if (rootDir.exists())
			{
				String[] contents = rootDir.list();
				if (contents != null && contents.length > 0)
				{
					Random random = new Random(contents.hashCode());

					int index = 0;
					if (contents.length > 1)
						index = random.nextInt(contents.length);

					File dir = new File(rootDir, contents[index]);
					String[] files = dir.list();
					if (files != null)
					{
						for (int j = 0; j < files.length; j++)
						{
							if (files[j].indexOf("-Ti") > 0)
							{
								result = "/" + contents[index] + "/" + files[j];
								break;
							}
						}
					}
				}
			}
			// The relative path "/dir/file" built above is resolved against rootDir into an
			// absolute path.
			if (result != null)
			{
				File rfile = new File(rootDir, result);
				result = rfile.getAbsolutePath();
			}
		}
		return result;
	}

	/**
	 * Returns the absolute path of one randomly chosen entry in the ".contacticons" directory that
	 * getBuddyIcon fills for contacts, or null when it is missing or empty.
	 */
	public String getRandomContactIcon(Context context)
	{
		String result = null;
		PreferenceManager.getDefaultSharedPreferences(context);
		String storageLocation = SDKHelper.getDataDirectoryProperty(context);

		File rootDir = new File(storageLocation + SDKHelper.getStorageLocation(context) + ".contacticons");
		if (rootDir.exists())
		{
			String[] contents = rootDir.list();
			if (contents != null && contents.length > 0)
			{
				Random random = new Random(contents.hashCode());

				int index = 0;
				if (contents.length > 1)
					index = random.nextInt(contents.length);

				File dir = new File(rootDir, contents[index]);

				result = dir.getAbsolutePath();
			}
		}
		return result;
	}

	/**
	 * Looks in the directory "." + albumID + "/." + imageID + "_" + imageKey for the first file
	 * whose name contains "-Ti" after the first character, and returns its absolute path or null.
	 */
	public String getImageFilename(Context context, int albumID, int imageID, String imageKey)
	{
		String result = null;
		PreferenceManager.getDefaultSharedPreferences(context);
		String storageLocation = SDKHelper.getDataDirectoryProperty(context);

		File rootDir = new File(storageLocation + SDKHelper.getStorageLocation(context) + "." + albumID + "/." + imageID + "_" + imageKey + "/");
		if (rootDir.exists())
		{
			String[] files = rootDir.list();
			if (files != null)
			{
				for (int j = 0; j < files.length; j++)
				{
					if (files[j].indexOf("-Ti") > 0)
					{
						result = files[j];
						break;
					}
				}
			}
		}

		if (result != null)
		{
			File rfile = new File(rootDir, result);
			result = rfile.getAbsolutePath();
		}

		return result;
	}

	/**
	 * Builds a file URI for the image's file of the given size, in the same directory layout
	 * getImage uses, without checking that the file exists.
	 */
	public String getImageFileURL(Context context, String albumID, SmugImage image, String size)
	{
		String name = image.getFileName(size);
		String result = null;

		PreferenceManager.getDefaultSharedPreferences(context);
		String storageLocation = SDKHelper.getDataDirectoryProperty(context);

		File intDir = new File(storageLocation + SDKHelper.getStorageLocation(context) + "." + albumID + "/." + image.get("id") + "/");
		File file = new File(intDir, name);
		result = Uri.fromFile(file).toString();

		return result;
	}

	/**
	 * Returns the bitmap for one image size. It checks the memory cache, downloads when the file
	 * is empty, decodes it with one delete-and-download retry, then optionally resizes and rounds
	 * it and caches the result. With a null task no download is attempted and null is returned for
	 * files not yet on disk. Cancellation is checked between steps and yields null.
	 */
	public Bitmap getImage(final Activity activity, ICancelTask task, final TextView statusText, String albumID, SmugImage image, String size, String key, boolean cornerTreatment, int resize) throws UserException
	{
		Bitmap result = null;
		String name = image.getFileName(size);

		PreferenceManager.getDefaultSharedPreferences(activity);
		String storageLocation = SDKHelper.getDataDirectoryProperty(activity);
		// The media check applies only when photos are stored in the default data directory; a
		// custom location is used without it.
		if (storageLocation.equals(SDKHelper.getDefaultDataDirectory(activity)))
		{
			String state = Environment.getExternalStorageState();

			if (!Environment.MEDIA_MOUNTED.equals(state))
			{
				throw new UserException(R.string.error_nosdcard);
			}
		}

		File intDir = new File(storageLocation + SDKHelper.getStorageLocation(activity) + "." + albumID + "/." + image.get("id") + "/");
		intDir.mkdirs();
		File file = new File(intDir, name);

		// The boolean is appended to the key, so plain and rounded versions are cached separately,
		// e.g. ".../x.jpgtrue" and ".../x.jpgfalse".
		result = m_bitmaps.get(file.getAbsolutePath() + cornerTreatment);
		if (result == null || result.isRecycled())
		{
			if (task != null && task.isCancelled())
			{
				result = null;
			}
			else
			{
				// Locking on the image object stops two threads from downloading or decoding the
				// same image at the same time.
				synchronized (image)
				{
					// File.length() is 0 for a file that does not exist as well as for an empty
					// one, so both cases lead to a download.
					if (file.length() == 0)
					{
						if (task == null)
							return null;
						if (task != null && task.isCancelled())
							return null;
						if (activity != null && statusText != null && activity instanceof GalleryActivity)
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									if (activity instanceof GalleryActivity)
									{
										statusText.setText("");
									}
									statusText.setVisibility(TextView.VISIBLE);
								}
							});
						if (task != null && task.isCancelled())
							return null;

						// Freeing space runs only for the gallery screen, and it may throw
						// error_freespace before anything is downloaded.
						if (activity instanceof GalleryActivity)
							ensureSpace(activity, albumID);
						if (task != null && task.isCancelled())
							return null;

						if (activity != null)
							SmugBasicOperations.login(activity, m_account, null);
						if (task != null && task.isCancelled())
							return null;
						downloadBitmap(activity, task, m_account, file, key);
					}

					if (task != null && task.isCancelled())
					{
						result = null;
					}
					else
					{
						// Thumbnail screens decode in quick mode, without the high-quality
						// options.
						Bitmap bitmap = readBitmap(file, activity instanceof ThumbnailActivity);
						if (bitmap == null)
						{
							// With no task, a file that fails to decode is left alone and null is
							// returned, matching the no-download rule above.
							if (task == null)
								return null;
							log("Error reading bitmap from file on 1st try, retrying: " + file.getAbsolutePath());
							if (task != null && task.isCancelled())
								return null;
							file.delete();
							if (task != null && task.isCancelled())
								return null;
							if (activity != null)
								SmugBasicOperations.login(activity, m_account, null);
							if (task != null && task.isCancelled())
								return null;
							downloadBitmap(activity, task, m_account, file, key);
							if (task != null && task.isCancelled())
								return null;
							bitmap = readBitmap(file, activity instanceof ThumbnailActivity);
							if (bitmap == null)
								log("Error reading bitmap from file on 2nd try: " + file.getAbsolutePath());
						}

						// -1 means no resize; otherwise the bitmap is center-cropped to a square
						// of at most resize pixels by resizeBitmap.
						if (resize != -1)
							bitmap = resizeBitmap(bitmap, resize);

						if (cornerTreatment && activity != null)
							bitmap = getRoundedCornerBitmap(activity, bitmap);

						// Null bitmaps are not cached, so the next call tries again.
						if (bitmap != null)
							m_bitmaps.put(file.getAbsolutePath() + cornerTreatment, bitmap);

						result = bitmap;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Downloads url into file. When the URL contains "s320/" and the
	 * "supportsHighDensityThumbnails" preference is off, the saved image is decoded, cropped to a
	 * centered 300-pixel square and written back as JPEG at quality 82. A failure in that rewrite
	 * is only logged, leaving the original download in place; a download UserException reaches the
	 * caller.
	 */
	public static void downloadBitmap(Context context, ICancelTask task, Account account, File file, String url) throws UserException
	{
		try
		{
			log("Going online to get file: " + file.getAbsolutePath() + " from " + url);
			HttpHelpers.getImage(task, account, file, url);
			if (task != null && task.isCancelled())
				return;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (url.contains("s320/") && !prefs.getBoolean("supportsHighDensityThumbnails", false))
			{
				try
				{
					FileInputStream fis = new FileInputStream(file.getAbsolutePath());
					BufferedInputStream bis = new BufferedInputStream(fis, 8192);
					BitmapFactory.Options options = new BitmapFactory.Options();
					SDKHelper.setHighQuality(options);
					Bitmap bitmap = BitmapFactory.decodeStream(bis, null, options);
					bis.close();
					fis.close();
					bitmap = resizeBitmap(bitmap, 300);
					if (bitmap != null)
					{
						FileOutputStream fos = null;
						FileOutputStream mediaFos = null;
						try
						{
							fos = new FileOutputStream(file.getAbsolutePath());
							mediaFos = new FileOutputStream(file.getAbsoluteFile());
							BufferedOutputStream bos = new BufferedOutputStream(fos, 2 * 1024);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 82, bos);
							bos.flush();
							bos.close();
							mediaFos.close();
						}
						catch (Exception e)
						{
							closeQuietly(fos);
							closeQuietly(mediaFos);
							SmugMug.log("", e);
						}
						bitmap.recycle();
					}
				}
				catch (Throwable t)
				{
					SmugMug.log("", t);
				}
			}
		}
		catch (UserException e)
		{
			throw e;
		}
	}

	private static void closeQuietly(Closeable c)
	{
		try
		{
			if (c != null)
				c.close();
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Decodes a file, returning null on any failure. Quick mode skips the high-quality options.
	 * After an OutOfMemoryError it runs the garbage collector and tries once more, with
	 * high-quality options whatever quick was.
	 */
	private static Bitmap readBitmap(File file, boolean quick)
	{
		Bitmap result = null;
		try
		{
			FileInputStream fis = new FileInputStream(file.getAbsolutePath());
			BufferedInputStream bis = new BufferedInputStream(fis, 8192);
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (!quick)
				SDKHelper.setHighQuality(options);
			result = BitmapFactory.decodeStream(bis, null, options);
			bis.close();
			fis.close();
		}
		catch (OutOfMemoryError e)
		{
			try
			{
				System.gc();
				FileInputStream fis = new FileInputStream(file.getAbsolutePath());
				BufferedInputStream bis = new BufferedInputStream(fis, 8192);
				BitmapFactory.Options options = new BitmapFactory.Options();
				SDKHelper.setHighQuality(options);
				result = BitmapFactory.decodeStream(bis, null, options);
				bis.close();
				fis.close();
			}
			catch (Throwable t)
			{
				SmugMug.log("Error reading bitmap: " + file.getAbsolutePath(), t);
			}
		}
		catch (Throwable t)
		{
			SmugMug.log("Error reading bitmap: " + file.getAbsolutePath(), t);
		}
		return result;
	}

	/**
	 * Loads a user or contact icon into ".buddyicons" or ".contacticons". The size tokens are
	 * rewritten so the larger s320 version is fetched; "s64-c" is replaced before "s64", so
	 * ".../s64-c/p.jpg" becomes ".../s320/p.jpg" and not ".../s320-c/p.jpg". Unlike getImage, this
	 * downloads even with a null task and always checks for removable media.
	 */
	public Bitmap getBuddyIcon(Activity activity, ICancelTask task, String buddyurl, boolean contact) throws UserException
	{
		Bitmap result = null;
		String newurl = buddyurl.replace("s64-c", "s320").replace("s72-c", "s320").replace("s64", "s320").replace("s72", "s320");
		int end = newurl.lastIndexOf('/');
		// name keeps the leading slash, e.g. "/p.jpg", and is joined to intDir as a child path.
		String name = newurl.substring(end);

		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			throw new UserException(R.string.error_nosdcard);
		}
		String suffix = ".buddyicons/";
		if (contact)
			suffix = ".contacticons/";

		PreferenceManager.getDefaultSharedPreferences(activity);
		String storageLocation = SDKHelper.getDataDirectoryProperty(activity);

		File intDir = new File(storageLocation + SDKHelper.getStorageLocation(activity) + suffix);
		intDir.mkdirs();
		File file = new File(intDir, name);
		result = m_bitmaps.get(file.getAbsolutePath());
		if (result == null || result.isRecycled())
		{
			if (task != null && task.isCancelled())
			{
				result = null;
			}
			else
			{
				if (file.length() == 0)
				{
					SmugBasicOperations.login(activity, m_account, null);
					downloadBitmap(activity, task, m_account, file, newurl);
				}

				if (task != null && task.isCancelled())
				{
					result = null;
				}
				else
				{

					Bitmap bitmap = readBitmap(file, true);
					if (bitmap == null)
					{
						log("Error reading bitmap from file on 1st try, retrying: " + file.getAbsolutePath());
						SmugBasicOperations.login(activity, m_account, null);
						if (task != null && task.isCancelled())
							return null;
						downloadBitmap(activity, task, m_account, file, newurl);
						if (task != null && task.isCancelled())
							return null;
						bitmap = readBitmap(file, true);
						if (bitmap == null)
							log("Error reading bitmap from file on 2nd try: " + file.getAbsolutePath());
					}
					m_bitmaps.put(file.getAbsolutePath(), bitmap);
					result = bitmap;
				}
			}
		}
		return result;
	}

	/**
	 * Fetches the image's comments with the usual single retry on an invalid session, and returns
	 * them in the reverse of the server's order.
	 */
	public List<SmugComment> getComments(SmugMug smugmug, Activity activity, SmugAlbum album, SmugImage image) throws UserException
	{
		JSONArray array;
		try
		{
			SmugBasicOperations.login(activity.getBaseContext(), m_account, null);
			array = SmugCommentOperations.getComments(smugmug, m_account, album, image);
		}
		catch (UserException e)
		{
			if (e.getResourceText() != R.string.error_invalidsession)
				throw e;
			SDKHelper.deleteSessionTime(activity);
			SmugBasicOperations.login(activity.getBaseContext(), m_account, null);
			array = SmugCommentOperations.getComments(smugmug, m_account, album, image);
		}
		List<SmugComment> result = SmugCommentOperations.fromJSON(array);
		Collections.reverse(result);
		return result;
	}

	/**
	 * Fetches statistics for an album or an image for one month and year, passing the current
	 * session, with the same single session retry.
	 */
	public SmugStatistics getStats(Activity activity, boolean album, String id, int month, int year) throws UserException
	{
		JSONObject object;
		try
		{
			SmugBasicOperations.login(activity.getBaseContext(), m_account, null);
			object = SmugStatOperations.getStats(m_account.getSession(), album, id, month, year);
		}
		catch (UserException e)
		{
			if (e.getResourceText() != R.string.error_invalidsession)
				throw e;
			SDKHelper.deleteSessionTime(activity);
			SmugBasicOperations.login(activity.getBaseContext(), m_account, null);
			object = SmugStatOperations.getStats(m_account.getSession(), album, id, month, year);
		}
		SmugStatistics result = SmugStatOperations.fromJSON(object);
		return result;
	}

	/**
	 * Fetches EXIF data for one image, with the same single session retry.
	 */
	public SmugEXIF getEXIF(SmugMug smugmug, Activity activity, SmugAlbum album, SmugImage image) throws UserException
	{
		JSONObject object;
		try
		{
			SmugBasicOperations.login(activity.getBaseContext(), m_account, null);
			object = SmugEXIFOperations.getEXIF(smugmug, m_account, album, image);
		}
		catch (UserException e)
		{
			if (e.getResourceText() != R.string.error_invalidsession)
				throw e;
			SDKHelper.deleteSessionTime(activity);
			SmugBasicOperations.login(activity.getBaseContext(), m_account, null);
			object = SmugEXIFOperations.getEXIF(smugmug, m_account, album, image);
		}
		SmugEXIF result = SmugEXIFOperations.fromJSON(object);
		return result;
	}

	/**
	 * Makes room when free space drops to the reserve or below. The deficit is reserve minus free
	 * space, and photos of the least recently used albums are deleted until that many bytes are
	 * freed; the current album is skipped. Throws error_freespace when under 1024 bytes were freed
	 * and the free space first measured was under 1048576 bytes (1 MB).
	 */
	public void ensureSpace(Context context, String albumID) throws UserException
	{
		long space = Long.MAX_VALUE;
		int byteCount = 0;
		PreferenceManager.getDefaultSharedPreferences(context);
		String storageLocation = SDKHelper.getDataDirectoryProperty(context);

		File dir = new File(storageLocation + SDKHelper.getStorageLocation(context));
		try
		{
			dir.mkdirs();
			if (!dir.exists())
				return;
			StatFs fs = new StatFs(dir.getPath());
			// The block size is cast to long before multiplying so large volumes do not overflow
			// int.
			space = ((long) fs.getBlockSize()) * fs.getAvailableBlocks();

			if (space > Constants.RESERVE_FREE_SPACE)
				// we are ok
				return;

			// Free space is at most the reserve here, so this is reserve minus free space; e.g. 2
			// MB free against a 10 MB reserve gives an 8 MB deficit.
			long spaceNeeded = Math.abs(space - Constants.RESERVE_FREE_SPACE);
			Log.i("picfolio", "Quinn - EnsureSpace space, not enough left.  Deficit: " + spaceNeeded);
			// Locking on this instance lets one thread do the deletion while others wait, then
			// find enough space on their re-check.
			synchronized (this)
			{
				// Check again, another thread may have done the work
				fs = new StatFs(dir.getPath());
				space = ((long) fs.getBlockSize()) * fs.getAvailableBlocks();
				if (space > Constants.RESERVE_FREE_SPACE)
					// we are ok
					return;

				SmugAlbum[] albums = getAlbums(context, 0, false);
				HashMap<Long, String> albumDateMap = new HashMap<Long, String>();

				if (albums != null)
				{
					int queue = 0;
					for (SmugAlbum album : albums)
					{
						queue++;
						String id = (String) album.get("id");
						File f = SDKHelper.getFileStreamPath(m_context, FILE_IMAGES + "_" + id);
						// lastModified is 0 for an images file that does not exist, so albums
						// never opened sort first and lose their photos first. The list position
						// is used only when no path is returned.
						if (f != null)
							albumDateMap.put(Long.valueOf(f.lastModified()), id);
						else
							albumDateMap.put(Long.valueOf(queue), id);
					}
					List<Long> dates = new ArrayList<Long>(albumDateMap.keySet());
					Collections.sort(dates);

					// delete cached photos of the least recently used albums first, skipping the current one
					String keyToDelete = getNextKey(albumDateMap, dates, albumID);
					while (keyToDelete != null && byteCount < spaceNeeded)
					{
						File photoDir = new File(dir, "." + keyToDelete + "/");

						File[] photoKeys = photoDir.listFiles();
						if (photoKeys != null)
						{
							for (File file : photoKeys)
							{
								// The byte count is checked only between image directories, so the
								// last directory is removed completely and the freed total can
								// overshoot the deficit.
								if (byteCount > spaceNeeded)
									break;

								File[] photos = file.listFiles();
								if (photos != null && photos.length != 0)
								{
									for (File photo : photos)
									{
										byteCount += photo.length();
										photo.delete();
									}
								}
							}
						}
						keyToDelete = getNextKey(albumDateMap, dates, albumID);
					}
					Log.i("picfolio", "Quinn - EnsureSpace spaceSaved: " + byteCount + " deficit: " + spaceNeeded);
				}
			}
		}
		catch (Throwable t)
		{
			log("Quinn -", t);
		}

		// space still holds the value measured before deletion; it is not read again after files
		// are removed.
		if (byteCount < 1024 && space < 1048576)
			throw new UserException(R.string.error_freespace);
	}

	/**
	 * Removes and returns the album id of the oldest remaining date, consuming one more date when
	 * that album is albumID. For example, with dates [10, 20, 30] and 10 mapping to the current
	 * album, the album at 20 is returned and [30] remains. Returns null when dates run out.
	 */
	public String getNextKey(HashMap<Long, String> albumDateMap, List<Long> dates, String albumID)
	{
		String result = null;
		if (dates.size() > 0)
		{
			Long nextToRemove = dates.remove(0);
			result = albumDateMap.get(nextToRemove);
			if (result.equals(albumID))
			{
				if (dates.size() > 0)
				{
					nextToRemove = dates.remove(0);
					result = albumDateMap.get(nextToRemove);
				}
				else
					result = null;
			}
			else
			{
				result = albumDateMap.get(nextToRemove);
			}
		}
		return result;
	}

	/**
	 * The colour only marks the mask shape and is replaced by the bitmap's pixels. The 50-pixel
	 * rectangles are shared to avoid allocation for that common size. The corner radius is 14% of
	 * the width, e.g. 14 px for a 100 px bitmap.
	 */
	static final int	color		= 0xff424242;
	static final Rect	rect50		= new Rect(0, 0, 50, 50);
	static final RectF	rectF50		= new RectF(rect50);
	static final float	roundPxPct	= 0.14f;

	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap)
	{
		return getRoundedCornerBitmap(context, bitmap, false);
	}

	/**
	 * Unless force is set, the bitmap is returned unchanged when "roundedCorners" is off or
	 * "albumThumbnails" is on. Otherwise the bitmap is cropped to a centered square and drawn
	 * through a rounded mask. For example, 120x80 is cropped from x = 20 to 80x80 with a radius of
	 * 11.2 px. A null bitmap returns null.
	 */
	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap, boolean force)
	{
		Bitmap result = null;
		if (bitmap == null)
			return bitmap;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (!force && (!preferences.getBoolean("roundedCorners", true) || preferences.getBoolean("albumThumbnails", false)))
			result = bitmap;
		else
		{
			if (bitmap.getWidth() != bitmap.getHeight())
			{
				if (bitmap.getWidth() >= bitmap.getHeight())
				{
					bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - bitmap.getHeight()) / 2, 0, bitmap.getHeight(), bitmap.getHeight());
				}
				else
				{
					bitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - bitmap.getWidth()) / 2, bitmap.getWidth(), bitmap.getWidth());
				}
			}
			result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			Rect rect;
			RectF rectF;
			if (bitmap.getWidth() == 50)
			{
				rect = rect50;
				rectF = rectF50;
			}
			else
			{
				rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				rectF = new RectF(rect);
			}

			float roundPx = bitmap.getWidth() * SmugMug.roundPxPct;

			final Paint paint = new Paint();
			paint.setAntiAlias(true);

			// Clears the new bitmap to fully transparent, so the corners outside the rounded
			// rectangle stay transparent.
			canvas.drawARGB(0, 0, 0, 0);

			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			// SRC_IN keeps the source pixels only where the rounded rectangle was painted, which
			// cuts the corners.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
		}
		return result;
	}

	/**
	 * Returns the input when both sides fit within target. Otherwise it crops a centered square of
	 * the shorter side and scales it to target. For example, 640x480 with target 300 crops x
	 * 80..560 and scales by 0.625 to 300x300. A 200x400 bitmap is instead scaled up to 300x300,
	 * because its height exceeds target.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int target)
	{
		Bitmap result = null;

		if (bitmap == null)
		{
			result = null;
		}
		else if (bitmap.getWidth() <= target && bitmap.getHeight() <= target)
		{
			result = bitmap;
		}
		else
		{
			Matrix matrix = new Matrix();
			if (bitmap.getWidth() >= bitmap.getHeight())
			{
				matrix.postScale((float) target / bitmap.getHeight(), (float) target / bitmap.getHeight());
				result = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - bitmap.getHeight()) / 2, 0, bitmap.getHeight(), bitmap.getHeight(), matrix, true);
			}
			else
			{
				matrix.postScale((float) target / bitmap.getWidth(), (float) target / bitmap.getWidth());
				result = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - bitmap.getWidth()) / 2, bitmap.getWidth(), bitmap.getWidth(), matrix, true);
			}
		}
		return result;
	}

	/**
	 * Compares one string property case-insensitively. A null value sorts before any string. When
	 * both are null or the strings are equal, the order falls back to "sequence". Reversal flips the sign of the whole result,
	 * including the sequence tie-break.
	 */
	private class StringComparator implements Comparator<SmugImage>
	{
		private String	m_property;
		private boolean	m_reversed;

		public StringComparator(String property, boolean reversed)
		{
			m_property = property;
			m_reversed = reversed;
		}

		@Override
		public int compare(SmugImage lhs, SmugImage rhs)
		{
			int result;

			String s1 = (String) lhs.get(m_property);
			String s2 = (String) rhs.get(m_property);

			// Sequence values are read as Integers and compared whenever the property values tie.
			Integer i1 = (Integer) lhs.get("sequence");
			Integer i2 = (Integer) rhs.get("sequence");

			if (s1 == null || s2 == null)
			{
				// A null counts as 0 and a present value as 1, so a null against "x" gives -1 and
				// the null sorts first. Two nulls give 0 and fall through to the sequence
				// comparison.
				result = (s1 == null ? 0 : 1) - (s2 == null ? 0 : 1);
				if (result == 0)
					result = i1.compareTo(i2);
			}
			else
			{
				result = s1.compareToIgnoreCase(s2);
				if (result == 0)
					result = i1.compareTo(i2);
			}

			// The result is reduced to -1, 0 or 1 before flipping the sign, so the size of the
			// comparison never matters.
			if (m_reversed)
			{
				if (result < 0)
					result = 1;
				else if (result > 0)
					result = -1;
				else
					result = 0;
			}
			return result;
		}
	}

	/**
	 * A recycled bitmap counts as a miss, because it can no longer be drawn.
	 */
	public Bitmap checkCache(String key)
	{
		Bitmap result = m_bitmaps.get(key);
		if (result == null || result.isRecycled())
			result = null;
		return result;
	}

	public void putCache(String key, Bitmap bitmap)
	{
		if (bitmap != null)
			m_bitmaps.put(key, bitmap);
	}

	/**
	 * Reading this access-ordered map also marks the entry as recently used, so it is evicted
	 * later.
	 */
	public Bitmap checkAlbumCache(String key)
	{
		Bitmap result = m_albumBitmaps.get(key);
		if (result == null || result.isRecycled())
			result = null;
		return result;
	}

	public void putAlbumCache(String key, Bitmap bitmap)
	{
		if (bitmap != null)
			m_albumBitmaps.put(key, bitmap);
	}

	/**
	 * Returns the live cache that getImage and getBuddyIcon also fill, so changes through it
	 * affect them.
	 */
	public ImageCache getImageCache()
	{
		return m_bitmaps;
	}
}
