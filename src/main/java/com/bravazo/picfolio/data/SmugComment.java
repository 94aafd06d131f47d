/*
 * Stores one comment as five public string fields, all set once by the constructor; any of them
 * may be null because nothing is checked.
 */
package com.bravazo.picfolio.data;

import java.io.Serializable;

public class SmugComment implements Serializable {
    private static final long serialVersionUID = 3658058585378363346L;

    public String m_id = null;
    public String m_date = null;
    public String m_text = null;
    public String m_user = null;
    public String m_thumbnail = null;

    public SmugComment(String id, String date, String text, String user, String thumbnail) {
        m_id = id;
        m_date = date;
        m_text = text;
        m_user = user;
        m_thumbnail = thumbnail;
    }
}
