/*
 * Turns Google Photos Library API media items into SmugImage objects and builds the URLs used to
 * view, share and download them. getImages pages through an album or the RECENT library listing
 * into one JSONArray. fromJSON then maps that array to SmugImage values whose baseUrl carries a
 * screen-sized "=w…-h…" suffix. The URL helpers depend on that suffix: getFullURL and the video
 * fallback strip it before adding a download suffix, and getDownloadURL copies it onto a freshly
 * fetched base URL. The public getSendUrl, getFullURL and getVideoUrl log in first and repeat the
 * work once after an invalid-session error.
 */
package com.bravazo.picfolio.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.data.SmugAlbum;
import com.bravazo.picfolio.data.SmugImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.http.HttpHelpers;
import com.bravazo.picfolio.storage.Account;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmugImageOperations extends SmugBasicOperations
{
    /**
     * Shortens a URL through bitly; returns the original URL on any failure.
     */
    public static String shorten(String longURL) {
        // The client is created outside the try so that the finally block can shut down its
        // connection manager on every path, including the early return on a non-200 status.
        HttpClient client = new DefaultHttpClient();
        try {
            String checkURL = "https://api-ssl.bitly.com/v3/shorten?access_token=YOUR_BITLY_ACCESS_TOKEN&longUrl=" + Uri.encode(longURL);
            HttpUriRequest getRequest = new HttpGet(checkURL);
            getRequest.setHeader("Content-Type", "text/plain; charset=UTF-8");
            HttpResponse temp = client.execute(getRequest);
            StatusLine statusLine = temp.getStatusLine();
            // Any status other than 200 is logged and the long URL is handed back unchanged.
            if (statusLine.getStatusCode() != 200) {
                SmugMug.log( "error calling bitly: " + statusLine.getStatusCode());
                return longURL;
            }

            HttpEntity httpentity = temp.getEntity();
            InputStream inputStream = httpentity.getContent();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte [] result = new byte[512];
            int n;
            try {
                // Copies the body in 512-byte chunks until read returns -1; the inner finally
                // closes the stream even if a read throws.
                while ((n = inputStream.read(result)) != -1) {
                    bytes.write(result, 0, n);
                }
            }
            finally {
                inputStream.close();
            }
            httpentity.consumeContent();
            temp.setEntity(null);
            String s = new String(bytes.toByteArray(), "UTF-8");
            JSONObject jsonResponse = new JSONObject(s);
            SmugMug.log( "bitly response: " + jsonResponse.toString(3));
            // Only a response containing data.url yields a short link; a missing data or url key
            // falls through to returning longURL.
            if (jsonResponse.has("data")) {
                JSONObject data = jsonResponse.getJSONObject("data");
                if (data.has("url"))
                    return data.getString("url");
            }
        }
        catch (Throwable x) {
            // Catching Throwable means JSON, I/O and runtime errors all end in the long URL rather
            // than propagating to the caller.
            SmugMug.log("Error calling bitly", x);
        }
        finally {
            client.getConnectionManager().shutdown();
        }
        return longURL;
    }

    /**
     * Logs in and returns a shortened link to the image, retrying once on an invalid session.
     */
    @SuppressWarnings("unused")
    public static String getSendUrl(Context context, SmugMug mug, SmugAlbum album, SmugImage image) throws UserException
    {
        // login runs before every attempt. A UserException carrying error_invalidsession clears
        // the stored session time and triggers one more login and attempt; an exception from that
        // retry escapes the catch to the caller. Any other UserException is rethrown unchanged.
        try {
            login(context, mug.getAccount(), null);
            return getSendUrl(context, mug, album, image, true);
        }
        catch (UserException e) {
            if (e.getResourceText() == R.string.error_invalidsession) {
                SDKHelper.deleteSessionTime(context);
                login(context, mug.getAccount(), null);
                return getSendUrl(context, mug, album, image, true);
            }
            throw e;
        }
    }

    private static String getSendUrl(Context context, SmugMug mug, SmugAlbum album, SmugImage image, boolean always) throws UserException
    {
        // Builds the API form of the album page by inserting "api/" after "/entry/" and appending
        // "/photoid/<id>". It then takes the href of the alternate text/html link from the reply
        // and passes it through shorten. If the link marker is absent, the result is an empty
        // string.
        String url = (String) album.get("URL");
        url = url.replace("/entry/", "/entry/api/");
        String response = HttpHelpers.getHTTPGetData(mug, url + "/photoid/" + image.get("id"), mug.getAccount());
        checkCaptcha(response);
        int start = response.indexOf("<link rel='alternate' type='text/html' href='");
        if (start > 0) {
            start += "<link rel='alternate' type='text/html' href='".length();
            // The search for the closing quote starts after the opening quote, so the substring
            // between start and end is exactly the href value.
            int end = response.indexOf('\'', start+1);
            return shorten(response.substring(start, end));
        }
       return "";
    }

    /**
     * Logs in and returns the download URL of the full-size image, retrying once on an invalid session.
     */
    @SuppressWarnings("unused")
    public static String getFullURL(Context context, SmugMug mug, SmugAlbum album, SmugImage image) throws UserException
    {
        // Uses the same single-retry session handling as getSendUrl, although the private overload
        // only rewrites the stored baseUrl.
        try {
            login(context, mug.getAccount(), null);
            return getFullURL(context, mug, album, image, true);
        }
        catch (UserException e) {
            if (e.getResourceText() == R.string.error_invalidsession) {
                SDKHelper.deleteSessionTime(context);
                login(context, mug.getAccount(), null);
                return getFullURL(context, mug, album, image, true);
            }
            throw e;
        }
    }

    private static String getFullURL(Context context, SmugMug mug, SmugAlbum album, SmugImage image, boolean always) throws UserException
    {
        String url = (String) image.get("baseUrl");
        // strip the size suffix before requesting the download form
        int index = url.indexOf("=w");
        if (index > 0)
            url = url.substring(0, index);

        return url + "=d";
    }

    /**
     * Logs in and returns the video download URL, retrying once on an invalid session.
     */
    @SuppressWarnings("unused")
    public static String getVideoUrl(Context context, SmugMug mug, SmugAlbum album, SmugImage image) throws UserException
    {
        // Uses the same single-retry session handling as getSendUrl.
        try {
            login(context, mug.getAccount(), null);
            return getVideoUrl(context, mug, album, image, true);
        }
        catch (UserException e) {
            if (e.getResourceText() == R.string.error_invalidsession) {
                SDKHelper.deleteSessionTime(context);
                login(context, mug.getAccount(), null);
                return getVideoUrl(context, mug, album, image, true);
            }
            throw e;
        }
    }

    private static String getVideoUrl(Context context, SmugMug mug, SmugAlbum album, SmugImage image, boolean always) throws UserException
    {
        // Asks the API for a fresh baseUrl of the item and appends "=dv" to request the video
        // download. Any failure, including a reply without baseUrl, falls back to the stored
        // baseUrl with its "=w" size suffix removed, as in getFullURL.
        try {
            String url = "https://photoslibrary.googleapis.com/v1/mediaItems/" + image.get("id");
            String response = HttpHelpers.getHTTPGetData(mug, url, mug.getAccount());
            Answers.getInstance().logCustom(new CustomEvent("API").putCustomAttribute("type","videoUrl"));
            JSONObject jsonResponse = new JSONObject(response);

            return jsonResponse.getString("baseUrl") + "=dv";
        }
        catch (Throwable x) {
            SmugMug.log("Sam -", x);
            String url = (String) image.get("baseUrl");
            int index = url.indexOf("=w");
            if (index > 0)
                url = url.substring(0, index);
            return url + "=dv";
        }
    }

    /**
     * Checks with a HEAD request whether the URL answers with 200.
     */
    public static boolean exists(String URLName)
    {
        // con starts as null so that finally disconnects only when a connection was actually
        // opened.
        HttpURLConnection con = null;
        try {
            con =  (HttpURLConnection) new URL(URLName).openConnection();
            con.setRequestMethod("HEAD");
            // Both timeouts are 500 ms, so a slow or unreachable host counts as missing. Any
            // exception, including a malformed URL, also yields false, and only a 200 answer
            // yields true.
            con.setConnectTimeout(500);
            con.setReadTimeout(500);
            boolean result = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
            return result;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            if (con != null)
                con.disconnect();
        }
    }

    public static JSONArray getImages(Context context, SmugMug mug, Account account, SmugAlbum album) throws UserException
    {
        // Starts the first page with no token, an empty accumulator and both flags false.
        return getImages(context, mug, account, album, null, new JSONArray(), false, false);
    }

    /**
     * Fetches media items page by page into result until the photo limit is reached or no pages remain.
     */
    public static JSONArray getImages(Context context, SmugMug mug, Account account, SmugAlbum album, String nextPageToken, JSONArray result, boolean done, boolean doMore) throws UserException
    {
        try {
            String url = "https://photoslibrary.googleapis.com/v1/mediaItems:search";
            String fields = "mediaItems(id,description,mimeType,baseUrl,filename,mediaMetadata/width,mediaMetadata/height,mediaMetadata/creationTime,mediaMetadata/photo/cameraMake,mediaMetadata/photo/cameraModel,mediaMetadata/photo/focalLength,mediaMetadata/photo/apertureFNumber,mediaMetadata/photo/isoEquivalent),nextPageToken";
            // The field mask contains parentheses, commas and slashes, so it is URI-encoded before
            // going into a query string.
            fields = Uri.encode(fields);
            String response = null;
            String id = (String) album.get("id");

            // The id chooses the endpoint: "RECENT" lists the whole library with a GET on
            // mediaItems, and any other id is sent as albumId in a POST to mediaItems:search. Both
            // request 100 items per page and limit the reply to the listed fields plus
            // nextPageToken.
            boolean recent = "RECENT".equals(id);
            boolean filter = (id != null && id.startsWith("SEARCH"));
            if (recent) {
                if (nextPageToken != null)
                    url = "https://photoslibrary.googleapis.com/v1/mediaItems?pageSize=100&pageToken=" + nextPageToken;
                else
                    url = "https://photoslibrary.googleapis.com/v1/mediaItems?pageSize=100";
                Answers.getInstance().logCustom(new CustomEvent("API").putCustomAttribute("type","recent"));
                response = HttpHelpers.getHTTPGetData(mug, url + "&fields=" + fields, account);
            }
            else {
                JSONObject params = new JSONObject();
                params.put("albumId", id);
                params.put("pageSize", 100);
                if (nextPageToken != null)
                    params.put("pageToken", nextPageToken);
                Answers.getInstance().logCustom(new CustomEvent("API").putCustomAttribute("type","images"));
                response = HttpHelpers.getHTTPPostData(account, "https://photoslibrary.googleapis.com/v1/mediaItems:search?fields=" + fields, params);
            }

            // For album requests url still holds the bare search endpoint, because the POST target
            // is built inline.
            if (Constants.DEBUG_EMAIL)
                SmugMug.log("Getting images for " + url);
            JSONObject jsonResponse = new JSONObject(response);
            // Items are appended to the shared result array, so every recursive call adds to the
            // same list. A page without mediaItems sets done; a second such page returns at once,
            // while a first one still follows nextPageToken. done stays true once set.
            if (jsonResponse.has("mediaItems")) {
                JSONArray jsonItems = jsonResponse.getJSONArray("mediaItems");
                for (int ii = 0; ii < jsonItems.length(); ++ii) {
                    result.put(jsonItems.get(ii));
                }
            }
            else {
                if (done)
                    return result;

                done = true;
            }
            // The limit is 1800 by default, 6000 when the IncreasePhotoLimit preference is on, and
            // 1 when doMore is set. Paging continues while the total is below the limit minus 20.
            // At 1800, 17 pages (1700 items) trigger another page and 18 pages (1800) stop. With
            // doMore the bound is -19, so only one page is fetched.
            int requestedNumber = 1800;
            if (context != null) {
                SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
                boolean increase = sharedPreference.getBoolean("IncreasePhotoLimit", false);
                if (increase)
                    requestedNumber = 6000;
            }
            if (doMore)
                requestedNumber = 1;

            if (jsonResponse.has("nextPageToken") && result.length() < (requestedNumber - 20))
                return getImages(context, mug, account, album, jsonResponse.getString("nextPageToken"), result, done, doMore);
            return result;
        }
        catch (JSONException e) {
            // JSON errors, whether from a non-JSON reply or from building params, are logged and
            // rethrown as a UserException with error_json; other exceptions are not caught here.
            SmugMug.log("", e);
            throw new UserException(R.string.error_json);
        }
    }

    public static JSONArray search(Context context, SmugMug mug, Account account, SmugAlbum album, int resizeIndex) throws UserException
    {
        String name = (String) album.get("URL");
        // Returns a new empty array for every album.
        return new JSONArray();
    }

    /**
     * Converts media items into SmugImage objects, sizing the image URL to the screen.
     */
    public static List<SmugImage> fromJSON(Context context, SmugMug mug, JSONArray imagesArray) throws UserException
    {
        try {
            // The larger screen side picks the suffix appended to every baseUrl. For example,
            // 1080x2340 gives "=w2000-h2000", 1080x1920 gives "=w1800-h1800", and 720x1280 gives
            // "=w1280-h1280". Sizes from 1300 to 1800, and a null context, keep "=w1600-h1600".
            String large = "=w1600-h1600";
            if (context != null) {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;
                // Taking the larger side makes the choice the same in portrait and landscape.
                if (height < width)
                    height = width;

                if (height > 2500)
                    large = "=w2200-h2200";
                else if (height > 2100)
                    large = "=w2000-h2000";
                else if (height > 1800)
                    large = "=w1800-h1800";
                else if (height < 1300)
                    large = "=w1280-h1280";
            }

            final int CAPACITY = imagesArray.length();
            List<SmugImage> images = new ArrayList<SmugImage>(CAPACITY);
            for (int i = 0; i < CAPACITY; ++i) {
                JSONObject imageObject = imagesArray.getJSONObject(i);
                SmugImage image = new SmugImage();
                // An item without an id gets the current time in milliseconds as its id.
                if (imageObject.has("id"))
                    image.put("id", imageObject.getString("id"));
                else
                    image.put("id", String.valueOf(System.currentTimeMillis()));
                if (imageObject.has("mediaMetadata")) {
                    JSONObject mediaMetaData = imageObject.getJSONObject("mediaMetadata");
                    // save height & width & date_taken
                    try {
                        // width and height are read with getString, so a missing one throws. The
                        // catch below swallows that error, leaving the item's later metadata
                        // fields unset while the item itself is still added.
                        image.put("width", mediaMetaData.getString("width"));
                        image.put("height", mediaMetaData.getString("height"));
                        if (mediaMetaData.has("creationTime"))
                            image.put("date_taken", mediaMetaData.getString("creationTime"));

                        if (mediaMetaData.has("photo")) {
                            JSONObject photo = mediaMetaData.getJSONObject("photo");
                            // optString stores an empty string for any camera field the item
                            // lacks.
                            image.put("cameraMake", photo.optString("cameraMake"));
                            image.put("cameraModel", photo.optString("cameraModel"));
                            image.put("focalLength", photo.optString("focalLength"));
                            image.put("apertureFNumber", photo.optString("apertureFNumber"));
                            image.put("isoEquivalent", photo.optString("isoEquivalent"));

                        }
                    }
                    catch (Throwable x) {
                        SmugMug.log("", x);
                    }
                }
                if (imageObject.has("description"))
                    image.put("description", imageObject.getString("description"));
                else
                    image.put("description", "");

                if (imageObject.has("mimeType")) {
                    String mimeType = imageObject.getString("mimeType");
                    if (mimeType.startsWith("video"))
                        image.put("mimeType", "MP4");
                    else
                        image.put("mimeType", "JPG");
                }
                else
                    image.put("mimeType", "JPG");
                if (imageObject.has("baseUrl")) {
                    // The suffix chosen above is appended here; getFullURL, getVideoUrl and
                    // getDownloadURL later strip or copy it. An item without baseUrl is logged and
                    // kept without one.
                    image.put("baseUrl", imageObject.getString("baseUrl") + large);
                }
                else {
                    SmugMug.log("Image does not have a url: " + image.get("id"));
                }

                if (imageObject.has("filename")) {
                    image.put("filename", imageObject.getString("filename"));
                }

                // sequence records the item's position in the input array.
                image.put("sequence", i);
                images.add(image);
            }
            return images;
        }
        catch (JSONException e) {
            SmugMug.log("JSONException in fromJSON", e);
            // A JSONException, for example from a non-object entry in imagesArray, aborts the
            // whole conversion.
            throw new UserException(R.string.error_json, e);
        }
    }

    /**
     * Fetches a fresh base URL and appends the size suffix of the given URL.
     */
    public static String getDownloadURL(SmugMug mug, SmugImage image, String url) throws UserException
    {
        try {
            // The analytics call is wrapped so that a failure there cannot stop the lookup.
            Answers.getInstance().logCustom(new CustomEvent("API").putCustomAttribute("type", "getDownloadURL"));
        }
        catch (Throwable x) {
            // ignore
        }
        String fields = "baseUrl";
        fields = Uri.encode(fields);
        // The request sits outside the try, so an exception thrown by it reaches the caller
        // instead of the fallback.
        String response = HttpHelpers.getHTTPGetData(mug, "https://photoslibrary.googleapis.com/v1/mediaItems/" + image.get("id") + "?fields=" + fields, mug.getAccount());
        try {
            int index = url.lastIndexOf('=');
            url = url.substring(index);
            JSONObject jsonResponse = new JSONObject(response);

            return jsonResponse.getString("baseUrl") + url;
        }
        catch (Throwable x) {
            SmugMug.log("", x);
            return (String) image.get("baseUrl");
        }

    }

    public static void delete(Context context, SmugMug mug, String imageId, SmugAlbum album, String imageMediaKey) throws UserException
    {
    }

    public static void delete(SmugMug mug, Account account, SmugAlbum album, String imageId, boolean reset) throws UserException
    {
    }

    public static boolean edit(Context context, SmugMug mug, SmugAlbum album, SmugImage image, String key, String value) throws UserException
    {
        // Returns true for every input.
        return true;
    }

    private static boolean edit(SmugMug mug, SmugAlbum album, SmugImage image, String key, String value, boolean flush) throws UserException
    {
        return true;
    }

    public static void move(Context context, SmugMug mug, String imageId, SmugAlbum sourceAlbum, String targetAlbumId, SmugAlbum targetAlbum) throws UserException
    {
    }

    public static void move(SmugMug mug, String imageId, SmugAlbum sourceAlbum, String targetAlbumId, SmugAlbum targetAlbum, boolean flush) throws UserException
    {
    }
}
