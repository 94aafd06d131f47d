/*
 * Builds the full-screen pages of a photo gallery and starts playback when the play button on a
 * video page is tapped. The shared image adapter base class builds each page, and this subclass
 * supplies the page layout params, a centred play button for video items and the page background.
 * A tap goes to onClick, which picks a source for the selected item and hands it to playVideo. The
 * source is a local item, an offline copy in the album's storage directory, an immediate playback
 * URL, a preloaded URL or a background PlayVideoTask. playVideo then casts the video with an
 * on-screen controller, opens it in VLC, or starts VideoActivity. The public m_videoRequestActive
 * flag blocks further taps while a preload or PlayVideoTask request is pending.
 */
package com.bravazo.picfolio.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.Application;
import com.bravazo.picfolio.CastActivity;
import com.bravazo.picfolio.CastMediaPlayer;
import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.GalleryActivity;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.SnapFileProvider;
import com.bravazo.picfolio.VideoActivity;
import com.bravazo.picfolio.ViewHolder;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.SnapImageOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.pool.GlideBitmapPool;
import com.bravazo.picfolio.tasks.PlayVideoTask;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.VideoUtils;

import java.io.File;
import java.util.List;

public class GalleryListAdapter extends SharedImageAdapter implements View.OnTouchListener, View.OnClickListener {
    /**
     * Resource id read from the mygallery styleable in both constructors; it is 0 when the
     * attribute is unset, which is why buildImageView applies it inside a try block.
     */
    int m_galleryItemBackground = 0;
    /**
     * Display size in pixels, cached by the first getLayoutParams call; zero means it has not been
     * measured yet.
     */
    private int m_width = 0;
    private int m_height = 0;

    /**
     * Id given to the cast icon ImageView that playVideo adds to a page while casting.
     */
    public final static int CAST_ICON = 27837;

    /**
     * Album constructor: passes the activity's album to the base adapter. When bitmap pooling is
     * on, it replaces any existing Glide bitmap pool with one of 64 * 1024 * 1024 = 67,108,864
     * bytes.
     */
    public GalleryListAdapter(GalleryActivity parent, List<SnapImage> data) {
        super(parent, parent.getBravazo(), parent.getAlbum(), data, "image");
        m_parent = parent;
        TypedArray array = m_parent.obtainStyledAttributes(
                R.styleable.mygallery);
        m_galleryItemBackground = array.getResourceId(0, 0);
        array.recycle();

        if (Constants.POOL_BITMAPS) {
            // The new Throwable records the call stack that created the pool.
            Bravazo.log("Brian - creating new bitmap pool", new Throwable());
            // The previous pool is shut down first, so each album adapter starts with a freshly
            // sized pool.
            GlideBitmapPool.shutDown();
            GlideBitmapPool.initialize(64 * 1024 * 1024);
        }
    }

    /**
     * Share-mode constructor: passes a null album to the base adapter and leaves the bitmap pool
     * as it is.
     */
    public GalleryListAdapter(GalleryActivity parent, List<SnapImage> data, boolean shareMode) {
        super(parent, parent.getBravazo(), null, data, "image");
        m_parent = parent;
        TypedArray array = m_parent.obtainStyledAttributes(
                R.styleable.mygallery);
        m_galleryItemBackground = array.getResourceId(0, 0);
        array.recycle();
    }

    /**
     * The other methods cast m_parent to GalleryActivity in the same way; the constructors and
     * setParent here only ever store a GalleryActivity.
     */
    public GalleryActivity getParent() {
        return (GalleryActivity) m_parent;
    }

    /**
     * Called from GalleryPagerAdapter.setParent, so both adapters refer to the same activity.
     */
    public void setParent(GalleryActivity parent) {
        m_parent = parent;
    }

