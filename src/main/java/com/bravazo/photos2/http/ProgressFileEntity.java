/*
 * File request body that reports upload progress and can abort the transfer. writeTo wraps the
 * connection's stream in CountingOutputStream. That stream counts bytes as the file goes out,
 * checks the UploadData status under its lock before each block write, and posts a percentage to
 * the UI thread to refresh the uploading list.
 */
package com.bravazo.photos2.http;

import com.bravazo.photos2.UploadingActivity;
import com.bravazo.photos2.adapters.UploadingListAdapter;
import com.bravazo.photos2.data.UploadData;
import com.bravazo.photos2.operations.SmugMug;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

public class ProgressFileEntity extends FileEntity {

	/**
	 * Must be non-null for block writes, which synchronize on it; the progress path allows null.
	 */
	UploadData data = null;
    public ProgressFileEntity(File file, String contentType, UploadData data) {
        super(file, contentType);
        this.data = data;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream));
    }
    
    public interface ProgressListener {
        void transferred(long num);
    }

    public class CountingOutputStream extends FilterOutputStream {

        private long transferred = 0;

        public CountingOutputStream(final OutputStream out) {
            super(out);
        }

        /**
         * A status of -3 or -2 throws an IOException out of writeTo, which stops the upload
         * mid-file. Single-byte writes skip this check.
         */
        public void write(byte[] b, int off, int len) throws IOException {
			synchronized(data)
			{
				// abort the upload when it has been stopped or paused
				if (data.m_status == -3L || data.m_status == -2L)
					throw new IOException("status == STOP");
			}
            out.write(b, off, len);
            this.transferred += len;
            this.setTransferred(this.transferred);
        }

        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            this.setTransferred(this.transferred);
        }
        
        /**
         * Returns early when there is no data, no size or no activity, so a zero size never
         * reaches the division. The percentage is computed on the UI thread: 5,000 of 20,000 bytes
         * gives 25.
         */
        public void setTransferred(final long transferredBytes)
        {
            try {
                if (data == null || data.m_size == 0 || data.m_activity == null)
                    return;
                
                data.m_activity.getActivity().runOnUiThread(new Runnable()
                {
                    public void run() {
                    	final int progress = (int) (transferredBytes * 100 / data.m_size);
                    	
            			// Checked again because the runnable runs later, when the activity may
            			// already be gone.
            			if (data != null && data.m_activity != null) {
                        	data.m_progress = progress;
                    		((UploadingListAdapter)((UploadingActivity)data.m_activity).getListView().getAdapter()).notifyDataSetChanged();
            			}
                    }
                });
            }
            catch (Throwable t)
            {
                // Progress errors are only logged, so they can't fail the upload.
                SmugMug.log("", t);
            }
        }
    }
}
