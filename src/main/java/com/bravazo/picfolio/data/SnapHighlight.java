/*
 * Pairs an id with a path and turns them into a SnapImage whose baseUrl and TinyURL are both the
 * path plus a fixed suffix.
 */
package com.bravazo.picfolio.data;

import java.io.Serializable;

public class SnapHighlight implements Serializable {
    private static final long serialVersionUID = 845801780870483381L;

    private String m_id = null;
    private String m_path = null;

    public SnapHighlight(String id, String path) {
        m_id = id;
        m_path = path;
    }

    public SnapImage getImage() {
        // A null path yields the text "null" followed by the suffix.
        String url = getPath() + "=w320-h320-no";
        SnapImage image = new SnapImage();
        image.put("id", m_id);
        image.put("baseUrl", url);
        image.put("TinyURL", url);

        return image;
    }

    public String getPath() {
        return m_path;
    }
}
