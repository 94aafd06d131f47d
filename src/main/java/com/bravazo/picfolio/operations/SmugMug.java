/*
 * Loads a user's albums, contacts and photo lists from the remote service through the
 * Smug*Operations helpers, and keeps each list as gzip-compressed JSON in app-private files and,
 * for photo lists, as soft-referenced lists in memory. Every list getter takes the same path:
 * memory, then the cache file, then a login and API call that is retried once after an
 * invalid-session error, then a rewrite of the cache file. Photo bitmaps are looked up by file
 * path in an in-memory cache, then decoded from external storage, or downloaded into it first.
 * When storage runs low, ensureSpace deletes cached photos of the least recently opened albums.
 * One instance per account is shared through getInstance, and static helpers handle logging,
 * square cropping, rounding and resizing.
 */
package com.bravazo.picfolio.operations;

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
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.GalleryActivity;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.ThumbnailActivity;
import com.bravazo.picfolio.data.SmugAlbum;
import com.bravazo.picfolio.data.SmugComment;
import com.bravazo.picfolio.data.SmugEXIF;
import com.bravazo.picfolio.data.SmugImage;
import com.bravazo.picfolio.data.SmugStatistics;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.http.HttpHelpers;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.ImageCache;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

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

/**
 * Holds the per-account state (album JSON, photo lists, bitmap caches) that the getters below fill
 * and reuse.
 */
