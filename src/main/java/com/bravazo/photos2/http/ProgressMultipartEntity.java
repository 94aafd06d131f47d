/*
 * Multipart request body with the same progress and abort behaviour as the file entity. writeTo
 * wraps the outgoing stream in CountingOutputStream, which counts every byte of the encoded body
 * (boundaries and part headers as well as file data). Before each block it checks the UploadData
 * status under its lock, and it hands the running count to the UI thread as a percentage of
 * m_size.
 */
package com.bravazo.photos2.http;

import com.bravazo.photos2.UploadingActivity;
import com.bravazo.photos2.adapters.UploadingListAdapter;
import com.bravazo.photos2.data.UploadData;
import com.bravazo.photos2.operations.SmugMug;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {

	/**
	 * Block writes lock on this object, so it must be non-null whenever the body is written.
	 */
	UploadData data = null;
    public ProgressMultipartEntity(UploadData data) {
        super();
        this.data = data;
    }

    public ProgressMultipartEntity(final HttpMultipartMode mode, UploadData data) {
        super(mode);
        this.data = data;
    }

    /**
     * Passes mode, boundary and charset to MultipartEntity unchanged and keeps the shared upload
     * record.
     */
    public ProgressMultipartEntity(HttpMultipartMode mode, final String boundary, final Charset charset, UploadData data) {
        super(mode, boundary, charset);
        this.data = data;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // Each call creates a new counter starting at zero, so writing the body twice restarts the
        // count rather than adding to it.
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
         * Stop (-3) or pause (-2) makes this throw, which aborts the HTTP request. The flag is
         * checked only here, not in the single-byte write.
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
         * Skips the update when the record, its size or its activity is missing, which also keeps
         * a zero m_size out of the division.
         */
        public void setTransferred(final long transferredBytes)
        {
            try {
                if (data == null || data.m_size == 0 || data.m_activity == null)
                    return;
                
                data.m_activity.getActivity().runOnUiThread(new Runnable()
                {
                    public void run() {
                    	// Because the count includes multipart overhead, the result can exceed 100
                    	// when m_size is just the file length: 10,300 bytes sent against 10,000
                    	// gives 103.
                    	final int progress = (int) (transferredBytes * 100 / data.m_size);
                    	
            			// Rechecked on the UI thread because the activity may have been cleared
            			// since the runnable was posted.
            			if (data != null && data.m_activity != null) {
                        	data.m_progress = progress;
                    		((UploadingListAdapter)((UploadingActivity)data.m_activity).getListView().getAdapter()).notifyDataSetChanged();
            			}
                    }
                });
            }
            catch (Throwable t)
            {
                // Errors are logged and swallowed so a progress failure never interrupts the
                // upload.
                SmugMug.log("", t);
            }
        }
    }
}
