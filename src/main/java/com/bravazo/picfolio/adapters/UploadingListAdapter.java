/*
 * Binds each UploadData in the list to a row showing a rounded thumbnail, caption, tags, size in
 * KB and an upload status. Each row view is tagged with the item it shows. handleStatus uses that
 * tag to update only matching rows. Thumbnails are decoded from the item's URI once and then
 * served from a soft-reference cache keyed by that URI; video items get a frame with an icon drawn
 * over it. For each bound item, a status listener is registered with the parent; it triggers
 * notifyDataSetChanged, which reruns getView and therefore handleStatus.
 */
package com.bravazo.picfolio.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.UploadListener;
import com.bravazo.picfolio.UploadingActivity;
import com.bravazo.picfolio.data.UploadData;
import com.bravazo.picfolio.operations.Bravazo;

import java.io.FileDescriptor;
import java.lang.ref.SoftReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadingListAdapter extends BaseAdapter {

    /**
     * Divisor for turning the byte count in m_size into kilobytes.
     */
    private static final long KB = 1024;
    private UploadingActivity m_parent = null;
    /**
     * Shared number formatter for the size label. The constructor caps it at two fraction digits,
     * so 1000 bytes shows as 0.98 KB.
     */
    private NumberFormat m_formatter = DecimalFormat.getInstance();
    private List<UploadData> m_uploadData = null;
    /**
     * Last view handed out for each position, held softly so the map does not keep a row alive.
     * getView uses it to untag the old view before rebinding.
     */
    private Map<Integer, SoftReference<View>> m_viewMap = new HashMap<Integer, SoftReference<View>>();
    /**
     * Rounded thumbnails keyed by item URI. Soft references let the garbage collector drop them
     * under memory pressure; after that, getView decodes the image again.
     */
    private HashMap<Uri, SoftReference<Bitmap>> m_bitmaps = new HashMap<Uri, SoftReference<Bitmap>>();

    public UploadingListAdapter(UploadingActivity parent, List<UploadData> uploadData) {
        m_parent = parent;
        m_uploadData = uploadData;
        m_formatter.setMaximumFractionDigits(2);
    }

    public int getCount() {
        return m_uploadData.size();
    }

    public Object getItem(int i) {
        return m_uploadData.get(i);
    }

    /**
     * The id comes from UploadData.hashCode, so it follows the item rather than its position in
     * the list.
     */
    public long getItemId(int i) {
        return m_uploadData.get(i).hashCode();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        final UploadData uploadData = m_uploadData.get(position);
        // Clears the tag on the view last bound to this position, so handleStatus no longer treats
        // that view as showing this item if it has since been reused elsewhere.
        SoftReference<View> ref = m_viewMap.get(position);
        if (ref != null) {
            View oldView = ref.get();
            if (oldView != null) {
                oldView.setTag(null);
            }
        }


        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) m_parent.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.uploadingitem, null);
        }
        // The tag is set before any status work, because handleStatus only updates a view whose
        // tag equals the item.
        v.setId(position);
        v.setTag(uploadData);
        m_viewMap.put(position, new SoftReference<>(v));

        final ImageView imageIcon = (ImageView) v.findViewById(R.id.image);
        Uri url = Uri.parse(uploadData.m_url);
        Bitmap scaled = null;
        SoftReference<Bitmap> candidate = m_bitmaps.get(url);
        if ( candidate != null) {
            scaled = candidate.get();
        }
        try {
            // Cache miss: the thumbnail is built from the URI, and any failure inside leaves
            // scaled null.
            if ( scaled == null) {
                try {
                    String type = m_parent.getActivity().getContentResolver().getType(url);
                    // An item counts as video if the resolver's MIME type contains "video" or the
                    // URI ends in .mp4.
                    if ((type != null && type.contains("video")) || url.toString().endsWith(".mp4")) {
                        Uri videoUri = url;
                        if (url.toString().startsWith("file://")) {
                            Cursor cursor = null;
                            try {
                                ContentResolver resolver = m_parent.getActivity().getContentResolver();
                                String[] projection = {MediaStore.Video.Media._ID};
                                String selection = MediaStore.Video.Media.DATA + "=?";
                                String[] selectionArgs = {url.getPath()};
                                cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                                if (cursor != null && cursor.moveToFirst()) {
                                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                                    long videoId = cursor.getLong(columnIndex);
                                    videoUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId);
                                }
                            } catch (Throwable t) {
                                // fall back to the original file uri
                                videoUri = url;
                            } finally {
                                // The cursor is closed on every path, including after a failed
                                // lookup.
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                        // Only MediaStore video URIs carry an id to load a frame from, and the
                        // last path segment is parsed as that id. Other video URIs keep scaled
                        // null and get the stock play icon below.
                        if ( videoUri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
                            scaled = UploadPreparingListAdapter.loadVideoBitmap(m_parent.getActivity().getContentResolver(), Long.valueOf(videoUri.getLastPathSegment()));
                        }
                        if ( scaled != null ) {
                            Bitmap src = scaled;
                            Bitmap composed = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(composed);
                            Bitmap video = BitmapFactory.decodeResource(m_parent.getResources(), R.drawable.ic_video);
                            // Overlays a 36 px icon centred on both axes. For example, 200x150
                            // gives a rect from (82,57) to (118,93).
                            int canvasCenter = src.getWidth() / 2;
                            int half = 36/2;
                            int start = canvasCenter - half;
                            int end = canvasCenter + half;
                            int top = src.getHeight() / 2 - half;
                            // The frame is drawn first so the icon lands on top of it. The icon is
                            // scaled into a 36 by 36 rect whatever its own size.
                            canvas.drawBitmap(src, 0, 0, null);
                            canvas.drawBitmap(video, null, new Rect(start, top, end, top + 36), new Paint());
                            scaled = composed;
                        } else {
                            scaled = BitmapFactory.decodeResource(m_parent.getResources(), android.R.drawable.ic_media_play);
                        }
                    } else {
                        WindowManager wm = (WindowManager) m_parent.getActivity().getSystemService(Context.WINDOW_SERVICE);
                        DisplayMetrics metrics = new DisplayMetrics();
                        wm.getDefaultDisplay().getMetrics(metrics);

                        // One edge length, from SDKHelper.scaleToDPI applied to 100, is passed as
                        // both width and height.
                        int size = SDKHelper.scaleToDPI(m_parent.getActivity(), 100);

                        // MediaStore image content URIs are loaded by the numeric id in their last
                        // path segment. Every other URI is opened as a read-only file descriptor,
                        // with the path from getRealPathFromURI passed along as the file name.
                        if (url.toString().startsWith("content:/") &&
                                url.toString().contains("images/media")) {
                            scaled = UploadPreparingListAdapter.loadResizedBitmap(m_parent.getActivity().getContentResolver(), Long.valueOf(url.getLastPathSegment()), size, size, false);
                        } else {
                            String fileName = SDKHelper.getRealPathFromURI(m_parent.getActivity(), url);
                            ParcelFileDescriptor ref2 = m_parent.getActivity().getContentResolver().openFileDescriptor(url, "r");
                            try {
                                FileDescriptor descriptor = ref2.getFileDescriptor();
                                scaled = UploadPreparingListAdapter.loadResizedBitmap(descriptor, size, size, false, fileName);
                            } finally {
                                // Closed in finally so the descriptor is released even when
                                // decoding throws.
                                ref2.close();
                            }
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // Only the rounded bitmap is cached, so a later cache hit is shown as is without
                // rounding again.
                if ( scaled != null ) {
                    Bitmap rounded = Bravazo.getRoundedCornerBitmap(m_parent.getActivity(), scaled, true);
                    m_bitmaps.put(url, new SoftReference<Bitmap>(rounded));
                    imageIcon.setImageBitmap(rounded);
                } else {
                    // Clears the image so a reused row does not keep showing the previous item's
                    // thumbnail.
                    imageIcon.setImageBitmap(null);
                }
            } else {
                imageIcon.setImageBitmap(scaled);
            }
        } catch (OutOfMemoryError o) {
            o.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        ImageButton cancel = (ImageButton) v.findViewById(R.id.cancelitem);
        cancel.setImageResource(R.drawable.ic_delete);
        // The listener captures the item bound in this call. Rebinding the row replaces the
        // listener with one for the new item.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                m_parent.cancel(uploadData);
            }
        });

        TextView caption = (TextView) v.findViewById(R.id.caption);
        caption.setTextSize(12);
        TextView keywords = (TextView) v.findViewById(R.id.keywords);
        keywords.setTextSize(12);
        TextView size = (TextView) v.findViewById(R.id.size);
        size.setTextSize(11);

        // Runs after the tag is set at the top, so the tag check in handleStatus passes for this
        // view.
        handleStatus(v, uploadData, false);
        // runOnUiThread makes the refresh happen on the UI thread wherever the callback runs. If
        // no activity is attached, the change is dropped.
        m_parent.setStatusListener(uploadData, new UploadListener() {
            @Override
            public void changed(UploadData data) {
                Activity a = m_parent.getActivity();
                if (a != null) {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        });

        if ( uploadData != null) {
            if (uploadData.m_caption != null) {
                caption.setText(uploadData.m_caption);
            } else {
                caption.setText(R.string.notitle);
            }
            if (uploadData.m_keywords != null) {
                keywords.setText(uploadData.m_keywords);
            } else {
                keywords.setText(R.string.notags);
            }
            // Sizes of zero or less show an empty label. Otherwise bytes are divided by 1024, so
            // 1536 gives 1.5 KB.
            if (uploadData.m_size > 0) {
                size.setText(m_formatter.format(uploadData.m_size/(float) KB) + " KB");
            } else {
                size.setText("");
            }
        }
        return v;
    }

    /**
     * Does nothing unless the view's tag equals the item. Besides setting the row's widgets for
     * the status code, it writes back to the item: finished and failed set m_progress to 100 and
     * clear m_activity, uploading points m_activity at the parent, and stopping clears it.
     */
    public void handleStatus(final View view, final UploadData uploadData, boolean changed) {
        if ( uploadData.equals(view.getTag())) {
            ProgressBar p = (ProgressBar) view.findViewById(R.id.progress);
            ImageButton cancel = (ImageButton) view.findViewById(R.id.cancelitem);
            TextView m_status = (TextView) view.findViewById(R.id.gallery);
            ImageView checkMark = (ImageView) view.findViewById(R.id.check);
            m_status.setTextSize(12.5f);
            if (uploadData.m_status == 2) {
                // upload complete
                cancel.setVisibility(View.GONE);
                m_status.setText(R.string.uploadcomplete);
                p.setVisibility(View.GONE);
                uploadData.m_progress = 100;
                uploadData.m_activity = null;
                checkMark.setImageResource(R.drawable.ic_check);
                checkMark.setVisibility(View.VISIBLE);
            } else if (uploadData.m_status == -2) {
                // upload failed
                cancel.setVisibility(View.GONE);
                // The failure text prefers the item's own error message, then a no-connection
                // message when SDKHelper reports no connectivity, then the generic failure string.
                if ( uploadData.m_error != null) {
                    m_status.setText(uploadData.m_error);
                } else if (!SDKHelper.isConnected(m_parent.getContext())) {
                    m_status.setText(com.bravazo.photos2.R.string.error_no_internet_available);
                } else {
                    m_status.setText(R.string.uploadfailed);
                }
                uploadData.m_progress = 100;
                uploadData.m_activity = null;
                p.setVisibility(View.GONE);
                checkMark.setVisibility(View.GONE);
            } else if (uploadData.m_status == -1) {
                // waiting to upload
                cancel.setVisibility(View.VISIBLE);
                m_status.setText(R.string.uploadwaiting);
                p.setVisibility(View.GONE);
                checkMark.setVisibility(View.GONE);
            } else if (uploadData.m_status == 1) {
                // uploading
                cancel.setVisibility(View.GONE);
                m_status.setText(R.string.uploading);
                uploadData.m_activity = m_parent;
                p.setVisibility(View.VISIBLE);
                // The bar shows m_progress exactly as stored on the item.
                p.setProgress(uploadData.m_progress);
                checkMark.setVisibility(View.GONE);
            } else if (uploadData.m_status == -3) {
                // stopping
                cancel.setVisibility(View.GONE);
                m_status.setText(R.string.stoppingupload);
                p.setVisibility(View.GONE);
                uploadData.m_activity = null;
                checkMark.setVisibility(View.GONE);
            } else {
                cancel.setVisibility(View.VISIBLE);
                m_status.setText("");
                p.setVisibility(View.GONE);
                checkMark.setVisibility(View.GONE);
            }
        }
    }
}
