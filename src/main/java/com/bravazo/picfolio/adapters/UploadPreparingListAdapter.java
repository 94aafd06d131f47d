/*
 * Binds one row per item of the shared upload list and writes check box changes into the shared
 * checked set. After a change it calls its own notifyDataSetChanged, which the activity overrides.
 * Each row's bitmap is decoded on the calling thread: video content URIs use a MediaStore
 * thumbnail, and other URIs use loadResizedBitmap. The static loaders first read only the bounds,
 * then decode at a power-of-two sample and finally apply the EXIF rotation.
 */
package com.bravazo.picfolio.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import androidx.exifinterface.media.ExifInterface;

import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.data.UploadData;
import com.bravazo.picfolio.databinding.UploaditemBinding;

import java.io.FileDescriptor;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Set;

/**
 * Rows of the photos picked for upload, before they are handed to SyncService: caption, tags,
 * target album, size and a check box that adds the item to the checked set. Also decodes the
 * small bitmaps that the upload lists show.
 */
public class UploadPreparingListAdapter extends BaseAdapter {
    private final Activity m_parent;
    private final List<UploadData> m_data;
    /**
     * Owned by the caller; the check boxes add to and remove from it directly.
     */
    private final Set<UploadData> m_checked;
    /**
     * Caps sizes at two fraction digits in the default locale, e.g. 1536 bytes shows as "1.5 KB".
     */
    private final NumberFormat m_formatter = DecimalFormat.getInstance();

    public UploadPreparingListAdapter(Activity parent, List<UploadData> data, Set<UploadData> checked) {
        m_parent = parent;
        m_data = data;
        m_checked = checked;
        m_formatter.setMaximumFractionDigits(2);
    }

    public int getCount() {
        return m_data.size();
    }

    public Object getItem(int position) {
        return m_data.get(position);
    }

    public long getItemId(int position) {
        // The id is the item's hashCode, so it changes if that hash does.
        return m_data.get(position).hashCode();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        UploaditemBinding binding = convertView == null
                ? UploaditemBinding.inflate(m_parent.getLayoutInflater(), parent, false)
                : UploaditemBinding.bind(convertView);
        final UploadData data = m_data.get(position);

        binding.caption.setText(data.m_caption != null ? data.m_caption : m_parent.getString(R.string.notitle));
        binding.keywords.setText(data.m_keywords != null ? data.m_keywords : m_parent.getString(R.string.notags));
        binding.gallery.setText(data.m_albumTitle);
        // An unknown or zero size shows nothing.
        binding.size.setText(data.m_size > 0 ? m_formatter.format(data.m_size / 1024f) + " KB" : "");
        // A recycled row still carries the listener for its previous item; detaching it first
        // keeps setChecked from changing that item's check.
        binding.check.setOnCheckedChangeListener(null);
        binding.check.setChecked(m_checked.contains(data));
        binding.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (checked)
                    m_checked.add(data);
                else
                    m_checked.remove(data);
                notifyDataSetChanged();
            }
        });

        Bitmap bitmap = null;
        try {
            // The target is 100 dp on each side, scaled to the screen density.
            int size = SDKHelper.scaleToDPI(m_parent, 100);
            String url = data.m_url;
            // URIs in MediaStore's video collection end in a numeric id, which the thumbnail
            // lookup takes.
            if (url.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()))
                bitmap = loadVideoBitmap(m_parent.getContentResolver(), Long.valueOf(Uri.parse(url).getLastPathSegment()));
            else {
                ParcelFileDescriptor pfd = m_parent.getContentResolver().openFileDescriptor(Uri.parse(url), "r");
                try {
                    bitmap = loadResizedBitmap(pfd.getFileDescriptor(), size, size, false, null);
                } finally {
                    pfd.close();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        binding.image.setImageBitmap(bitmap);
        return binding.getRoot();
    }

    /**
     * MediaStore image by id, decoded to about width x height (exact: scaled to exactly that
     * size), turned upright.
     */
    public static Bitmap loadResizedBitmap(ContentResolver resolver, long id, int width, int height, boolean exact) throws Exception {
        // The image is opened by its id appended to MediaStore's external images URI.
        ParcelFileDescriptor pfd = resolver.openFileDescriptor(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), "r");
        try {
            return loadResizedBitmap(pfd.getFileDescriptor(), width, height, exact, null);
        } finally {
            pfd.close();
        }
    }

    /**
     * Decodes the file, sampled down to about width x height (exact: scaled to exactly that size),
     * and rotated by its EXIF orientation, read from path when given, else from the descriptor.
     */
    public static Bitmap loadResizedBitmap(FileDescriptor descriptor, int width, int height, boolean exact, String path) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(descriptor, null, options);
        int sample = 1;
        // Doubles the sample while halving again still meets both targets, e.g. 4000x3000 toward
        // 300x300 goes 1→2→4→8, since 4000/16 = 250 is below 300, and decodes to about 500x375.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
            sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(descriptor, null, options);
        // Null when the content cannot be decoded, e.g. a file that is not an image.
        if (bitmap == null)
            return null;
        // Exact scaling ignores the aspect ratio.
        if (exact)
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

        ExifInterface exif = path != null ? new ExifInterface(path) : new ExifInterface(descriptor);
        // Rotation runs after scaling, so with exact and 90 degrees a 200x100 request comes back
        // 100x200.
        int rotation = exif.getRotationDegrees();
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * MediaStore's small thumbnail of the video with this id, or null.
     */
    public static Bitmap loadVideoBitmap(ContentResolver resolver, long id) {
        // MINI_KIND asks for MediaStore's small thumbnail.
        return MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
    }
}
