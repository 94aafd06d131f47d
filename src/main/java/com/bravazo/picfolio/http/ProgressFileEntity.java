/*
 * Sends a file as an HTTP request body while counting the bytes written. It turns that count into
 * a percentage of the upload's size and posts it to the UI thread. There the percentage is stored
 * on the upload record and the uploading list is redrawn. writeTo feeds publishProgress, and the
 * UploadData is read on the writing thread and written on the UI thread.
 */
package com.bravazo.picfolio.http;

import android.app.Activity;
import android.widget.ListView;

import com.bravazo.picfolio.UploadingActivity;
import com.bravazo.picfolio.adapters.UploadingListAdapter;
import com.bravazo.picfolio.data.UploadData;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.HttpUtils;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

/**
 * File upload body whose written bytes give the upload progress, which is stored on its
 * UploadData and refreshes the uploading list.
 */
public class ProgressFileEntity extends FileEntity implements HttpUtils.Companion.HttpProgress {
    /**
     * Upload record shared with the list screen; when it is null the bytes are still sent but no
     * progress is reported.
     */
    UploadData data;

    public ProgressFileEntity(File file, String contentType, UploadData data) {
        super(file, contentType);
        this.data = data;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // Only the three-argument write is counted; FilterOutputStream routes write(byte[]) there,
        // but single-byte writes go straight through uncounted. Overriding it also avoids the
        // byte-by-byte default copy.
        super.writeTo(new FilterOutputStream(outstream) {
            long transferred = 0;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                transferred += len;
                // Percent is computed in long arithmetic: with m_size 2,000,000 and 500,000 bytes
                // sent, 500,000 * 100 / 2,000,000 = 25. The zero check keeps the division from
                // failing.
                if (data != null && data.m_size != 0)
                    publishProgress((int) (transferred * 100 / data.m_size));
            }
        });
    }

    @Override
    public void publishProgress(final int progress) {
        // The catch covers only posting the task; anything thrown inside run() happens later, on
        // the UI thread.
        try {
            if (data != null && data.m_size != 0 && data.m_activity != null) {

                Activity activity = data.m_activity.getActivity();
                if (activity != null) {
                    // update the upload list on the UI thread
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if ((data != null) && (data.m_activity != null)) {
                                // The progress is stored on the UI thread just before the adapter
                                // is told to redraw, so the list reads the new value.
                                data.m_progress = progress;
                                UploadingActivity activity = (UploadingActivity) data.m_activity;
                                ListView view = activity.getListView();
                                if (view != null) {
                                    UploadingListAdapter adapter = (UploadingListAdapter) view.getAdapter();
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
                }

            }
        } catch (Throwable e) {
            Bravazo.log("", e);
        }
    }

}
