/*
 * Parses a contact feed with SAX into m_contacts, one JSON object per entry element. Inside an
 * entry, the text of the user, thumbnail and nickname elements in the photos 2007 namespace is
 * stored as id, thumbnail and name, and other elements are ignored. Errors are printed and parsing
 * continues.
 */
package com.bravazo.photos2.operations;

import com.bravazo.photos2.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ContactHandler extends DefaultHandler
{
	Boolean currentElement = false;
	String currentValue = null;
	JSONObject m_currentObject = null;
	boolean m_insideEntry = false;
	SmugMug	m_smugMug = null;
	public JSONArray m_contacts = new JSONArray();
	
	public ContactHandler(SmugMug smugMug) {
		m_smugMug = smugMug;
	}
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		currentElement = true;
		// Clearing here drops a parent's text once a child starts, so only leaf text is kept.
		currentValue = "";
		try {
			if (localName.equals("entry")) {
				m_currentObject = new JSONObject();
				m_contacts.put(m_currentObject);
				m_insideEntry = true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
	}
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		currentElement = false;
		try {
			if (localName.equals("entry")) {
				m_insideEntry = false;
			}
			else if (m_insideEntry && localName.equalsIgnoreCase("user") && uri.contains("http://schemas.google.com/photos/2007")) {
				if (Constants.DEBUG_EMAIL)
					m_smugMug.log("In Parse: " + uri + " URL: "+ currentValue);
				m_currentObject.put("id", currentValue);
			}
			else if (m_insideEntry && localName.equalsIgnoreCase("thumbnail") && uri.contains("http://schemas.google.com/photos/2007")) {
				m_currentObject.put("thumbnail", currentValue);
			}
			else if (m_insideEntry && localName.equalsIgnoreCase("nickname") && uri.contains("http://schemas.google.com/photos/2007")) {
				m_currentObject.put("name", currentValue);
			}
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
