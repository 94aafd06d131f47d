/*
 * Gathers photo metadata from one feed into the single JSON object m_info, with no grouping by
 * entry. Each end tag logs its name and text, then stores the text as a string under a key chosen
 * by local name and, for some keys, by namespace. Because matching spans the whole document, a key
 * written by several elements keeps the value of the last one closed.
 */
package com.bravazo.photos2.operations;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EXIFHandler extends DefaultHandler
{
	Boolean currentElement = false;
	String currentValue = null;
	/**
	 * Holds raw element text only; numbers are never parsed, so a bad number can't make an element
	 * fail.
	 */
	public JSONObject m_info;
	
	public EXIFHandler() {
		m_info = new JSONObject();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		currentElement = true;
		currentValue = "";
		
	}
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		currentElement = false;
		// Runs for every element, matched or not.
		SmugMug.log("localname: '" + localName + "' value: " + currentValue);
		try {
			// Names such as fstop, exposure, iso and title match in any namespace; fstop and
			// aperture both write Aperture, so whichever closes later wins.
			if (localName.equalsIgnoreCase("width") && uri.contains("http://schemas.google.com/photos/20"))
				m_info.put("Width", currentValue);
			else if (localName.equalsIgnoreCase("height") && uri.contains("http://schemas.google.com/photos/20"))
				m_info.put("Height", currentValue);
			else if (localName.equalsIgnoreCase("size") && uri.contains("http://schemas.google.com/photos/20"))
				m_info.put("Size", currentValue);
			else if (localName.equalsIgnoreCase("timestamp") && uri.contains("http://schemas.google.com/photos/20"))
				m_info.put("Timestamp", currentValue);
			else if (localName.equalsIgnoreCase("fstop"))
				m_info.put("Aperture", currentValue);
			else if (localName.equalsIgnoreCase("make") && uri.contains("http://schemas.google.com/photos/exif/2007"))
				m_info.put("Make", currentValue);
			else if (localName.equalsIgnoreCase("model") && uri.contains("http://schemas.google.com/photos/exif/2007"))
				m_info.put("Model", currentValue);
			else if (localName.equalsIgnoreCase("exposure"))
				m_info.put("Exposure", currentValue);
			else if (localName.equalsIgnoreCase("exposure"))
				m_info.put("Exposure", currentValue);
			else if (localName.equalsIgnoreCase("aperture"))
				m_info.put("Aperture", currentValue);
			else if (localName.equalsIgnoreCase("flash"))
				m_info.put("Flash", currentValue);
			else if (localName.equalsIgnoreCase("iso"))
				m_info.put("ISO", currentValue);
			else if (localName.equalsIgnoreCase("focallength"))
				m_info.put("FocalLength", currentValue);
			else if (localName.equalsIgnoreCase("time") && uri.contains("http://schemas.google.com/photos/exif/2007"))
				m_info.put("Time", currentValue);
			else if (localName.equalsIgnoreCase("title"))
				m_info.put("Title", currentValue);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (currentElement)
			currentValue += new String(ch, start, length);
	}
}