public class SmugMug {
    /**
     * Prefix of the contact photo-list cache files; getContactImages appends "_" and the album id.
     */
    public static final String CONTACT_IMAGES = "GPCONTACT_IMAGES";
    public static final String FILE_ALBUMS = "GPALBUMS";
    public static final String FILE_CONTACTS = "GPCONTACTLIST";
    public static final String FILE_IMAGES = "GPIMAGES";
    /**
     * Prefix of the per-contact album cache files; getContactAlbums appends the contact user name
     * directly.
     */
    public static final String FILE_CONTACTALBUMS = "GPCONTACT_";
    /**
     * Upper bound, in characters, for m_logBuilder. Once it is passed, the buffer is replaced by
     * an empty one instead of being trimmed.
     */
    private static final int LOG_SIZE = 80*1024;
    static final int color = 0xff424242;
    /**
     * Debug log kept in memory, filled only when both Constants.DEBUG and Constants.DEBUG_EMAIL
     * are set.
     */
    public static StringBuilder m_logBuilder = new StringBuilder();
    /**
     * Shared bounds that getRoundedCornerBitmap reuses for 50-pixel bitmaps instead of allocating
     * new rectangles on each call.
     */
    static final Rect rect50 = new Rect(0, 0, 50, 50);
    static final RectF rectF50 = new RectF(rect50);
    /**
     * Singleton managed by getInstance and clearMemoryCaches.
     */
    private static SmugMug INSTANCE = null;
    private Account m_account = null;
    private Context m_context = null;
    /**
     * Raw album array from the server. The constructor loads it from FILE_ALBUMS, and getAlbums
     * fetches it again whenever it is null.
     */
    private JSONArray m_albums = null;
    /**
     * Photo lists keyed by album id, held through soft references so the garbage collector can
     * drop them under memory pressure; a cleared reference is treated as a cache miss.
     */
    private HashMap<String, SoftReference<List<SmugImage>>> m_images = new HashMap<String, SoftReference<List<SmugImage>>>();
    /**
     * Decoded photo bitmaps, keyed by absolute file path followed by the rounded flag, as built in
     * getImage.
     */
    public ImageCache m_bitmaps = new ImageCache();
    /**
     * The third constructor argument true makes this an access-ordered map, so each get moves an
     * entry to the end. removeEldestEntry then drops the least recently used entry once a put
     * takes the size past 75, capping the map at 75 bitmaps.
     */
    public LinkedHashMap<String, Bitmap> m_albumBitmaps = new LinkedHashMap<String, Bitmap>(100, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > 75;
        }
    };
    /**
     * The list most recently returned by getImages, getContactImages or search.
     */
    private List<SmugImage> m_lastUsed = null;

    /**
     * Builds state from disk only. A missing album file leaves m_albums null so the first
     * getAlbums fetches it; any other failure, such as a corrupt gzip stream or invalid JSON,
     * deletes the file so it is refetched rather than failing again.
     */
    SmugMug(Context context, Account account) {
        m_account = account;
        m_context = context;

        FileInputStream fis = null;
        GZIPInputStream gis = null;
        try {
            long start = System.currentTimeMillis();
            fis = SDKHelper.openFileInput(m_context, FILE_ALBUMS);
            gis = new GZIPInputStream(fis);
            BufferedInputStream bis = new BufferedInputStream(gis, 8192);

            // Decompresses the whole file into memory before parsing, because JSONArray needs the
            // complete text.
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(out, 8192);
            int len;
            while ((len = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            bos.flush();

            long read = System.currentTimeMillis();
            // Decodes with the platform default charset, the same one getBytes() uses when
            // getAlbums writes the file.
            String j = out.toString();
            m_albums = new JSONArray(j);
            long parse = System.currentTimeMillis();
            Log.i("picfolio", "album file loaded. " + (read-start) + "ms to read file. " + (parse-read) + "ms to parse it.  Total: " + (parse-start));

            bis.close();
            fis.close();
            bos.close();
            out.close();
        } catch (FileNotFoundException e) {
        } catch (Throwable t) {
            t.printStackTrace();
            closeQuietly(gis);
            closeQuietly(fis);
            SDKHelper.deleteFile(m_context, FILE_ALBUMS);
        }
    }

    public Context getContext() {
        return m_context;
    }

    /**
     * Returns the cached instance only when its account compares equal to the requested one.
     * Otherwise a new instance replaces it, and the old instance's in-memory caches are discarded
     * with it.
     */
    public static SmugMug getInstance(Context context, Account account) {
        if (INSTANCE != null && INSTANCE.getAccount().compareTo(account) == 0)
            return INSTANCE;

        INSTANCE = new SmugMug(context, account);
        return INSTANCE;
    }

    /**
     * Drops all in-memory caches and the singleton itself, so the next getInstance rebuilds state
     * from the cache files.
     */
    public static void clearMemoryCaches() {
        if (INSTANCE != null) {
            INSTANCE.clearCaches();
            INSTANCE = null;
        }
    }

    /**
     * Clears every in-memory cache but leaves the files on disk, so the next getters reload from
     * them.
     */
    public void clearCaches() {
        m_albums = null;
        m_images.clear();
        m_bitmaps.clear();
        m_albumBitmaps.clear();
        m_lastUsed = null;
    }

    /**
     * Replaces the album bitmap map with a fresh LRU map with the same 75-entry limit, and removes
     * each photo-list entry that holds a reference. Keys are copied to an array first so that
     * removing entries while looping does not throw ConcurrentModificationException. Errors are
     * swallowed.
     */
    public void clearImageListCache() {
        try {
            m_albumBitmaps = new LinkedHashMap<String, Bitmap>(100, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                    return size() > 75;
                }
            };

            for (Object key : m_images.keySet().toArray()) {
                SoftReference<List<SmugImage>> ref = m_images.get(key);
                if (ref != null)
                    m_images.remove(key);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Resets the album bitmap LRU map and clears the photo bitmap cache while keeping the album
     * and photo lists.
     */
    public void cleanup() {
        try {
            m_albumBitmaps = new LinkedHashMap<String, Bitmap>(100, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                    return size() > 75;
                }
            };

            m_bitmaps.clear();
        } catch (Throwable t) {
        }
    }

    /**
     * Routes a message three ways: with DEBUG and DEBUG_EMAIL it goes to logcat and to
     * m_logBuilder, with DEBUG alone only to logcat, and otherwise into the Crashlytics log. Any
     * exception is swallowed, so logging never throws into callers.
     */
    public static void log(String message) {
        try {
            if (Constants.DEBUG) {
                if (Constants.DEBUG_EMAIL) {
                    // For example, once the buffer holds 81,921 characters, the next message
                    // starts a new, empty buffer.
                    if (m_logBuilder.length() > LOG_SIZE) {
                        m_logBuilder = new StringBuilder();
                    }

                    Log.i("picfolio", message);
                    m_logBuilder.append(message + "\n");
                } else
                    Log.i("picfolio", message);
            } else
                Crashlytics.log(message);
        } catch (Throwable t) {
        }
    }

    /**
     * Same three routes as log(String), with the stack trace added. In release mode nothing is
     * recorded when t is null, and an empty message is not sent, only the exception.
     */
    public static void log(String message, Throwable t) {
        try {
            if (Constants.DEBUG) {
                if (Constants.DEBUG_EMAIL) {
                    if (m_logBuilder.length() > LOG_SIZE) {
                        m_logBuilder = new StringBuilder();
                    }

                    StringWriter sw = new StringWriter();
                    t.printStackTrace(new PrintWriter(sw));
                    m_logBuilder.append(message + "\n" + sw.toString() + "\n");
                    Log.i("picfolio", message + "\n" + sw.toString() + "\n");
                } else
                    Log.i("picfolio", message, t);
            } else if (t != null) {
                if (message != null && !message.isEmpty())
                    Crashlytics.log(message);
                Crashlytics.logException(t);
            }
        } catch (Throwable t2) {
        }
    }

    public Account getAccount() {
        return m_account;
    }

    public void login(Context context) throws UserException {
        SmugBasicOperations.login(context, m_account, null);
    }

    /**
     * Shorthand for a sorted, non-onboarding album request.
     */
    public SmugAlbum[] getAlbums(Context context, int flags, boolean refresh) throws UserException {
        return getAlbums(context, flags, refresh, true, false);
    }

    /**
     * Returns the account's albums preceded by the Recent and contact pseudo albums, filtered by
     * the user's hide preferences and optionally sorted. The server is contacted only when no
     * album JSON is in memory or refresh is set.
     */
    public SmugAlbum[] getAlbums(Context context, int flags, boolean refresh, boolean sorted, boolean onboardCall) throws UserException {
        if (refresh)
            Answers.getInstance().logCustom(new CustomEvent("getAlbums").putCustomAttribute("type", "userRefresh"));
        SmugAlbum[] answer = null;
        // Fetch path. On an invalid-session error, the stored session time is cleared and login
        // plus fetch are retried once; a second failure or any other UserException propagates to
        // the caller.
        if (m_albums == null || refresh) {
            try {
                SmugBasicOperations.login(context, m_account, null);
                m_albums = SmugAlbumOperations.get(this, "default");
            } catch (UserException ue) {
                if (ue.getResourceText() == R.string.error_invalidsession) {
                    SDKHelper.deleteSessionTime(context);
                    SmugBasicOperations.login(context, m_account, null);
                    m_albums = SmugAlbumOperations.get(this, "default");
                } else
                    throw ue;
            }
            // Records the refresh time and rewrites the gzip cache file. Failures are only logged,
            // so the freshly fetched m_albums is still used for this call.
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putLong("allAlbumRefresh", System.currentTimeMillis());
                SDKHelper.commit(edit);
                FileOutputStream fos =
                        SDKHelper.openFileOutput(m_context, FILE_ALBUMS, Context.MODE_PRIVATE);
                BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(fos), 8192);
                bos.write(m_albums.toString().getBytes());
                bos.flush();
                fos.flush();

                bos.close();
                fos.close();
            } catch (FileNotFoundException fnfe) {
                log("FileNotFound while writing albums file?", fnfe);
            } catch (Throwable t) {
                log("Problem while writing albums file?", t);
            }
        }
        try {
            List<SmugAlbum> albums = new ArrayList<SmugAlbum>();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // noHide is true only when "hideAlbums" is false. Since "hideAlbums" defaults to true,
            // the per-album "a"+id flags apply unless the user turns hiding off.
            boolean noHide = !prefs.getBoolean("hideAlbums", true);

            // The Recent pseudo album is added unless hiding is on and "aRECENT" is set.
            if (noHide || !prefs.getBoolean("aRECENT", false)) {
                albums.add(SmugAlbumOperations.getRecent(context));
            }

            boolean showContacts = prefs.getBoolean("exploreContacts", true);
            // The contact pseudo album depends on the "exploreContacts" preference (default true)
            // and on the SDKHelper check.
            if (showContacts && !SDKHelper.isPicasaDead())
                albums.add(SmugAlbumOperations.getContactPhotos(context));

            for (int i = 0; i < m_albums.length(); i++) {
                SmugAlbum a = SmugAlbumOperations.fromJSON(this, m_albums.getJSONObject(i));
                String url = (String) a.get("URL");
                String id = (String) a.get("id");
                // For example, an album with id "123" is hidden when hiding is on and the
                // preference "a123" is true.
                boolean hide = (noHide != true) && prefs.getBoolean("a" + id, false);
                String title = (String) a.get("title");
                if (title != null) {
                    // Titles starting with "Hangout:" are skipped entirely, whatever the hide
                    // settings.
                    if (title.startsWith("Hangout:"))
                        continue;
                    // Albums with these special titles switch on app features
                    if (title.startsWith("pFolio Show Auto Download")) {
                        // These flags are written on every pass over a matching album and are
                        // never cleared here. The album itself still goes into the list if it has
                        // a URL.
                        SharedPreferences.Editor edit = prefs.edit();
                        // The flag is set to whether the device is a TV, not to a fixed true.
                        edit.putBoolean("limit_downloads", SDKHelper.isTV(context));
                        SDKHelper.commit(edit);
                    }
                    else if (title.startsWith("pFolio Increase Photo Limit")) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("IncreasePhotoLimit", true);
                        SDKHelper.commit(edit);
                    }
                    else if (title.startsWith("pFolio Increase Album Limit")) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("IncreaseAlbumLimit", true);
                        SDKHelper.commit(edit);
                    }
                }
                // Server albums without a URL are dropped. The pseudo albums added above are not
                // subject to this check.
                if (url != null && !hide) {
                    albums.add(a);
                }
            }

            answer = new SmugAlbum[albums.size()];
            albums.toArray(answer);
        } catch (JSONException je) {
            log("Problem getting JSON album?", je);
        }

        if (!sorted || answer == null)
            return answer;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean sortAZ = prefs.getBoolean("sortAZ", false);
        boolean reverseSort = prefs.getBoolean("reverseSort", false);
        // The A-to-Z sort uses SmugAlbum's natural ordering and includes the pseudo albums, so
        // they can move away from the front. reverseSort alone reverses the server order. Passing
        // answer to toArray reuses that array, because the list has the same size.
        if (sortAZ) {
            List<SmugAlbum> list = new ArrayList<SmugAlbum>(Arrays.asList(answer));
            Collections.sort(list);
            if (reverseSort)
                Collections.reverse(list);
            return list.toArray(answer);
        } else if (reverseSort) {
            List<SmugAlbum> list = new ArrayList<SmugAlbum>(Arrays.asList(answer));
            Collections.reverse(list);
            return list.toArray(answer);
        } else
            return answer;
    }

    /**
     * Returns the albums of one contact, read from a per-user cache file unless refresh is set,
     * otherwise fetched and written to that file. There is no in-memory cache. Each album is
     * tagged with the user and the contact flag, and the result is sorted only when "sortAZ" is
     * set, never reversed.
     */
    public SmugAlbum[] getContactAlbums(Context context, String user, boolean refresh) throws UserException {
        JSONArray jani = null;
        if (!refresh) {
            FileInputStream fis = null;
            GZIPInputStream gis = null;
            try {
                fis = SDKHelper.openFileInput(m_context, FILE_CONTACTALBUMS + user);
                gis = new GZIPInputStream(fis);
                BufferedInputStream bis = new BufferedInputStream(gis, 8192);

                byte[] buffer = new byte[1024];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                BufferedOutputStream bos = new BufferedOutputStream(out, 8192);
                int len;
                while ((len = bis.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                bos.flush();

                String j = out.toString();
                jani = new JSONArray(j);

                bis.close();
                fis.close();
                gis.close();
                bos.close();
                out.close();
            } catch (FileNotFoundException e) {
            } catch (Throwable t) {
                closeQuietly(gis);
                closeQuietly(fis);
                SDKHelper.deleteFile(m_context, FILE_CONTACTALBUMS + user);
            }
        }

        // jani is still null here when refresh was requested, the file was missing, or the file
        // could not be read or parsed.
        if (jani == null) {
            try {
                SmugBasicOperations.login(context, m_account, null);
                jani = SmugAlbumOperations.get(this, user);
            } catch (UserException ue) {
                if (ue.getResourceText() == R.string.error_invalidsession) {
                    SDKHelper.deleteSessionTime(context);
                    SmugBasicOperations.login(context, m_account, null);
                    jani = SmugAlbumOperations.get(this, user);
                } else
                    throw ue;
            }

            // Cache write failures are logged and do not affect the returned albums.
            try {
                FileOutputStream fos =
                        SDKHelper.openFileOutput(m_context, FILE_CONTACTALBUMS + user, Context.MODE_PRIVATE);
                BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(fos), 8192);
                bos.write(jani.toString().getBytes());
                bos.flush();
                fos.flush();

                bos.close();
                fos.close();
            } catch (FileNotFoundException fnfe) {
                log("FileNotFound while writing contacts file?", fnfe);
            } catch (Throwable t) {
                log("Problem while writing contacts file?", t);
            }
        }

        SmugAlbum[] answer = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean showGoogle = prefs.getBoolean("showGoogle", true);
            List<SmugAlbum> albums = new ArrayList<SmugAlbum>();
            // Because Throwable is caught, any failure while converting entries is logged and
            // leaves answer null.
            for (int i = 0; i < jani.length(); i++) {
                SmugAlbum a = SmugAlbumOperations.fromJSON(this, jani.getJSONObject(i));
                a.put("User", user);
                a.put("contact", true);
                albums.add(a);
            }
            answer = new SmugAlbum[albums.size()];
            albums.toArray(answer);
        } catch (Throwable je) {
            log("Problem getting JSON contact?", je);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (answer != null && prefs.getBoolean("sortAZ", false)) {
            List<SmugAlbum> list = new ArrayList<SmugAlbum>(Arrays.asList(answer));
            Collections.sort(list);
            return list.toArray(answer);
        } else
            return answer;
    }

    /**
     * Returns the contact list from FILE_CONTACTS or from the server, adds the user's custom
     * contacts, and always sorts the result by SmugAlbum's natural ordering, whatever the sort
     * preferences.
     */
    public SmugAlbum[] getContacts(Context context, boolean refresh) throws UserException {
        JSONArray jani = null;
        if (!refresh) {
            try {
                FileInputStream fis = SDKHelper.openFileInput(m_context, FILE_CONTACTS);
                GZIPInputStream gis = new GZIPInputStream(fis);
                BufferedInputStream bis = new BufferedInputStream(gis, 8192);

                byte[] buffer = new byte[1024];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                BufferedOutputStream bos = new BufferedOutputStream(out, 8192);
                int len;
                while ((len = bis.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                bos.flush();

                String j = out.toString();
                jani = new JSONArray(j);

                bis.close();
                fis.close();
                gis.close();
                bos.close();
                out.close();
            } catch (FileNotFoundException e) {
            } catch (Throwable t) {
                // A file that cannot be read or parsed is deleted so the next call refetches it.
                SDKHelper.deleteFile(m_context, FILE_CONTACTS);
            }
        }

        if (jani == null) {
            try {
                SmugBasicOperations.login(context, m_account, null);
                jani = SmugAlbumOperations.getContacts(this);
            } catch (UserException ue) {
                if (ue.getResourceText() == R.string.error_invalidsession) {
                    SDKHelper.deleteSessionTime(context);
                    SmugBasicOperations.login(context, m_account, null);
                    jani = SmugAlbumOperations.getContacts(this);
                } else
                    throw ue;
            }

            try {
                FileOutputStream fos =
                        SDKHelper.openFileOutput(m_context, FILE_CONTACTS, Context.MODE_PRIVATE);
                BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(fos), 8192);
                bos.write(jani.toString().getBytes());
                bos.flush();
                fos.flush();

                bos.close();
                fos.close();
            } catch (FileNotFoundException fnfe) {
                log("FileNotFound while writing contacts file?", fnfe);
            } catch (Throwable t) {
                log("Problem while writing contacts file?", t);
            }
        }

        SmugAlbum[] answer = null;
        try {
            List<SmugAlbum> albums = new ArrayList<SmugAlbum>();
            for (int i = 0; i < jani.length(); i++) {
                SmugAlbum a = SmugAlbumOperations.fromContactJSON(this, jani.getJSONObject(i));
                albums.add(a);
            }

            String customContacts = SDKHelper.getSessionString(context, "customContacts");
            if (customContacts != null) {
                // Custom contacts are stored as one backslash-separated string. For example,
                // "first\second" yields two entries named "first" and "second". StringTokenizer
                // skips empty tokens between repeated separators.
                StringTokenizer st = new StringTokenizer(customContacts, "\\");
                while (st.hasMoreElements()) {
                    String name = st.nextToken();
                    if (name != null && !name.equals("")) {
                        // A custom contact has no server data: its name serves as id, title and
                        // name, and it is flagged custom.
                        SmugAlbum a = new SmugAlbum();
                        a.put("contact", true);
                        a.put("id", name);
                        a.put("title", name);
                        a.put("name", name);
                        a.put("custom", true);
                        albums.add(a);
                    }
                }
            }

            Collections.sort(albums);
            answer = new SmugAlbum[albums.size()];
            albums.toArray(answer);
        } catch (JSONException je) {
            log("Problem getting JSON contact?", je);
        }
        return answer;
    }

    /**
     * Orders images case-insensitively by one string property, breaking ties by the Integer
     * "sequence" property; direction true reverses the order. Every image is expected to carry a
     * sequence, because any missing property or tie falls back to it.
     */
    private class StringComparator implements Comparator<SmugImage> {
        private String mProperty;
        private boolean mDirection;

        public StringComparator(String property, boolean direction) {
            mProperty = property;
            mDirection = direction;
        }

        @Override
        public int compare(SmugImage object1, SmugImage object2) {
            String a = (String) object1.get(mProperty);
            String b = (String) object2.get(mProperty);
            Integer aseq = (Integer) object1.get("sequence");
            Integer bseq = (Integer) object2.get("sequence");

            int result;
            // If either image lacks the property, the pair is ordered by sequence alone. For
            // example, "b" and "B" compare equal ignoring case, so sequence decides.
            if (a == null || b == null) {
                result = aseq.compareTo(bseq);
            } else {
                result = a.compareToIgnoreCase(b);
                if (result == 0) {
                    result = aseq.compareTo(bseq);
                }
            }

            // Reversal swaps the sign and normalises the result to -1, 0 or 1.
            if (mDirection) {
                if (result < 0)
                    return 1;
                else if (result > 0)
                    return -1;
                else
                    return 0;
            } else
                return result;
        }
    }

    /**
     * Sorts the list in place by the album's saved mode, read from the "<albumId>.sort"
     * preference: 0 keeps the current order, 1 date_taken, 2 date_upload, 3 filename, 4
     * description. "<albumId>.sort.reverse" flips the order, and other mode values leave the list
     * unchanged. Errors are logged, and the same list object is always returned.
     */
    public List<SmugImage> sortImages(Context context, SmugAlbum album, List<SmugImage> images) {
        try {
            SmugAlbum parent = album;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
            String albumId = (String) parent.get("id");
            int sortMode = prefs.getInt(albumId + ".sort", 0);
            boolean sortReverse = prefs.getBoolean(albumId + ".sort.reverse", false);

            switch (sortMode) {
                case 0:
                    break;
                case 1:
                    Collections.sort(images, new StringComparator("date_taken", sortReverse));
                    break;
                case 2:
                    Collections.sort(images, new StringComparator("date_upload", sortReverse));
                    break;
                case 3:
                    Collections.sort(images, new StringComparator("filename", sortReverse));
                    break;
                case 4:
                    Collections.sort(images, new StringComparator("description", sortReverse));
                    break;
            }
        } catch (Throwable t) {
            log("", t);
        }

        return images;
    }

    /**
     * Returns an album's photo list from the soft memory cache, the "GPIMAGES_<id>" file, or the
     * server, in that order, unless refresh forces the server.
     */
    public List<SmugImage> getImages(Context context, SmugAlbum album, int flags, boolean refresh, String additionalFields) throws UserException {
        JSONArray jdaw = null;
        String albumId = (String) album.get("id");
        String filename = "GPIMAGES_" + albumId;
        // The cache file's modification time is set to now on every call, even on a memory hit.
        // ensureSpace relies on this time to find the least recently opened albums.
        File f = SDKHelper.getFileStreamPath(m_context, filename);
        if (f != null) {
            f.setLastModified(new Date().getTime());
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
        if (!refresh) {
            // A memory hit returns the list as it was last sorted, so sort preference changes
            // apply only when the list is rebuilt.
            SoftReference<List<SmugImage>> ref = m_images.get(albumId);
            if (ref != null) {
                List<SmugImage> list = ref.get();
                if (list != null) {
                    m_lastUsed = list;
                    return list;
                }
            }

            FileInputStream fis = null;
            GZIPInputStream gis = null;
            BufferedInputStream bis = null;
            ByteArrayOutputStream out = null;
            BufferedOutputStream bos = null;
            try {
                long start = System.currentTimeMillis();

                fis = SDKHelper.openFileInput(m_context, filename);
                gis = new GZIPInputStream(fis);
                bis = new BufferedInputStream(gis, 8192);

                byte[] buffer = new byte[1024];
                out = new ByteArrayOutputStream();
                bos = new BufferedOutputStream(out, 8192);
                int len;
                while ((len = bis.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                bos.flush();

                long read = System.currentTimeMillis();
                String j = out.toString();
                jdaw = new JSONArray(j);
                long parse = System.currentTimeMillis();
                Log.i("picfolio", "Image file loaded. " + (read - start) + "ms to read file. " + (parse - read) + "ms to parse it.  Total: " + (parse - start));

                bis.close();
                fis.close();
                gis.close();
                bos.close();
                out.close();
            } catch (FileNotFoundException e) {
            } catch (Throwable t) {
                closeQuietly(bis);
                closeQuietly(gis);
                closeQuietly(fis);
                SDKHelper.deleteFile(m_context, filename);
            }
        }

        // Same one-time retry after an invalid-session error as getAlbums, with an analytics event
        // logged for each API call.
        if (jdaw == null || refresh) {
            try {
                Answers.getInstance().logCustom(new CustomEvent("getImages").putCustomAttribute("type", "callApi"));
                SmugBasicOperations.login(context, m_account, null);
                jdaw = SmugImageOperations.getImages(context, this, m_account, album);
            } catch (UserException ue) {
                if (ue.getResourceText() == R.string.error_invalidsession) {
                    SDKHelper.deleteSessionTime(context);
                    SmugBasicOperations.login(context, m_account, null);
                    jdaw = SmugImageOperations.getImages(context, this, m_account, album);
                } else
                    throw ue;
            }
            // Both timestamps are written only when the list came from the server, not from the
            // file.
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong("lastload." + albumId, System.currentTimeMillis());
            edit.putLong("lastRefreshed" + album.get("id").toString(), System.currentTimeMillis());
            SDKHelper.commit(edit);

            try {
                FileOutputStream fos =
                        SDKHelper.openFileOutput(m_context, filename, Context.MODE_PRIVATE);
                GZIPOutputStream gos = new GZIPOutputStream(fos);
                BufferedOutputStream bos = new BufferedOutputStream(gos, 8192);
                bos.write(jdaw.toString().getBytes());
                bos.flush();
                gos.flush();
                fos.flush();

                bos.close();
                gos.close();
                fos.close();
            } catch (FileNotFoundException fnfe) {
                log("FileNotFound while writing images file?", fnfe);
            } catch (Throwable t) {
                log("Problem while writing images file?", t);
            }
        }

        // Conversion, then the optional reversal, then the saved sort. Because sortImages runs
        // last, modes 1 to 4 set the final order and the reversal mainly affects mode 0.
        List<SmugImage> answers = SmugImageOperations.fromJSON(m_context, this, jdaw);
        if (prefs.getBoolean("reversePhotoSort", false))
            Collections.reverse(answers);
        sortImages(m_context, album, answers);

        SharedPreferences.Editor edit = prefs.edit();
        // Stores the photo count under "count-<albumId>".
        edit.putInt("count-" + album.get("id").toString(), answers.size());
        SDKHelper.commit(edit);

        // Cached by album id through a soft reference, so later calls can skip the file until
        // memory pressure clears it.
        m_images.put(albumId, new SoftReference<List<SmugImage>>(answers));
        m_lastUsed = answers;
        return answers;
    }

    /**
     * Same memory, then file, then server path as getImages, but with the CONTACT_IMAGES file and
     * no sorting, count or timestamp bookkeeping. It shares m_images with the other getters, so
     * entries are keyed only by album id.
     */
    public List<SmugImage> getContactImages(Context context, SmugAlbum album, boolean refresh, boolean parallel) throws UserException {
        JSONArray jdaw = null;
        String albumId = (String) album.get("id");
        String filename = CONTACT_IMAGES + "_" + albumId;
        File f = SDKHelper.getFileStreamPath(m_context, filename);
        if (f != null) {
            f.setLastModified(new Date().getTime());
        }
        if (!refresh) {
            SoftReference<List<SmugImage>> ref = m_images.get(albumId);
            if (ref != null) {
                List<SmugImage> list = ref.get();
                if (list != null) {
                    m_lastUsed = list;
                    return list;
                }
            }

            try {
                FileInputStream fis = SDKHelper.openFileInput(m_context, filename);
                GZIPInputStream gis = new GZIPInputStream(fis);
                BufferedInputStream bis = new BufferedInputStream(gis, 8192);

                byte[] buffer = new byte[1024];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                BufferedOutputStream bos = new BufferedOutputStream(out, 8192);
                int len;
                while ((len = bis.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                bos.flush();

                String j = out.toString();
                jdaw = new JSONArray(j);

                bis.close();
                fis.close();
                gis.close();
                bos.close();
                out.close();
            } catch (FileNotFoundException e) {
            } catch (Throwable t) {
                // An unreadable or corrupt file is deleted so the server fetch below replaces it.
                SDKHelper.deleteFile(m_context, filename);
            }
        }

        if (jdaw == null || refresh) {
            try {
                SmugBasicOperations.login(context, m_account, null);
                jdaw = SmugImageOperations.getImages(context, this, m_account, album);
            } catch (UserException ue) {
                if (ue.getResourceText() == R.string.error_invalidsession) {
                    SDKHelper.deleteSessionTime(context);
                    SmugBasicOperations.login(context, m_account, null);
                    jdaw = SmugImageOperations.getImages(context, this, m_account, album);
                } else
                    throw ue;
            }

            try {
                FileOutputStream fos =
                        SDKHelper.openFileOutput(m_context, filename, Context.MODE_PRIVATE);
                GZIPOutputStream gos = new GZIPOutputStream(fos);
                BufferedOutputStream bos = new BufferedOutputStream(gos, 8192);
                bos.write(jdaw.toString().getBytes());
                bos.flush();
                gos.flush();
                fos.flush();

                bos.close();
                gos.close();
                fos.close();
            } catch (FileNotFoundException fnfe) {
                log("FileNotFound while writing images file?", fnfe);
            } catch (Throwable t) {
                log("Problem while writing images file?", t);
            }
        }

        List<SmugImage> answers = SmugImageOperations.fromJSON(m_context, this, jdaw);
        m_images.put(albumId, new SoftReference<List<SmugImage>>(answers));
        m_lastUsed = answers;
        return answers;
    }


    /**
     * Runs a search described by the album object and caches the results like a photo list. The
     * cache file name is the album id itself, and the memory entry shares m_images with the other
     * getters.
     */
    public List<SmugImage> search(Context context, SmugAlbum album, boolean refresh) throws UserException {
        JSONArray jdaw = null;
        String albumId = (String) album.get("id");
        if (!refresh) {
            SoftReference<List<SmugImage>> ref = m_images.get(albumId);
            if (ref != null) {
                List<SmugImage> list = ref.get();
                if (list != null) {
                    m_lastUsed = list;
                    return list;
                }
            }

            FileInputStream fis = null;
            GZIPInputStream gis = null;
            try {
                fis = SDKHelper.openFileInput(m_context, albumId);
                gis = new GZIPInputStream(fis);
                BufferedInputStream bis = new BufferedInputStream(gis, 8192);

                byte[] buffer = new byte[1024];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                BufferedOutputStream bos = new BufferedOutputStream(out, 8192);
                int len;
                while ((len = bis.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                bos.flush();

                String j = out.toString();
                jdaw = new JSONArray(j);

                bis.close();
                fis.close();
                gis.close();
                bos.close();
                out.close();
            } catch (FileNotFoundException e) {
            } catch (Throwable t) {
                // A corrupt result file is closed and deleted so the search runs again below.
                closeQuietly(gis);
                closeQuietly(fis);
                SDKHelper.deleteFile(m_context, albumId);
            }
        }

        if (jdaw == null || refresh) {
            try {
                SmugBasicOperations.login(context, m_account, null);
                jdaw = SmugImageOperations.search(context, this, m_account, album, 0);
            } catch (UserException ue) {
                if (ue.getResourceText() == R.string.error_invalidsession) {
                    SDKHelper.deleteSessionTime(context);
                    SmugBasicOperations.login(context, m_account, null);
                    jdaw = SmugImageOperations.search(context, this, m_account, album, 0);
                } else
                    throw ue;
            }

            try {
                FileOutputStream fos =
                        SDKHelper.openFileOutput(m_context, albumId, Context.MODE_PRIVATE);
                GZIPOutputStream gos = new GZIPOutputStream(fos);
                BufferedOutputStream bos = new BufferedOutputStream(gos, 8192);
                bos.write(jdaw.toString().getBytes());
                bos.flush();
                gos.flush();
                fos.flush();

                bos.close();
                gos.close();
                fos.close();
            } catch (FileNotFoundException fnfe) {
                log("FileNotFound while writing images file?", fnfe);
            } catch (Throwable t) {
                log("Problem while writing images file?", t);
            }
        }

        List<SmugImage> answers = SmugImageOperations.fromJSON(m_context, this, jdaw);
        m_images.put(albumId, new SoftReference<List<SmugImage>>(answers));
        m_lastUsed = answers;
        return answers;
    }

    /**
     * Returns a thumbnail path for an album's cover, or null. It looks in the album's storage
     * directory, takes the first entry that File.list returns, and inside it takes the first file
     * whose name contains "-Ti" after its first character. The "CONTACTS" id is handed to
     * getRandomContactIcon.
     */
    public String getRandomThumbnailFilename(Context context, String albumId) {
        if ("CONTACTS".equals(albumId))
            return getRandomContactIcon(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String path = SDKHelper.getDataDirectoryProperty(context);
        File parent = new File(path + SDKHelper.getStorageLocation(context) + "." + albumId);
        String filename = null;

        if (parent.exists()) {
            String[] list = parent.list();
            if (list != null && list.length > 0) {
                Random rand = new Random(list.hashCode());
                int pick = list.length;
                String one = list[0];
                File oneChild = new File(parent, one);
                String[] ones = oneChild.list();
                if (ones != null) {
                    for (int i = 0; i < ones.length; i++) {
                        // indexOf > 0 means a name beginning with "-Ti" does not match.
                        if (ones[i].indexOf("-Ti") > 0) {
                            filename = "/" + one + "/" + ones[i];
                            break;
                        }
                    }
                }
            }
        }

        if (filename != null)
            return new File(parent, filename).getAbsolutePath();
        else
            return null;
    }

    /**
     * Picks one file from the contact icon directory, or returns null if the directory is missing
     * or empty. The Random seed is the array's identity hash code, so the pick can differ between
     * calls; with a single file, index 0 is used without drawing.
     */
    public String getRandomContactIcon(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String path = SDKHelper.getDataDirectoryProperty(context);
        File parent = new File(path + SDKHelper.getStorageLocation(context) + ".contacticons");
        String filename = null;

        if (parent.exists()) {
            String[] list = parent.list();
            if (list != null && list.length > 0) {
                Random rand = new Random(list.hashCode());
                int pick = 0;
                if (list.length > 1)
                    pick = rand.nextInt(list.length);
                filename = list[pick];
            }
        }

        if (filename != null)
            return new File(parent, filename).getAbsolutePath();
        else
            return null;
    }

    /**
     * Looks in ".<albumId>/.<imageId>_<size>/" under the storage location; for example album 5,
     * image 7 and size "thumbnail" give ".5/.7_thumbnail/". It returns the first file whose name
     * contains "-Ti" after its first character, or null.
     */
    public String getImageFilename(Context context, int albumId, int imageId, String size) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String path = SDKHelper.getDataDirectoryProperty(context);
        File parent = new File(path + SDKHelper.getStorageLocation(context) + "." + albumId + "/." + imageId + "_" + size + "/");
        String filename = null;

        if (parent.exists()) {
            String[] list = parent.list();
            if (list != null) {
                int i;
                for (i = 0; i < list.length; i++) {
                    if (list[i].indexOf("-Ti") > 0) {
                        filename = list[i];
                        break;
                    }
                }
            }
        }

        if (filename == null)
            return null;
        else
            return new File(parent, filename).getAbsolutePath();
    }

    public String getImageFileURL(Context context, String albumId, SmugImage image, String size) {
        String filename = image.getFileName(size);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String path = SDKHelper.getDataDirectoryProperty(context);
        File parent = new File(path + SDKHelper.getStorageLocation(context) + "." + albumId + "/." + image.get("id") + "/");
        return Uri.fromFile(new File(parent, filename)).toString();
    }

    /**
     * Returns a decoded, optionally resized and rounded bitmap from memory, disk or the network. A
     * null task means disk only: nothing is downloaded. Cancellation is checked between each
     * costly step and returns null. Throws when the default data directory is used and external
     * storage is not mounted.
     */
    public Bitmap getImage(final Activity activity, ICancelTask task, final TextView textView, String albumId, SmugImage image, String size, String url, boolean rounded, int resize) throws UserException {
        String filename = image.getFileName(size);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String path = SDKHelper.getDataDirectoryProperty(activity);
        if (path.equals(SDKHelper.getDefaultDataDirectory(activity)) && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            throw new UserException(R.string.error_nosdcard);

        File parent = new File(path + SDKHelper.getStorageLocation(activity) + "." + albumId + "/." + image.get("id") + "/");
        // Each image gets its own ".<imageId>" directory inside the album directory, created
        // before the file is used.
        parent.mkdirs();

        File file = new File(parent, filename);
        // Thumbnails over 80 KB (81,920 bytes) are deleted and downloaded again unless
        // "hugeThumbsFixed" is set; downloadBitmap may shrink the new download.
        if ("thumbnail".equals(size) && file.exists() && file.length() > 80*1024 && !prefs.getBoolean("hugeThumbsFixed", false)) {
            file.delete();
            file = new File(parent, filename);
        }

        // The key is the path followed by "true" or "false", so rounded and unrounded versions of
        // one file are cached separately.
        Bitmap bm = m_bitmaps.get(file.getAbsolutePath() + rounded);
        if (bm != null && !bm.isRecycled())
            return bm;

        if (task != null && task.isCancelled())
            return null;

        // Locking on the image object keeps two threads from downloading or decoding the same
        // image's file at the same time.
        synchronized (image) {
            // length() is 0 for a missing file as well as an empty one, so both cases trigger a
            // download.
            if (file.length() == 0) {
                if (task == null)
                    return null;

                if (task != null && task.isCancelled())
                    return null;

                if (activity != null && textView != null && activity instanceof GalleryActivity) {
                    // View changes are posted with runOnUiThread so they run on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (activity instanceof GalleryActivity) {
                                textView.setText("");
                            }
                            textView.setVisibility(View.VISIBLE);
                        }
                    });
                }


                if (task != null && task.isCancelled())
                    return null;

                // Only gallery screens free space first. The current album is excluded so its own
                // files are not deleted, and ensureSpace may throw when too little can be freed.
                if (activity instanceof GalleryActivity)
                    ensureSpace(activity, albumId);

                if (task != null && task.isCancelled())
                    return null;

                if (activity != null)
                    SmugBasicOperations.login(activity, m_account, null);

                if (task != null && task.isCancelled())
                    return null;

                downloadBitmap(activity, task, this, file, url, albumId, image);
            }

            if (task != null && task.isCancelled())
                return null;

            // Thumbnail screens decode with default options; other callers get SDKHelper's
            // high-quality options.
            Bitmap bitmap = readBitmap(file, activity instanceof ThumbnailActivity);

            if (bitmap == null) {
                // Without a task, a decode failure returns null and leaves the file in place.
                if (task == null)
                    return null;

                log("Error reading bitmap from file on 1st try, retrying: " + file.getAbsolutePath());

                if (task != null && task.isCancelled())
                    return null;

                // The unreadable file is deleted and downloaded again once; a second decode
                // failure is only logged, and a null bitmap continues.
                file.delete();

                if (task != null && task.isCancelled())
                    return null;

                if (activity != null)
                    SmugBasicOperations.login(activity, m_account, null);

                if (task != null && task.isCancelled())
                    return null;

                downloadBitmap(activity, task, this, file, url, albumId, image);

                if (task != null && task.isCancelled())
                    return null;

                bitmap = readBitmap(file, activity instanceof ThumbnailActivity);

                if (bitmap == null) {
                    log("Error reading bitmap from file on 2nd try: " + file.getAbsolutePath());
                }
            }

            // -1 means no resize; any other value crops to a centred square of that side.
            if (resize != -1)
                bitmap = resizeBitmap(bitmap, resize);

            if (rounded && activity != null)
                bitmap = getRoundedCornerBitmap(activity, bitmap);

            // Null results are not cached, so the next call tries again.
            if (bitmap != null)
                m_bitmaps.put(file.getAbsolutePath() + rounded, bitmap);
            return bitmap;
        }
    }

    /**
     * Downloads an image into file through HttpHelpers. When the URL contains "=w400-h400",
     * "supportsHighDensityThumbnails" is false and the device is not a TV, the image is decoded,
     * cropped and scaled to at most 300 by 300, and rewritten over the same file as JPEG at
     * quality 86. Failures in that shrinking step are logged and not rethrown.
     */
    public static void downloadBitmap(Context context, ICancelTask task, SmugMug smugmug, File file, String urlString, String albumId, SmugImage image) throws UserException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            HttpHelpers.getImage(task, smugmug, file, urlString, albumId, image, prefs);
            // A cancelled task skips the shrinking step.
            if (task != null && task.isCancelled())
                return;

            if (urlString.contains("=w400-h400") && !prefs.getBoolean("supportsHighDensityThumbnails", false)) {
                try {
                    long length = file.length();
                    FileInputStream in = new FileInputStream(file.getAbsolutePath());
                    BufferedInputStream buf = new BufferedInputStream(in, 8192);
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    SDKHelper.setHighQuality(options);
                    Bitmap bm = BitmapFactory.decodeStream(buf, null, options);
                    buf.close();
                    in.close();

                    if (!SDKHelper.isTV(context)) {
                        bm = resizeBitmap(bm, 300);
                        if (bm != null) {
                            FileOutputStream out = null;
                            FileOutputStream out2 = null;
                            try {
                                out = new FileOutputStream(file.getAbsolutePath());
                                out2 = new FileOutputStream(file.getAbsoluteFile());
                                BufferedOutputStream bof = new BufferedOutputStream(out, 2048);
                                bm.compress(Bitmap.CompressFormat.JPEG, 86, bof);
                                bof.flush();
                                bof.close();
                                out2.close();
                            } catch (Exception e) {
                                log("", e);
                                closeQuietly(out);
                                closeQuietly(out2);
                            }
                            // The scaled bitmap was needed only for re-encoding, so it is recycled
                            // at once.
                            bm.recycle();
                        }
                    }
                } catch (Throwable t) {
                    log("", t);
                }
            }
        } catch (UserException ue) {
            throw ue;
        }
    }

    /**
     * Decodes a file into a bitmap, or returns null on failure. After an OutOfMemoryError it
     * closes the stream, requests garbage collection and retries once, always with high-quality
     * options. Any other error is logged.
     */
    private static Bitmap readBitmap(File file, boolean isThumbnails) {
        Bitmap bitmap = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file.getAbsolutePath());
            BufferedInputStream buf = new BufferedInputStream(in, 8192);
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (!isThumbnails)
                SDKHelper.setHighQuality(options);
            bitmap = BitmapFactory.decodeStream(buf, null, options);

            buf.close();
            in.close();
        } catch (OutOfMemoryError e) {
            closeQuietly(in);
            try {
                System.gc();
                in = new FileInputStream(file.getAbsolutePath());
                BufferedInputStream buf = new BufferedInputStream(in, 8192);
                BitmapFactory.Options options = new BitmapFactory.Options();

                SDKHelper.setHighQuality(options);
                bitmap = BitmapFactory.decodeStream(buf, null, options);

                buf.close();
                in.close();
            } catch (Throwable t) {
                log("Error reading bitmap: " + file.getAbsolutePath(), t);
            }
        } catch (Throwable t) {
            log("Error reading bitmap: " + file.getAbsolutePath(), t);
        }
        return bitmap;
    }

    /**
     * Fetches an image's comments with the same one-time retry after an invalid-session error, and
     * returns them in the reverse of the order SmugCommentOperations.fromJSON gives.
     */
    public List<SmugComment> getComments(SmugMug smugmug, Activity activity, SmugAlbum album, SmugImage image) throws UserException {
        JSONArray jdaw;
        try {
            SmugBasicOperations.login(activity.getBaseContext(), m_account, null);
            jdaw = SmugCommentOperations.getComments(smugmug, m_account, album, image);
        } catch (UserException ue) {
            if (ue.getResourceText() == R.string.error_invalidsession) {
                SDKHelper.deleteSessionTime(activity);
                SmugBasicOperations.login(activity.getBaseContext(), m_account, null);
                jdaw = SmugCommentOperations.getComments(smugmug, m_account, album, image);
            } else
                throw ue;
        }

        List<SmugComment> answers = SmugCommentOperations.fromJSON(jdaw);
        Collections.reverse(answers);
        return answers;
    }

    /**
     * Fetches statistics for the account's session, passing refresh, filter, max and offset
     * through, with the same one-time retry after an invalid-session error.
     */
    public SmugStatistics getStats(Activity activity, boolean refresh, String filter, int max, int offset) throws UserException {
        JSONObject result;
        try {
            SmugBasicOperations.login(activity.getBaseContext(), m_account, null);
            result = SmugStatOperations.getStats(m_account.getSession(), refresh, filter, max, offset);
        } catch (UserException ue) {
            if (ue.getResourceText() == R.string.error_invalidsession) {
                SDKHelper.deleteSessionTime(activity);
                SmugBasicOperations.login(activity.getBaseContext(), m_account, null);
                result = SmugStatOperations.getStats(m_account.getSession(), refresh, filter, max, offset);
            } else
                throw ue;
        }

        SmugStatistics answers = SmugStatOperations.fromJSON(result);
        return answers;
    }

    /**
     * Fetches an image's EXIF data with the same one-time retry after an invalid-session error.
     */
    public SmugEXIF getEXIF(SmugMug smugmug, Activity activity, SmugAlbum album, SmugImage image) throws UserException {
        JSONObject result;
        try {
            SmugBasicOperations.login(activity.getBaseContext(), m_account, null);
            result = SmugEXIFOperations.getEXIF(smugmug, m_account, album, image);
        } catch (UserException ue) {
            if (ue.getResourceText() == R.string.error_invalidsession) {
                SDKHelper.deleteSessionTime(activity);
                SmugBasicOperations.login(activity.getBaseContext(), m_account, null);
                result = SmugEXIFOperations.getEXIF(smugmug, m_account, album, image);
            } else
                throw ue;
        }

        SmugEXIF answers = SmugEXIFOperations.fromJSON(result);
        return answers;
    }

    /**
     * Frees storage when free bytes drop to Constants.RESERVE_FREE_SPACE or below by deleting
     * cached photo files album by album, starting with the album whose list file was touched
     * longest ago and skipping excludeKey. It throws error_freespace when less than 1,024 bytes
     * were freed and less than 1 MiB (1,048,576 bytes) is free.
     */
    public void ensureSpace(Context context, String excludeKey) throws UserException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String path = SDKHelper.getDataDirectoryProperty(context);
        File parent = new File(path + SDKHelper.getStorageLocation(context));
        // Starting at Long.MAX_VALUE means a failure before measurement never triggers the
        // free-space error at the end.
        long spaceFree = Long.MAX_VALUE;
        int spaceSaved = 0;

        try {
            parent.mkdirs();
            if (parent.exists()) {
                StatFs fs = new StatFs(parent.getPath());

                // Both factors are cast to long before multiplying so large volumes do not
                // overflow int; for example, 4,096-byte blocks times 1,000,000 blocks is
                // 4,096,000,000 bytes.
                long bytesAvailable = (long) fs.getBlockSize() * (long) fs.getAvailableBlocks();
                spaceFree = bytesAvailable;
                if (bytesAvailable > Constants.RESERVE_FREE_SPACE)
                    return;

                // available is at most the reserve here, so the absolute value equals the reserve
                // minus the available bytes.
                long spaceNeeded = Math.abs(bytesAvailable - Constants.RESERVE_FREE_SPACE);

                Log.i("picfolio", "Brian - EnsureSpace space, not enough left.  Deficit: " + spaceNeeded);

                // Space is measured again inside the lock because another thread may have freed
                // enough while this one waited.
                synchronized (SmugMug.this) {
                    fs = new StatFs(parent.getPath());
                    spaceFree = (long) fs.getBlockSize() * fs.getAvailableBlocks();
                    if (spaceFree > Constants.RESERVE_FREE_SPACE)
                        return;

                    // Uses the in-memory album list when present; otherwise this call may log in
                    // and fetch from the server.
                    SmugAlbum[] albums = getAlbums(context, 0, false, true, true);
                    HashMap<Long, String> map = new HashMap<Long, String>();

                    int i = 0;
                    if (albums != null) {
                        for (SmugAlbum alb : albums) {
                            i++;
                            String key = (String) alb.get("id");
                            String filename = "GPIMAGES_" + key;
                            File f = SDKHelper.getFileStreamPath(m_context, filename);
                            // Keys are the list files' modification times, which getImages
                            // refreshes on each open. Albums with equal times map to one key, so
                            // only the last of them is considered.
                            if (f != null)
                                map.put(f.lastModified(), key);
                            else
                                map.put((long) i, key);
                        }

                        // Delete cached images of the least recently used albums first
                        List<Long> times = new ArrayList<Long>(map.keySet());
                        // Ascending order puts the longest-untouched album first.
                        Collections.sort(times);

                        String next = getNextKey(map, times, excludeKey);
                        // Deletes the files inside each image directory of the album, leaving the
                        // directories, and stops once the freed bytes reach the deficit or the
                        // albums run out.
                        while (next != null && spaceSaved < spaceNeeded) {
                            File subdir = new File(parent, "." + next + "/");
                            File[] list = subdir.listFiles();
                            if (list != null) {
                                for (File child : list) {
                                    // The check runs per image directory, so the final directory
                                    // can free more than the remaining deficit.
                                    if (spaceSaved > spaceNeeded)
                                        break;

                                    File[] children = child.listFiles();
                                    if (children != null && children.length != 0) {
                                        for (File grandchild : children) {
                                            spaceSaved += grandchild.length();
                                            grandchild.delete();
                                        }
                                    }
                                }
                            }
                            next = getNextKey(map, times, excludeKey);
                        }

                        Log.i("picfolio", "Brian - EnsureSpace spaceSaved: " + spaceSaved + " deficit: " + spaceNeeded);
                    }
                }
            } else
                return;
        } catch (Throwable t) {
            // Errors are logged; the free-space check below still runs with the values reached so
            // far.
            SmugMug.log("Brian -", t);
        }

        if (spaceSaved < 1024 && spaceFree < 1024 * 1024)
            throw new UserException(R.string.error_freespace);
    }

    /**
     * Removes and returns the album id for the oldest remaining time, skipping the excluded id
     * once. Because each call shortens the list, the caller's loop always ends. For example, times
     * [10, 20, 30] mapping to a, b and c with a excluded return b and leave [30].
     */
    public String getNextKey(HashMap<Long, String> map, List<Long> list, String excludeKey) {
        if (list.size() > 0) {
            long next = list.remove(0);
            if (map.get(next).equals(excludeKey)) {
                if (list.size() > 0) {
                    next = list.remove(0);
                    return map.get(next);
                } else
                    return null;
            } else
                return map.get(next);
        } else
            return null;
    }

    /**
     * Rounds only if the user preferences allow it.
     */
    public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap) {
        return getRoundedCornerBitmap(context, bitmap, false);
    }

    /**
     * Returns a centre-cropped square copy with rounded corners on a transparent background. A
     * null bitmap is returned as is, and unless force is set the input is returned unchanged when
     * "roundedCorners" is off or "albumThumbnails" is on.
     */
    public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap, boolean force) {
        if (bitmap == null)
            return bitmap;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!force && (!prefs.getBoolean("roundedCorners", true) || prefs.getBoolean("albumThumbnails", false)))
            return bitmap;

        if (bitmap.getWidth() != bitmap.getHeight()) {
            // Crops the longer side to the centre; for example, 120×80 starts at x = 20 and keeps
            // 80×80.
            if (bitmap.getWidth() >= bitmap.getHeight())
                bitmap = Bitmap.createBitmap(
                        bitmap,
                        (bitmap.getWidth() - bitmap.getHeight()) / 2,
                        0,
                        bitmap.getHeight(),
                        bitmap.getHeight()
                );

            else
                bitmap = Bitmap.createBitmap(
                        bitmap,
                        0,
                        (bitmap.getHeight() - bitmap.getWidth()) / 2,
                        bitmap.getWidth(),
                        bitmap.getWidth()
                );
        }

        Bitmap roundedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundedBitmap);

        final int color = 0xff424242;
        Rect rect = null;
        RectF rectF = null;
        // 50-pixel squares reuse the shared static rectangles.
        if (bitmap.getWidth() == 50) {
            rect = rect50;
            rectF = rectF50;
        } else {
            rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            rectF = new RectF(rect);
        }

        // The corner radius is 14% of the side, for example 14 px for a 100 px square.
        final float roundPx = bitmap.getWidth() * .14f;

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // The rounded rectangle is drawn opaque first to serve as the mask for the next draw.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the mask is already drawn, so the photo's corners
        // outside the rounded rectangle stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return roundedBitmap;
    }

    /**
     * Returns the input unchanged when both sides are already within maxDim. Otherwise it crops a
     * centred square of the shorter side and scales it to maxDim with filtering. For example,
     * 800×600 at 300 crops 600×600 from x = 100 and scales it by 0.5 to 300×300, while 200×500
     * crops 200×200 and scales it up by 1.5 to 300×300.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxDim) {
        if (bitmap == null)
            return null;

        if (bitmap.getWidth() <= maxDim && bitmap.getHeight() <= maxDim)
            return bitmap;

        Bitmap scaledBitmap = null;
        Matrix matrx = new Matrix();
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            matrx.postScale(maxDim / (float) bitmap.getHeight(), maxDim / (float) bitmap.getHeight());
            scaledBitmap = Bitmap.createBitmap(
                    bitmap,
                    (bitmap.getWidth() - bitmap.getHeight()) / 2,
                    0,
                    bitmap.getHeight(),
                    bitmap.getHeight(),
                    matrx, true);
        } else {
            matrx.postScale(maxDim / (float) bitmap.getWidth(), maxDim / (float) bitmap.getWidth());
            scaledBitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    (bitmap.getHeight() - bitmap.getWidth()) / 2,
                    bitmap.getWidth(),
                    bitmap.getWidth(),
                    matrx, true);
        }
        return scaledBitmap;
    }

    /**
     * Returns the cached bitmap, or null when it is absent or has been recycled.
     */
    public Bitmap checkCache(String fname) {
        Bitmap bm = m_bitmaps.get(fname);
        if (bm != null && !bm.isRecycled())
            return bm;

        return null;
    }

    public void putCache(String fname, Bitmap bitmap) {
        if (bitmap != null)
            m_bitmaps.put(fname, bitmap);
    }

    /**
     * A hit here also moves the entry to the most recently used end of the LRU map.
     */
    public Bitmap checkAlbumCache(String fname) {
        Bitmap bm = m_albumBitmaps.get(fname);
        if (bm != null && !bm.isRecycled())
            return bm;

        return null;
    }

    public void putAlbumCache(String fname, Bitmap bitmap) {
        if (bitmap != null) {
            m_albumBitmaps.put(fname, bitmap);
        }
    }

    public ImageCache getImageCache() {
        return m_bitmaps;
    }

    /**
     * Closes a stream while ignoring null and any error; used on failure paths where the original
     * error matters more.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (Throwable t) {
        }
    }
}
