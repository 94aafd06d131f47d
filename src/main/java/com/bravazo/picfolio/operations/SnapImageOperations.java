/*
 * Wraps calls to the Google Photos Picker and Library REST endpoints and turns their JSON into
 * SnapImage objects. Picker sessions are created, polled, listed and deleted through HttpHelpers.
 * Album contents come from getImages, which follows nextPageToken recursively and appends every
 * page into one JSONArray; fromJSON then converts that array into SnapImage entries whose baseUrl
 * carries a size suffix suited to the screen. The public URL getters log in first, and on an
 * invalid-session error they clear the stored session time, log in again and retry once. State
 * shared across calls lives in default SharedPreferences and in the SDKHelper session store, such
 * as year bounds and the first-year-load and recents flags.
 */
package com.bravazo.picfolio.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.PickerSession;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.http.HttpHelpers;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.StringUtils;
import com.bravazo.sharedlibrary.SystemUtils;


import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the only class-level state is the shared date formatter; login and
 * checkCaptcha are called unqualified and come from the superclass, and the suppression covers the
 * deprecated PreferenceManager and default-display metrics calls.
 */
@SuppressWarnings("deprecation")
public class SnapImageOperations extends SnapBasicOperations
{
	/**
	 * Used only in fromJSON for date_taken; its time zone is set just before each format call
	 * depending on the filename, so the setTimeZone and format calls must stay together.
	 */
	static SimpleDateFormat	sDateFormatter	= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	/**
	 * POSTs an empty JSON body to create a picker session and parses the reply. A UserException
	 * from the HTTP layer is rethrown, while any other failure such as a network or JSON error is
	 * logged and yields null, so callers must handle null.
	 */
	public static PickerSession getPickerSession(Context context, final Bravazo bravazo) throws UserException
	{
		try
		{
			String request = "https://photospicker.googleapis.com/v1/sessions";
			JSONObject input = new JSONObject();
			String data = HttpHelpers.getHTTPPostData(bravazo.getAccount(), request, input);
			JSONObject jdata = new JSONObject(data);
			return PickerSession.create(jdata);
		}
		catch (Throwable e)
		{
			if (e instanceof UserException)
				throw ((UserException) e);
			Bravazo.log("", e);
		}
		return null;
	}

	/**
	 * GETs the current state of session id and follows the same error contract as
	 * getPickerSession: a UserException propagates and anything else returns null.
	 */
	public static PickerSession checkPickerSession(Context context, final Bravazo bravazo, String id) throws UserException
	{
		try
		{
			String request = "https://photospicker.googleapis.com/v1/sessions/" + id;
			String data = HttpHelpers.getHTTPGetData(bravazo, request);
			JSONObject jdata = new JSONObject(data);
			return PickerSession.create(jdata);
		}
		catch (Throwable e)
		{
			if (e instanceof UserException)
				throw ((UserException) e);
			Bravazo.log("", e);
		}
		return null;
	}

	/**
	 * The stored "lastSession" preference is removed only after the DELETE call returns without
	 * throwing, because the removal follows it inside the same try; a failed delete leaves the
	 * preference in place.
	 */
	public static void deletePickerSession(Context context, final Bravazo bravazo, String id) throws UserException
	{
		try
		{
			String request = "https://photospicker.googleapis.com/v1/sessions/" + id;
			HttpHelpers.deleteHTTP(bravazo.getAccount(), request);
			final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
			edit.remove("lastSession");
			edit.apply();
			Bravazo.log("Sam - deleted picker session: " + id);
		}
		catch (Throwable e)
		{
			if (e instanceof UserException)
				throw ((UserException) e);
			Bravazo.log("Sam -", e);
		}
	}

	/**
	 * Starts a paged listing of the items picked in session id, with an empty accumulator, zero
	 * empty pages and no page token.
	 */
	public static JSONArray listPickerSession(Context context, final Bravazo bravazo, String id) throws UserException
	{
		return listPickerSession(context, bravazo, id, new JSONArray(), 0, null);
	}

