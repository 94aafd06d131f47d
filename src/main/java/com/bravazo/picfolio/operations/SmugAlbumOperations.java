/*
 * Turns the photos library web API's album listing into SmugAlbum maps and builds local
 * pseudo-albums. The public get walks the albums endpoint page by page and appends every page into
 * one shared JSONArray, which callers then map item by item with fromJSON. create posts a new
 * album title and returns the server id. delete logs in first and retries once after a lapsed
 * session. getRecent and getContactPhotos build placeholder albums with the fixed ids "RECENT" and
 * "CONTACTS", which isWritableAlbum and other code can recognise.
 */
package com.bravazo.picfolio.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.data.SmugAlbum;
import com.bravazo.picfolio.data.SmugHighlight;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.http.HttpHelpers;
import com.bravazo.picfolio.storage.Account;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmugAlbumOperations extends SmugBasicOperations {
	
	public static void edit(Context context, SmugMug smugmug, SmugAlbum album, String title, String description, String keywords, boolean allowDownloads) throws UserException {
	}

	public static void edit(SmugMug smugmug, SmugAlbum album, String title, String description, String keywords, boolean hidePublicGrid, boolean allowFriendEdits) throws UserException {
	}

	/**
	 * Builds the body {"album":{"title":title}}, posts it with the account's credentials and
	 * returns the "id" field of the reply. A reply that is not JSON or has no "id" ends as a
	 * UserException carrying error_json.
	 */
	public static String create(Context context, Account account, String title, String description, String keywords, boolean allowDownloads) throws UserException {
		try {
			JSONObject dataObject = new JSONObject();
			JSONObject albumData = new JSONObject();
			albumData.put("title", title);
			dataObject.put("album", albumData);
			String responseStr = HttpHelpers.getHTTPPostData(account, "https://photoslibrary.googleapis.com/v1/albums", dataObject);
			JSONObject json = new JSONObject(responseStr);
			return json.getString("id");
		} catch (JSONException e) {
			SmugMug.log("", e);
			throw new UserException(R.string.error_json);
		}	
	}

	/**
	 * Logs in before deleting. If either step fails with error_invalidsession, the stored session
	 * time is cleared, login runs again and the delete is tried once more. A failure on that
	 * second try, or any other error, reaches the caller.
	 */
	public static void delete(Context context, SmugMug smugmug, String subCategoryId, SmugAlbum album) throws UserException {
		try {
			login(context, smugmug.getAccount(), null);
			delete(smugmug, smugmug.getAccount(), album, true);
		} catch (UserException e) {
			if (e.getResourceText() == R.string.error_invalidsession) {
				SDKHelper.deleteSessionTime(context);
				login(context, smugmug.getAccount(), null);
				delete(smugmug, smugmug.getAccount(), album, true);
			} else
				throw e;
		}
	}

	public static void delete(SmugMug smugmug, Account account, SmugAlbum album, boolean purge) throws UserException {
	}

	public static JSONArray get(SmugMug smugmug, String userString) throws UserException {
		// Starts at the first page with no token, an empty accumulator and no missing-page strike
		// yet.
		return get(smugmug, userString, null, new JSONArray(), false);
	}
	
	
	/**
	 * Each call fetches one page of up to 50 albums and appends it to albumArray, the same array
	 * on every recursive call. It then calls itself with the next page token until the server
	 * stops sending one or the album limit is near. triedOnce lets a single page without an
	 * "albums" key pass; a second such page ends the walk.
	 */
	public static JSONArray get(SmugMug smugmug, String userString, String nextPageToken, JSONArray albumArray, boolean triedOnce) throws UserException {
		SmugMug.log("SmugAlbumOperations.get() for user: \"" + userString + "\"");
		
		String url = "https://photoslibrary.googleapis.com/v1/albums";
		if (nextPageToken != null) {
			// The token is URL-encoded because it goes into the query string as a parameter value.
			url = url + "?pageSize=50&pageToken=" + Uri.encode(nextPageToken);
		} else {
			url = url + "?pageSize=50";
		}
		
		Answers.getInstance().logCustom(new CustomEvent("API").putCustomAttribute("type", "albums"));

		String dataStr = HttpHelpers.getHTTPGetData(smugmug, url, smugmug.getAccount());
		
		// A body containing "Error=" is an error reply. checkCaptcha throws
		// CaptchaRequiredException if it names a captcha, and every other error reply becomes
		// error_json.
		if (dataStr != null && dataStr.contains("Error=")) {
			SmugMug.log("SmugAlbumOperations.get() experienced error: " + dataStr);
			checkCaptcha(dataStr);
			throw new UserException(R.string.error_json);
		}

		SmugMug.log("SmugAlbumOperations.get(): " + dataStr);
		try {
			JSONObject json = new JSONObject(dataStr);
			/* limit how many albums are loaded */
			int max = 750;
			// The limit is 750 albums, or 6000 when the "IncreaseAlbumLimit" preference is on. The
			// preference is only read when a context is available.
			if (smugmug != null && smugmug.getContext() != null) {
				SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(smugmug.getContext());
				if (sprefs.getBoolean("IncreaseAlbumLimit", false))
					max = 6000;
			} 
			
			if (json.has("albums")) {
				JSONArray albumPageArray = json.getJSONArray("albums");
				for (int i = 0; i < albumPageArray.length(); i++) {
					albumArray.put(albumPageArray.get(i));
				}
			} else {
				if (triedOnce)
					return albumArray;
				else
					triedOnce = true;
			}
			
			// Paging stops 20 short of the limit. With max 750 it continues only while fewer than
			// 730 albums are held, so full pages of 50 stop at exactly 750 (700 is below 730 and
			// fetches one more page; 750 is not). A short page can push the total past 730 by up
			// to 49.
			if (json.has("nextPageToken") && albumArray.length() < max - 20) {
				return get(smugmug, userString, json.getString("nextPageToken"), albumArray, triedOnce);
			} else {
				return albumArray;
			}
		} catch (UserException e) {
			throw e;
		} catch (Throwable e) {
			SmugMug.log("", e);
			throw new UserException(R.string.error_json);
		}
	}

	public static Object getStats(String subCategoryId, int albumCount, int finalMonth, int finalYear) throws UserException {
		return null;
	}

	public static Object getImages(String id, int type, String password) throws UserException {
		return null;
	}

	/**
	 * The "RECENT" placeholder always counts as writable. Any other album is writable only if
	 * fromJSON stored "isWriteable" as true; a missing flag means false.
	 */
	public static boolean isWritableAlbum(SmugAlbum album) {
		if ("RECENT".equals(album.get("id"))) {
			return true;
		}
		Boolean writable = (Boolean) album.get("isWriteable");
		if (writable != null) {
			return writable;
		} else {
			return false;
		}
	}
	
	
	public static boolean isOtherAlbum(SmugAlbum album) {
		return false;
	}

	public static JSONArray getContacts(SmugMug smugmug) throws UserException {
		JSONArray results = new JSONArray();
		
		return results;
	}

	/**
	 * Missing fields get defaults: a current-millisecond id, the title "No Title" and a media
	 * count of 0. productUrl is stored under both "album_link" and "URL", and the comment and EXIF
	 * operations build their feed URLs from "URL".
	 */
	public static SmugAlbum fromJSON(SmugMug smugmug, JSONObject json) throws UserException {
		try {
/*
						{
			"id":"...",
			"title":"...", 
			"productUrl":"https://...",
			"isWriteable":true,
			"coverPhotoMediaItemId":"",
			"coverPhotoBaseUrl":"", 
			"mediaItemsCount":15
		}
*/
			
			SmugAlbum album = new SmugAlbum();
			if (json.has("id"))
				album.put("id", json.getString("id"));
			else
				album.put("id", String.valueOf(System.currentTimeMillis()));
			
			if (json.has("title"))
				album.put("title", json.getString("title"));
			else
				album.put("title", "No Title");
			
			if (json.has("mediaItemsCount")) {
				album.put("mediaItemsCount",json.getInt("mediaItemsCount"));
			} else {
				album.put("mediaItemsCount", 0);
			}
			
			if (json.has("productUrl")) {
				album.put("album_link",json.getString("productUrl"));
				album.put("URL",json.getString("productUrl"));
			}

			if (json.has("isWriteable")) {
				album.put("isWriteable", json.optBoolean("isWriteable"));
			}

			if (json.has("coverPhotoMediaItemId")) {
				// Once coverPhotoMediaItemId is present, coverPhotoBaseUrl is required too. If it
				// is absent, getString throws and the whole album fails with error_json.
				String id = json.getString("coverPhotoMediaItemId");
				String url = json.getString("coverPhotoBaseUrl");
				if (url != null) {
					album.put("coverPhotoBaseUrl", new SmugHighlight(id, url));
				}
			}
			return album;
		} catch (JSONException e) {
			try {
				// toString(3) pretty-prints with an indent of 3 and can itself throw
				// JSONException, so it has its own catch.
				SmugMug.log("JSONException: " + json.toString(3), e); //$NON-NLS-1$
			} catch (JSONException f) {
				SmugMug.log("", f);
			}
			throw new UserException(R.string.error_json, e);
		}
	}

	/**
	 * Maps a contact entry into a SmugAlbum. Only the id is always set, with the same millisecond
	 * fallback as fromJSON, and the "contact" flag marks the entry for later code.
	 */
	public static SmugAlbum fromContactJSON(SmugMug smugmug, JSONObject item) throws UserException {
		try {
			SmugAlbum album = new SmugAlbum();
			if (item.has("id"))
				album.put("id", item.getString("id"));
			else
				album.put("id", String.valueOf(System.currentTimeMillis()));
			if (item.has("thumbnail"))
				album.put("thumbnail", item.getString("thumbnail"));
			if (item.has("name"))
				album.put("name", item.getString("name"));
			album.put("contact", true);
			return album;
		} catch (JSONException e) {
			SmugMug.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	public static SmugAlbum getRecent(Context context) {
		String recent = context.getResources().getString(R.string.set_recentphotostream);
		SmugAlbum recentAlbum = new SmugAlbum();
		recentAlbum.put("id", "RECENT");
		// A media count of -1 marks this as a placeholder with no known size, unlike the count of
		// 0 or more that fromJSON stores.
		recentAlbum.put("mediaItemsCount", -1);
		recentAlbum.put("title", recent);
		return recentAlbum;
	}

	public static SmugAlbum getContactPhotos(Context context) {
		String contacts = context.getResources().getString(R.string.set_explorecontacts);
		SmugAlbum contactsAlbum = new SmugAlbum();
		contactsAlbum.put("id", "CONTACTS");
		contactsAlbum.put("mediaItemsCount", -1);
		contactsAlbum.put("title", contacts);
		return contactsAlbum;
	}
}
