/*
 * Serializable wrapper for one path string, set at construction and read back through getPath.
 */
package com.bravazo.photos2.data;

import java.io.Serializable;

public class SmugHighlight implements Serializable {
	
	private static final long serialVersionUID = 845801780870483381L;

	public SmugHighlight(String path) {
	    super();
	    m_path = path;
	}
	
	private String m_path = null;

	public String getPath() {
	    return m_path;
	}
}