    @Override
    public LayoutParams getLayoutParams() {
        // Measures the display only once. Every page still fills its parent through MATCH_PARENT,
        // whatever size is cached.
        if (m_width == 0 || m_height == 0) {
            WindowManager wm = (WindowManager) ((Activity) m_parent).getSystemService(Activity.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            m_width = metrics.widthPixels;
            m_height = metrics.heightPixels;
        }
        return new Gallery.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public View addVideoControl(SnapImage item) {
        // The R.id.button id lets onClick find this button again on the selected page.
        ImageButton ib = new ImageButton(m_parent);
        ib.setId(R.id.button);

        WindowManager wm = (WindowManager) m_parent.getSystemService(Activity.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int dpi = metrics.densityDpi;

        int dpSize = 92;

        // Converts 92 dp to pixels as densityDpi / 160 × 92, truncated. For example, at 480 dpi
        // the factor is 3.0, so the button is 276 px square.
        int PS = (int) (((float) metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT) * dpSize);

        LayoutParams ilp = new FrameLayout.LayoutParams(PS, PS, Gravity.CENTER);
        ib.setLayoutParams(ilp);

        GalleryActivity parent = (GalleryActivity) m_parent;
        // In a running or paused slideshow the button gets no background or image, but it keeps
        // its click listener.
        if (parent.isSlideshow()) {
            ib.setBackgroundDrawable(null);
            ib.setImageDrawable(null);
        } else if (parent.isPausedSlideshow()) {
            ib.setBackgroundDrawable(null);
            ib.setImageDrawable(null);
        } else {
            ib.setPadding(1, 1, 1, 1);
            ib.setBackgroundResource(R.drawable.rounded_video_play);
            ib.setImageResource(R.drawable.ic_play_circle_120);
        }
        ib.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ib.setOnClickListener(this);

        ib.setTag(item.get("baseUrl"));

        return ib;
    }

    @Override
    public void buildImageView(View v) {
        v.setOnTouchListener(this);
        // A missing or invalid resource id is ignored here instead of failing the page build.
        try {
            v.setBackgroundResource(m_galleryItemBackground);
        } catch (Throwable t) {
        }
        if (SDKHelper.isLightGallery((GalleryActivity) m_parent))
            v.setBackgroundColor(m_parent.getResources().getColor(R.color.ef_white));
        else
            v.setBackgroundColor(m_parent.getResources().getColor(R.color.black));
        v.setFadingEdgeLength(0);
        v.setPadding(0, 0, 0, 0);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(m_parent);
        // The background preference key depends on mode: "slideshowBackground" in a slideshow,
        // otherwise "slideBackground", both defaulting to "black". When "new_overscan_settings" is
        // on, "slideBackground" is used in both modes.
        String slideshowBackground = null;
        if (((GalleryActivity) m_parent).isSlideshow())
            slideshowBackground = sharedPref.getString("slideshowBackground", "black");
        else
            slideshowBackground = sharedPref.getString("slideBackground", "black");

        if (sharedPref.getBoolean("new_overscan_settings", false)) {
            slideshowBackground = sharedPref.getString("slideBackground", "black");
        }


        // The final background is transparent, whatever colour was set above, so anything behind
        // the view in its FrameLayout shows through.
        v.setBackgroundColor(m_parent.getResources().getColor(R.color.transparent));
        // For any setting other than "black", a CENTER_CROP ImageView is created once per holder
        // and inserted at index 0 of the parent FrameLayout, so it sits behind the image. The
        // holder field stops it being added twice when the view is built again. The view's tag
        // must be a ViewHolder and its parent a FrameLayout.
        if (!slideshowBackground.equals("black")) {
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder.mImageBackground == null) {
                ImageView iv = new ImageView(m_parent);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.mImageBackground = iv;
                ((FrameLayout) v.getParent()).addView(iv, 0);
            }
        }
    }


    @Override
    public int getRating(String id) {
        return getParent().getRating(id);
    }

    /**
     * Returns false, so the touch is not consumed and goes on to the view's own handling and its
     * parents.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * While true, onClick ignores taps. playVideo, the test-slideshow path, the non-video path and
     * the error path all reset it to false.
     */
    public boolean m_videoRequestActive = false;

    @Override
    public void onClick(View v) {
        if (m_videoRequestActive) {
            Bravazo.log("Video request already active, returning");
            return;
        }
        GalleryActivity parent = (GalleryActivity) m_parent;
        try {
            // The clicked view is not used: the item and page always come from the gallery's
            // current selection, so a tap acts on whichever page is selected.
            SnapImage item = (SnapImage) getParent().getGallery().getSelectedItem();
            String type = (String) item.get("type");
            if ("video".equals(type)) {

                View view = parent.getGallery().getSelectedView();
                View button = view.findViewById(R.id.button);

                // The progress layout shown here is hidden again at the start of playVideo.
                if (!parent.isSlideshow())
                    parent.findViewById(R.id.progresslayout).setVisibility(View.VISIBLE);

                // A test slideshow skips playback and just advances through videoSlideShow.
                if (parent.isTestSlideshow()) {
                    m_videoRequestActive = false;
                    parent.videoSlideShow();
                    return;
                }
                // Local items pass the placeholder "local". playVideo later replaces it from the
                // item's own data.
                if (PhotoUtils.isLocal(item.m_data)) {
                    playVideo(button, "local");
                } else {
                    String root = SDKHelper.getDataDirectoryProperty(parent);

                    String albumid = (String) parent.getAlbum().get("id");
                    // Offline copy path: data root + storage location + ".<albumid>/.<itemid>/" +
                    // conformed file name + ".offline.mp4". For example, album "a1", item "x9" and
                    // name "clip" give ".../.a1/.x9/clip.offline.mp4".
                    File directory = new File(root + SDKHelper.getStorageLocation(parent, parent.getAlbum().isImported()) + "." + albumid + "/." + item.get("id") + "/");
                    String filename = PhotoUtils.conformFilename(item.getFileName("image"), item.m_data, false);
                    File vfile = new File(directory, filename + ".offline.mp4");
                    String videoPath = vfile.getAbsolutePath();

                    // Imported items play the same path with ".offline" removed, for example
                    // "clip.mp4".
                    if (item.isImported()) {
                        String offlineFileName = videoPath.replace(".offline", "");
                        playVideo(button, offlineFileName);
                    } else if (!CastActivity.isCasting() && new File(videoPath).exists()) {
                        Bravazo.log("Brian - playing local video: " + videoPath);
                        playVideo(button, videoPath);
                    } else {
                        String videoURL = SnapImageOperations.getImmediateVideoPlaybackUrl(getParent(), ((GalleryActivity) m_parent).getBravazo(), parent.getAlbum(), item);
                        if (videoURL != null) {
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(m_parent);
                            // If either preference is set, every "=dv" in the URL becomes "=m22";
                            // for example, "...=dv" ends as "...=m22".
                            if (sharedPref.getBoolean("no_exceeds_capabilities", false)) {
                                Bravazo.log("no_exceeds_capabilities, so using m22");
                                videoURL = videoURL.replace("=dv", "=m22");
                            } else if (sharedPref.getBoolean("decoder_failed", false)) {
                                Bravazo.log("decoder_failed, so using m22");
                                videoURL = videoURL.replace("=dv", "=m22");
                            }
                            playVideo(button, videoURL);
                        } else {
                            // No URL is available yet, so the flag is set before the request, and
                            // taps are ignored until playVideo runs.
                            m_videoRequestActive = true;
                            // When the "video_preload" remote setting is on and this item's id
                            // matches the preloaded image, the stored preload URL plays directly.
                            // Otherwise a PlayVideoTask is started with this adapter, the button
                            // and the item.
                            if (RemoteConfig.bool("video_preload") && item.get("id").equals(ExoUtils.getPRELOAD_IMAGE())) {
                                playVideo(button, ExoUtils.getPRELOAD_URL());
                            } else {
                                new PlayVideoTask(getParent(), this, button, item).execute();
                            }
                        }
                    }
                }
            } else {
                // For a non-video item the slideshow advances. On TV, a synthetic DPAD_CENTER
                // key-down is also sent to the activity's onKeyDown.
                m_videoRequestActive = false;

                parent.videoSlideShow();
                if (SDKHelper.isTV(m_parent)) {
                    KeyEvent ke = new KeyEvent(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0);
                    parent.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, ke);
                }
                return;
            }
        } catch (Throwable t) {
            // Any failure clears the flag and advances the same way as the non-video path, then
            // logs the error.
            m_videoRequestActive = false;
            parent.videoSlideShow();
            Bravazo.log("", t);
        }


    }

    /**
     * Receives a resolved path or URL. The spinner is hidden and the flag cleared first, so even
     * the early returns below leave the adapter ready for another tap.
     */
    public void playVideo(View button, String videoPath) {
        Bravazo.log("Brian - playing video: " + videoPath);
        m_parent.findViewById(R.id.progresslayout).setVisibility(View.GONE);

        m_videoRequestActive = false;

        // The selected page must be a FrameLayout whose tag is the image view, which in turn
        // carries the ViewHolder as its tag. If the page or the image view is missing, control
        // returns to videoSlideShow; a destroyed activity returns silently.
        FrameLayout frameLayout = (FrameLayout) getParent().getGallery().getSelectedView();
        if (frameLayout == null) {
            ((GalleryActivity) m_parent).videoSlideShow();
            return;
        }
        if (((GalleryActivity) m_parent).isDestroyed())
            return;
        if (SDKHelper.isLightGallery((GalleryActivity) m_parent))
            frameLayout.setBackgroundColor(m_parent.getResources().getColor(R.color.ef_white));
        else
            frameLayout.setBackgroundColor(m_parent.getResources().getColor(R.color.black));


        ImageView iv = (ImageView) frameLayout.getTag();
        if (iv == null) {
            ((GalleryActivity) m_parent).videoSlideShow();
            return;
        }
        ViewHolder holder = (ViewHolder) iv.getTag();
        if (holder.m_webView != null) {
            holder.m_webView.setVisibility(View.GONE);
        }

        SnapImage image = (SnapImage) ((GalleryActivity) m_parent).getGallery().getSelectedItem();
        if (CastActivity.isCasting()) {

            if (button != null)
                button.setVisibility(View.GONE);
            iv.setVisibility(View.GONE);

            // A VideoView with id 844 on the page is stopped and removed after its current
            // position is read, and that position is passed to castVideo.
            View vv = frameLayout.findViewById(844);
            VideoView vvv = null;
            int position = 0;
            if (vv instanceof VideoView) {
                vvv = (VideoView) vv;
                position = vvv.getCurrentPosition();
                vvv.stopPlayback();
                vvv.setMediaController(null);
                frameLayout.removeView(vvv);
                vvv = null;
            }

            // The controller drives a CastMediaPlayer and is anchored to the page. Volume up, down
            // and mute keys are forwarded to the activity's onKeyDown, and all other keys return
            // false.
            MediaController mc = new MediaController(m_parent);
            mc.setClickable(false);
            MediaController.MediaPlayerControl mpc = new CastMediaPlayer((GalleryActivity) m_parent);
            mc.setMediaPlayer(mpc);
            mc.setAnchorView(frameLayout);
            mc.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
                        return m_parent.onKeyDown(keyCode, event);
                    }
                    return false;
                }
            });
            // The cast icon goes into the image view's parent and carries the controller as its
            // tag.
            ImageView ivv = new ImageView(m_parent);
            ivv.setId(CAST_ICON);
            ivv.setImageResource(R.drawable.casticon);
            ((ViewGroup) iv.getParent()).addView(ivv);

            if (SDKHelper.isLightGallery((GalleryActivity) m_parent))
                ((ViewGroup) iv.getParent()).setBackgroundColor(m_parent.getResources().getColor(R.color.ef_white));
            else
                ((ViewGroup) iv.getParent()).setBackgroundColor(m_parent.getResources().getColor(R.color.black));


            ivv.setTag(mc);

            holder = (ViewHolder) iv.getTag();
            if (holder.mImageBackground != null)
                holder.mImageBackground.setImageBitmap(null);

            try {
                // Integer.MAX_VALUE as the timeout keeps the controller shown. The URL passes
                // through cleanURL before castVideo, and errors here are only logged.
                mc.show(Integer.MAX_VALUE);
                ((GalleryActivity) m_parent).castVideo(mc, CastActivity.cleanURL(videoPath), ((GalleryActivity) m_parent).getAlbum(), image, position);
            } catch (Throwable t) {
                Bravazo.log("", t);
            }

        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(m_parent);
            // VLC is used only for local items for which VideoUtils.isVLC accepts the name. For
            // these, the local web server is started if it is not already running, and the path is
            // replaced by the activity's getVideoURL.
            if (PhotoUtils.isLocal(image.m_data) && VideoUtils.isVLC(m_parent, (String) image.get("name"))) {
                try {
                    Intent vlcIntent = new Intent(Intent.ACTION_VIEW);
                    if (PhotoUtils.isLocal(image.m_data)) {
                        if (CastActivity.mSimpleWebServer == null)
                            CastActivity.startWebServer();
                        videoPath = ((GalleryActivity) m_parent).getVideoURL(((GalleryActivity) m_parent).getAlbum(), image, videoPath);
                        vlcIntent.setDataAndType(Uri.parse(videoPath), "video/*");
                    } else if (!videoPath.startsWith("http")) {
                        vlcIntent.setDataAndType(SnapFileProvider.getUriForFile(m_parent, "com.bravazo.photos2.fileprovider", new File(videoPath)), "video/*");
                    } else if (videoPath.startsWith("file://")) {
                        File f = new File(videoPath.replace("file://", ""));
                        Uri uri = SnapFileProvider.getUriForFile(m_parent, "com.bravazo.photos2.fileprovider", f);
                        Bravazo.log("Brian - using content resolver... " + uri.toString());
                        vlcIntent.setDataAndType(uri, "video/*");
                    } else {
                        vlcIntent.setDataAndType(Uri.parse(videoPath), "video/*");
                    }
                    vlcIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Bravazo.log("Brian - launching vlc on " + vlcIntent.getData());
                    // From API 33 the intent targets VLC by package only; below that it names
                    // VLC's video player activity directly.
                    if (Build.VERSION.SDK_INT >= 33) {
                        vlcIntent.setPackage("org.videolan.vlc");
                    } else {
                        vlcIntent.setComponent(new ComponentName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity"));
                    }
                    m_parent.startActivity(vlcIntent);
                } catch (ActivityNotFoundException anfe) {
                    String marketUri = null;
                    if (Constants.AMAZON_STORE || Constants.AMAZON_DEVICE)
                        marketUri = "amzn://apps/android?p=org.videolan.vlc";
                    else
                        marketUri = "market://details?id=org.videolan.vlc";
                    if (((GalleryActivity) m_parent).isSlideshow()) {
                        ((GalleryActivity) m_parent).videoCompleted();
                        return;
                    }
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("promptedVLC", true);
                    editor.apply();
                    final String url = marketUri;
                    MaterialDialog md = new MaterialDialog.Builder(((GalleryActivity) m_parent)).
                            title(R.string.app_name).
                            content(R.string.vlc_required).
                            positiveText(R.string.vlc_get).
                            onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    Intent j = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    m_parent.startActivity(j);
                                }
                            }).
                            negativeText(R.string.dialog_no).
                            onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {

                                }
                            }).
                            positiveFocus(true).
                            build();

                    SharedConstants.roundCorners(md);
                    md.show();
                }
            } else {
                // In-app player: network items get the literal "network", local items get the URI
                // from their data, and non-http paths become FileProvider content URIs. http URLs
                // pass through unchanged.
                boolean muteVideo = false;
                if (PhotoUtils.isNetwork(image.m_data))
                    videoPath = "network";
                else if (PhotoUtils.isLocal(image.m_data))
                    videoPath = PhotoUtils.uri(image.m_data);
                else if (!videoPath.startsWith("http")) {
                    Uri uri = SnapFileProvider.getUriForFile(m_parent, "com.bravazo.photos2.fileprovider", new File(videoPath));
                    videoPath = uri.toString();
                }
                ((GalleryActivity) m_parent).onVideoActivity();
                // The video is muted when music is playing and "slideshowMusicPause" is off, or in
                // a slideshow when "slideshowMuteVideos" is on.
                if ((((GalleryActivity) m_parent).isPlayingMusic() && !sharedPref.getBoolean("slideshowMusicPause", false)) || (sharedPref.getBoolean("slideshowMuteVideos", false) && ((GalleryActivity) m_parent).isSlideshow()))
                    muteVideo = true;
                VideoActivity.startActivity(m_parent, videoPath, ((GalleryActivity) m_parent).isSlideshow(), muteVideo, image);
            }
        }

    }


    /**
     * Decides whether video caching is allowed. The checks run in this order: the disable_cache
     * preference, the video_cache_enabled setting, then true when there is no activity, then the
     * count limit, then the slideshow or manual allowance.
     */
    public static boolean useVideoCache(GalleryActivity active, SnapImage image) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.sInstance);
        if (sharedPref.getBoolean("disable_cache", false))
            return false;
        if (!RemoteConfig.bool("video_cache_enabled"))
            return false;
        if (active == null)
            return true;
        long maxGalleriesCache = RemoteConfig.number("video_cache_max_count");
        // Only slideshows are limited by count. For example, with video_cache_max_count at 50, a
        // slideshow gallery of 60 items returns false, while manual browsing of the same gallery
        // goes on to the later checks.
        boolean maxGalleries = (active.isSlideshow() && active.getGallery() != null && active.getGallery().getAdapter() != null && active.getGallery().getCount() > maxGalleriesCache);
        if (maxGalleries)
            return false;
        if (active.isSlideshow() && !RemoteConfig.bool("video_cache_allow_slideshow"))
            return false;
        if (!active.isSlideshow() && !RemoteConfig.bool("video_cache_allow_manual"))
            return false;
        return true;
    }
}
