/*
 * Holds an album cover's item id and base path, and turns them into a SmugImage sized for
 * thumbnails.
 */
package com.bravazo.picfolio.data;

import java.io.Serializable;

public class SmugHighlight implements Serializable
{
    private static final long serialVersionUID = 845801780870483381L;
    private String m_id = null;
    private String m_path = null;

    public SmugHighlight(String id, String path)
    {
        m_id = id;
        m_path = path;
    }

    public SmugImage getImage() {
        String url = getPath();
        // Appends the same "=w400-h400" size suffix that SmugImage uses for thumbnails; that one
        // URL is stored as both the main and the tiny URL.
        url += "=w400-h400";
        SmugImage image = new SmugImage();
        image.put(SmugImage.PROP_ID, m_id);
        image.put(SmugImage.PROP_URL, url);
        image.put(SmugImage.PROP_TINYURL, url);
        return image;
    }

    public String getPath() {
        return m_path;
    }
}
