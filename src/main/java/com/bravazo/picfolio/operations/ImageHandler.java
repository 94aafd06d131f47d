/*
 * Builds a JSONArray of photo and video objects from a SAX-parsed feed, one per entry element.
 * startElement opens each entry object with an empty description and picks media URLs from content
 * and thumbnail attributes. characters buffers element text, and endElement stores that text under
 * keys chosen by local name and namespace. The thumbnail choice depends on per-entry state,
 * m_largestThumbnail, and on the type set by an earlier content element. A failure prints a stack
 * trace and parsing continues.
 */
package com.bravazo.picfolio.operations;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ImageHandler extends DefaultHandler {
    public JSONArray m_images;
    JSONObject m_currentObject = null;
    boolean m_insideEntry = false;

    Boolean currentElement = false;
    String currentValue = null;
    /**
     * Widest thumbnail width accepted so far in the current entry; reset to 0 at each entry.
     */
    int m_largestThumbnail = 0;

    public ImageHandler() {
        super();
        m_images = new JSONArray();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {

        currentElement = true;
        currentValue = "";
        try {
            if (localName.equals("entry")) {
                m_currentObject = new JSONObject();
                m_images.put(m_currentObject);
                // Description defaults to an empty string, so the key exists even when no summary
                // is stored.
                m_currentObject.put("description", "");
                m_insideEntry = true;
                m_largestThumbnail = 0;
            } else if (localName.equals("content") && uri.contains("http://search.yahoo.com/mrss/")) {
                String medium = attributes.getValue("medium");
                String type = attributes.getValue("type");
                // A video entry gets a URL and type only when its type is video/mpeg4; other video
                // types leave both unset. Any other medium, including a missing one, counts as a
                // photo.
                if (medium != null && medium.equals("video")) {
                    // Width and height are read only for logging, as raw attribute text.
                    Bravazo.log("format is video, " + attributes.getValue("width") + "x" + attributes.getValue("height") + " type=" + type + " url: " + attributes.getValue("url"));
                    if (type != null && type.equals("video/mpeg4")) {
                        m_currentObject.put("Video320URL", attributes.getValue("url"));
                        m_currentObject.put("type", "video");
                    }
                } else {
                    m_currentObject.put("baseUrl", attributes.getValue("url"));
                    m_currentObject.put("type", "photo");
                }
            } else if (localName.equals("thumbnail") && uri.contains("http://search.yahoo.com/mrss/")) {
                // keep the largest thumbnail narrower than 400 pixels
                String width = attributes.getValue("width");
                if (width != null) {
                    // A non-numeric width makes valueOf throw, and the throw is caught below.
                    Integer currentWidth = Integer.valueOf(width);
                    // Keeps the widest thumbnail under 400: widths 72, 144, 288 and 512 give
                    // TinyURL the 288 URL. A width equal to the current best is not taken.
                    if (currentWidth > m_largestThumbnail && currentWidth < 400) {
                        m_currentObject.put("TinyURL", attributes.getValue("url"));
                        m_largestThumbnail = currentWidth;
                    } else if ("video".equals(m_currentObject.get("type")) && m_currentObject.opt("baseUrl") == null) {
                        // get throws when no type has been set yet, so this fallback works only if
                        // the content element came first; otherwise the throw is caught and the
                        // thumbnail skipped. For a video with no baseUrl, the first thumbnail not
                        // chosen as TinyURL becomes baseUrl.
                        m_currentObject.put("baseUrl", attributes.getValue("url"));
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        currentElement = false;

        try {
            if (localName.equals("entry")) {
                m_insideEntry = false;
            } else if (m_insideEntry) {
                // All keys in this chain are set only inside an entry.
                if (localName.equalsIgnoreCase("id") && uri.contains("http://schemas.google.com/photos/20")) {
                    m_currentObject.put("id", currentValue);
                } else if (localName.equalsIgnoreCase("access") && uri.contains("http://schemas.google.com/photos/20")) {
                    // Hidden is set to false whatever the access text says.
                    m_currentObject.put("Hidden", false);
                } else if (localName.equalsIgnoreCase("timestamp") && uri.contains("http://schemas.google.com/photos/20")) {
                    m_currentObject.put("date_taken", currentValue);
                } else if (localName.equalsIgnoreCase("summary")) {
                    // A summary equal to private or public is skipped, keeping the empty default.
                    if (!"private".equals(currentValue) && !"public".equals(currentValue))
                        m_currentObject.put("description", currentValue);
                } else if (localName.equalsIgnoreCase("keywords") && uri.contains("http://search.yahoo.com/mrss/")) {
                    m_currentObject.put("Keywords", currentValue);
                } else if (localName.equalsIgnoreCase("id") && uri.contains("http://www.w3.org/2005/Atom")) {
                    m_currentObject.put("User", currentValue);
                } else if (localName.equalsIgnoreCase("published") && uri.contains("http://www.w3.org/2005/Atom")) {
                    // Stored exactly as received, without trimming the fractional seconds.
                    m_currentObject.put("date_upload", currentValue);
                } else if (localName.equalsIgnoreCase("nickname") && uri.contains("http://schemas.google.com/photos/2007")) {
                    m_currentObject.put("username", currentValue);
                } else if (localName.equals("pos") && uri.contains("http://www.opengis.net/gml")) {
                    m_currentObject.put("gps", currentValue);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }


    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (currentElement) {

            // Appending joins text delivered over several calls.
            currentValue = currentValue + new String(ch, start, length);

        }
    }
}