	/**
	 * Each call fetches one page of up to 100 items, appends them to the shared array and recurses
	 * with nextPageToken, so recursion depth equals the page count. A page without mediaItems
	 * counts as empty: it sleeps 200 ms and increments emptyPages, while any page with items
	 * resets the counter. The check runs before the increment, so the 52nd consecutive empty page
	 * sees 51 and stops the listing even if a token is present.
	 */
	public static JSONArray listPickerSession(Context context, final Bravazo bravazo, String id, JSONArray array, int emptyPages, String token) throws UserException
	{
		try
		{
			String request = "https://photospicker.googleapis.com/v1/mediaItems?pageSize=100&sessionId=" + id;
			if (token != null)
				request += "&pageToken=" + token;
			String data = HttpHelpers.getHTTPGetData(bravazo, request);
			JSONObject jdata = new JSONObject(data);
			boolean exiting = false;
			if (jdata.has("mediaItems"))
			{
				emptyPages = 0;
				JSONArray jitems = jdata.getJSONArray("mediaItems");
				for (int i = 0; i < jitems.length(); ++i)
					array.put(jitems.get(i));
			}
			else
			{

				if (emptyPages > 50)
				{
					Bravazo.log("Exiting load due to 50 empty pages", new IOException("Image Empty Pages"));
					exiting = true;
				}
				try
				{
					// An interrupt during the 200 ms pause is swallowed and the listing carries
					// on.
					Thread.sleep(200);
				}
				catch (Throwable e)
				{
				}
				++emptyPages;
			}
			if (!exiting && jdata.has("nextPageToken"))
			{
				String nextPageToken = jdata.getString("nextPageToken");
				return listPickerSession(context, bravazo, id, array, emptyPages, nextPageToken);
			}
		}
		catch (JSONException e)
		{
			// A malformed response keeps the items already gathered; it becomes a user-visible
			// JSON error only when nothing was collected.
			Bravazo.log("", e);
			if (array.length() <= 0)
				throw new UserException(R.string.error_json, e);
		}
		return array;
	}

	/**
	 * Logs in and builds the share link. If the error is an invalid session, it deletes the stored
	 * session time, logs in again and retries exactly once; a second failure, or any other
	 * UserException, propagates.
	 */
	public static String getSendUrl(Context context, final Bravazo bravazo, SnapAlbum album, SnapImage image) throws UserException
	{
		try
		{
			login(context, bravazo.getAccount(), null);
			return getSendUrl(context, bravazo, album, image, true);
		}
		catch (UserException e)
		{
			if (e.getResourceText() == R.string.error_invalidsession)
			{
				SDKHelper.deleteSessionTime(context);
				login(context, bravazo.getAccount(), null);
				return getSendUrl(context, bravazo, album, image, true);
			}
			throw e;
		}
	}

	/**
	 * Rewrites the album URL into its API form and scrapes the href of the first text/html
	 * alternate link from the reply. For example, album URL ".../entry/u/a1" with image id 7
	 * becomes ".../entry/api/u/a1/photoid/7". It returns "" when the link tag is absent or sits at
	 * position 0. The reauth flag is not read.
	 */
	private static String getSendUrl(Context context, final Bravazo bravazo, SnapAlbum album, SnapImage image, boolean reauth) throws UserException
	{
		String url = (String) album.get("URL");
		url = url.replace("/entry/", "/entry/api/");
		url += "/photoid/" + image.get("id");
		String ret = HttpHelpers.getHTTPGetData(bravazo, url);
		checkCaptcha(ret);
		final String key = "<link rel='alternate' type='text/html' href='";
		int index = ret.indexOf(key);
		if (index > 0)
		{
			int endIndex = ret.indexOf('\'', index + key.length() + 1);
			return shorten(ret.substring(index + key.length(), endIndex));
		}
		return "";
	}

	/**
	 * Uses the same login-and-retry-once pattern as getSendUrl, even though the worker below only
	 * edits strings and makes no request.
	 */
	public static String getFullURL(Context context, final Bravazo bravazo, SnapAlbum album, SnapImage image) throws UserException
	{
		try
		{
			login(context, bravazo.getAccount(), null);
			return getFullURL(context, bravazo, album, image, true);
		}
		catch (UserException e)
		{
			if (e.getResourceText() == R.string.error_invalidsession)
			{
				SDKHelper.deleteSessionTime(context);
				login(context, bravazo.getAccount(), null);
				return getFullURL(context, bravazo, album, image, true);
			}
			throw e;
		}
	}

	private static String getFullURL(Context context, final Bravazo bravazo, SnapAlbum album, SnapImage image, boolean reauth) throws UserException
	{
		String baseUrl = (String) image.get("baseUrl");
		int index = baseUrl.indexOf("=w");
		if (index > 0)
			baseUrl = baseUrl.substring(0, index);
		baseUrl += "=d";
		return baseUrl;
	}

