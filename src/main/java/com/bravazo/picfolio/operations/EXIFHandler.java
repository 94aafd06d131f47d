/*
 * Collects photo details from one SAX-parsed feed into a single JSONObject, keyed by element local
 * name and, for some names, namespace. startElement empties the text buffer, characters appends to
 * it, and endElement logs each element and stores its text. One object is shared by the whole
 * document, so a later element that maps to the same key overwrites an earlier one.
 */
package com.bravazo.picfolio.operations;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EXIFHandler extends DefaultHandler {
    /**
     * Result object; each value put into it is the raw element text, never a parsed number.
     */
    public JSONObject m_info;

    Boolean currentElement = false;
    String currentValue = null;

    public EXIFHandler() {
        super();
        m_info = new JSONObject();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {

        currentElement = true;
        currentValue = "";
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        currentElement = false;
        // Logs every closing element with its text, whether or not it matches a key.
        Bravazo.log("localname: '" + localName + "' value: " + currentValue);

        try {
            if (localName.equalsIgnoreCase("width") && uri.contains("http://schemas.google.com/photos/20")) {
                m_info.put("Width", currentValue);
            } else if (localName.equalsIgnoreCase("height") && uri.contains("http://schemas.google.com/photos/20")) {
                m_info.put("Height", currentValue);
            } else if (localName.equalsIgnoreCase("size") && uri.contains("http://schemas.google.com/photos/20")) {
                m_info.put("Size", currentValue);
            } else if (localName.equalsIgnoreCase("timestamp") && uri.contains("http://schemas.google.com/photos/20")) {
                m_info.put("Timestamp", currentValue);
            } else if (localName.equalsIgnoreCase("fstop")) {
                // fstop and aperture both fill Aperture, so whichever closes last wins.
                m_info.put("Aperture", currentValue);
            } else if (localName.equalsIgnoreCase("make") && uri.contains("http://schemas.google.com/photos/exif/2007")) {
                m_info.put("Make", currentValue);
            } else if (localName.equalsIgnoreCase("model") && uri.contains("http://schemas.google.com/photos/exif/2007")) {
                m_info.put("Model", currentValue);
            } else if (localName.equalsIgnoreCase("exposure")) {
                // exposure, aperture, flash, iso, focallength and title match in any namespace.
                m_info.put("Exposure", currentValue);
            } else if (localName.equalsIgnoreCase("exposure")) {
                m_info.put("Exposure", currentValue);
            } else if (localName.equalsIgnoreCase("aperture")) {
                m_info.put("Aperture", currentValue);
            } else if (localName.equalsIgnoreCase("flash")) {
                m_info.put("Flash", currentValue);
            } else if (localName.equalsIgnoreCase("iso")) {
                m_info.put("ISO", currentValue);
            } else if (localName.equalsIgnoreCase("focallength")) {
                m_info.put("FocalLength", currentValue);
            } else if (localName.equalsIgnoreCase("time") && uri.contains("http://schemas.google.com/photos/exif/2007")) {
                m_info.put("Time", currentValue);
            } else if (localName.equalsIgnoreCase("title")) {
                // Any title, including a feed-level one, is stored, and the last one parsed is
                // kept.
                m_info.put("Title", currentValue);
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }


    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (currentElement) {

            // The chunks of one element's text are joined here.
            currentValue = currentValue + new String(ch, start, length);

        }
    }
}
