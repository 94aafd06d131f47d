/*
 * Describes one queued upload: its source, caption, target album, hidden flag, size, progress and
 * state. Equality and hashing use only m_url, so a second entry with the same URL counts as a
 * duplicate, and m_url must be set before either is used.
 */
package com.bravazo.picfolio.data;

import androidx.fragment.app.Fragment;

import java.io.Serializable;

public class UploadData implements Serializable {
    public static final int STATE_NEW = -1;
    public static final int STATE_UPLOADING = 1;
    public static final int STATE_COMPLETE = 2;
    public static final int STATE_FAILED = -2;
    public static final int STATE_STOP = -3;

    public static final int PUBLIC = 0;
    public static final int PRIVATE_LINK = 1;
    public static final int PRIVATE = 2;

    public String m_url = null;
    public String m_caption = null;
    public String m_keywords = null;
    public String m_album = null;
    public String m_albumTitle = null;
    public boolean m_hidden = false;
    public long m_size = 0;
    public int m_progress = 0;

    /**
     * Transient, so serialization drops it and it is null after a restore.
     */
    public transient Fragment m_activity = null;
    public String m_error = null;
    public long m_status = STATE_NEW;

    public int hashCode() {
        return m_url.hashCode();
    }

    public boolean equals(Object data) {
        if (data == null)
            return false;
        return m_url.equals(((UploadData) data).m_url);
    }

}