	/**
	 * Prefers getImmediateVideoPlaybackUrl when it returns non-null. Otherwise it logs in, fetches
	 * a fresh URL, stores it in the image as video_url and resets the video expiration. The
	 * invalid-session retry path returns the fresh URL without storing it or resetting the
	 * expiration.
	 */
	public static String getVideoUrl(Context context, final Bravazo bravazo, SnapAlbum album, SnapImage image) throws UserException
	{
		try
		{
			String ret = getImmediateVideoPlaybackUrl(context, bravazo, album, image);
			if (ret != null)
			{
				Bravazo.log("Sam - video2: using immediate...");
				return ret;
			}
			login(context, bravazo.getAccount(), null);
			ret = getVideoUrl(context, bravazo, album, image, true);
			image.put("video_url", ret);
			image.resetVideoExpiration();
			return ret;
		}
		catch (UserException e)
		{
			if (e.getResourceText() == R.string.error_invalidsession)
			{
				SDKHelper.deleteSessionTime(context);
				login(context, bravazo.getAccount(), null);
				return getVideoUrl(context, bravazo, album, image, true);
			}
			throw e;
		}
	}

	/**
	 * Fetches the media item by id from the Library API to get a current baseUrl and appends
	 * "=dv". Any failure other than UserException falls back to the image's cached baseUrl, cut at
	 * "=w" and given "=dv", so a stored URL is returned instead of an error.
	 */
	private static String getVideoUrl(Context context, final Bravazo bravazo, SnapAlbum album, SnapImage image, boolean reauth) throws UserException
	{
		try
		{
			Bravazo.log("Sam - video2: Get new video url");
			String request = "https://photoslibrary.googleapis.com/v1/mediaItems/" + image.get("id");
			String data = HttpHelpers.getHTTPGetData(bravazo, request);
			JSONObject jdata = new JSONObject(data);
			String baseUrl = jdata.getString("baseUrl") + "=dv";
			return baseUrl;
		}
		catch (Throwable e)
		{
			if (e instanceof UserException)
				throw ((UserException) e);
			Bravazo.log("", e);
			String baseUrl = (String) image.get("baseUrl");
			int index = baseUrl.indexOf("=w");
			if (index > 0)
				baseUrl = baseUrl.substring(0, index);
			baseUrl += "=dv";
			return baseUrl;
		}
	}

