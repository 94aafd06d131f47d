/*
 * Stores an image's properties in a string-keyed map under the PROP_ keys, and derives from them a
 * local file name and the URL to fetch for a given type. Identity rests on the id property alone:
 * equals and hashCode both use it, so two images with the same id count as the same key in maps
 * and sets. getURLForType reads the screen size and two shared preferences on every call.
 */
package com.bravazo.photos2.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.Serializable;
import java.util.HashMap;

public class SmugImage implements Serializable {
	public static final String PROP_ALBUMINDEX = "aindex";
	public static final String PROP_SLIDESHOWPOSITION = "tindex";
	public static final String PROP_SERIAL = "Serial";
	public static final String PROP_ALTITUDE = "Altitude";
	public static final String PROP_CAPTION = "Caption";
	public static final String PROP_DATE = "Date";
	public static final String PROP_DURATION = "Duration";
	public static final String PROP_FILENAME = "FileName";
	public static final String PROP_FORMAT = "Format";
	public static final String PROP_HEIGHT = "Height";
	public static final String PROP_KEYWORDS = "Keywords";
	public static final String PROP_LARGEURL = "LargeURL";
	public static final String PROP_LASTUPDATED = "LastUpdated";
	public static final String PROP_LATITUDE = "Latitude";
	public static final String PROP_LIGHTBOXURL = "LightboxURL";
	public static final String PROP_LONGITUDE = "Longitude";
	public static final String PROP_MD5SUM = "MD5Sum";
	public static final String PROP_MEDIUMURL = "MediumURL";
	public static final String PROP_ORIGINALURL = "OriginalURL";
	public static final String PROP_POSITION = "Position";
	public static final String PROP_SIZE = "Size";
	public static final String PROP_SMALLURL = "SmallURL";
	public static final String PROP_THUMBURL = "ThumbURL";
	public static final String PROP_TINYURL = "TinyURL";
	public static final String PROP_TYPE = "Type";
	public static final String PROP_URL = "URL";
	public static final String PROP_USER = "User";
	public static final String PROP_VIDEO1280URL = "Video1280URL";
	public static final String PROP_VIDEO1920URL = "Video1920URL";
	public static final String PROP_VIDEO320URL = "Video320URL";
	public static final String PROP_VIDEO640URL = "Video640URL";
	public static final String PROP_VIDEO960URL = "Video960URL";
	public static final String PROP_WIDTH = "Width";
	public static final String PROP_X2LARGEURL = "X2LargeURL";
	public static final String PROP_X3LARGEURL = "X3LargeURL";
	public static final String PROP_XLARGEURL = "XLargeURL";
	public static final String PROP_ID = "id";
	public static final String PROP_HIDDEN = "Hidden";
	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_VIDEO = "video";
	public static final String FORMAT_JPG = "JPG";
	public static final String FORMAT_MP4 = "MP4";
	public static final String TYPE_THUMBNAIL = "thumbnail";
	private static final long serialVersionUID = -5131119271270588834L;
	private HashMap<String, Object>m_data = null;
	
	public SmugImage() {
		super();
		m_data = new HashMap<String, Object>();
	}
	
	public void put(String key, Object data) {
		m_data.put(key, data);
	}
	public Object get(String key) {
		return m_data.get(key);
	}

	/**
	 * Appends the URL's extension, taken from its last dot onward, to the id, and adds "-Ti" for
	 * thumbnails. For example, id "123" with a URL ending in "photo.jpg" gives "123-Ti.jpg", or
	 * "123.jpg" for other types. A URL without a dot makes substring(-1) throw.
	 */
	public String getFileName(String type) {
		String id = (String)get(PROP_ID);
		String url = (String)get(PROP_URL);
		
		int i = url.lastIndexOf('.');
		String ext = url.substring(i);
		
		if (TYPE_THUMBNAIL.equals(type))
			return id + "-Ti" + ext;
		else
			return id + ext;
	}
	
	public String getURLForType(Context context, String album, String type) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dis = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dis);
		int width = dis.widthPixels;
		int height = dis.heightPixels;
		
		// The larger screen dimension is used, so the choice does not change with rotation.
		int size = width > height ? width : height;
		String url = null;
		
		if (TYPE_THUMBNAIL.equals(type)) {
		    // Below 1180 pixels, or with both preferences off, thumbnails use the tiny URL.
		    // Otherwise the full URL's s1280, s1440 or s1600 segment becomes s320; for example, on
		    // a 1920x1080 screen with either preference on, ".../s1600/a.jpg" becomes
		    // ".../s320/a.jpg".
		    if (size < 1180 || (!prefs.getBoolean("supportsExtraLargeThumbnails", false) && !prefs.getBoolean("albumThumbnails", false)))
		    	url = (String)get(PROP_TINYURL);
		    else {
		    	String turl = (String)get(PROP_URL);
		    	url = turl.replace("s1280", "s320").replace("s1440", "s320").replace("s1600", "s320");
		    }
		}
		else
		    url = (String)get(PROP_URL);
		
		return url;
	}
	/**
	 * Casts without checking, so comparing with another type throws ClassCastException, and an
	 * image with no id throws NullPointerException. Otherwise, equal ids mean equal images.
	 */
	@Override
	public boolean equals(Object o) {
		SmugImage other = (SmugImage)o;
		
		String thisid = (String)get(PROP_ID);
		String otherid = (String)other.get(PROP_ID);
		
		return thisid.equals(otherid);
	}
	/**
	 * Matches equals by hashing the id, and returns 0 when there is no id.
	 */
	@Override
	public int hashCode() {
		String id = (String)get(PROP_ID);
		
		return id == null ? 0 : id.hashCode();
	}
}
