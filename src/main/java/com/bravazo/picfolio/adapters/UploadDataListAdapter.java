/*
 * Shows upload items as square thumbnails in a Gallery. Each item's URL is decoded into a bitmap
 * on first display and kept in a soft-reference cache keyed by URI. Video URIs get a frame with a
 * video icon drawn over its center. Media-store image URIs and all other URIs are decoded at a
 * size tied to screen density. A decoding failure falls back to the plain video frame or leaves
 * the image empty, and views are reused when the list passes one in.
 */
package com.bravazo.picfolio.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.data.UploadData;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

public class UploadDataListAdapter extends BaseAdapter {
    private Activity m_parent = null;
    private List<UploadData> m_data = null;
    private int m_galleryItemBackground = 0;
    /**
     * Soft references let the garbage collector drop cached bitmaps under memory pressure; a
     * cleared entry is decoded again on the next getView.
     */
    private HashMap<Uri, SoftReference<Bitmap>> m_bitmaps = new HashMap<Uri, SoftReference<Bitmap>>();

    public UploadDataListAdapter(final Activity parent, List<UploadData> data) {
        m_parent = parent;
        m_data = data;

        TypedArray a = parent.obtainStyledAttributes(R.styleable.mygallery);
        // Background resource from the mygallery styleable, or 0 when unset.
        m_galleryItemBackground = a.getResourceId(0, 0);
        a.recycle();
    }

    @Override
    public int getCount() {
        return m_data.size();
    }

    @Override
    public Object getItem(int position) {
        return m_data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the item's hashCode, so two items with equal hashes share an id.
        return m_data.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        UploadData data = m_data.get(position);

        ImageView image = null;
        if (view == null) {
            image = new ImageView(m_parent); // this must be image view
        } else {
            // A recycled view is cast directly, which holds because this adapter only creates
            // ImageViews.
            image = (ImageView) view;
        }
        Uri uri = Uri.parse(data.m_url);
        final SoftReference<Bitmap> bitmapRef = m_bitmaps.get(uri);
        Bitmap bitmap = null;
        if (bitmapRef != null) {
            bitmap = bitmapRef.get();
        }

        WindowManager wm = (WindowManager) m_parent.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Thumbnail side is densityDpi / 160 * 100 pixels, about 100dp: 320 dpi gives 200 px.
        int windowWidth = metrics.densityDpi;
        long size = (long) (windowWidth / 160f * 100f);

        try {
            if (null == bitmap) {
                // on failure, fall back to the plain video frame if one was loaded
                Bitmap b = null;
                try {
                    // URIs containing /video/media/ use their last path segment as the media id.
                    if (uri.toString().indexOf("/video/media/") != -1) {
                        b = UploadPreparingListAdapter.loadVideoBitmap(m_parent.getContentResolver(), Long.valueOf(uri.getLastPathSegment()));
                        if (null != b) {
                            // The frame is copied into a new ARGB_8888 bitmap so the icon can be
                            // drawn over it without changing b.
                            bitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            Bitmap b2 = BitmapFactory.decodeResource(m_parent.getResources(), R.drawable.ic_video);
                            // The icon rect spans width/2 ± 18 horizontally and height/2 ± 18
                            // vertically. A 200x200 frame gives (82,82)-(118,118).
                            int innerInset = (b.getWidth() / 2) - 18;
                            int outerInset = (b.getWidth() / 2) + 18;
                            int topInset = (b.getHeight() / 2) - 18;
                            int bottomInset = (b.getHeight() / 2) + 18;
                            canvas.drawBitmap(b, 0, 0, null);
                            canvas.drawBitmap(b2, null, new Rect(innerInset, topInset, outerInset, bottomInset), new Paint());
                        } else {
                            // Without a frame, the icon alone stands in.
                            bitmap = BitmapFactory.decodeResource(m_parent.getResources(), R.drawable.ic_video);
                        }
                    } else if (uri.toString().startsWith("content:/") && uri.toString().contains("images/media")) {
                        // content: image URIs are decoded by media id; all others go through a
                        // file descriptor that the finally block closes even when decoding throws.
                        bitmap = UploadPreparingListAdapter.loadResizedBitmap(m_parent.getContentResolver(), Long.valueOf(uri.getLastPathSegment()), (int) size, (int) size, false);
                    } else {
                        String realPath = SDKHelper.getRealPathFromURI(m_parent, uri);
                        ParcelFileDescriptor pfd = m_parent.getContentResolver().openFileDescriptor(uri, "r");
                        try {
                            bitmap = UploadPreparingListAdapter.loadResizedBitmap(pfd.getFileDescriptor(), (int) size, (int) size, false, realPath);
                        } finally {
                            pfd.close();
                        }
                    }
                } catch (Throwable tt) {
                    tt.printStackTrace();
                    bitmap = b;
                }
                if (bitmap != null) {
                    // Only successful results are cached; a null result is decoded again on every
                    // call.
                    m_bitmaps.put(uri, new SoftReference<Bitmap>(bitmap));
                    image.setImageBitmap(bitmap);
                } else {
                    image.setImageBitmap(null);
                }
            } else {
                image.setImageBitmap(bitmap);
            }
        } catch (OutOfMemoryError om) {
            om.printStackTrace();
        }

        image.setLayoutParams(new Gallery.LayoutParams((int) size, (int) size));
        image.setBackgroundResource(m_galleryItemBackground);
        // The solid black color replaces the styled background set on the line before.
        image.setBackgroundColor(Color.BLACK);
        image.setFadingEdgeLength(0);
        image.setPadding(0, 0, 0, 0);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return image;
    }
}
