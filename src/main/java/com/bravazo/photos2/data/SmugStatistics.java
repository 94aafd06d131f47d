/*
 * Serializable set of public int counters for bytes, hits and per-size figures, each starting at
 * -1 rather than 0 until a caller fills it in.
 */
package com.bravazo.photos2.data;

import java.io.Serializable;

public class SmugStatistics implements Serializable {

	private static final long serialVersionUID = 2004989456933147669L;
	public SmugStatistics() {
	    super();
	}

	public int m_bytes = -1;
	public int m_hits = -1;
	public int m_large = -1;
	public int m_medium = -1;
	public int m_original = -1;
	public int m_small = -1;
	public int m_video1280 = -1;
	public int m_video1920 = -1;
	public int m_video320 = -1;
	public int m_video640 = -1;
	public int m_video960 = -1;
	public int m_X2Large = -1;
	public int m_X3Large = -1;
	public int m_XLarge = -1;

}
