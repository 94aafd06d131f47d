/*
 * Wraps one media item, remote or on the device, as a property map, and derives URLs, cache names,
 * expiry checks and sort labels from it. Every property lives in m_data, and put and get are the
 * only accessors, so toAlbum, equals, compareTo and the URL builders all read the same map. Image
 * URLs come from the stored base URL with any size suffix cut off and a new one appended. The
 * reset methods write timestamps that the two expiry checks read later.
 */
package com.bravazo.picfolio.data;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;

import java.util.TimeZone;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class SnapImage implements Serializable, Comparable {
    private static final long serialVersionUID = -5131119271270588834L;

    /**
     * Keys are case sensitive, so PROP_TYPE and PROP_FORMAT name different entries; values must be
     * Serializable for the item to serialize.
     */
    public HashMap<String, Object> m_data = new HashMap<String, Object>();

    public static final String PROP_ID = "id";
    public static final String PROP_SERIAL = "Serial";
    public static final String PROP_HIDDEN = "Hidden";
    public static final String PROP_USER = "User";
    public static final String PROP_MIMETYPE = "mimeType";
    public static final String PROP_TYPE = "Type";
    public static final String PROP_HEIGHT = "height";
    public static final String PROP_WIDTH = "width";
    public static final String PROP_ORIGINALURL = "OriginalURL";
    public static final String PROP_XLARGEURL = "XLargeURL";
    public static final String PROP_X2LARGEURL = "X2LargeURL";
    public static final String PROP_X3LARGEURL = "X3LargeURL";

    public static final String PROP_SLIDESHOWPOSITION = "tindex";

    public static final String PROP_LIGHTBOXURL = "LightboxURL";
    public static final String PROP_LATITUDE = "Latitude";
    public static final String PROP_LONGITUDE = "Longitude";
    public static final String PROP_ALTITUDE = "Altitude";
    public static final String PROP_SIZE = "Size";
    public static final String PROP_MD5SUM = "MD5Sum";
    public static final String PROP_POSITION = "Position";
    public static final String PROP_TINYURL = "TinyURL";
    public static final String PROP_SMALLURL = "SmallURL";
    public static final String PROP_THUMBURL = "ThumbURL";
    public static final String PROP_MEDIUMURL = "MediumURL";
    public static final String PROP_LARGEURL = "LargeURL";
    public static final String PROP_LASTUPDATED = "LastUpdated";
    public static final String PROP_ALBUMINDEX = "aindex";
    public static final String PROP_CAPTION = "description";
    public static final String PROP_KEYWORDS = "Keywords";
    public static final String PROP_DURATION = "Duration";
    public static final String PROP_FILENAME = "FileName";
    public static final String PROP_DATE = "Date";
    public static final String PROP_VIDEO320URL = "Video320URL";
    public static final String PROP_VIDEO640URL = "Video640URL";
    public static final String PROP_VIDEO960URL = "Video960URL";
    public static final String PROP_VIDEO1280URL = "Video1280URL";
    public static final String PROP_VIDEO1920URL = "Video1920URL";
    public static final String PROP_URL = "baseUrl";
    public static final String PROP_FORMAT = "type";

    public static final String FORMAT_MP4 = "video";
    public static final String FORMAT_JPG = "photo";
    public static final String FORMAT_FOLDER = "folder";

    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_THUMBNAIL = "thumbnail";

    /**
     * Shared by all instances and created together on the first date sort; both parsers read UTC
     * text, one with milliseconds and one without.
     */
    private static SimpleDateFormat m_dateParser = null;
    private static SimpleDateFormat m_dateParserDot = null;
    private static DateFormat m_formatter = null;

    /**
     * True when the local type equals the imported type, or whenever Constants.isPicker() is true,
     * whatever the item holds.
     */
    public boolean isImported() {
        Integer localType = (Integer) get(PhotoUtils.getPROP_LOCAL_TYPE());
        return (localType != null && localType == LocalTabHelper.TYPE_IMPORTED) || Constants.isPicker();
    }

    public void put(String key, Object value) {
        m_data.put(key, value);
    }

    public Object get(String key) {
        return m_data.get(key);
    }

    /**
     * Decided only by the "type" entry; a missing or different value gives false, and isVideo does
     * the same test for "video".
     */
    public boolean isAlbum() {
        String format = (String) get(SnapImage.PROP_FORMAT);
        if (SnapImage.FORMAT_FOLDER.equals(format)) {
            return true;
        }
        return false;
    }

    public boolean isVideo() {
        String format = (String) get(SnapImage.PROP_FORMAT);
        if (SnapImage.FORMAT_MP4.equals(format)) {
            return true;
        }
        return false;
    }

    /**
     * The album gets this image's own map, not a copy, so the title, mediaItemsCount and folder
     * entries written here also appear on this image.
     */
    public SnapAlbum toAlbum() {
        SnapAlbum album = new SnapAlbum();
        album.m_data = this.m_data;
        album.put("title", get("name"));
        album.put("mediaItemsCount", get("count"));
        album.put("folder", true);
        return album;
    }

    /**
     * For example, id abc gives abc-Ti for a thumbnail and abc otherwise.
     */
    public String getFileName(String type) {
        String id = (String) get(SnapImage.PROP_ID);
        if (TYPE_THUMBNAIL.equals(type))
            id += "-Ti";
        return id;
    }

    /**
     * ext is not read. A suffix starting at "=w" is cut first so that sizes do not stack, e.g.
     * base=w100-h100 becomes base; a match at index 0 is kept.
     */
    public String getURLForType(Context context, String ext, String type) {
        String url = (String) get(PROP_URL);
        if (TYPE_THUMBNAIL.equals(type)) {
            int offset = url.indexOf("=w");
            if (offset > 0)
                url = url.substring(0, offset);
            if (!SDKHelper.isTV(context) && !SDKHelper.isTablet(context))
                return url + "=w200-h200-no";
            else
                return url + "=w320-h320-no";
        } else {
            int offset = url.indexOf("=w");
            if (offset > 0)
                url = url.substring(0, offset);
            // Pick a size from the larger screen dimension
            String size = "=w1600-h1600-no";
            if (context != null) {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                Display display = wm.getDefaultDisplay();
                display.getMetrics(metrics);
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;
                if (height > width)
                    width = height;
                // Each else binds to the nearest if: above 2500 gives 2200; 1920 to 2500 gives
                // 1920; up to 1800 on a non-TV gives 1280 below 1300 and 1600 otherwise; the rest
                // give 1800. A 1080 by 2340 screen uses 2340 and gets =w1920-h1920-no.
                if (width > 2500)
                    size = "=w2200-h2200-no";
                else if (width >= 1920)
                    size = "=w1920-h1920-no";
                else if (width <= 1800 && !SDKHelper.isTV(context))
                    if (width < 1300)
                        size = "=w1280-h1280-no";
                    else
                        size = "=w1600-h1600-no";
                else
                    size = "=w1800-h1800-no";
            }
            return url + size;
        }
    }

    /**
     * Equality uses only the id, as hashCode does, so the two agree in sets and maps.
     */
    public boolean equals(Object object) {
        SnapImage image = (SnapImage) object;
        String value = (String) get(SnapImage.PROP_ID);
        return value.equals((String) image.get(SnapImage.PROP_ID));
    }

    public int hashCode() {
        Object id = get(SnapImage.PROP_ID);
        return id == null ? 0 : id.hashCode();
    }

    /**
     * This image ranks after any SnapAlbum; otherwise items are ordered by their Integer
     * "sequence" entry.
     */
    public int compareTo(Object object) {
        if (object instanceof SnapAlbum)
            return 1;
        Integer seq = (Integer) get("sequence");
        return seq.compareTo((Integer) ((SnapImage) object).get("sequence"));
    }

    public void resetDownloadExpiration() {
        put("url_time", System.currentTimeMillis());
    }

    public void resetVideoExpiration() {
        put("video_time", System.currentTimeMillis());
    }

    /**
     * A missing stamp counts as expired; otherwise the URL expires once it is older than
     * Constants.URL_EXPIRE_LIMIT milliseconds.
     */
    public boolean isExpiredDownloadURL() {
        Long time = (Long) get("url_time");
        if (time != null) {
            if (System.currentTimeMillis() - time > Constants.URL_EXPIRE_LIMIT)
                return true;
        } else {
            return true;
        }
        return false;
    }

    /**
     * Also expired when the stamp is earlier than retrievalTime.
     */
    public boolean isExpiredVideoURL(long retrievalTime) {
        Long time = (Long) get("video_time");
        if (time == null || System.currentTimeMillis() - time > Constants.VIDEO_EXPIRE_LIMIT || time < retrievalTime)
            return true;
        return false;
    }

    /**
     * Sort codes 1, 12 and 5 give a medium date, 6 gives "ext", and any other code gives "title";
     * a missing date, or a logged exception, gives null.
     */
    public String getStringForSort(int sort) {
        try {
            if (sort == 1 || sort == 12 || sort == 5) {
                if (m_dateParser == null) {
                    m_dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    m_dateParser.setTimeZone(TimeZone.getTimeZone("GMT-0"));
                    m_dateParserDot = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    m_dateParserDot.setTimeZone(TimeZone.getTimeZone("GMT-0"));
                    m_formatter = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
                }
                Date date = null;
                // Local dates are Long milliseconds; sort 5 reads the modified date instead of the
                // date taken.
                if (PhotoUtils.isLocal(m_data)) {
                    String prop = PhotoUtils.getPROP_DATE_TAKEN();
                    if (sort == 5)
                        prop = PhotoUtils.getPROP_DATE_MODIFIED();
                    Long timestamp = (Long) get(prop);
                    if (timestamp != null) {
                        date = new Date(timestamp.longValue());
                        return m_formatter.format(date);
                    }
                } else {
                    String date_taken = (String) get("date_taken");
                    if (date_taken != null) {
                        if (date_taken.contains(".")) {
                            date = m_dateParserDot.parse(date_taken);
                            return m_formatter.format(date);
                        } else {
                            date = m_dateParser.parse(date_taken);
                            return m_formatter.format(date);
                        }
                    }
                }
            } else if (sort == 6) {
                return (String) get("ext");
            } else {
                return (String) get("title");
            }
        } catch (Throwable t) {
            Bravazo.log("", t);
        }
        return null;
    }

    /**
     * Items with id abc give abc.mp4, or abc.mp4=m22 when resolution ends with m22.
     */
    public String getVideoCacheKey(String resolution) {
        String name = get(SnapImage.PROP_ID) + ".mp4";
        if (resolution != null && resolution.endsWith("m22"))
            name += "=m22";
        return name;
    }
}
