/*
 * Grid adapter for an album's thumbnails: it supplies square cells of a settable side,
 * center-cropped images, ratings looked up through the owning activity, and a play overlay for
 * videos.
 */
package com.bravazo.picfolio.adapters;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.ThumbnailActivity;
import com.bravazo.picfolio.data.SnapImage;

import java.util.List;

public class ThumbnailListAdapter extends SharedImageAdapter {

    /**
     * Side of each square cell in pixels; getLayoutParams reads it on each call, so setSize
     * affects cells that ask for params afterwards.
     */
    private int m_size;
    private ThumbnailActivity m_parent = null;

    public ThumbnailListAdapter(final ThumbnailActivity parent, List<SnapImage> images, int size) {
        // The Bravazo object and album are taken from the activity, so both must be available
        // before construction.
        super(parent, parent.getBravazo(), parent.getSmugAlbum(), images, "thumbnail");
        m_parent = parent;
        m_size = size;
    }

    public void setSize(int size) {
        m_size = size;
    }

    public int getSize() {
        return m_size;
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        return new AbsListView.LayoutParams(m_size, m_size);
    }

    @Override
    public void buildImageView(View v) {
        ImageView imageView = (ImageView) v;
        // Center crop fills the square cell, trimming whichever side of the image is longer.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    public int getRating(String name) {
        return m_parent.getRating(name);
    }

    @Override
    public View addVideoControl(SnapImage snapImage) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
        boolean fix = prefs.getBoolean("1223_thumbnail_fix", false);
        if (fix) {
            ViewGroup.LayoutParams lp = null;
            int winSize = SDKHelper.scaleToDPI(m_parent, 48);
            ImageView control = new ImageView(m_parent);
            control.setAdjustViewBounds(true);
            control.setMaxHeight(winSize);
            control.setMaxWidth(winSize);
            lp = new FrameLayout.LayoutParams(winSize, winSize, Gravity.CENTER);
            control.setLayoutParams(lp);
            control.setImageResource(R.drawable.ic_play_circle);
            return control;
        }
        else {
            ViewGroup.LayoutParams lp = null;
            int winSize = SDKHelper.scaleToDPI(m_parent, 32);
            ImageView control = new ImageView(m_parent);
            control.setAdjustViewBounds(true);
            control.setMaxHeight(winSize);
            control.setMaxWidth(winSize);
            control.setAlpha(1.0f);
            lp = new FrameLayout.LayoutParams(winSize, winSize, Gravity.BOTTOM | Gravity.END);
            control.setLayoutParams(lp);
            control.setImageResource(R.drawable.thumb_play);
            return control;
        }
    }

}
