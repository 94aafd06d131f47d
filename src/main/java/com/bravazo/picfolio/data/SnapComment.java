/*
 * Serializable holder for one comment's id, date, text, user and thumbnail, all kept as strings
 * and set together by the constructor.
 */
package com.bravazo.picfolio.data;

import java.io.Serializable;

public class SnapComment implements Serializable {
	private static final long serialVersionUID = 3658058585378363346L;
	public String m_id = null;
	public String m_date = null;
	public String m_text = null;
	public String m_user = null;
	public String m_thumbnail = null;

	public SnapComment(String id, String date, String text, String user, String thumbnail) {
		super();
		m_id = id;
		m_date = date;
		m_text = text;
		m_user = user;
		m_thumbnail = thumbnail;
	}

}
