/*
 * Loads one album image in the background and then shows it in an ImageView, in two phases like an
 * Android AsyncTask: doInBackground produces a Bitmap, and onPostExecute must run after it on the
 * UI thread to place that bitmap. doInBackground first turns a placeholder entry (id "0") into a
 * real album entry, then fetches the bitmap. For a ZoomImageView target it also rotates the
 * bitmap, builds a color palette, finds a face and starts the background fill through
 * processBackground. Both phases check the ICancelTask parent for cancellation, and failures are
 * kept in m_exception so onPostExecute can show error text. GIFs are shown in a WebView layered
 * over a blank bitmap, and video entries get a control view added beside the image.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.palette.graphics.Palette;

import com.google.mlkit.vision.face.Face;
import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.GalleryActivity;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.ViewHolder;
import com.bravazo.picfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.SnapAlbumOperations;
import com.bravazo.picfolio.operations.SnapBasicOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.sharedlibrary.BitmapUtils;
import com.bravazo.sharedlibrary.FaceUtils;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SystemUtils;
import com.bravazo.sharedlibrary.ZoomImageView;
import com.bravazo.sharedlibrary.blurry.Blurry;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * One instance serves one load: doInBackground writes m_image, m_exception, m_createVideoControls,
 * m_GIF, mColorPalette and mFace, and onPostExecute reads them afterwards.
 */
public class CommonGetImageAsyncTask {
    /**
     * Checked with isCancelled at the start of each phase and told cancel(false) on interruption;
     * every phase dereferences it, so it must be non-null.
     */
    private ICancelTask m_parent = null;
    public Activity m_activity = null;
    private Bravazo m_bravazo = null;
    private SnapAlbum m_album = null;
    private SnapImage m_image = null;
    /**
     * Passed to getURLForType and getImage to choose which variant of the image is fetched.
     */
    private String m_type = null;
    private int m_size = 0;
    /**
     * Set only on failure; onPostExecute shows error text only when the returned bitmap is null
     * and this is set.
     */
    private UserException m_exception = null;
    /**
     * Set when the resolved entry's type is "video", so that onPostExecute adds a video control
     * over the image.
     */
    private boolean m_createVideoControls = false;
    /**
     * True when the filename ends in ".gif", ignoring case; it selects the WebView display path in
     * onPostExecute.
     */
    private boolean m_GIF = false;

    /**
     * Computed only for the muted background types; otherwise it stays null and the muted branch
     * of processBackground does nothing.
     */
    private Palette mColorPalette = null;
    /**
     * Face found in the displayed bitmap; onPostExecute hands it to the ZoomImageView before
     * setImage.
     */
    public Face mFace = null;
    public ImageView m_view = null;

    /**
     * When album is null, it is read from the image's "album" entry, so image must be non-null in
     * that case. If the view already carries a ViewHolder with a background view, both bitmaps are
     * cleared so a reused view does not show its previous image while this one loads.
     */
    public CommonGetImageAsyncTask(ICancelTask parent, Activity activity, Bravazo bravazo, ImageView view, SnapAlbum album, SnapImage image, String type, int size) {
        m_parent = parent;
        m_activity = activity;
        m_bravazo = bravazo;
        m_album = album;
        m_view = view;
        m_image = image;
        m_type = type;
        m_size = size;
        if (m_album == null)
            m_album = (SnapAlbum) m_image.get("album");
        if (m_view != null) {
            ViewHolder vh = (ViewHolder) m_view.getTag();
            if (vh != null && vh.mImageBackground != null) {
                m_view.setImageBitmap(null);
                vh.mImageBackground.setImageBitmap(null);
            }
        }
    }

