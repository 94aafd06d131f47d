/*
 * Holds one media item as a string-keyed property map, written with put and read with get using
 * the PROP_ keys. Identity rests on PROP_ID alone: equals and hashCode both use it, and
 * getFileName builds names from it. getURLForType derives a thumbnail address from the stored base
 * URL by replacing its size suffix.
 */
package com.bravazo.picfolio.data;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.Serializable;
import java.util.HashMap;

public class SmugImage implements Serializable
{
	private static final long serialVersionUID = -5131119271270588834L;

	public static final String PROP_ID = "id";
	public static final String PROP_POSITION = "Position";
	public static final String PROP_ALBUMINDEX = "aindex";
	public static final String PROP_SLIDESHOWPOSITION = "tindex";
	public static final String PROP_XLARGEURL = "XLargeURL";
	public static final String PROP_X2LARGEURL = "X2LargeURL";
	public static final String PROP_LATITUDE = "Latitude";
	public static final String PROP_LONGITUDE = "Longitude";
	public static final String PROP_ALTITUDE = "Altitude";
	public static final String PROP_CAPTION = "description";
	public static final String PROP_MEDIUMURL = "MediumURL";
	public static final String PROP_LIGHTBOXURL = "LightboxURL";
	public static final String PROP_HIDDEN = "Hidden";
	public static final String PROP_KEYWORDS = "Keywords";
	public static final String PROP_SIZE = "Size";
	public static final String PROP_TINYURL = "TinyURL";
	public static final String PROP_THUMBURL = "ThumbURL";
	public static final String PROP_SMALLURL = "SmallURL";
	public static final String PROP_LARGEURL = "LargeURL";
	public static final String PROP_X3LARGEURL = "X3LargeURL";
	public static final String PROP_ORIGINALURL = "OriginalURL";
	public static final String PROP_VIDEO320URL = "Video320URL";
	public static final String PROP_VIDEO640URL = "Video640URL";
	public static final String PROP_VIDEO960URL = "Video960URL";
	public static final String PROP_VIDEO1280URL = "Video1280URL";
	public static final String PROP_VIDEO1920URL = "Video1920URL";
	public static final String PROP_SERIAL = "Serial";
	public static final String PROP_FILENAME = "FileName";
	public static final String PROP_MD5SUM = "MD5Sum";
	public static final String PROP_USER = "User";
	public static final String PROP_TYPE = "Type";
	public static final String PROP_DATE = "Date";
	public static final String PROP_LASTUPDATED = "LastUpdated";
	public static final String PROP_HEIGHT = "height";
	public static final String PROP_WIDTH = "width";
	/**
	 * Holds the base URL that getURLForType rewrites for thumbnails.
	 */
	public static final String PROP_URL = "baseUrl";
	public static final String PROP_DURATION = "Duration";
    public static final String PROP_FORMAT = "mimeType";

	/**
	 * Values for the type argument of getFileName and getURLForType; of these, only TYPE_THUMBNAIL
	 * changes either result.
	 */
	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_THUMBNAIL = "thumbnail";

	public static final String FORMAT_JPG = "JPG";
	public static final String FORMAT_MP4 = "MP4";

	/**
	 * Backing map for all properties; values are kept exactly as put.
	 */
	private HashMap<String,Object> m_data = null;

	public SmugImage() {
		m_data = new HashMap<String,Object>();
	}

	public void put(String name, Object value) {
		m_data.put(name, value);
	}

    public Object get(String name) {
	    return m_data.get(name);
	}

	/**
	 * A thumbnail name is the id with "-Ti" appended, so "abc" becomes "abc-Ti" and does not
	 * collide with the full-size name; every other type uses the id unchanged.
	 */
	public String getFileName(String type) {
		String filename = (String)get(PROP_ID);
		if (TYPE_THUMBNAIL.equals(type)) {
			return filename + "-Ti";
		}

		return filename;
	}

	public String getURLForType(Context context, String format, String type) {
		PreferenceManager.getDefaultSharedPreferences(context);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int pixels = metrics.widthPixels;
		if (pixels < metrics.heightPixels)
			pixels = metrics.heightPixels;

		String url = (String)get(PROP_URL);
		// For thumbnails, everything from the first "=w" onward is cut and "=w400-h400" is added,
		// so "abc=w800-h600" becomes "abc=w400-h400". A "=w" at position 0 is not cut. Other types
		// get the stored URL unchanged.
		if (TYPE_THUMBNAIL.equals(type)) {
            int pos = url.indexOf("=w");
            if (pos > 0)
                url = url.substring(0, pos);
            url += "=w400-h400";
        }

        return url;
	}

	/**
	 * Two images are equal when their id strings are equal.
	 */
	public boolean equals(Object object) {
        SmugImage image = (SmugImage)object;
        String imageID = (String)get(PROP_ID);
        String compare = (String)image.get(PROP_ID);
        return imageID.equals(compare);
    }

	/**
	 * Hashes the id, which keeps hashing consistent with equals; a missing id hashes to 0.
	 */
	public int hashCode() {
		Object id = get(PROP_ID);
		return id == null ? 0 : id.hashCode();
	}
}
