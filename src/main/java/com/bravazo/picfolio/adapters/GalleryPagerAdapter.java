/*
 * Adapts GalleryListAdapter to a ViewPager. Each page view is built by the wrapped list adapter,
 * added to the container and registered with the activity's gallery under its position. On
 * removal, the page is unregistered and, when pooling is on, its bitmap goes back to the Glide
 * pool. setPrimaryItem keeps the current page available through getCurrentView.
 */
package com.bravazo.picfolio.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.GalleryActivity;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.pool.GlideBitmapPool;
import com.bravazo.sharedlibrary.ZoomImageView;

import java.util.List;

public class GalleryPagerAdapter extends PagerAdapter {
    GalleryListAdapter mListAdapter = null;
    GalleryActivity mParent;

    public GalleryPagerAdapter(GalleryActivity parent, List<SnapImage> data) {
        mParent = parent;
        // Uses the album constructor, which also resets the bitmap pool when pooling is on.
        mListAdapter = new GalleryListAdapter(parent, data);
    }

    public void setParent(GalleryActivity parent) {
        mParent = parent;
        mListAdapter.setParent(parent);
    }

    @Override
    public int getCount() {
        return mListAdapter.getCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Page keys are the views themselves, as instantiateItem returns the view.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // convertView is null, so every page gets a newly built view.
        View v = mListAdapter.getView(position, null, container);
        container.addView(v);
        mParent.getGallery().setViewForPosition(v, position);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // With pooling on, a page whose tag is a ZoomImageView returns its bitmap to the pool. If
        // the pool throws, it is re-initialised at 64 MiB. The drawable is then cleared so the
        // view no longer refers to the pooled bitmap.
        if (Constants.POOL_BITMAPS) {
            View v = (View) object;
            Bravazo.log("Brian - destroy item: " + v.getTag());
            if (v.getTag() instanceof ZoomImageView) {
                Drawable d = ((ZoomImageView) v.getTag()).getDrawable();
                if (d instanceof BitmapDrawable) {
                    Bitmap b = ((BitmapDrawable) d).getBitmap();
                    Bravazo.log("Brian - returning to pool... " + b + " from " + v.getTag());
                    if (b != null) {
                        try {
                            GlideBitmapPool.putBitmap(b);
                        } catch (Throwable t) {
                            Bravazo.log("", t);
                            GlideBitmapPool.initialize(64 * 1024 * 1024);
                        }
                    }
                }
                ((ZoomImageView) v.getTag()).setImageDrawable(null);
            }
        }
        mParent.getGallery().setViewForPosition(null, position);
        container.removeView((View) object);
        View v = (View) object;
        // The tag is cleared after removal, so the detached view keeps no image view.
        v.setTag(null);
    }

    public GalleryListAdapter getListAdapter() {
        return mListAdapter;
    }

    View mCurrentView = null;

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Stores the page the ViewPager reports as primary; getCurrentView returns null until this
        // is first called.
        mCurrentView = (View) object;
    }

    public View getCurrentView() {
        return mCurrentView;
    }
}