    /**
     * Returns the bitmap to show. It returns a blank 10x10 bitmap when the album has no non-folder
     * entries or a service image has no URL. It returns null when the load was already cancelled,
     * was interrupted, or failed; only a failure also sets m_exception. Every Throwable is caught
     * here, so nothing propagates to the caller.
     */
    protected Bitmap doInBackground(Object... params) {
        try {
            if (!m_parent.isCancelled()) {

                String uri = null;

                // An id of "0" marks a placeholder slot. tindex is the pager position and aindex
                // the position among the album's non-folder entries. Both must be present. The
                // real entry is fetched here and written back into the pager adapter at tindex.
                if ("0".equals(m_image.get("id"))) {
                    Integer tindex = (Integer) m_image.get("tindex");
                    int index = tindex.intValue();
                    Integer aindex = (Integer) m_image.get("aindex");
                    int albumIndex = aindex.intValue();
                    List<SnapImage> images = null;
                    if (!m_album.isContact())
                        images = ((GalleryActivity) m_activity).getBravazo().getImages(m_activity, m_album, 0, false, (String) m_album.get("URL"));
                    else
                        images = ((GalleryActivity) m_activity).getBravazo().getContactImages(m_activity, m_album, false, false);
                    // Folders are skipped so that aindex counts only photos and videos; for
                    // entries [folder, a, b], an aindex of 1 picks b.
                    List<SnapImage> imgs = new ArrayList<SnapImage>();
                    for (SnapImage si : images)
                        if (!"folder".equals((String) si.get("type")))
                            imgs.add(si);
                    // If aindex is past the end, for example 5 with 3 entries, the miss is logged
                    // and an entry is chosen at random. An empty list returns a blank bitmap
                    // first, since Random.nextInt(0) throws.
                    if (albumIndex < imgs.size())
                        m_image = imgs.get(albumIndex);
                    else {
                        if (imgs.size() == 0) {
                            Bitmap errorFile = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                            return errorFile;
                        }
                        Bravazo.log("Dana - Error albumIndex " + albumIndex + " exceeded size: " + imgs.size(), new Throwable());
                        m_image = imgs.get((new Random()).nextInt(imgs.size()));
                    }
                    // Checked on the resolved entry, since the placeholder's own type is not read
                    // for this.
                    if ("video".equals((String) m_image.get("type")))
                        m_createVideoControls = true;
                    // The slot indexes are copied onto the resolved entry so that later lookups on
                    // it find the same pager and album positions.
                    m_image.put("tindex", tindex);
                    m_image.put("aindex", aindex);
                    ((SlideshowGalleryPagerAdapter) ((GalleryActivity) m_activity).getGallery().getAdapter()).setImage(index, m_image);
                }

                Bitmap bm = null;
                // This reduces to: a local image, or a service image that has a baseUrl; a service
                // image without one goes to the blank-bitmap branch.
                if (!PhotoUtils.isService(m_image.m_data) || (PhotoUtils.isService(m_image.m_data) && m_image.get("baseUrl") != null)) {
                    // The URI stays empty for local images; for service images it is built from
                    // the album URL and m_type.
                    uri = "";
                    if (PhotoUtils.isService(m_image.m_data))
                        uri = m_image.getURLForType(m_activity, (String) m_album.get("URL"), m_type);

                    String filename = (String) m_image.get("filename");
                    if (filename != null && filename.toLowerCase().endsWith(".gif"))
                        m_GIF = true;
                    // The holder's text view, or null when the view has no tag, is passed into
                    // getImage with the rest of the request.
                    TextView tv = null;
                    if (m_view.getTag() != null)
                        tv = ((ViewHolder) m_view.getTag()).m_textView;

                    // Inside the gallery activity, a service image is fetched only after a login
                    // when the device is connected, and ensureSpace runs for the album id before
                    // the download.
                    if (m_activity instanceof GalleryActivity) {
                        if (SDKHelper.isConnected(m_activity) && PhotoUtils.isService(m_image.m_data)) {
                            Account account = m_bravazo.getAccount();
                            SnapBasicOperations.login(m_activity, account, null);
                        }

                        m_bravazo.ensureSpace(m_activity, (String) m_album.get("id"));
                    }

                    String albumId = (String) m_album.get("id");
                    // With the remote flag on and the RECENT album shown without a session
                    // override, the fetch uses the recent-year album's id instead. A stored
                    // starting year of 0 falls back to the current calendar year.
                    if (RemoteConfig.bool("recent_by_year") && "RECENT".equals(albumId) && !SDKHelper.getSessionBoolean(m_activity, "recents_override", false)) {
                        long year = SDKHelper.getSessionLong(m_activity, "startingRecentYear");
                        if (year == 0)
                            year = Calendar.getInstance(Locale.US).get(Calendar.YEAR);
                        SnapAlbum recentYear = SnapAlbumOperations.getRecentYear(m_activity, (int) year);
                        albumId = (String) recentYear.get("id");
                    }
                    bm = m_bravazo.getImage(m_activity, m_parent, tv, albumId, m_image, m_type, uri, false);
                    // The order matters: rotation comes first so that palette, face and background
                    // are all taken from the bitmap as it will be shown. processBackground reads
                    // mColorPalette, so it must come after extractColors.
                    if (m_view instanceof ZoomImageView && bm != null) {
                        bm = rotate(bm);
                        mColorPalette = extractColors(bm);
                        mFace = extractFace(bm);
                        processBackground(bm);

                    }
                } else {
                    // service image without a download url
                    Bravazo.log("Dana - no url for image: " + m_image.get("id"));
                    // A blank bitmap instead of null lets onPostExecute take its display path
                    // rather than its error path.
                    return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                }

                return bm;
            }
        } catch (UserException e) {
            // The user-facing exception is kept as it is so that onPostExecute can show its
            // resource text.
            m_exception = e;
        } catch (Throwable t) {
            // An interruption is treated as a cancellation: the parent is marked cancelled and
            // null is returned without an error, so onPostExecute shows nothing. Any other
            // Throwable becomes a generic UserException that keeps the original as its cause.
            if (t instanceof InterruptedIOException || t instanceof InterruptedException || SystemUtils.exceptionContains(t, "setdatasourcecallback failed") || SystemUtils.exceptionContains(t, "interrupted")) {
                m_parent.cancel(false);
                return null;
            } else {
                Bravazo.log("Exception happend during getAlbumsAsyncTask", t);
                m_exception = new UserException(R.string.error_unexpected);
                m_exception.initCause(t);
            }
        }
        // Reached when the load was already cancelled on entry or after a UserException or other
        // failure was recorded.
        return null;
    }

