package com.bravazo.picfolio;

import android.content.Context;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.bravazo.picfolio.adapters.GalleryPagerAdapter;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.AnimatedViewPager;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SwipeDismissTouchListener;
import com.bravazo.sharedlibrary.ZoomImageView;

import kotlin.jvm.functions.Function0;

/**
 * Example: a double tap at (300, 500) on an unzoomed image calls zoom(2, 300, 500), and a second
 * double tap calls resetZoom.
 */
public class GalleryWidget extends AnimatedViewPager {
    /**
     * Id for a web view page. While a descendant with this id exists, onInterceptTouchEvent
     * returns false, so the pager does not take touches from it.
     */
    public static final int ID_WEBVIEW = 999990;
    private GestureDetector mGestureDetector = null;
    private GalleryActivity m_activity = null;

    public GalleryWidget(final GalleryActivity context) {
        super(context);
        m_activity = context;

        // The three gesture callbacks look up the current page with
        // findViewById(getCurrentItem()), which relies on each page's view having an id equal to
        // its position.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                ZoomImageView zoomImageView = (ZoomImageView) findViewById(getCurrentItem());
                // While the image is zoomed or waiting, and not animating, a tap is consumed here
                // and never reaches the activity.
                if (zoomImageView != null && !zoomImageView.isAnimating() && (zoomImageView.isZooming() || zoomImageView.isWaiting()))
                    return true;
                m_activity.onSingleTapUp();
                return super.onSingleTapUp(e);
            }

            public void onLongPress(MotionEvent e) {
                ZoomImageView zoomImageView = (ZoomImageView) findViewById(getCurrentItem());
                // The same zoom guard as for taps. Otherwise the long press gives haptic feedback
                // and opens the context menu.
                if (zoomImageView != null && !zoomImageView.isAnimating() && (zoomImageView.isZooming() || zoomImageView.isWaiting()))
                    return;
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                showContextMenu();
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Double tap is ignored on TV and returns false so it is not treated as handled.
                if (Constants.AMAZON_TV || SDKHelper.isTV(m_activity))
                    return false;
                ZoomImageView zoomImageView = (ZoomImageView) findViewById(getCurrentItem());
                if (zoomImageView != null) {
                    if (zoomImageView.isAnimating()) {
                        return true;
                    }
                    // Double tap toggles zoom: a zoomed image is reset; otherwise it zooms by 2
                    // using the tap coordinates.
                    if (zoomImageView.isZooming()) {
                        zoomImageView.resetZoom();
                    } else {
                        zoomImageView.zoom(2, event.getX(), event.getY());
                    }
                    return true;
                }
                return false;
            }

        });
        // Swipe to dismiss is installed only off TV. The first function backs out of the activity,
        // and the second decides whether dismissing is allowed.
        if (!SDKHelper.isTV(m_activity))
            setOnTouchListener(new SwipeDismissTouchListener(m_activity, this,
                new Function0<Void>() {
                    @Override
                    public Void invoke() {
                        m_activity.onBackPressed();
                        return null;
                    }
                },
                new Function0<Boolean>() {
                    @Override
                    public Boolean invoke() {
                        ZoomImageView zoomImageView = (ZoomImageView) findViewById(getCurrentItem());
                        // Dismissal is blocked while the image is zoomed; otherwise the remote
                        // "swipe_dismiss" flag decides.
                        if (zoomImageView != null && zoomImageView.isZooming()) {
                            return false;
                        }
                        return RemoteConfig.bool("swipe_dismiss");
                    }
                }
        ));
    }



    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Bravazo.log("Alex - GalleryWidget onSizeChanged: " + w + "x" + h + " old=" + oldw + "x" + oldh);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.findViewById(ID_WEBVIEW) != null)
            return false;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The ZoomImageView is held in the current view's tag, not in the view itself. The zoom
        // view gets the event first, then the gesture detector, then the pager.
        View selectedView = getSelectedView();
        if (selectedView != null && selectedView.getTag() instanceof ZoomImageView) {
            ZoomImageView zoomImageView = (ZoomImageView) selectedView.getTag();
            if (zoomImageView != null && zoomImageView.onTouchEvent(event))
                return true;
            if (mGestureDetector.onTouchEvent(event))
                return true;
        }
        // Any Throwable from the pager's own handling is swallowed, and the event is reported as
        // handled.
        try {
            return super.onTouchEvent(event);
        }catch (Throwable t) {
            //ignore
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On TV, center, play and D-pad keys go to the activity first. The pager's default key
        // handling runs only if the activity returns false or the key is another one.
        if ((Constants.AMAZON_TV || SDKHelper.isTV(m_activity)) && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            if (m_activity.onKeyDown(keyCode, event))
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public View getSelectedView() {
        if (getGalleryPagerAdapter() != null)
            return getGalleryPagerAdapter().getCurrentView();
        return null;
    }

    /**
     * Returns null when there is no adapter or when the item lookup throws, for example for a
     * position outside the list.
     */
    public Object getSelectedItem() {
        if (getGalleryPagerAdapter() == null)
            return null;
        try {
            return getGalleryPagerAdapter().getListAdapter().getItem(getCurrentItem());
        } catch (Throwable t) {
            Bravazo.log("", t);
        }
        return null;
    }

    public int getSelectedItemPosition() {
        return getCurrentItem();
    }

    /**
     * The one-argument form always scrolls smoothly.
     */
    public void setSelection(int selection) {
        setCurrentItem(selection, true);
    }
    public void setSelection(int selection, boolean smooth) {
        setCurrentItem(selection, smooth);
    }

    public int getCount() {
        if (getAdapter() == null)
            return 0;
        return getAdapter().getCount();
    }

    public GalleryPagerAdapter getGalleryPagerAdapter() {
        // The cast expects the adapter to be a GalleryPagerAdapter; with no adapter it returns
        // null.
        return (GalleryPagerAdapter)getAdapter();
    }

    @Override
    public void setScrollDurationFactor(Context context, double scrollFactor) {
        // Outside a slideshow, fixed settings (360, 1.0) replace the requested factor on
        // mScroller. In a slideshow, or without a scroller, the factor passes to the base class.
        if (!m_activity.isSlideshow() && mScroller != null)
            mScroller.setScrollDurationFactor(360, 1.0);
        else
            super.setScrollDurationFactor(context, scrollFactor);
    }

}
