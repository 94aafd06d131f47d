/*
 * Builds and fetches photo album records. `create` posts a new album title and returns the
 * server's id. `get` either pages through the remote album list, returns device albums, or returns
 * an empty list, depending on the tab type. `fromJSON` turns each raw entry into a `SnapAlbum`, or
 * into a `SnapImage` for local entries. The RECENT, YEARn and CONTACTS albums are built locally
 * with a `mediaItemsCount` of -1, and `isWritableAlbum` reads the ids and flags these builders
 * set.
 */
package com.bravazo.picfolio.operations;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapHighlight;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.http.HttpHelpers;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapAlbumOperations extends SnapBasicOperations {
    /**
     * Cap on the number of albums collected by `get`, and its larger variant chosen by the
     * IncreaseAlbumLimit preference; paging stops once the count reaches the cap minus 20.
     */
    private static final int GPHOTO_ALBUM_MAX_ALBUMS_LIMIT = 1000;
    private static final int GPHOTO_ALBUM_MAX_ALBUMS_LIMIT_INCREASED = 2000;
    /**
     * Sent as the pageSize query value on every album request.
     */
    private static final String GPHOTO_ALBUMS_PAGE_SIZE_STR = "50";
    private static final int GPHOTO_MAX_EMPTY_PAGE_COUNT = 33;  // empty album pages tolerated in a row before the load stops

    /**
     * Posts a body of the form {"album":{"title":...}} and returns the "id" field of the reply; a
     * reply that isn't JSON or lacks "id" becomes a `UserException` carrying error_json.
     */
    public static String create(Context context, Account account, String title, String description, String privacy, boolean visibile) throws UserException {
        try {
            JSONObject jsonObj = new JSONObject();
            JSONObject albumObj = new JSONObject();
            // The album object is attached before its title is set; `JSONObject` keeps the
            // reference, so the title is still in the posted body.
            jsonObj.put("album", albumObj);
            albumObj.put("title", title);
            String response = HttpHelpers.getHTTPPostData(account, "https://photoslibrary.googleapis.com/v1/albums", jsonObj);
            JSONObject responseObj = new JSONObject(response);
            return responseObj.getString("id");
        } catch (JSONException e) {
            Bravazo.log("", e);
            throw new UserException(R.string.error_json, e);
        }
    }

    public static void edit(Context context, Bravazo ph, SnapAlbum data, String title, String description, String privacy, boolean visible) throws UserException {
    }

    public static void edit(Bravazo ph, SnapAlbum data, String title, String description, String privacy, boolean visible, boolean autoMove) throws UserException {
    }

    /**
     * Logs in first so the token is fresh. If that attempt reports error_invalidsession, it clears
     * the stored session time, logs in again and retries once. Any other error, or a second
     * failure, goes to the caller.
     */
    public static void delete(Context context, Bravazo ph, String user, SnapAlbum data) throws UserException {
        try {
            login(context, ph.getAccount(), null);
            delete(ph, ph.getAccount(), data, true);
        } catch (UserException e) {
            if (e.getResourceText() == R.string.error_invalidsession) {
                SDKHelper.deleteSessionTime(context);
                login(context, ph.getAccount(), null);
                delete(ph, ph.getAccount(), data, true);
            } else throw e;
        }
    }

    public static void delete(Bravazo ph, Account act, SnapAlbum data, boolean checkSession) throws UserException {

    }

    /**
     * Starts a paged load with no page token, an empty accumulator and no empty pages counted.
     */
    public static JSONArray get(Context context, Bravazo ph, String username, int type) throws UserException {
        return get(context, ph, username, type, null, new JSONArray(), 0);
    }

    /**
     * Recursive paging: each call fetches one page, appends its albums to `holdOver` and recurses
     * with `nextPageToken`. The same array is returned up the chain, so the result is the
     * concatenation of all pages read.
     */
    public static JSONArray get(Context context, Bravazo ph, String username, int type, String pageToken, JSONArray holdOver, int emptyPageCount) throws UserException {
        // Imported albums are not fetched here; the stack trace is only logged and an empty array
        // comes back.
        if (type == LocalTabHelper.TYPE_IMPORTED) {
            Bravazo.log("Quinn - GETTING ALBUMS THAT ARE IMPORTED", new Throwable());
            return new JSONArray();
        } else if (type == LocalTabHelper.TYPE_LOCAL || type == LocalTabHelper.TYPE_NETWORK)
            return PhotoUtils.getAlbums(context, type);
        else {
            Bravazo.log("SmugAlbumOperations.get() for user: \"" + username + "\"");
            // The token is passed through `Uri.encode` so characters such as '+' or '=' reach the
            // server as part of the query value.
            String url = pageToken != null ? "https://photoslibrary.googleapis.com/v1/albums?pageSize=" + GPHOTO_ALBUMS_PAGE_SIZE_STR + "&pageToken=" + Uri.encode(pageToken) :
                    "https://photoslibrary.googleapis.com/v1/albums?pageSize=" + GPHOTO_ALBUMS_PAGE_SIZE_STR;
            String response = HttpHelpers.getHTTPGetData(ph, url);

            // A reply containing "Error=" is first checked for a captcha request, which throws
            // `CaptchaRequiredException`; any other error reply becomes error_json.
            if (null != response && response.contains("Error=")) {
                Bravazo.log("SmugAlbumOperations.get() experienced error: " + response);
                checkCaptcha(response);
                throw new UserException(R.string.error_json);
            }
            try {
                JSONObject jsonOuter = new JSONObject(response);
                if (jsonOuter.has("albums")) {
                    JSONArray albums = jsonOuter.getJSONArray("albums");
                    for (int i = 0; i < albums.length(); i++) {
                        holdOver.put(albums.get(i));
                    }
                    // A page with albums resets the run of empty pages, so only consecutive empty
                    // pages count toward the stop.
                    emptyPageCount = 0;
                } else {
                    // Traced from 0: the first empty page sees 0 and stores 1, and the n-th sees
                    // n-1. The check passes at n-1 = 34, so the 35th empty page in a row ends the
                    // load without another request.
                    if (emptyPageCount > GPHOTO_MAX_EMPTY_PAGE_COUNT) {
                        Bravazo.log("Existing load due to " + GPHOTO_MAX_EMPTY_PAGE_COUNT + " empty pages", new IOException("Album Empty Pages"));
                        return holdOver;
                    }
                    emptyPageCount++;
                }
                // Re-read on every page; a null context on `ph` falls back to the default cap.
                int limit = ph.getContext() != null &&
                        PreferenceManager.getDefaultSharedPreferences(ph.getContext()).getBoolean("IncreaseAlbumLimit", false)
                        ? GPHOTO_ALBUM_MAX_ALBUMS_LIMIT_INCREASED : GPHOTO_ALBUM_MAX_ALBUMS_LIMIT;

                if (jsonOuter.has("nextPageToken")) {
                    String nextToken = jsonOuter.getString("nextPageToken");
                    // With the default cap of 1000, paging continues while fewer than 980 albums
                    // are held. For example, 979 held plus a full page of 50 gives 1029, so the
                    // result can overshoot the cap by up to one page.
                    if (holdOver.length() < limit - 20) {
                        return get(context, ph, username, type, nextToken, holdOver, emptyPageCount);
                    }
                }
                // No `nextPageToken` means this was the last page.
                return holdOver;
            } catch (Throwable e) {
                Bravazo.log("", e);
                // Partial results win over errors: only an empty accumulator makes the failure
                // visible to the caller.
                if (holdOver.length() <= 0)
                    throw new UserException(R.string.error_json, e);
                else
                    return holdOver;
            }
        }
    }
    public static JSONArray getContacts(Bravazo ph) throws UserException {
        return new JSONArray();
    }

    public static Object getImages(String username, int type, String id) throws UserException {
        return null;
    }

    public static Object getStats(String username, int albumType, int imagesType, int videoType) throws UserException {
        return null;
    }

    /**
     * Entries that `PhotoUtils` recognises as local become a `SnapImage` wrapping its parsed data.
     * Every other entry becomes a `SnapAlbum`, with defaults for a missing id, title and count.
     */
    public static SnapImage fromJSON(Context context, Bravazo ph, JSONObject json) throws UserException {
        try {
            if (PhotoUtils.isLocal(json)) {
                SnapImage image = new SnapImage();
                image.m_data = PhotoUtils.fromJSON(json);
                return image;
            } else {
                SnapAlbum data = new SnapAlbum();
                // A missing id is replaced by the current time in milliseconds, so two such albums
                // built in the same millisecond share an id.
                if (json.has("id"))
                    data.put("id", json.getString("id"));
                else
                    data.put("id", String.valueOf(System.currentTimeMillis()));

                if (json.has("title"))
                    data.put("title", json.getString("title"));
                else
                    data.put("title", "No Title");

                // In picker mode, or for an account moved to the picker, remote albums are tagged
                // with the imported local type.
                if (Constants.isPicker() || ph.getAccount().isMigratedToPicker())
                    data.put(PhotoUtils.getPROP_LOCAL_TYPE(), PhotoUtils.TYPE_IMPORTED);

                if (json.has("mediaItemsCount"))
                    data.put("mediaItemsCount", json.getInt("mediaItemsCount"));
                else
                    data.put("mediaItemsCount", 0);

                // `productUrl` is stored under both "album_link" and "URL"; the comment and EXIF
                // lookups build their feed address from "URL".
                if (json.has("productUrl")) {
                    data.put("album_link", json.getString("productUrl"));
                    data.put("URL", json.getString("productUrl"));
                }

                // `optBoolean` turns a value it cannot read as a boolean into false instead of
                // throwing.
                if (json.has("isWriteable"))
                    data.put("isWriteable", json.optBoolean("isWriteable"));

                if (json.has("date_long")) {
                    data.put("date_long", json.getLong("date_long"));
                }

                // `getString` throws `JSONException` when coverPhotoBaseUrl is absent, and that
                // ends in the error_json `UserException` below. The cover is stored as a
                // `SnapHighlight` object, not as a string.
                if (json.has("coverPhotoMediaItemId")) {
                    String coverPhotoMediaItemId = json.getString("coverPhotoMediaItemId");
                    String coverPhotoBaseUrl = json.getString("coverPhotoBaseUrl");
                    if (null != coverPhotoBaseUrl) {
                        SnapHighlight highlight = new SnapHighlight(coverPhotoMediaItemId, coverPhotoBaseUrl);
                        data.put("coverPhotoBaseUrl", highlight);
                    }
                }
                return data;
            }
        } catch (JSONException e) {
            // The JSON is logged indented by 3. `toString(3)` can itself throw, so it has its own
            // handler and the original exception is still rethrown.
            try {
                Bravazo.log("JSONException: " + json.toString(3), e);
            } catch (JSONException e1) {
                Bravazo.log("", e1);
            }
            throw new UserException(R.string.error_json, e);
        }
    }

    /**
     * Builds a minimal album object from an import node, using the same id, title and
     * mediaItemsCount keys that `fromJSON` reads.
     */
    public static JSONObject toImportJSON(String albumNode, String albumName, int albumSize) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", albumNode);
        json.put("title", albumName);
        json.put("mediaItemsCount", albumSize);
        json.put("isWritable", false);
        return json;
    }

    /**
     * Contact entries become albums flagged "contact", with the same time-based fallback id as
     * `fromJSON`.
     */
    public static SnapAlbum fromContactJSON(Bravazo ph, JSONObject json) throws UserException {
        try {
            SnapAlbum data = new SnapAlbum();
            if (json.has("id"))
                data.put("id", json.getString("id"));
            else
                data.put("id", String.valueOf(System.currentTimeMillis()));
            if (json.has("thumbnail"))
                data.put("thumbnail", json.getString("thumbnail"));
            if (json.has("name"))
                data.put("name", json.getString("name"));
            data.put("contact", true);
            return data;
        } catch (JSONException e) {
            Bravazo.log("JSONException", e);
            throw new UserException(R.string.error_json, e);
        }
    }

    /**
     * Returns one year album per year, from the current year down to the limit inclusive. The
     * limit is the stored "oldest_year" unless that is more than `RemoteConfig`
     * "oldest_year_limit" years back, in which case `RemoteConfig` "oldest_year" is used. For
     * example, with current year Y, a limit setting of 10 and a stored Y-15, the remote value
     * applies. A limit above Y gives an empty list.
     */
    public static List<SnapAlbum> getAllYears(Context context) {
        List<SnapAlbum> lst = new ArrayList<SnapAlbum>();
        int year = Calendar.getInstance(Locale.US).get(Calendar.YEAR);
        long limit = SDKHelper.getSessionLong(context, "oldest_year");
        if (limit < year - RemoteConfig.number("oldest_year_limit"))
            limit = RemoteConfig.number("oldest_year");
        for (int i = year; i >= limit; i--)
            lst.add(getRecentYear(context, i));
        return lst;
    }

    /**
     * Sequence 0 and a count of -1, as with the other locally built albums; it is writable by flag
     * and also by its RECENT id.
     */
    public static SnapAlbum getRecent(Context context) {
        String title = context.getResources().getString(R.string.set_recentphotostream);
        SnapAlbum data = new SnapAlbum();
        data.put("id", "RECENT");
        data.put("mediaItemsCount", -1);
        data.put("title", title);
        data.put("isWriteable", true);
        data.put("sequence", 0);
        return data;
    }

    /**
     * The "YEAR" prefix is what `isWritableAlbum` matches. "index" counts back from the current
     * year: the current year gets 0 and the previous year gets 1.
     */
    public static SnapAlbum getRecentYear(Context context, int year) {
        SnapAlbum data = new SnapAlbum();
        data.put("id", "YEAR" + year);
        data.put("mediaItemsCount", -1);
        data.put("title", String.valueOf(year));
        data.put("isWriteable", true);
        data.put("sequence", 0);
        data.put("year", year);
        long oldestYear = SDKHelper.getSessionLong(context, "oldest_year");
        data.put("oldest_year", oldestYear);
        int key = Calendar.getInstance(Locale.US).get(Calendar.YEAR);
        data.put("index", key - year);
        return data;
    }

    /**
     * Sequence 1 places it after the sequence-0 albums; with no isWriteable flag,
     * `isWritableAlbum` returns false for it.
     */
    public static SnapAlbum getContactPhotos(Context context) {
        String title = context.getResources().getString(R.string.set_explorecontacts);
        SnapAlbum data = new SnapAlbum();
        data.put("id", "CONTACTS");
        data.put("mediaItemsCount", -1);
        data.put("title", title);
        data.put("sequence", 1);
        return data;
    }

    /**
     * The RECENT and YEAR ids win before the flag is read. The flag is cast to `Boolean`, so a
     * non-Boolean value there throws `ClassCastException`, and a missing flag means not writable.
     */
    public static boolean isWritableAlbum(SnapAlbum album) {
        String albumId = (String) album.get("id");
        if (albumId != null && ("RECENT".equals(albumId) || albumId.startsWith("YEAR")))
            return true;
        if (album.get("isWriteable") != null) {
            return (Boolean) album.get("isWriteable");
        }
        return false;
    }

    public static boolean isOtherAlbum(SnapAlbum album) {
        return false;
    }
}
