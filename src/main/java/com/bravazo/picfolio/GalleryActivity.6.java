package com.bravazo.picfolio;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.core.app.ActivityCompat;
import com.bravazo.picfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.SnapAlbumOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.tasks.PlayVideoTask;
import com.bravazo.picfolio.tasks.StartGalleryAsyncTask;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.OverlayHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ZoomImageView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Overlay auto-hide delay in milliseconds, passed to Timer.schedule.
     */
    private static int DELAY = 3750;
    private Bravazo m_bravazo = null;
    private SnapAlbum m_snapAlbum = null;
    private GalleryWidget m_gallery = null;
    private ImageButton m_leftButton = null;
    private ImageButton m_rightButton = null;
    private ImageButton m_commentButton = null;
    private View m_spacer = null;
    private ImageButton m_infoButton = null;
    private ImageButton m_mapButton = null;
    private ImageButton m_zoomButton = null;
    private ImageButton m_menuButton = null;
    private RatingBar m_ratingsBar = null;
    public boolean m_overlayDisplayed = false;
    private HideOverlayTimerTask m_timer = null;
    private ProgressSlideShow m_slideshow = null;
    private TextView m_header = null;
    private TextView m_count = null;
    public boolean mVideoCausedProgress = false;
    public OverlayHelper mOverlayHelper = null;
    public boolean mLightsOn = false;
    private boolean m_progressVideoImmediately = false;
    private SnapAlbum[] m_slideshowAlbums = null;

    /**
     * TimerTask runs on a Timer thread, so it posts the progress to the UI thread, which owns the
     * views.
     */
    public class ProgressSlideShow extends TimerTask {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    slideshowProgress();
                }
            });
        }
    }

    /**
     * Toggles the overlay on a tap. The "finish" extra closes the activity instead. With tapToStop
     * the slideshow is stopped first. A tap during a slideshow video is ignored.
     */
    public void onSingleTapUp() {
        if (getIntent().getBooleanExtra("finish", false)){
            finish();
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean tapToStop = sp.getBoolean("tapToStop", false);
        if (tapToStop)
            stopSlideshow(false);
        if (isSlideshow() && VideoActivity.mShowingVideo){
            return;
        }
        m_overlayDisplayed = !m_overlayDisplayed;
        boolean bPauseVideos = sp.getBoolean("pauseVideos", true);
        if (bPauseVideos){
            stopCurrentVideo();
        }
        // Preference 2 keeps the overlay hidden. Because the toggle comes first, every tap then
        // takes the hide branch.
        if (getOverlayPreference() == 2){
            m_overlayDisplayed = false;
        }
        if (m_overlayDisplayed){
            // Cancels a pending hide, so an earlier timer cannot close the overlay just shown.
            if (m_timer != null){
                m_timer.cancel();
                m_timer = null;
            }
            lightsOn(findViewById(R.id.gallerylayout));
            SnapImage data = (SnapImage)m_gallery.getSelectedItem();
            // With nothing selected the toggle is undone, so the next tap tries to show the
            // overlay again.
            if (data == null){
                m_overlayDisplayed = false;
                return;
            }
            // Full controls are shown outside a slideshow, or when tapToStop has stopped it. A
            // running slideshow only gets photo information.
            if (tapToStop || !isSlideshow()) {
                String type = (String) data.get("type");
                if (!"video".equals(type)) {
                    m_menuButton.setVisibility(View.GONE);
                    if (!SDKHelper.isPicasaDead()){
                        m_commentButton.setVisibility(View.VISIBLE);
                    }
                    m_spacer.setVisibility(View.VISIBLE);
                    enableMapButton(data);
                }
                m_leftButton.setVisibility(View.VISIBLE);
                m_rightButton.setVisibility(View.VISIBLE);
                String imageID = (String) data.get("id");
                m_ratingsBar.setRating(getRating(imageID));
                m_ratingsBar.setVisibility(View.VISIBLE);

                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                // factor converts dp to px: densityDpi / 160. At 320 dpi with a 112 px action bar,
                // the top margin is 24 + 112 = 136 px. Without an action bar it is 132 px and the
                // header height is 116 px. A failure is only logged, and the overlay still shows.
                try {
                    Field densityDpiField = metrics.getClass().getField("densityDpi");
                    int density = densityDpiField.getInt(metrics);
                    int actionbarheight = SDKHelper.getActionBarHeight(this);
                    float factor = density / 160.f;
                    int desired = (int) (12.f * factor) + actionbarheight;
                    int desiredHeight = actionbarheight;
                    if (actionbarheight <= 0) {
                        desired = (int) (66.f * factor);
                        desiredHeight = (int) (factor * 58.f);
                    }

                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)m_count.getLayoutParams();
                    mlp.topMargin = desired;
                    mlp = (ViewGroup.MarginLayoutParams)m_ratingsBar.getLayoutParams();
                    mlp.topMargin = desired;
                    m_header.setVisibility(View.VISIBLE);
                    m_header.setText(" ");
                    m_header.setMinHeight(desiredHeight);
                    m_header.setMaxHeight(desiredHeight);
                } catch (Throwable t){
                    Bravazo.log("", t);
                }

                showPhotoInformation();

                showVideoController();

                // Only preference 0 hides the overlay automatically, after DELAY.
                if (getOverlayPreference() == 0) {
                    m_timer = new HideOverlayTimerTask();
                    Timer timer = new Timer();
                    timer.schedule(m_timer, DELAY);
                }

                return;
            }
            else {
                showPhotoInformation();

                if (getOverlayPreference() == 0) {
                    m_timer = new HideOverlayTimerTask();
                    Timer timer = new Timer();
                    timer.schedule(m_timer, DELAY);
                }

                invalidateOptionsMenu();
                return;
            }
        }
        else{
            // Only preference 0 schedules a hide timer, so only then is there one to cancel.
            if (getOverlayPreference() == 0){
                if (m_timer != null) {
                    m_timer.cancel();
                    m_timer = null;
                }
            }
            lightsOut(findViewById(R.id.gallerylayout));

            m_leftButton.setVisibility(View.GONE);
            m_rightButton.setVisibility(View.GONE);
            m_zoomButton.setVisibility(View.GONE);
            m_menuButton.setVisibility(View.GONE);
            m_commentButton.setVisibility(View.GONE);
            m_infoButton.setVisibility(View.GONE);
            m_spacer.setVisibility(View.GONE);
            m_mapButton.setVisibility(View.GONE);
            m_ratingsBar.setVisibility(View.GONE);

            m_count.setVisibility(View.GONE);
            m_header.setVisibility(View.GONE);

            showPhotoInformation();
        }
    }

    /**
     * Picks the albums a multi-album slideshow refreshes against. A null type keeps every album
     * that isOtherAlbum rejects. "InstantUploadAuto" and "buzz" return the internalAlbums of the
     * INSTANTUPLOADS or POSTS album; if several match, the last one wins. An unknown type, or no
     * matching album, returns an empty array. The matching album is expected to carry an
     * internalAlbums list.
     */
    public SnapAlbum[] FilterForSlideshow(SnapAlbum[] salbums, String saType){
        if (saType == null) {
            List<SnapAlbum> facebooks = new ArrayList<SnapAlbum>();
            for (SnapAlbum material : salbums) {
                boolean otherAlbum = SnapAlbumOperations.isOtherAlbum(material);
                if (!otherAlbum) {
                    facebooks.add(material);
                }
            }
            SnapAlbum[] newAlbums = new SnapAlbum[facebooks.size()];
            facebooks.toArray(newAlbums);
            return newAlbums;
        }
        List<SnapAlbum> specials = new ArrayList<SnapAlbum>();
        for (SnapAlbum salbum : salbums) {
            if (saType.equals("InstantUploadAuto") && "INSTANTUPLOADS".equals(salbum.get("id"))) {
                specials = (List<SnapAlbum>) salbum.get("internalAlbums");
            }
            else if (saType.equals("buzz") && "POSTS".equals(salbum.get("id"))){
                specials = (List<SnapAlbum>) salbum.get("internalAlbums");
            }
        }
        SnapAlbum[] newAlbums = new SnapAlbum[specials.size()];
        specials.toArray(newAlbums);
        return newAlbums;
    }

    /**
     * Returns true when the lists differ in length or in any id at the same index, and stores
     * newAlbums in that case. Any exception is logged and reported as no change.
     */
    public boolean CompareSlideshowAlbums(SnapAlbum[] oldAlbums, SnapAlbum[] newAlbums){
        try {
            if (oldAlbums.length == newAlbums.length) {
                for (int i = 0; i < oldAlbums.length; i++) {
                    SnapAlbum oldSAlbum = oldAlbums[i];
                    SnapAlbum newSAlbum = newAlbums[i];

                    if (!oldSAlbum.get("id").equals(newSAlbum.get("id"))){
                        storeSlideshowAlbums(this, newAlbums);
                        return true;
                    }
                }
                return false;
            }
            storeSlideshowAlbums(this, newAlbums);
            return true;
        } catch (Throwable t){
            Bravazo.log("", t);
        }
        return false;
    }

    /**
     * Advances the slideshow by one item and may start a background refresh. Runs on the UI thread
     * (ProgressSlideShow posts here). It returns early, without advancing, while a video task is
     * active, a video is showing, the selected page has no tagged view, or the slideshow is
     * sleeping.
     */
    public void slideshowProgress(){
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        try {
            // A cancelled TimerTask cannot be scheduled again, so the field is given a fresh
            // instance. It is only replaced when one already exists.
            if (m_slideshow != null) {
                m_slideshow.cancel();
                m_slideshow = new ProgressSlideShow();
            }
            // Clears the image cache and requests a GC before the next image is loaded, to keep
            // memory low over long slideshows.
            m_bravazo.getImageCache().zero();
            Runtime.getRuntime().gc();
        }
        catch (Throwable t){
            Bravazo.log("", t);
        }

        if (m_gallery == null){
            return;
        }

        PlayVideoTask activeTask = PlayVideoTask.mActiveTask;
        if (activeTask != null && !activeTask.isCancelled()){
            return;
        }

        if (VideoActivity.mShowingVideo){
            return;
        }
        FrameLayout fview = (FrameLayout)m_gallery.getSelectedView();
        if (fview == null){
            return;
        }
        View view = (View) fview.getTag();
        if (view == null){
            return;
        }

        if (checkSleep()){
            Bravazo.log("didn't progress slideshow because it is sleeping");
            return;
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        // Web views and immediate video progress skip the load check. Otherwise, when no caption
        // is showing, the slideshow waits until the current image has a drawable, so an unloaded
        // image is not skipped past.
        if (m_progressVideoImmediately || holder.m_webView != null) {
        } else {
            ZoomImageView image = (ZoomImageView) m_gallery.getSelectedView().getTag();
            TextView tv = ((ViewHolder)image.getTag()).m_textView;
            if (tv.getVisibility() == View.GONE){
                if (view == null || view.getVisibility() != View.VISIBLE || ((ImageView) view).getDrawable() == null) {
                    return;
                }
            }
        }

        // Only an ordinary timed advance animates. m_progressVideoImmediately is a one-shot flag
        // and is cleared here.
        boolean animate = (!m_progressVideoImmediately && !mVideoCausedProgress);
        m_progressVideoImmediately = false;

        // don't advance while the current video is still playing or loading
        View videoView = fview.findViewById(844);
        if (videoView != null && videoView instanceof VideoView){
            if (((VideoView)videoView).isPlaying()){
                return;
            }
            else if (holder.mProgress != null && holder.mProgress.getVisibility() == View.VISIBLE){
                return;
            }
        }

        // Wraps to the first item after the last. With 10 items, position 9 becomes 0. With 1
        // item, it stays 0.
        int position = m_gallery.getSelectedItemPosition();
        if (position < m_gallery.getCount() - 1) {
            position++;
        }
        else {
            position = 0;
        }

        // With a multi-album adapter, m_snapAlbum follows the album of the new position, so the
        // refresh checks below use that album.
        if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter){
            m_snapAlbum = ((SlideshowGalleryPagerAdapter) m_gallery.getAdapter()).getAlbumForPosition(position);
        }

        if (view instanceof ZoomImageView) {
            ((ZoomImageView) view).stopAnimating();
        }
        // A move to 0 from a later item is a wrap. With repeat disabled the activity finishes
        // here; otherwise the gallery is flagged with mSlideshowOverride.
        if (position == 0 && m_gallery.getCurrentItem() > 0) {
            if (!sp.getBoolean("slideshowRepeat", true)){
                Bravazo.log("Stopping slideshow because repeat is disabled");
                finish();
                return;
            }
            m_gallery.mSlideshowOverride = true;
        }
        if (isSlideshow() && position == 0 && mVideoCausedProgress == false) {
            captureAndShowBitmap();
        }
        if (mLightsOn) {
            lightsOut(findViewById(R.id.gallerylayout));
        }

        m_gallery.randomizeTransition();
        // A wrap back to 0 never animates.
        m_gallery.setSelection(position, (animate && position != 0));

        // The new selection may not be a SnapImage. Stop before the cast below.
        if (!(m_gallery.getSelectedItem() instanceof SnapImage)){
            return;
        }

        View tView = m_gallery.getSelectedView();
        if (tView != null) {
            View playButton = tView.findViewById(R.id.button);
            if (playButton != null) {
                playButton.setVisibility(View.INVISIBLE);
            }
        }

        SnapImage data = (SnapImage)m_gallery.getSelectedItem();
        String type = (String)data.get("type");
        boolean slideshowVideos = sp.getBoolean("slideshowVideos", false);
        // Videos auto-play only when slideshowVideos is on and this is not a test slideshow.
        // Otherwise the next video is preloaded and the current item is downloaded.
        if ("video".equals(type) && slideshowVideos && !isTestSlideshow()){
            m_gallery.getGalleryPagerAdapter().getListAdapter().onClick(null);
        }
        else{
            boolean commentFound = false;
            preloadNextVideo(false);
            View nextView = m_gallery.getSelectedView();
            if (nextView != null && nextView.getTag() != null){
                ViewHolder holder2 = (ViewHolder) ((View) nextView.getTag()).getTag();
                if (holder2 != null) {
                    TextView textview = holder2.m_textView;
                    CharSequence cs = textview.getText();
                    // A caption only counts when it is visible and longer than 5 characters.
                    if (textview.getVisibility() == View.VISIBLE && (cs != null && cs.length() > 5)) {
                        commentFound = true;
                    }
                }
            }

            if (nextView != null && nextView.getTag() != null){
                ViewHolder holder2 = (ViewHolder) ((View) nextView.getTag()).getTag();
                ZoomImageView imageView = ((ZoomImageView) m_gallery.getSelectedView().getTag());
                // The download happens only when there is something to show: a drawable, a web
                // view or a caption.
                if (imageView.getDrawable() != null || holder2.m_webView != null || commentFound){
                    downloadForSlideShow(data);
                }
            }
        }

        mOverlayHelper.loadSlideshowCaption(false);

        // Auto refresh is only considered while connected and for albums that are not imported.
        if (SDKHelper.isConnected(this)) {
            if (!m_snapAlbum.isImported()) {
                boolean isBusiness = IAP.isBusiness(this);
                long slowest = (long) RemoteConfig.number("refresh_standard_slowest");
                if (isBusiness) {
                    slowest = (long) RemoteConfig.number("refresh_business_slowest");
                }
                if (sp.getBoolean("slideshowAutoRefresh", false)) {
                    long refresh_rate = 0;
                    // Base refresh interval in milliseconds, tiered by item count: under 32
                    // fastest, under 100 faster, under 200 middle, under 400 slower, otherwise
                    // slowest. Business users read the refresh_business_* keys instead of
                    // refresh_standard_*.
                    if (m_gallery.getCount() < 32) {
                        if (isBusiness) {
                            refresh_rate = (long) RemoteConfig.number("refresh_business_fastest");
                        } else {
                            refresh_rate = (long) RemoteConfig.number("refresh_standard_fastest");
                        }
                    } else if (m_gallery.getCount() < 100) {
                        if (isBusiness) {
                            refresh_rate = (long) RemoteConfig.number("refresh_business_faster");
                        } else {
                            refresh_rate = (long) RemoteConfig.number("refresh_standard_faster");
                        }
                    } else if (m_gallery.getCount() < 200) {
                        if (isBusiness) {
                            refresh_rate = (long) RemoteConfig.number("refresh_business_middle");
                        } else {
                            refresh_rate = (long) RemoteConfig.number("refresh_standard_middle");
                        }
                    } else if (m_gallery.getCount() < 400) {
                        if (isBusiness) {
                            refresh_rate = (long) RemoteConfig.number("refresh_business_slower");
                        } else {
                            refresh_rate = (long) RemoteConfig.number("refresh_standard_slower");
                        }
                    } else {
                        refresh_rate = slowest;
                    }

                    // Large galleries stretch the interval by a multiplier. For example, 12000
                    // items use 8 times the tier rate and 2500 items use 2 times. Below 2000 items
                    // the rate is unchanged.
                    if (m_gallery.getCount() >= 89000){
                        refresh_rate = refresh_rate * 144;
                    }
                    else if (m_gallery.getCount() >= 69000){
                        refresh_rate = refresh_rate * 120;
                    }
                    else if (m_gallery.getCount() >= 59000){
                        refresh_rate = refresh_rate * 108;
                    }
                    else if (m_gallery.getCount() >= 49000){
                        refresh_rate = refresh_rate * 84;
                    }
                    else if (m_gallery.getCount() >= 39000){
                        refresh_rate = refresh_rate * 60;
                    }
                    else if (m_gallery.getCount() >= 29000){
                        refresh_rate = refresh_rate * 36;
                    }
                    else if (m_gallery.getCount() >= 19000){
                        refresh_rate = refresh_rate * 24;
                    }
                    else if (m_gallery.getCount() >= 9000){
                        refresh_rate = refresh_rate * 8;
                    }
                    else if (m_gallery.getCount() >= 5000){
                        refresh_rate = refresh_rate * 6;
                    }
                    else if (m_gallery.getCount() >= 4000){
                        refresh_rate = refresh_rate * 4;
                    }
                    else if (m_gallery.getCount() >= 3000){
                        refresh_rate = refresh_rate * 3;
                    }
                    else if (m_gallery.getCount() >= 2000){
                        refresh_rate = refresh_rate * 2;
                    }
                    else if (m_gallery.getCount() >= 1000){
                    }

                    // These rules replace the tiered rate rather than scaling it.
                    // limit_refresh_time is in hours; 60 * 60 * 1000 converts it to ms, so 24
                    // gives 86,400,000 ms. Year albums more than two years before the current year
                    // get that limit, halved for business users. Other albums at or past
                    // limit_refresh_index get it for standard users only. A failure here is logged
                    // and the tiered rate is kept.
                    try {
                        if (m_snapAlbum.isYear()){
                            int year = m_snapAlbum.getYear();
                            int currentYear = Calendar.getInstance(Locale.US).get(Calendar.YEAR);

                            if (year < currentYear - 2){
                                refresh_rate = 60 * 60 * 1000 * (long) RemoteConfig.number("limit_refresh_time");
                                if (isBusiness){
                                    refresh_rate = refresh_rate / 2;
                                }
                            }
                        }
                        else {
                            Integer index = (Integer) m_snapAlbum.get("index");
                            if (index != null && index >= RemoteConfig.number("limit_refresh_index")) {
                                if (isBusiness == false) {
                                    refresh_rate = 60 * 60 * 1000 * (long) RemoteConfig.number("limit_refresh_time");
                                }
                            }
                        }
                    } catch (Throwable t) {
                        Bravazo.log("", t);
                    }
                    // The timestamp is kept per album id. A missing key reads as 0, so such an
                    // album refreshes at the first check.
                    long last = sp.getLong("lastRefreshed" + m_snapAlbum.get("id"), 0);
                    final long current = System.currentTimeMillis();
                    if (current - last > refresh_rate){
                        // A refresh starts only when no album refresh is flagged as running. The
                        // check holds sAlbumLock.
                        synchronized (Bravazo.sAlbumLock) {
                        if (Bravazo.sAlbumRefreshing == false) {
                            try {
                                // A multi-album slideshow refreshes on a background thread,
                                // because it fetches albums and images. A single album restarts
                                // through StartGalleryAsyncTask at the current selection.
                                if (isMultiSlideshow()) {
                                    final SnapAlbum salbum = m_snapAlbum;
                                    final Thread t = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Bravazo.log("Slideshow running multi album refresh");
                                                // Uses the albumType shared by every slideshow
                                                // album. Mixed types give null, which makes
                                                // FilterForSlideshow keep all non-other albums.
                                                String saType = null;
                                                for (SnapAlbum a : m_slideshowAlbums) {
                                                    if (saType == null) {
                                                        saType = (String) a.get("albumType");
                                                    } else {
                                                        String saType2 = (String)a.get("albumType");
                                                        if (!saType.equals(saType2)){
                                                            saType = null;
                                                            break;
                                                        }
                                                    }
                                                }
                                                boolean albumChange = false;
                                                boolean change = false;
                                                long last = sp.getLong("allAlbumRefresh", 0);
                                                SnapAlbum[] newAlbums;
                                                // The album list is compared at most once per 28
                                                // minutes, which is 1,680,000 ms since
                                                // allAlbumRefresh.
                                                if (current - last > 1000 * 60 * 28) {
                                                    SnapAlbum[] albums = m_bravazo.getRootAlbums(GalleryActivity.this, 0, false, PhotoUtils.getType(salbum.m_data));
                                                    albums = FilterForSlideshow(albums, saType);
                                                    SnapAlbum[] newAlbums2 = m_bravazo.getRootAlbums(GalleryActivity.this, 0, true, PhotoUtils.getType(salbum.m_data));
                                                    newAlbums = FilterForSlideshow(newAlbums2, saType);
                                                    if (CompareSlideshowAlbums(albums, newAlbums)) {
                                                        albumChange = true;
                                                    }
                                                }else{
                                                    SnapAlbum[] albums = m_bravazo.getRootAlbums(GalleryActivity.this, 0, false, PhotoUtils.getType(salbum.m_data));
                                                    albums = FilterForSlideshow(albums, saType);
                                                }
                                                List<SnapImage> facebooks2;
                                                facebooks2 = m_bravazo.getImages(GalleryActivity.this, salbum, 0, false, (String)salbum.get("URL"));
                                                List<SnapImage> newImages = m_bravazo.getImages(GalleryActivity.this, salbum, 0, true, (String)salbum.get("URL"));
                                                // The comparison depends on order. A size
                                                // difference, or any pair at the same index that is
                                                // not equal, counts as a change.
                                                if (facebooks2.size() == newImages.size()){
                                                    int offset2 = 0;
                                                    for (SnapImage i : facebooks2){
                                                        SnapImage j = newImages.get(offset2);
                                                        if (i.equals(j) == false){
                                                            String id1 = (String) i.get("id");
                                                            String id2 = (String) j.get("id");
                                                            Bravazo.log("Slideshow refresh because images don't match " + id1 + " != " + id2);
                                                            change = true;
                                                            break;
                                                        }
                                                        offset2++;
                                                    }
                                                }else{
                                                    Bravazo.log("Slideshow refresh because sizes don't match " + facebooks2.size() + " != " + newImages.size());
                                                    change = true;
                                                }
                                                if (albumChange || change) {
                                                    // The counts are updated on the album before the
                                                    // adapter is rebuilt from m_slideshowAlbums.
                                                    salbum.put("sphotos", newImages.size());
                                                    salbum.put("mediaItemsCount", newImages.size());

                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                // m_gallery is checked again because this runs
                                                                // later, on the UI thread.
                                                                if (m_gallery != null) {
                                                                    Bravazo.log("Slideshow refreshing adapter");

                                                                    if (VideoActivity.mShowingVideo == false) {
                                                                        captureAndShowBitmap();
                                                                    }

                                                                    // The previous adapter's random positions are passed
                                                                    // to the new adapter. The old selection is restored
                                                                    // only if it is still in range.
                                                                    List<Integer> positions = null;
                                                                    if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter){
                                                                        positions = ((SlideshowGalleryPagerAdapter)m_gallery.getAdapter()).mRandomPositions;
                                                                    }
                                                                    int selected = m_gallery.getSelectedItemPosition();
                                                                    m_gallery.setAdapter(new SlideshowGalleryPagerAdapter(GalleryActivity.this, m_slideshowAlbums, positions));
                                                                    m_gallery.getAdapter().notifyDataSetChanged();
                                                                    if (selected < m_gallery.getAdapter().getCount()) {
                                                                        m_gallery.setSelection(selected);
                                                                    }
                                                                    Bravazo.log("Slideshow refreshed adapter with new album");
                                                                }
                                                            } catch (Throwable t) {
                                                                Bravazo.log("", t);
                                                            }
                                                        }
                                                    });
                                                }
                                            }catch (Throwable t){
                                                Bravazo.log("", t);
                                            }
                                        }
                                    });
                                    t.start();
                                }
                                else {
                                    Bravazo.log("Slideshow refresh single album");
                                    int selected = m_gallery.getSelectedItemPosition();
                                    new StartGalleryAsyncTask(this, selected, true, true, true, null).execute();
                                }
                            } catch (Throwable t) {
                                Bravazo.log("", t);
                            }
                        }
                        }
                    }
                }
            }
        }
    }
}
