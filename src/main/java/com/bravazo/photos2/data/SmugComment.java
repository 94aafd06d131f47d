/*
 * Serializable record of one comment, with id, date, text, user and thumbnail kept as public
 * strings exactly as they were given to the constructor.
 */
package com.bravazo.photos2.data;

import java.io.Serializable;

public class SmugComment implements Serializable {
 	public SmugComment(String id, String date, String text, String user, String thumbnail) {
	    super();
	    m_id = id;
	    m_date = date;
	    m_text = text;
	    m_user = user;
	    m_thumbnail = thumbnail;
	}
 	private static final long serialVersionUID = 3658058585378363346L;
 	
 	public String m_id = null;
	public String m_date = null;
	public String m_text = null;
	public String m_user = null;
	public String m_thumbnail = null;
	
}
