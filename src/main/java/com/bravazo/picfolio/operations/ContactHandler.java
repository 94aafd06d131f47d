/*
 * Collects contact entries from a SAX-parsed feed into a JSONArray, one JSONObject per entry
 * element. startElement creates the object and empties the text buffer, and characters appends
 * element text. endElement copies the user, thumbnail and nickname text into the keys id,
 * thumbnail and name, but only inside an entry and in the tested namespace. A failure prints a
 * stack trace and parsing continues.
 */
package com.bravazo.picfolio.operations;

import com.bravazo.picfolio.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ContactHandler extends DefaultHandler {
    public JSONArray m_contacts;
    /**
     * Last entry object; it is written to only while m_insideEntry is true.
     */
    JSONObject m_currentObject = null;
    boolean m_insideEntry = false;
    Bravazo m_bravazo = null;

    Boolean currentElement = false;
    String currentValue = null;

    public ContactHandler(Bravazo bravazo) {
        super();
        m_contacts = new JSONArray();
        m_bravazo = bravazo;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {

        currentElement = true;
        currentValue = "";
        try {
            if (localName.equals("entry")) {
                m_currentObject = new JSONObject();
                m_contacts.put(m_currentObject);
                m_insideEntry = true;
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
            // Each key is set only between an entry's start and end tags, so feed-level elements
            // with these names are skipped; a repeated element overwrites its key.
            if (localName.equals("entry")) {
                m_insideEntry = false;
            } else if (m_insideEntry && localName.equalsIgnoreCase("user") && uri.contains("http://schemas.google.com/photos/2007")) {
                if (Constants.DEBUG_EMAIL)
                    Bravazo.log("In Parse: " + uri + " URL: " + currentValue);
                m_currentObject.put("id", currentValue);
            } else if (m_insideEntry && localName.equalsIgnoreCase("thumbnail") && uri.contains("http://schemas.google.com/photos/2007")) {
                m_currentObject.put("thumbnail", currentValue);
            } else if (m_insideEntry && localName.equalsIgnoreCase("nickname") && uri.contains("http://schemas.google.com/photos/2007")) {
                m_currentObject.put("name", currentValue);
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }


    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (currentElement) {

            // Appending joins text split over several characters calls.
            currentValue = currentValue + new String(ch, start, length);

        }
    }
}