    /**
     * Fills the holder's background view behind a ZoomImageView, except for names ending in .gif.
     * The type comes from slideshowBackground in slideshow mode and from slideBackground
     * otherwise, and new_overscan_settings forces slideBackground. Blur types get either a solid
     * color or a blurred copy of bm, muted types get a palette color, and any other type leaves
     * the background as it is. Errors are logged and swallowed.
     */
    public void processBackground(final Bitmap bm) {
        try {
            if (m_image.get("name") != null && m_view instanceof ZoomImageView && !((String) m_image.get("name")).toLowerCase().endsWith(".gif")) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(m_activity);
                String backgroundType;
                if (((GalleryActivity) m_activity).isSlideshow())
                    backgroundType = sharedPref.getString("slideshowBackground", "black");
                else
                    backgroundType = sharedPref.getString("slideBackground", "black");
                if (sharedPref.getBoolean("new_overscan_settings", false))
                    backgroundType = sharedPref.getString("slideBackground", "black");

                // fill uses a solid color instead of a blurred background
                boolean fill = false;
                // A heap limit below blur_min_memory megabytes forces a solid fill. For a remote
                // value of 256 the minimum is 268,435,456 bytes, so a 192 MB heap gets a solid
                // color.
                long totalMemory = Runtime.getRuntime().maxMemory();
                long min = RemoteConfig.number("blur_min_memory") * 1024 * 1024;
                if (totalMemory < min)
                    fill = true;

                final String bgType = backgroundType;
                // Blurring is considered only on API levels at or above blur_min_version. Below
                // that, blur types fall through to the palette branch, where they match no muted
                // type.
                if (Build.VERSION.SDK_INT >= RemoteConfig.number("blur_min_version") && (bgType.equals("blur") || bgType.equals("blur_dark"))) {
                    if (sharedPref.getString("cropToFill", "never").equals("always"))
                        fill = true;
                    // With "orientation", a solid fill is chosen when the image's shape matches
                    // the screen's: a wider image on a landscape screen, or a taller one on a
                    // portrait screen. Square images and square screens never fill here.
                    if (sharedPref.getString("cropToFill", "never").equals("orientation")) {
                        WindowManager wm = (WindowManager) m_activity.getSystemService(Context.WINDOW_SERVICE);
                        DisplayMetrics metrics = new DisplayMetrics();
                        Display display = wm.getDefaultDisplay();
                        display.getMetrics(metrics);
                        int width = bm.getWidth();
                        if (metrics.widthPixels > metrics.heightPixels && width > bm.getHeight())
                            fill = true;
                        else if (metrics.heightPixels > metrics.widthPixels && width < bm.getHeight())
                            fill = true;
                    }
                    final boolean truez = fill;
                    int radius = 0;
                    int sampling = 0;
                    String slideshowAnimation = sharedPref.getString("slideshowAnimation", "0");
                    // Zooming slideshow animations use radius 16 with sampling 16, which
                    // downsamples more; all other animations use radius 48 with sampling 4.
                    if ("kenburns".equals(slideshowAnimation) || "zoomout".equals(slideshowAnimation) || "zoomin".equals(slideshowAnimation)) {
                        radius = 16;
                        sampling = 16;
                    } else {
                        radius = 48;
                        sampling = 4;
                    }
                    final ViewHolder vh = (ViewHolder) m_view.getTag();
                    // The following else chain binds to the truez test, so every branch runs only
                    // when the holder has a background view; vh itself must be non-null.
                    if (vh.mImageBackground != null)
                        if (truez)
                            m_activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A solid fill uses white for a light gallery and black
                                    // otherwise, set on the UI thread because this method runs off
                                    // it.
                                    if (SDKHelper.isLightGallery((GalleryActivity) m_activity))
                                        vh.mImageBackground.setBackgroundColor(m_activity.getResources().getColor(R.color.ef_white));
                                    else
                                        vh.mImageBackground.setBackgroundColor(m_activity.getResources().getColor(R.color.black));
                                }
                            });
                        else if (Build.VERSION.SDK_INT >= 31 && RemoteConfig.bool("new_blur")) {
                            // On API 31 and above with new_blur on, the blur is computed on the UI
                            // thread with BitmapUtils. blur_dark adds the semitransparent tint,
                            // and any failure clears the background view.
                            m_activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Bitmap blur = null;
                                        if (bgType.equals("blur"))
                                            blur = BitmapUtils.blur(m_activity, bm, null);
                                        else
                                            blur = BitmapUtils.blur(m_activity, bm, m_activity.getResources().getColor(R.color.semitransparent));
                                        BitmapDrawable draw = new BitmapDrawable(m_activity.getResources(), blur);
                                        vh.mImageBackground.setImageDrawable(draw);
                                    } catch (Throwable t) {
                                        Bravazo.log("", t);
                                        vh.mImageBackground.setImageBitmap(null);
                                    }
                                }
                            });
                        } else if (bgType.equals("blur"))
                            Blurry.with(m_activity).radius(radius).sampling(sampling).from(bm).into(SDKHelper.getRenderscript(m_activity), vh.mImageBackground);
                        else
                            Blurry.with(m_activity).radius(radius).sampling(sampling).color(m_activity.getResources().getColor(R.color.semitransparent)).from(bm).into(SDKHelper.getRenderscript(m_activity), vh.mImageBackground);
                } else if (mColorPalette != null) {
                    // Reached for non-blur types, or below blur_min_version; mColorPalette is
                    // non-null only when extractColors saw a muted type.
                    final ViewHolder vh = (ViewHolder) m_view.getTag();
                    if (vh.mImageBackground != null)
                        m_activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // getDominantColor falls back to the chosen muted swatch color,
                                // and that falls back to lightbox_background, so the dominant
                                // color wins whenever the palette has one.
                                if (bgType.equals("muted"))
                                    vh.mImageBackground.setImageDrawable(new ColorDrawable(mColorPalette.getDominantColor(mColorPalette.getMutedColor(m_activity.getResources().getColor(R.color.lightbox_background)))));
                                else if (bgType.equals("muted_light"))
                                    vh.mImageBackground.setImageDrawable(new ColorDrawable(mColorPalette.getDominantColor(mColorPalette.getLightMutedColor(m_activity.getResources().getColor(R.color.lightbox_background)))));
                                else if (bgType.equals("muted_dark"))
                                    vh.mImageBackground.setImageDrawable(new ColorDrawable(mColorPalette.getDominantColor(mColorPalette.getDarkMutedColor(m_activity.getResources().getColor(R.color.lightbox_background)))));
                            }
                        });
                }
            }
        } catch (Throwable t1) {
            Bravazo.log("", t1);
        }
    }

    /**
     * Resolves the background type the same way as processBackground. It returns a generated
     * Palette only in the gallery activity, with a non-null bitmap and a muted, muted_light or
     * muted_dark type; otherwise it returns null.
     */
    public Palette extractColors(Bitmap bm) {
        if (bm != null && m_activity instanceof GalleryActivity) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(m_activity);
            String backgroundType;
            if (((GalleryActivity) m_activity).isSlideshow())
                backgroundType = sharedPref.getString("slideshowBackground", "black");
            else
                backgroundType = sharedPref.getString("slideBackground", "black");
            if (sharedPref.getBoolean("new_overscan_settings", false))
                backgroundType = sharedPref.getString("slideBackground", "black");

            if (backgroundType.equals("muted") || backgroundType.equals("muted_light") || backgroundType.equals("muted_dark"))
                return Palette.from(bm).generate();
        }
        return null;
    }

    /**
     * Runs face detection only when face-aware framing may be used: in a slideshow with the
     * kenburns, zoomin or zoomout animation, or when cropToFill is orientation or always. Errors
     * are logged and null is returned.
     */
    public Face extractFace(Bitmap bm) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(m_activity);
            if (bm != null && m_activity instanceof GalleryActivity) {
                String slideshowAnimation = sharedPref.getString("slideshowAnimation", "0");
                boolean animated = ("kenburns".equals(slideshowAnimation) || "zoomin".equals(slideshowAnimation) || "zoomout".equals(slideshowAnimation));
                if ((((GalleryActivity) m_activity).isSlideshow() && animated) || sharedPref.getString("cropToFill", "never").equals("orientation") || sharedPref.getString("cropToFill", "never").equals("always"))
                    return FaceUtils.extractFace(bm);
            }
        } catch (Throwable t) {
            Bravazo.log("", t);
        }

        return null;
    }

    /**
     * Outside the gallery activity, bm is returned unchanged. With forceLandscape on, the image is
     * turned to match the screen's orientation. Otherwise a TV rotates by the rotatetv preference,
     * but only for business, trial or limited_business users. Each rotation returns a new bitmap,
     * and bm is returned as it is when no rotation applies.
     */
    public Bitmap rotate(Bitmap bm) {
        if (m_activity instanceof GalleryActivity) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(m_activity);
            boolean force = sharedPref.getBoolean("forceLandscape", false);
            if (force) {
                WindowManager wm = (WindowManager) m_activity.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                Display display = wm.getDefaultDisplay();
                display.getMetrics(metrics);
                int rotation = 0;
                // For example, on a 1080x1920 portrait screen a 4000x3000 image is rotated 90
                // degrees to become 3000x4000, and on a landscape screen a portrait image is
                // rotated 270 degrees.
                if (metrics.heightPixels > metrics.widthPixels && bm.getWidth() > bm.getHeight())
                    rotation = 90;
                else if (metrics.widthPixels > metrics.heightPixels && bm.getHeight() > bm.getWidth())
                    rotation = 270;
                if (rotation > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    // The filtered createBitmap makes a new rotated bitmap; the input bitmap is
                    // left as it is.
                    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                    return bm;
                }
            } else
                try {
                    if (SDKHelper.isTV(m_activity)) {
                        // A non-numeric rotatetv value makes parseInt throw; it is caught below,
                        // and the bitmap is returned unrotated.
                        int rotationvalue = Integer.parseInt(sharedPref.getString("rotatetv", "0"));
                        if (rotationvalue > 0 && (IAP.isBusiness(m_activity) || IAP.isTrial(m_activity) || sharedPref.getBoolean("limited_business", false))) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotationvalue);
                            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                            return bm;
                        }
                    }
                } catch (Throwable t) {
                    Bravazo.log("", t);
                }
        }

        return bm;
    }

    /**
     * Does nothing for display when the load was cancelled or there is no view. Otherwise it shows
     * error text, hides the indicators for a null or recycled bitmap, or displays the image with
     * GIF and video extras. The slideshow download at the end runs in the gallery activity
     * whenever the load was not cancelled, even after an error.
     */
    protected void onPostExecute(Bitmap bm) {
        if (!m_parent.isCancelled() && m_view != null) {
            // Error path: the activity-level loading view is hidden, and an invalid_grant
            // preference ends the activity before any error text is shown.
            if (bm == null && m_exception != null) {
                if (m_activity instanceof GalleryActivity) {
                    View loading = m_activity.findViewById(R.id.loading);
                    if (loading != null)
                        loading.setVisibility(View.GONE);
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(m_activity);
                    if (sharedPref.getBoolean("invalid_grant", false)) {
                        m_activity.finish();
                        return;
                    }
                }

                if (m_view != null && m_view.getTag() != null) {
                    String errorText;
                    if (((ViewHolder) m_view.getTag()).m_textView != null) {
                        // The exception's resource text is passed through exceptionMessage and
                        // inserted into the unable_to_load_photo format string.
                        String exceptionText = PhotoUtils.exceptionMessage(m_activity, m_exception, m_activity.getResources().getString(m_exception.getResourceText()));
                        errorText = m_activity.getResources().getString(com.bravazo.photos2.R.string.unable_to_load_photo, exceptionText);
                        ((ViewHolder) m_view.getTag()).m_textView.setText(errorText);
                    }
                    View progress = ((ViewHolder) m_view.getTag()).mProgress;
                    if (progress != null)
                        progress.setVisibility(View.GONE);
                }
            } else if (!m_parent.isCancelled()) {
                // A null bitmap without an exception, or a recycled one, cannot be shown, so the
                // text view and progress indicator are hidden instead.
                if (bm == null || bm.isRecycled()) {
                    Bravazo.log("doPostExecute is setting a null or recycled bitmap!!!");
                    if (m_view != null && m_view.getTag() != null) {
                        if (((ViewHolder) m_view.getTag()).m_textView != null) {
                            ((ViewHolder) m_view.getTag()).m_textView.setText(R.string.thumb_error);
                            ((ViewHolder) m_view.getTag()).m_textView.setVisibility(View.GONE);
                        }
                        View progress = ((ViewHolder) m_view.getTag()).mProgress;
                        if (progress != null)
                            progress.setVisibility(View.GONE);
                    }
                } else {
                    // The WebView path is taken only for a GIF in a ZoomImageView, and only while
                    // the GIF flag in Constants allows it; a solid background is set first because
                    // no blur was made for GIFs.
                    if (m_view instanceof ZoomImageView && m_GIF && !Constants.AMAZON_NO_GIF) {
                        ViewHolder vh = (ViewHolder) m_view.getTag();
                        if (vh.mImageBackground != null)
                            if (SDKHelper.isLightGallery((GalleryActivity) m_activity))
                                vh.mImageBackground.setBackgroundColor(m_activity.getResources().getColor(R.color.ef_white));
                            else
                                vh.mImageBackground.setBackgroundColor(m_activity.getResources().getColor(R.color.black));

                        try {
                            // The transparent, non-focusable WebView sits on top of the image.
                            // Touches go to a GestureDetector so that single taps still reach the
                            // activity, and D-pad left and right key-downs click the left and
                            // right views so navigation keeps working.
                            WebView webView = new WebView(m_activity);
                            webView.setBackgroundColor(0x00000000);
                            webView.setVerticalScrollBarEnabled(false);
                            webView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                            webView.setFocusable(false);
                            final GestureDetector gestureDetector = new GestureDetector(m_activity, new GestureDetector.SimpleOnGestureListener() {
                                @Override
                                public boolean onSingleTapUp(MotionEvent ev) {
                                    ((GalleryActivity) m_activity).onSingleTapUp();
                                    return super.onSingleTapUp(ev);
                                }
                            });
                            webView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    // Only events the detector consumes report as handled; all
                                    // others return false.
                                    return gestureDetector.onTouchEvent(event);
                                }
                            });
                            webView.setOnKeyListener(new View.OnKeyListener() {
                                @Override
                                public boolean onKey(View v, int keyCode, KeyEvent event) {
                                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                                        m_activity.findViewById(R.id.left).performClick();
                                        return true;
                                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                                        m_activity.findViewById(R.id.right).performClick();
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            webView.getSettings().setSupportZoom(false);
                            webView.getSettings().setBuiltInZoomControls(false);
                            String fileName = null;
                            // The local file URL of the image is used as the source inside the
                            // generated HTML.
                            fileName = m_bravazo.getImageFileURL(m_activity, (String) m_album.get("id"), m_image, "image");

                            ((ViewHolder) m_view.getTag()).m_webView = webView;
                            WindowManager wm = (WindowManager) m_activity.getSystemService(Context.WINDOW_SERVICE);
                            DisplayMetrics metrics = new DisplayMetrics();
                            Display display = wm.getDefaultDisplay();
                            display.getMetrics(metrics);

                            // The result depends only on the screen's orientation: both image
                            // branches choose "100% auto" (fit width) on a portrait screen, and
                            // the default "auto 100%" (fit height) stays on a landscape or square
                            // screen.
                            String sizestyle = "auto 100%";
                            int width = bm.getWidth();
                            if (width > bm.getHeight()) {
                                if (metrics.heightPixels > metrics.widthPixels)
                                    sizestyle = "100% auto";
                            } else if (metrics.heightPixels > metrics.widthPixels)
                                sizestyle = "100% auto";

                            // On a TV with a non-zero rotatetv, the GIF is placed in an img
                            // element rotated by that many degrees with CSS; otherwise it is drawn
                            // as a centered background sized by sizestyle.
                            if (SDKHelper.isTV(m_activity)) {
                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(m_activity);
                                int rotationvalue = Integer.parseInt(sharedPref.getString("rotatetv", "0"));
                                if (rotationvalue != 0) {
                                    webView.getSettings().setAllowFileAccess(true);
                                    webView.loadDataWithBaseURL("file://", "<html><body style=\"margin: 0; padding: 0; width: 100%; height: 100%; display: flex; justify-content: center; align-items: center;\"><img src=\"" + fileName + "\" style=\"margin: 0; padding: 0; width: 100vh; height: auto; object-fit: contain; transform: rotate(" + rotationvalue + "deg);\" /></body></html>", "text/html", "utf-8", null);
                                } else {
                                    webView.getSettings().setAllowFileAccess(true);
                                    webView.loadDataWithBaseURL("file://", "<html width=\"100%\" height=\"100%\" style=\"background:url(" + fileName + ") no-repeat center center; background-size: " + sizestyle + ";\" />", "text/html", "utf-8", null);
                                }
                            } else {
                                webView.getSettings().setAllowFileAccess(true);
                                webView.loadDataWithBaseURL("file://", "<html width=\"100%\" height=\"100%\" style=\"background:url(" + fileName + ") no-repeat center center; background-size: " + sizestyle + ";\" />", "text/html", "utf-8", null);
                            }
                            // blank placeholder bitmap; the animated GIF is shown by the WebView
                            bm = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
                            ((ZoomImageView) m_view).setImage(m_activity, bm, bm.getWidth(), bm.getHeight(), 0);
                            ((FrameLayout) m_view.getParent()).addView(webView);

                        } catch (Throwable t) {
                            Bravazo.log("", t);
                            // If building the WebView fails, the bitmap is shown as a static image
                            // through the normal zoom path.
                            int viewWidth = m_view.getWidth();
                            int viewHeight = m_view.getHeight();

                            // A view under 100 pixels in either dimension is treated as not yet
                            // laid out, so the display size is used. That is replaced by the
                            // gallerylayout drawing rect when both sides exceed 200.
                            if (viewWidth < 100 || viewHeight < 100) {
                                WindowManager wm = (WindowManager) m_activity.getSystemService(Context.WINDOW_SERVICE);
                                DisplayMetrics metrics = new DisplayMetrics();
                                Display display = wm.getDefaultDisplay();
                                display.getMetrics(metrics);
                                viewWidth = metrics.widthPixels;
                                viewHeight = metrics.heightPixels;

                                Rect bounds = new Rect();
                                View lay = m_activity.findViewById(R.id.gallerylayout);
                                lay.getDrawingRect(bounds);
                                if (bounds.width() > 200 && bounds.height() > 200) {
                                    viewWidth = bounds.width();
                                    viewHeight = bounds.height();
                                }
                            }
                            ((ZoomImageView) m_view).mFace = mFace;
                            ((ZoomImageView) m_view).setImage(m_activity, bm, viewWidth, viewHeight, 0);
                        }
                    } else if (m_view instanceof ZoomImageView) {
                        // Uses the same size fallback as the GIF failure path; mFace is assigned
                        // before setImage so the view has the face when it lays out the image.
                        int viewWidth = m_view.getWidth();
                        int viewHeight = m_view.getHeight();

                        if (viewWidth < 100 || viewHeight < 100) {
                            WindowManager wm = (WindowManager) m_activity.getSystemService(Context.WINDOW_SERVICE);
                            DisplayMetrics metrics = new DisplayMetrics();
                            Display display = wm.getDefaultDisplay();
                            display.getMetrics(metrics);
                            viewWidth = metrics.widthPixels;
                            viewHeight = metrics.heightPixels;

                            Rect bounds = new Rect();
                            View lay = m_activity.findViewById(R.id.gallerylayout);
                            lay.getDrawingRect(bounds);
                            if (bounds.width() > 200 && bounds.height() > 200) {
                                viewWidth = bounds.width();
                                viewHeight = bounds.height();
                            }
                        }

                        ((ZoomImageView) m_view).mFace = mFace;
                        ((ZoomImageView) m_view).setImage(m_activity, bm, viewWidth, viewHeight, 0);
                    } else
                        m_view.setImageBitmap(bm);
                    // The control is added to the image's parent FrameLayout and stored in the
                    // holder, and the text view's tag points to it; this needs the holder's text
                    // view to be non-null.
                    if (m_createVideoControls) {
                        View control = ((GalleryActivity) m_activity).getGallery().getGalleryPagerAdapter().getListAdapter().addVideoControl(m_image);
                        ((FrameLayout) m_view.getParent()).addView(control);
                        ((ViewHolder) m_view.getTag()).m_textView.setTag(control);
                        ((ViewHolder) m_view.getTag()).m_video = control;
                    }

                    // Once an image is shown, its text and progress indicators are hidden and the
                    // view is made visible.
                    ViewHolder vh = (ViewHolder) m_view.getTag();
                    if (vh != null) {
                        if (vh.m_textView != null)
                            vh.m_textView.setVisibility(View.GONE);
                        View progress = vh.mProgress;
                        if (progress != null)
                            progress.setVisibility(View.GONE);
                    }

                    m_view.setVisibility(View.VISIBLE);

                    if (vh != null) {
                        // The video control is shown only for video entries, so a reused holder
                        // hides a control left over from a previous video.
                        if ("video".equals((String) m_image.get("type"))) {
                            if (vh.m_video != null)
                                vh.m_video.setVisibility(View.VISIBLE);
                        } else {
                            if (vh.m_video != null)
                                vh.m_video.setVisibility(View.GONE);
                        }
                        // The rating bar is shown only when a positive rating is already set.
                        if (vh.m_ratingBar != null && vh.m_ratingBar.getRating() > 0)
                            vh.m_ratingBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // Runs after every load in the gallery activity that was not cancelled, whatever the
        // display outcome.
        if (!m_parent.isCancelled() && m_activity instanceof GalleryActivity) {
            ((GalleryActivity) m_activity).downloadForSlideShow(m_image);
        }
    }
}
