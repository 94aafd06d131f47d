/*
 * Turns an album feed parsed by SAX into a JSONArray with one JSONObject per entry element.
 * startElement creates the entry object and reads attribute values such as the cover thumbnail and
 * the HTML alternate link. characters gathers element text into currentValue, and endElement
 * stores that text under a key chosen by local name and namespace. Namespace tests use contains,
 * so any URI holding the tested text matches. An error on one element is logged and parsing goes
 * on.
 */
package com.bravazo.picfolio.operations;

import com.bravazo.picfolio.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AlbumHandler extends DefaultHandler {
    /**
     * Result, filled as entries are met; read once parsing ends.
     */
    public JSONArray m_albums;
    /**
     * Object of the entry being parsed; it still points at the last entry after that entry closes.
     */
    JSONObject m_currentObject = null;
    boolean m_insideEntry = false;
    Bravazo m_bravazo = null;

    Boolean currentElement = false;
    String currentValue = null;

    public AlbumHandler(Bravazo bravazo) {
        super();
        m_albums = new JSONArray();
        m_bravazo = bravazo;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {

        // Each start tag resets the text buffer, so only text after the innermost opening tag is
        // collected.
        currentElement = true;
        currentValue = "";
        try {
            if (localName.equals("entry")) {
                m_currentObject = new JSONObject();
                m_albums.put(m_currentObject);
                m_insideEntry = true;
            } else if (localName.equals("thumbnail") && uri.contains("http://search.yahoo.com/mrss/")) {
                // Not limited to entries: before the first entry m_currentObject is null, the put
                // throws, and the catch below logs it.
                JSONObject j = new JSONObject();
                j.put("path", attributes.getValue("url"));
                m_currentObject.put("coverPhotoBaseUrl", j);
            } else if (m_insideEntry && localName.equals("link")) {
                String type = attributes.getValue("type");
                // A link is kept only if type is text/html and rel is alternate; a missing
                // attribute fails the test without throwing.
                if (type != null && type.equals("text/html")) {
                    String rel = attributes.getValue("rel");
                    if (rel != null && rel.equals("alternate")) {
                        String href = attributes.getValue("href");
                        if (href != null) {
                            m_currentObject.put("album_link", href);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Bravazo.log("", t);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        // Cleared so text after this end tag, such as whitespace before the next sibling, is not
        // appended.
        currentElement = false;

        try {
            if (localName.equals("entry")) {
                m_insideEntry = false;
            } else if (m_insideEntry && localName.equalsIgnoreCase("id") && uri.contains("http://www.w3.org/2005/Atom")) {
                if (Constants.DEBUG_HTTP)
                    Bravazo.log("In Parse: " + uri + " URL: " + currentValue);
                m_currentObject.put("URL", currentValue);
            } else if (localName.equalsIgnoreCase("id") && uri.contains("http://schemas.google.com/photos/20")) {
                // Unlike the Atom id, this branch also fires outside entries and writes into the
                // last entry object.
                m_currentObject.put("id", currentValue);
            } else if (localName.equalsIgnoreCase("access") && uri.contains("http://schemas.google.com/photos/20")) {
                // Any access text other than public, including an empty one, is stored as false.
                if (currentValue.equals("public")) {
                    m_currentObject.put("Public", true);
                } else {
                    m_currentObject.put("Public", false);
                }
            } else if (localName.equalsIgnoreCase("numphotos") && uri.contains("http://schemas.google.com/photos/20")) {
                // Non-numeric text makes valueOf throw; the catch leaves mediaItemsCount unset.
                m_currentObject.put("mediaItemsCount", Integer.valueOf(currentValue));
            } else if (localName.equalsIgnoreCase("albumType") && uri.contains("http://schemas.google.com/photos/20")) {
                if (currentValue != null) {
                    m_currentObject.put("albumType", currentValue);
                }
            } else if (localName.equalsIgnoreCase("title") && uri.contains("http://search.yahoo.com/mrss/")) {
                m_currentObject.put("title", currentValue);
            } else if (localName.equalsIgnoreCase("description") && uri.contains("http://search.yahoo.com/mrss/")) {
                m_currentObject.put("Description", currentValue);
            } else if (localName.equalsIgnoreCase("keywords") && uri.contains("http://search.yahoo.com/mrss/")) {
                m_currentObject.put("Keywords", currentValue);
            } else if (m_insideEntry && localName.equalsIgnoreCase("published") && uri.contains("http://www.w3.org/2005/Atom")) {
                // drop the fractional seconds and the 'T' separator
                int cut = currentValue.indexOf('.');
                // Without a fractional part the whole value is kept, so YYYY-MM-DDThh:mm:ssZ
                // becomes YYYY-MM-DD hh:mm:ssZ; with one, YYYY-MM-DDThh:mm:ss.sssZ becomes
                // YYYY-MM-DD hh:mm:ss.
                if (cut < 0) {
                    cut = currentValue.length();
                }
                // The trimmed text is also written back to currentValue.
                m_currentObject.put("LastUpdated", currentValue = currentValue
                        .substring(0, cut)
                        .replace('T', ' '));
            }

        } catch (Throwable t) {
            Bravazo.log("", t);
        }


    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (currentElement) {

            // SAX may deliver one element's text in several chunks, so each chunk is appended.
            currentValue = currentValue + new String(ch, start, length);

        }
    }
}
