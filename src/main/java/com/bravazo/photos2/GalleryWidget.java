/*
 * A paging photo viewer that gives the current page's ZoomImageView first claim on touches for
 * zoom and pan, before the pager uses them to swipe. A gesture detector turns taps into actions: a
 * single tap goes to GalleryActivity, a long press opens the context menu, and a double tap
 * toggles a 2x zoom. Single taps and long presses are ignored while the image is zooming or
 * waiting. The selection helpers map gallery-style calls onto the pager's current item and its
 * GalleryPagerAdapter.
 */
package com.bravazo.photos2;

import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.bravazo.photos2.adapters.GalleryPagerAdapter;

public class GalleryWidget extends AnimatedViewPager {
    public static final int ID_WEBVIEW = 999990;

    private GalleryActivity m_activity = null;
    private GestureDetector mGestureDetector = null;

    public GalleryWidget(GalleryActivity context) {
        super(context);
        m_activity = context;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The page view is looked up by an id equal to the current page index.
                ZoomImageView image = (ZoomImageView) findViewById(getCurrentItem());
                if (image != null && (image.isZooming() || image.isWaiting())) {
                    return true;
                }
                else {
                    m_activity.onSingleTapUp();
                    return super.onSingleTapUp(e);
                }
            }

            @Override
            public void onLongPress(MotionEvent e) {
                ZoomImageView image = (ZoomImageView) findViewById(getCurrentItem());
                if (image == null || (!image.isZooming() && !image.isWaiting())) {
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    GalleryWidget.this.showContextMenu();
                }
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                ZoomImageView image = (ZoomImageView) findViewById(getCurrentItem());
                if (image != null) {
                    if (image.isZooming()) {
                        image.resetZoom();
                    }
                    else {
                        // Zooms 2x around the tapped point. A second double tap on a zoomed image
                        // resets it.
                        image.zoom(2.0f, e.getX(), e.getY());
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While a view with ID_WEBVIEW is present the pager never intercepts, so that view
        // receives all touch events and swipes do not change pages.
        if (findViewById(ID_WEBVIEW) != null)
            return false;
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getSelectedView() != null) {
            // The selected page view carries its ZoomImageView as a tag. The image sees the event
            // first, then the gesture detector, and the pager pages only when neither consumes it.
            // With no selected view the detector is skipped entirely.
            ZoomImageView image = (ZoomImageView) getSelectedView().getTag();

            if ((image != null && image.onTouchEvent(event)) || mGestureDetector.onTouchEvent(event))
                return true;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When Constants.AMAZON_TV is set, the D-pad center key goes to the activity first and
        // reaches the pager only if the activity does not handle it.
        if (Constants.AMAZON_TV && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (m_activity.onKeyDown(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public View getSelectedView() {
        // Returns null when no adapter is set yet.
        return getGalleryPagerAdapter() != null ? getGalleryPagerAdapter().getCurrentView() : null;
    }

    public Object getSelectedItem() {
        return getGalleryPagerAdapter().getListAdapter().getItem(getCurrentItem());
    }

    public int getSelectedItemPosition() {
        return getCurrentItem();
    }

    public void setSelection(int selection) {
        setCurrentItem(selection, true);
    }

    public void setSelection(int selection, boolean animated) {
        setCurrentItem(selection, animated);
    }

    public int getCount() {
        return getAdapter().getCount();
    }

    public GalleryPagerAdapter getGalleryPagerAdapter() {
        return (GalleryPagerAdapter) getAdapter();
    }
}
