/*
 * Loads one image's bitmap for a gallery or slideshow view and then shows it. doInBackground
 * resolves a placeholder image (id "0") against the album's image list, builds the URL for the
 * requested type and fetches the bitmap through SmugMug; any failure is kept in m_exception.
 * onPostExecute reads that bitmap and m_exception from the same instance, so it must follow
 * doInBackground. It shows an error text, draws the bitmap into a ZoomImageView or plain
 * ImageView, or lays a WebView over the view for GIFs, adds video controls for MP4, and then tells
 * GalleryActivity to skip or continue the slideshow. Both steps check the parent ICancelTask for
 * cancellation, and every sub-view is reached through the ViewHolder stored as the image view's
 * tag.
 */
package com.bravazo.photos2.tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bravazo.photos2.Constants;
import com.bravazo.photos2.GalleryActivity;
import com.bravazo.photos2.R;
import com.bravazo.photos2.SDKHelper;
import com.bravazo.photos2.ViewHolder;
import com.bravazo.photos2.ZoomImageView;
import com.bravazo.photos2.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugMug;

import java.util.List;

public class CommonGetImageAsyncTask {
    private ICancelTask m_parent = null;
    private Activity m_activity = null;
    private SmugMug m_smugMug = null;
    private ImageView m_view = null;
    private SmugAlbum m_album = null;
    private SmugImage m_image = null;
    private String m_type = null;
    private UserException m_exception = null;
    /**
     * Requested size, passed unchanged to SmugMug.getImage.
     */
    private int m_size = -1;
    /**
     * Set only on the placeholder path, when the resolved image has format "MP4"; onPostExecute
     * then builds a video control.
     */
    private boolean m_createVideoControls = false;
    /**
     * Set when the image URL ends in ".gif", so that onPostExecute can show the image in a WebView
     * instead of a bitmap.
     */
    private boolean m_GIF = false;

