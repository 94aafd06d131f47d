/*
 * Builds a JSONArray of comment objects from a SAX-parsed feed, one per entry element.
 * startElement opens a new object for each entry and resets the text buffer, and characters
 * appends text. endElement then stores the collected text under a key picked by local name and,
 * for some keys, namespace. Only elements inside an entry are stored; a failure prints a stack
 * trace and parsing continues.
 */
package com.bravazo.picfolio.operations;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CommentHandler extends DefaultHandler {
    public JSONArray m_comments;
    JSONObject m_currentObject = null;
    boolean m_insideEntry = false;

    Boolean currentElement = false;
    String currentValue = null;

    public CommentHandler() {
        super();
        m_comments = new JSONArray();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {

        // Every start tag clears the buffer, so a parent's text before a child tag is lost.
        currentElement = true;
        currentValue = "";
        try {
            if (localName.equals("entry")) {
                m_currentObject = new JSONObject();
                m_comments.put(m_currentObject);
                m_insideEntry = true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        // Cleared so text after this end tag is not added to the next value.
        currentElement = false;

        try {
            if (localName.equals("entry")) {
                m_insideEntry = false;
            } else if (m_insideEntry) {
                // A published value without a fractional part, such as YYYY-MM-DDThh:mm:ssZ,
                // matches no branch and leaves Date unset, while YYYY-MM-DDThh:mm:ss.sssZ becomes
                // YYYY-MM-DD hh:mm:ss.
                if (localName.equalsIgnoreCase("id") && uri.contains("http://schemas.google.com/photos/20")) {
                    m_currentObject.put("Id", currentValue);
                } else if (localName.equalsIgnoreCase("name")) {
                    // name and content match in any namespace.
                    m_currentObject.put("User", currentValue);
                } else if (localName.equalsIgnoreCase("content")) {
                    m_currentObject.put("Text", currentValue);
                } else if (localName.equalsIgnoreCase("thumbnail") && uri.contains("http://schemas.google.com/photos/20")) {
                    m_currentObject.put("Thumbnail", currentValue);
                } else if (localName.equalsIgnoreCase("published") && uri.contains("http://www.w3.org/2005/Atom")
                        && currentValue.indexOf('.') != -1) {
                    // drop the fractional seconds and the 'T' separator
                    m_currentObject.put("Date", currentValue = currentValue
                            .substring(0, currentValue.indexOf('.'))
                            .replace('T', ' '));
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

            // One element's text may arrive in several chunks, so the chunks are concatenated.
            currentValue = currentValue + new String(ch, start, length);

        }
    }
}