	/**
	 * Sends a HEAD request authorized with the account session as a Bearer token and returns true
	 * only for status 200. A 403 sets failed, and the finally block then throws an unauthorized
	 * UserException in place of the normal return. Other non-200 codes return false, and
	 * exceptions are printed and also yield false.
	 */
	public static boolean exists(Account account, String url) throws UserException
	{
		boolean exists = false;
		HttpURLConnection con = null;
		boolean failed = false;
		try
		{
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestProperty("Authorization", "Bearer " + account.getSession());
			con.setRequestMethod("HEAD");
			int rc = con.getResponseCode();
			if (rc == 200)
			{
				exists = true;
			}
			con.disconnect();
			if (!exists)
			{
				rc = con.getResponseCode();
				if (rc == 403)
					failed = true;
				Bravazo.log("Url did not exist rc=" + con.getResponseCode());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (failed)
				throw new UserException(R.string.error_unauthorized);
		}
		finally
		{
			// Disconnects on every path, including when the connection opened but a later call
			// threw.
			if (con != null)
				con.disconnect();
			if (failed)
				throw new UserException(R.string.error_unauthorized);
		}
		return exists;
	}

	/**
	 * Entry point for a full album load: no token, an empty accumulator, zero empty pages and the
	 * normal page size.
	 */
	public static JSONArray getImages(Context context, final Bravazo bravazo, Account account, SnapAlbum album) throws UserException
	{
		return getImages(context, bravazo, account, album, null, new JSONArray(), 0, false);
	}

	/**
	 * Loads one page of an album's media and recurses on nextPageToken while the shared array
	 * stays under a size cap, then returns that array. The album id picks the source: "RECENT"
	 * lists the whole library, ids starting with "YEAR" search with a date filter, and any other
	 * id searches by albumId. The current year is the exception among year albums: it lists the
	 * library and filters the result afterwards. timeline asks for one item per page and caps the
	 * result at one.
	 */
	public static JSONArray getImages(Context context, final Bravazo bravazo, Account account, SnapAlbum album, String token, JSONArray array, int emptyPages, boolean timeline)
			throws UserException
	{
		int year = 0;
		try
		{
			// Device albums skip all paging. Any failure other than an interrupt is logged, and
			// every failure is reported as a JSON error.
			if (PhotoUtils.isLocal(album.m_data))
			{
				try
				{
					return PhotoUtils.getChildren(context, album.m_data);
				}
				catch (Throwable e)
				{
					if (!SystemUtils.exceptionContains(e, "interrupted"))
						Bravazo.log("Sam -", e);
					throw new UserException(R.string.error_json, e);
				}
			}
			// Imported albums are not loaded here; the log carries a new Throwable so the call
			// stack is recorded, and an empty array is returned.
			if (album.isImported())
			{
				Bravazo.log("Sam - getting images that are imported!", new Throwable());
				return new JSONArray();
			}
			if (Constants.DEBUG)
				Bravazo.log("G: " + album.get("title") + " " + album.get("mediaItemsCount") + " " + emptyPages);
			// Field mask limiting each item to the properties fromJSON reads, plus nextPageToken;
			// it is URI-encoded because it goes into the query string.
			String fields = "mediaItems(id,description,mimeType,baseUrl,filename,mediaMetadata/width,mediaMetadata/height,mediaMetadata/creationTime,mediaMetadata/photo/cameraMake,mediaMetadata/photo/cameraModel,mediaMetadata/photo/focalLength,mediaMetadata/photo/apertureFNumber,mediaMetadata/photo/isoEquivalent),nextPageToken";
			fields = Uri.encode(fields);
			String aid = (String) album.get("id");
			if ("root".equals(aid))
				return new JSONArray();
			boolean recents = "RECENT".equals(aid);
			boolean search = aid != null && aid.startsWith("SEARCH");
			boolean isYear = aid != null && aid.startsWith("YEAR");
			// year stays 0 except for year albums, and year > 0 later selects the date filter, the
			// year size cap and the newest_year update.
			if (isYear)
			{
				year = album.getYear();
			}
			String request = "https://photoslibrary.googleapis.com/v1/mediaItems:search";
			String data = null;
			boolean complete = false;
			// set when the current year is loaded from the recent items listing
			boolean currentYear = false;
			// Recents use a plain GET listing instead of a search; timeline mode shrinks the page
			// to a single item.
			if (recents)
			{
				request = "https://photoslibrary.googleapis.com/v1/mediaItems?pageSize=100";
				if (timeline)
					request = "https://photoslibrary.googleapis.com/v1/mediaItems?pageSize=1";
				if (token != null)
					request += "&pageToken=" + token;
				request += "&fields=" + fields;
				data = HttpHelpers.getHTTPGetData(bravazo, request);
				complete = true;
			}
			if (!complete)
			{
				JSONObject jinput = new JSONObject();
				if (year > 0)
				{
					Calendar c = Calendar.getInstance(Locale.US);
					int curr = c.get(Calendar.YEAR);
					// The current year is served from the library listing; currentYear marks that
					// the items must later be checked against this year and filtered. The Calendar
					// uses the device's default time zone.
					if (year == curr)
					{
						request = "https://photoslibrary.googleapis.com/v1/mediaItems?pageSize=100";
						if (token != null)
							request += "&pageToken=" + token;
						else
							Bravazo.log("Sam - loading recents instead of current year");
						request += "&fields=" + fields;
						data = HttpHelpers.getHTTPGetData(bravazo, request);
						complete = true;
						currentYear = true;
					}
				}
				if (!complete)
				{
					// Plain albums search by albumId. Year albums send a dateFilter with a single
					// year entry; for example, year 2019 gives
					// {"filters":{"dateFilter":{"dates":[{"year":2019}]}},"pageSize":100}.
					if (year <= 0)
					{
						jinput.put("albumId", aid);
						jinput.put("pageSize", 100);
					}
					else
					{
						JSONObject filters = new JSONObject();
						{
							JSONObject dateFilter = new JSONObject();
							{
								JSONObject date = new JSONObject();
								date.put("year", year);
								JSONArray dates = new JSONArray();
								dates.put(date);
								dateFilter.put("dates", dates);
							}
							filters.put("dateFilter", dateFilter);
						}
						jinput.put("filters", filters);
						if (timeline)
							jinput.put("pageSize", 1);
						else
							jinput.put("pageSize", 100);
					}
					if (token != null)
						jinput.put("pageToken", token);
					// The field mask goes in the query string while filters and paging go in the
					// POST body, which is sent with the account argument.
					request += "?fields=" + fields;
					data = HttpHelpers.getHTTPPostData(account, request, jinput);
				}
			}
			JSONObject jdata = new JSONObject(data);
			if (jdata.has("mediaItems"))
			{
				emptyPages = 0;
				JSONArray jitems = jdata.getJSONArray("mediaItems");
				for (int i = 0; i < jitems.length(); ++i)
					array.put(jitems.get(i));
			}
			else
			{
				// The log alone stops nothing here; paging ends below through lastPage once
				// emptyPages exceeds 50.
				if (emptyPages > 50)
					Bravazo.log("Exiting load due to 50 empty pages", new IOException("Image Empty Pages"));
				try
				{
					Thread.sleep(200);
				}
				catch (Throwable e)
				{
				}
				++emptyPages;
			}
			// The cap starts at the constant, becomes the remote max_year_size for year albums, or
			// the remote starting_location_max when a non-root starting location is stored. Either
			// IncreasePhotoLimit flag, in preferences or in the session, raises it to 4000, and
			// timeline then forces 1. Later assignments win.
			long maxSize = Constants.MAX_ALBUM_SIZE;
			// year loads are capped at the year max size
			if (year > 0)
				maxSize = RemoteConfig.number("max_year_size");
			else
			{
				String start = SDKHelper.getSessionString(context, "startingLocation", "root");
				if (!start.equals("root"))
				{
					Bravazo.log("Using starting location so using higher max");
					maxSize = RemoteConfig.number("starting_location_max");
				}
			}
			if (context != null)
			{
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				boolean increased = sp.getBoolean("IncreasePhotoLimit", false);
				if (increased)
					maxSize = 4000;
				if (SDKHelper.getSessionBoolean(context, "IncreasePhotoLimit", false))
					maxSize = 4000;
			}
			// timeline lists are capped to 1 always
			if (timeline)
				maxSize = 1;
			// Set only on a current-year load while first_year_load is still true and both the
			// session checkRecents flag and the remote check_recents switch are on; it lets a
			// short library list be returned unfiltered further down.
			boolean firstYearLoadRecents = false;
			if (currentYear && SDKHelper.getSessionBoolean(context, "first_year_load", true))
			{
				if (SDKHelper.getSessionBoolean(context, "checkRecents", false) && RemoteConfig.bool("check_recents"))
				{
					firstYearLoadRecents = true;
				}
			}
			// Paging continues only while the array is more than 20 items below the cap; with a
			// cap of 1000 it stops at 980. With timeline's cap of 1 the limit is -19, so no second
			// page is ever requested.
			if (array.length() < maxSize - 20)
			{
				boolean lastPage = emptyPages > 50;
				// For the current year, unless the recents shortcut is active and the array is
				// still within max_recents_photos, the items are scanned in order. An empty array,
				// or the first creationTime whose year is lower than the current year, has no "-"
				// or cannot be parsed, ends paging.
				if (currentYear && (!firstYearLoadRecents || array.length() > RemoteConfig.number("max_recents_photos")))
				{
					if (array.length() == 0)
						lastPage = true;
					else
					{
						// check photos, to see if there is a newer year
						for (int i = 0; i < array.length(); ++i)
						{
							JSONObject o = array.getJSONObject(i);
							if (o.has("mediaMetadata"))
							{
								JSONObject m = o.getJSONObject("mediaMetadata");
								if (m.has("creationTime"))
								{
									String time = m.getString("creationTime");
									// For example, with year 2024, "2023-12-31T23:59:59Z" parses
									// to 2023 and stops paging, while "2025-01-02T08:00:00Z"
									// counts as a newer year and the scan moves to the next item.
									if (!time.startsWith(year + ""))
									{
										int oneLess = year;
										boolean foundMoreYears = false;
										int index = time.indexOf("-");
										if (index != -1)
										{
											try
											{
												String s = time.substring(0, index);
												Bravazo.log("Sam - comparing year: " + s + " to " + year);
												int found = Integer.parseInt(s);
												if (found < oneLess)
													Bravazo.log("Sam - year was less: " + s);
												else
												{
													foundMoreYears = true;
													Bravazo.log("Sam - found year > current year, so keep going: " + time + " current: " + oneLess);
												}
											}
											catch (Throwable e)
											{
												Bravazo.log("", e);
											}
										}
										if (!foundMoreYears)
										{
											Bravazo.log("Sam - found year not current, so skipping next pages: " + time);
											lastPage = true;
											break;
										}
									}
								}
								else
									Bravazo.log("Sam - NO CREATION TIME");
							}
						}
					}
				}
				// lastPage is also true after more than 50 consecutive empty pages, which is how a
				// run of empty pages ends here.
				if (!lastPage)
					if (jdata.has("nextPageToken"))
					{
						String nextPageToken = jdata.getString("nextPageToken");
						return getImages(context, bravazo, account, album, nextPageToken, array, emptyPages, timeline);
					}
			}

			// by this point we have them all
			if (currentYear)
			{
				// Clearing first_year_load means the recents shortcut can apply only to the first
				// current-year load until the session flag is set again.
				SDKHelper.setSessionBoolean(context, "first_year_load", false);
				if (firstYearLoadRecents)
					if (array.length() < RemoteConfig.number("max_recents_photos"))
					{
						Bravazo.log("Sam - switching to recents = " + array.length());
						SDKHelper.setSessionBoolean(context, "recents_override", true);
						return array;
					}
				// Keeps only items whose creationTime falls in the current year in UTC. These
				// formatters are local, separate from the shared static one. Items with
				// mediaMetadata but no creationTime are dropped silently, and items without
				// mediaMetadata are dropped with a log.
				SimpleDateFormat sdateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				sdateFormatter.setTimeZone(TimeZone.getTimeZone("GMT-0"));
				SimpleDateFormat sdateMillisFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				sdateMillisFormatter.setTimeZone(TimeZone.getTimeZone("GMT-0"));
				JSONArray newArray = new JSONArray();
				for (int i = 0; i < array.length(); ++i)
				{
					JSONObject o = array.getJSONObject(i);
					if (o.has("mediaMetadata"))
					{
						JSONObject m = o.getJSONObject("mediaMetadata");
						if (m.has("creationTime"))
						{
							String time = m.getString("creationTime");
							try
							{
								// For example, "2024-06-01T10:00:00.123Z" contains "." and uses
								// the millisecond pattern, while "2024-06-01T10:00:00Z" uses the
								// plain one. The year is read in a GMT calendar, so the device
								// zone cannot move a Dec 31 UTC item into the next year. If
								// parsing fails, the string's year prefix decides.
								Date date = time.contains(".") ? sdateMillisFormatter.parse(time) : sdateFormatter.parse(time);
								Calendar gmtCal = Calendar.getInstance(TimeZone.getTimeZone("GMT-0"));
								gmtCal.setTime(date);
								if (gmtCal.get(Calendar.YEAR) == year)
									newArray.put(o);
							}
							catch (Throwable e)
							{
								if (time.startsWith("" + year))
								{
									newArray.put(o);
									Bravazo.log(e.getClass().getName() + " adding to " + year + " " + time);
								}
								else
									Bravazo.log("year exception " + time, e);
							}
						}
					}
					else
						Bravazo.log("Sam - NO CREATION TIME 2");
				}
				array = newArray;
				Bravazo.log("Sam - new result has " + array.length());
			}
			if (array.length() > 0)
			{
				// For year loads that returned items, newest_year in the session store is raised
				// to this year when the stored value is lower.
				if (year > 0)
				{
					long newest = SDKHelper.getSessionLong(context, "newest_year");
					long oldest = SDKHelper.getSessionLong(context, "oldest_year");
					Bravazo.log("Sam - current year: " + year + " newest: " + newest + " oldest: " + oldest);
					if (oldest == 0)
						oldest = (long) RemoteConfig.number("oldest_year");
					if (year > newest)
					{
						SDKHelper.setSessionLong(context, "newest_year", year);
					}
					Bravazo.log("Sam - after year: " + year + " newest: " + SDKHelper.getSessionLong(context, "newest_year") + " oldest: "
							+ SDKHelper.getSessionLong(context, "oldest_year") + " results: " + array.length());

				}
			}
		}
		catch (JSONException e)
		{
			// JSON errors follow the same partial-result rule as listPickerSession: they surface
			// only when nothing was gathered.
			Bravazo.log("", e);
			if (array.length() <= 0)
				throw new UserException(R.string.error_json, e);
		}
		return array;
	}

	public static JSONArray search(Context context, final Bravazo bravazo, Account account, SnapAlbum album, int limit) throws UserException
	{
		JSONArray array = new JSONArray();
		String url = (String) album.get("URL");
		return array;
	}

	/**
	 * Converts item JSON (device entries, library or picker items, or imported items) into
	 * SnapImage objects, storing each array index as "sequence". resetExpirations resets both the
	 * download and video expirations on every new SnapImage.
	 */
	public static List<SnapImage> fromJSON(Context context, SnapAlbum album, JSONArray images, boolean resetExpirations) throws UserException
	{
		try
		{
			if (PhotoUtils.isLocal(album.m_data))
			{
				try
				{
					List<SnapImage> snapImages = new ArrayList<SnapImage>();
					boolean shown = false;
					for (int i = 0; i < images.length(); ++i)
					{
						JSONObject image = images.getJSONObject(i);
						// shown limits the log to the first entry that lacks a local type.
						// sequence still uses the raw index, so it has gaps where entries are
						// skipped.
						if (image.has(PhotoUtils.getPROP_LOCAL_TYPE()))
						{
							SnapImage snapImage = new SnapImage();
							snapImage.m_data = PhotoUtils.fromJSON(image);
							snapImage.put("sequence", i);
							snapImage.put("baseUrl", "");
							snapImages.add(snapImage);
						}
						else if (!shown)
						{
							Bravazo.log("Unable to get local type for image: " + image.optString(PhotoUtils.getPROP_ID()) + " in album: "
									+ album.m_data.get(PhotoUtils.getPROP_TITLE()) + " " + album.m_data.get(PhotoUtils.getPROP_LOCAL_TYPE()),
									new JSONException("No value for local_type"));
							shown = true;
						}
					}
					return snapImages;
				}
				catch (Throwable e)
				{
					Bravazo.log("Sam -", e);
					throw new UserException(R.string.error_json, e);
				}
			}
			// The suffix is chosen from the longer screen side: above 2500 gives 2200; 1920 to
			// 2500 gives 1920; 1801 to 1919, or any TV below 1920, gives 1800; below 1300 gives
			// 1280; 1300 to 1800 keeps the 1600 default, which is also used without a context. For
			// example, a 1080×2400 screen has a longer side of 2400 and gets "=w1920-h1920-no".
			String len = "=w1600-h1600-no";
			if (context != null)
			{
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics metrics = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(metrics);
				int height = metrics.widthPixels;
				if (metrics.heightPixels > height)
					height = metrics.heightPixels;
				if (height > 2500)
					len = "=w2200-h2200-no";
				else if (height >= 1920)
					len = "=w1920-h1920-no";
				else if (height > 1800 || SDKHelper.isTV(context))
					len = "=w1800-h1800-no";
				else if (height < 1300)
					len = "=w1280-h1280-no";
			}
			int size = images.length();
			List<SnapImage> array = new ArrayList<SnapImage>(size);
			for (int i = 0; i < size; ++i)
			{
				JSONObject image = images.getJSONObject(i);
				SnapImage snapImage = new SnapImage();
				if (resetExpirations)
				{
					snapImage.resetDownloadExpiration();
					snapImage.resetVideoExpiration();
				}
				// Items without an id get the current time in milliseconds as a string.
				if (image.has("id"))
					snapImage.put("id", image.getString("id"));
				else
					snapImage.put("id", String.valueOf(System.currentTimeMillis()));
				snapImage.put("sequence", i);
				// Imported items use different keys: createTime for creationTime,
				// mediaFileMetadata for metadata, and a nested mediaFile for mimeType, baseUrl and
				// filename. Library items use creationTime and mediaMetadata directly.
				boolean imported = album.isImported();
				if (imported)
					snapImage.put(PhotoUtils.getPROP_LOCAL_TYPE(), PhotoUtils.TYPE_IMPORTED);
				if (imported && image.has("createTime"))
					snapImage.put("creationTime", image.get("createTime"));
				else if (image.has("creationTime"))
					snapImage.put("creationTime", image.get("creationTime"));
				JSONObject data = null;
				if (imported && image.has("mediaFileMetadata"))
					data = image.getJSONObject("mediaFileMetadata");
				else if (image.has("mediaMetadata"))
					data = image.getJSONObject("mediaMetadata");
				if (data != null)
				{
					try
					{
						// Width and height are copied as strings; metadata errors are logged per
						// item without dropping the image.
						if (data.has("width"))
						{
							snapImage.put("width", data.getString("width"));
							snapImage.put("height", data.getString("height"));
						}
						if (data.has("creationTime"))
							snapImage.put("date_taken", data.getString("creationTime"));
						if (data.has("photo"))
						{
							JSONObject photo = data.getJSONObject("photo");
							snapImage.put("cameraMake", photo.optString("cameraMake"));
							snapImage.put("cameraModel", photo.optString("cameraModel"));
							snapImage.put("focalLength", photo.optString("focalLength"));
							snapImage.put("apertureFNumber", photo.optString("apertureFNumber"));
							snapImage.put("isoEquivalent", photo.optString("isoEquivalent"));
						}
					}
					catch (Throwable e)
					{
						Bravazo.log("", e);
					}
				}

				if (image.has("description"))
					snapImage.put("description", image.getString("description"));
				else
					snapImage.put("description", "");

				// From here on, image may be the nested mediaFile, so mimeType, baseUrl and
				// filename are read from it for imported items.
				if (imported && image.has("mediaFile"))
					image = image.getJSONObject("mediaFile");
				else if (album.isImported())
				{
				}
				// A mimeType starting with "video" marks a video; a missing mimeType counts as a
				// photo.
				boolean video = false;
				if (image.has("mimeType"))
				{
					String type = image.getString("mimeType");
					if (type.startsWith("video"))
					{
						snapImage.put("type", "video");
						video = true;
					}
					else
						snapImage.put("type", "photo");
				}
				else
					snapImage.put("type", "photo");
				// Videos also get video_url, built from the raw baseUrl plus "=dv". Items without
				// baseUrl are logged and get no baseUrl key.
				if (image.has("baseUrl"))
				{
					snapImage.put("baseUrl", image.getString("baseUrl") + len);
					if (video)
						snapImage.put("video_url", image.getString("baseUrl") + "=dv");
				}
				else
					Bravazo.log("Image does not have a url: " + snapImage.get("id"));
				if (image.has("filename"))
				{
					String filename = image.getString("filename");
					snapImage.put("filename", filename);
					snapImage.put("name", filename);
					snapImage.put("title", filename);
					// ext keeps the dot, so "IMG_1.jpg" gives ".jpg". A name with no dot, or with
					// its only dot at index 0, is stored whole.
					int index = filename.lastIndexOf(".");
					if (index > 0)
						snapImage.put("ext", filename.substring(index));
					else
						snapImage.put("ext", filename);
					// With the parseFilename preference on, a name of 14 or more characters can
					// replace date_taken with a date parsed from the name. Names starting with
					// "PXL_" are formatted in the device zone and others in GMT, through the
					// shared static formatter.
					SharedPreferences sp = context == null ? null : PreferenceManager.getDefaultSharedPreferences(context);
					boolean parse = sp != null && sp.getBoolean("parseFilename", false);
					if (parse)
					{
						if (filename.length() >= 14)
						{
							Date date = StringUtils.extractDateTimeFromFilename(filename);
							if (date != null)
							{
								if (filename.startsWith("PXL_"))
									sDateFormatter.setTimeZone(TimeZone.getDefault());
								else
									sDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
								snapImage.put("date_taken", sDateFormatter.format(date));
							}
						}
					}
				}
				array.add(snapImage);
			}
			return array;
		}
		catch (JSONException e)
		{
			Bravazo.log("JSONException in fromJSON", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	/**
	 * Under the album's lock, looks up a replacement URL for this image in the per-album map and
	 * appends the suffix that follows the last "=" in baseURL. For example, baseURL
	 * ".../old=w1280-h1280-no" and replacement ".../new=d" give ".../new=w1280-h1280-no". With no
	 * map, no entry, or any error such as a missing "=", baseURL is returned unchanged.
	 */
	public static String getDownloadURL(Bravazo bravazo, String albumKey, SnapImage image, String baseURL) throws UserException
	{
		try
		{
			int index = baseURL.lastIndexOf('=');
			String size = baseURL.substring(index);
			synchronized (Bravazo.getAlbumLock(albumKey))
			{
				Map<String, String> replacementURLs = bravazo.mAlbumImageUrlMap.get(albumKey);
				if (replacementURLs != null)
				{
					String replaceUrl = replacementURLs.get((String) image.get("id"));
					if (replaceUrl != null)
						return replaceUrl.substring(0, replaceUrl.lastIndexOf('=')) + size;
				}
			}
		}
		catch (Throwable e)
		{
			Bravazo.log("", e);
		}
		return baseURL;
	}

	/**
	 * Refreshes the item's baseUrl from the Library API, requesting only that field, and keeps the
	 * suffix after the last "=" of the given URL. The GET is outside the try, so its UserException
	 * propagates, while parse failures return the given baseURL.
	 */
	public static String getDownloadURL(Bravazo bravazo, SnapImage image, String baseURL) throws UserException
	{
		String request = "https://photoslibrary.googleapis.com/v1/mediaItems/" + image.get("id");
		String fields = "baseUrl";
		fields = Uri.encode(fields);
		request += "?fields=" + fields;
		String data = HttpHelpers.getHTTPGetData(bravazo, request);
		try
		{
			int index = baseURL.lastIndexOf('=');
			String size = baseURL.substring(index);
			JSONObject jdata = new JSONObject(data);
			baseURL = jdata.getString("baseUrl") + size;
		}
		catch (Throwable e)
		{
			Bravazo.log("Sam -", e);
		}
		return baseURL;
	}

	public static boolean edit(Context context, final Bravazo bravazo, SnapAlbum album, SnapImage image, String title, String description) throws UserException
	{
		return true;
	}

	private static boolean edit(Bravazo bravazo, SnapAlbum album, SnapImage image, String title, String description, boolean reauth) throws UserException
	{
		return true;
	}

	public static void delete(Context context, final Bravazo bravazo, String key, SnapAlbum album, String id) throws UserException
	{}

	public static void delete(final Bravazo bravazo, Account account, SnapAlbum album, String id, boolean reauth) throws UserException
	{}

	public static void move(Context context, final Bravazo bravazo, String srckey, SnapAlbum src, String id, SnapAlbum dest) throws UserException
	{

	}

	public static void move(final Bravazo bravazo, String srckey, SnapAlbum src, String id, SnapAlbum dest, boolean reauth) throws UserException
	{
	}

	public static String shorten(String url)
	{
		return url;
	}

	public static String getImmediateVideoPlaybackUrl(Context context, Bravazo bravazo, SnapAlbum album, SnapImage image) throws UserException
	{
		return null;
	}
}