    /**
     * When album is null it is read from the image's "album" entry, so image must then be
     * non-null.
     */
    public CommonGetImageAsyncTask(ICancelTask parent, Activity activity, SmugMug smugMug, ImageView view, SmugAlbum album, SmugImage image, String type, int size) {
        m_parent = parent;
        m_activity = activity;
        m_smugMug = smugMug;
        m_album = album;
        m_view = view;
        m_image = image;
        m_type = type;
        m_size = size;
        if (m_album == null) {
            m_album = (SmugAlbum)m_image.get("album");
        }
    }
    /**
     * Returns the fetched bitmap, a 10x10 blank bitmap when a placeholder's album has no images,
     * or null on cancellation or error, with the error stored in m_exception.
     */
    protected Bitmap doInBackground( Object... arg0) {
        try {
            if (!m_parent.isCancelled()) {
                // An id of "0" marks a placeholder that is resolved from the album's image list
                if ("0".equals(m_image.get("id"))) {
                    // "tindex" is the pager position to update and "aindex" is the index into the
                    // album's image list.
                    int position = ((Integer)m_image.get("tindex")).intValue();
                    int albumIndex = ((Integer)m_image.get("aindex")).intValue();
                    List<SmugImage> images = null;
                    if (!m_album.isContact()) {
                        // Casts the activity to GalleryActivity, so the placeholder path only
                        // works inside that activity; contact albums load their images through a
                        // separate call.
                        images = ((GalleryActivity)m_activity).getSmugMug().getImages(m_activity, m_album, 0, false, (String)m_album.get("URL"));
                    } else {
                        images = ((GalleryActivity)m_activity).getSmugMug().getContactImages(m_activity, m_album, false, false);
                    }
                    // An index past the end falls back to the last image; for example aindex 12
                    // with 10 images uses index 9.
                    if (albumIndex < images.size()) {
                        m_image = images.get(albumIndex);
                    } else {
                        if (images.size() == 0) {
                            // An empty album yields a 10x10 bitmap; onPostExecute treats a width
                            // of 10 or less as a signal to skip this slide.
                            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                        }
                        SmugMug.log("Error albumIndex exceeded size: " + images.size());
                        m_image = images.get(images.size() - 1);
                    }
                    // The resolved image replaces the placeholder in the pager adapter at the same
                    // position, so later loads of that page use the real image.
                    String format = (String)m_image.get("Format");
                    if ("MP4".equals(format)) {
                        m_createVideoControls = true;
                    }
                    ((SlideshowGalleryPagerAdapter)((GalleryActivity)m_activity).getGallery().getAdapter()).setImage(position, m_image);
                }
                // The URL depends on m_type and on the album's "URL" entry.
                String url = m_image.getURLForType(m_activity, (String)m_album.get("URL"), m_type);
                if (url.endsWith(".gif")) {
                    m_GIF = true;
                }
                Bitmap bm = m_smugMug.getImage(m_activity, m_parent, ((ViewHolder)m_view.getTag()).m_textView, (String)m_album.get("id"), m_image, m_type, url, false, m_size);
                return bm;
            }
        } catch(UserException e) {
            m_exception = e;
        } catch (Throwable t) {
            // Any other throwable is logged and turned into the generic unexpected-error message.
            SmugMug.log("Exception happend during getAlbumsAsyncTask", t);
            m_exception = new UserException(R.string.error_unexpected);
        }
        return null;
    }
    /**
     * Runs after doInBackground on the same instance and relies on the bitmap and m_exception it
     * left behind.
     */
    protected void onPostExecute( Bitmap bm) {
        // With a null view, and no cancellation, only the slideshow is advanced (final branch).
        if (!m_parent.isCancelled() && m_view != null) {
            // The error text is shown only when there is no bitmap and an exception was stored; a
            // null bitmap without an exception falls through to the thumb_error branch below.
            if (bm == null && m_exception != null) {
                ((ViewHolder)m_view.getTag()).m_textView.setText(m_exception.getResourceText());
                View progress = ((ViewHolder)m_view.getTag()).mProgress;
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
            } else {
                if (!m_parent.isCancelled()) {
                    // A recycled bitmap can no longer be drawn, so it is handled like a missing
                    // one.
                    if (bm != null && !bm.isRecycled()) {
                        int rotate = 0;
                        // Rotation is applied only in GalleryActivity when the "autoRotate"
                        // preference (default true) is off; for example a 1080x1920 portrait
                        // screen with a 4000x3000 landscape bitmap gives 90 degrees.
                        if (m_activity instanceof GalleryActivity && !PreferenceManager.getDefaultSharedPreferences(m_activity).getBoolean("autoRotate", true)) {
                            WindowManager windowManager = (WindowManager) m_activity.getSystemService(Context.WINDOW_SERVICE);
                            DisplayMetrics dis = new DisplayMetrics();
                            windowManager.getDefaultDisplay().getMetrics(dis);
                            if (dis.heightPixels > dis.widthPixels && bm.getWidth() > bm.getHeight()) {
                                rotate = 90;
                            } else if (dis.widthPixels > dis.heightPixels && bm.getHeight() > bm.getWidth()) {
                                rotate = 270;
                            }
                        }
                        // The bitmap path is used unless the image is a GIF shown in a
                        // ZoomImageView on a non-TV device, which goes to the WebView branch.
                        if (SDKHelper.isTV(m_activity) || !( m_view instanceof ZoomImageView ) || !m_GIF) {
                            if (m_view instanceof ZoomImageView) {
                                int width = m_view.getWidth();
                                int height = m_view.getHeight();
                                // A view under 100 px in either dimension is treated as not yet
                                // laid out, and the display size is used instead.
                                if (width < 100 || height < 100) {
                                    WindowManager windowManager = (WindowManager) m_activity.getSystemService(Context.WINDOW_SERVICE);
                                    DisplayMetrics dis = new DisplayMetrics();
                                    windowManager.getDefaultDisplay().getMetrics(dis);
                                    width = dis.widthPixels;
                                    height = dis.heightPixels;
                                    if (SDKHelper.isAndroidTV(m_activity)) {
                                        Rect size = new Rect();
                                        m_activity.findViewById(R.id.gallerylayout).getDrawingRect(size);
                                        // On Android TV the gallery layout's drawing rectangle
                                        // replaces the display size when it is wider than 100 px.
                                        if (size.width() > 100) {
                                            width = size.width();
                                            height = size.height();
                                        }
                                    }
                                    // From KitKat on, except on devices flagged by
                                    // Constants.AMAZON_DEVICE, the soft button height is added to
                                    // the height.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !Constants.AMAZON_DEVICE) {
                                        height = height + SDKHelper.getSoftButtonsHeight(m_activity);
                                    }
                                }
                                ((ZoomImageView)m_view).setImage(m_activity, bm, width, height, rotate);
                            } else {
                                m_view.setImageBitmap(bm);
                            }
                        } else {
                            // Animated GIFs are shown in a WebView laid over the image view
                            WebView w = new WebView(m_activity);
                            // Opaque black background.
                            w.setBackgroundColor(0xff000000);
                            w.setVerticalScrollBarEnabled(false);
                            // Keeps focus on the WebView itself, so its key listener below
                            // receives D-pad events.
                            w.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                            // A touch-down is consumed and forwarded to GalleryActivity as a
                            // single tap; other actions return false and reach the WebView.
                            w.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch (View v, MotionEvent event) {
                                    boolean result = false;
                                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                        case MotionEvent.ACTION_DOWN:
                                            result = true;
                                            ((GalleryActivity)m_activity).onSingleTapUp();
                                            break;
                                    }
                                    return result;
                                }
                            });
                            // D-pad left and right on key-down click the activity's left and right
                            // buttons, so slideshow navigation still works while the WebView has
                            // focus.
                            w.setOnKeyListener(new View.OnKeyListener() {
                                @Override
                                public boolean onKey(View v, int keyCode, KeyEvent event) {
                                    boolean result = false;
                                    if ( keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN ) {
                                        ((ImageButton)m_activity.findViewById(R.id.left)).performClick();
                                        result = true;
                                    } else if ( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN ) {
                                        ((ImageButton)m_activity.findViewById(R.id.right)).performClick();
                                        result = true;
                                    }
                                    return result;
                                }
                            });
                            // Zoom is switched off in the WebView.
                            w.getSettings().setSupportZoom(false);
                            w.getSettings().setBuiltInZoomControls(false);
                            // The local file URL of the "image" type becomes the page's CSS
                            // background, centred and scaled to full width.
                            String s = m_smugMug.getImageFileURL(m_activity, (String)m_album.get("id"), m_image, "image");
                            ViewHolder tag = (ViewHolder)m_view.getTag();
                            // The WebView is stored in the ViewHolder so that it can be found
                            // through the view's tag.
                            tag.m_webView = w;
                            w.loadDataWithBaseURL("file://", "<html style=\"background:url("+s+") no-repeat center center; background-size: 100%;\" />", "text/html", "utf-8", null);
                            ((FrameLayout)m_view.getParent()).addView(w);
                        }
                        // For MP4 a new video control is added to the view's FrameLayout and
                        // stored both as the text view's tag and in the ViewHolder; otherwise the
                        // holder's existing video view is brought to the front.
                        if (m_createVideoControls) {
                            View video = ((GalleryActivity)m_activity).getGallery().getGalleryPagerAdapter().getListAdapter().addVideoControl(m_image);
                            ((FrameLayout)m_view.getParent()).addView(video);
                            ((ViewHolder)m_view.getTag()).m_textView.setTag(video);
                            ((ViewHolder)m_view.getTag()).m_video = video;
                        } else {
                            ((FrameLayout)m_view.getParent()).bringChildToFront(((ViewHolder)m_view.getTag()).m_video);
                        }
                        // On success the text and progress views are hidden and the image view
                        // shown.
                        ViewHolder tag = ((ViewHolder)m_view.getTag());
                        tag.m_textView.setVisibility(View.GONE);
                        View progress = tag.mProgress;
                        if (progress != null) {
                            progress.setVisibility(View.GONE);
                        }
                        m_view.setVisibility(View.VISIBLE);
                        String format = (String)m_image.get("Format");
                        // The video view is shown only for MP4 images and hidden for others when
                        // present.
                        if ("MP4".equals(format)) {
                            tag.m_video.setVisibility(View.VISIBLE);
                        } else if (tag.m_video != null) {
                            tag.m_video.setVisibility(View.GONE);
                        }
                        // The rating bar is shown only when a rating above 0 is set.
                        if (tag.m_ratingBar != null && tag.m_ratingBar.getRating() > 0) {
                            tag.m_ratingBar.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Reached for a null or recycled bitmap: shows the thumbnail error text
                        // and hides the progress view.
                        SmugMug.log("doPostExecute is setting a null or recycled bitmap!!!");
                        ((ViewHolder)m_view.getTag()).m_textView.setText(R.string.thumb_error);
                        ((ViewHolder)m_view.getTag()).m_textView.setVisibility(View.VISIBLE);
                        View progress = ((ViewHolder)m_view.getTag()).mProgress;
                        if (progress != null) {
                            progress.setVisibility(View.GONE);
                        }
                    }
                }
            }
            // GalleryActivity skips a slide whose bitmap is 10 px wide or less, such as the
            // empty-album marker, and otherwise keeps downloading for the slideshow, including
            // when the bitmap is null.
            if (m_activity instanceof GalleryActivity) {
                if (bm != null && bm.getWidth() <= 10) {
                    ((GalleryActivity)m_activity).skipInSlideShow();
                } else {
                    ((GalleryActivity)m_activity).downloadForSlideShow();
                }
            }
        } else if (!m_parent.isCancelled() && m_activity instanceof GalleryActivity) {
            ((GalleryActivity)m_activity).downloadForSlideShow();
        }
    }
}
