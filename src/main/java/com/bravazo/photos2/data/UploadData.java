/*
 * Describes one queued upload: its source URL, caption, keywords, target album, hidden flag and
 * size in bytes. It also carries the progress, status and owning fragment that the upload list
 * updates as the upload goes on. Equality and hashing both use m_url alone, so two entries for the
 * same URL count as one.
 */
package com.bravazo.photos2.data;

import android.support.v4.app.Fragment;

import java.io.Serializable;

public class UploadData implements Serializable {

	public static final int PUBLIC = 0;
	public static final int PRIVATE_LINK = 1;
	public static final int PRIVATE = 2;
	/**
	 * The new, failed and stopped states are negative, while uploading and complete are positive;
	 * m_status holds them as a long.
	 */
	public static final int STATE_NEW = -1;
	public static final int STATE_UPLOADING = 1;
	public static final int STATE_COMPLETE = 2;
	public static final int STATE_FAILED = -2;
	public static final int STATE_STOP = -3;

	public String m_url = null;
	public String m_caption = null;
	public String m_keywords = null;
	public String m_album = null;
	public String m_albumTitle = null;
	public boolean m_hidden = false;
	/**
	 * Size in bytes; the upload list divides it by 1024 to show kilobytes.
	 */
	public long m_size = 0;
	
	public int m_progress = 0;
	/**
	 * Transient, so it is not written out and is null in a deserialized entry.
	 */
	public transient Fragment m_activity = null;
	public long m_status = STATE_NEW;
	@Override
	public int hashCode() {
		return m_url.hashCode();
	}
	
	/**
	 * A null argument is never equal. Any other argument that isn't an UploadData throws
	 * ClassCastException, and a null m_url on this entry throws NullPointerException.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		
		UploadData other = (UploadData)o;
		return m_url.equals(other.m_url);
	}
}
