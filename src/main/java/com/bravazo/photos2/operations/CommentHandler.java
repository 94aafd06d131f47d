/*
 * Parses a comment feed with SAX into m_comments, one JSON object per entry, filling Id, User,
 * Text, Thumbnail and Date from the text of elements that close inside that entry. Text is reset
 * at each start tag and gathered by characters until the end tag. A failure in one element is
 * printed and skipped.
 */
package com.bravazo.photos2.operations;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CommentHandler extends DefaultHandler
{
	Boolean currentElement = false;
	String currentValue = null;
	JSONObject m_currentObject = null;
	boolean m_insideEntry = false;
	public JSONArray m_comments = new JSONArray();
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		currentElement = true;
		currentValue = "";
		try {
			if (localName.equals("entry")) {
				m_currentObject = new JSONObject();
				m_comments.put(m_currentObject);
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
			else if (m_insideEntry) {
				// name and content match in any namespace; id and thumbnail match only when the
				// URI contains the photos schema prefix, so any year after it matches.
				if (localName.equalsIgnoreCase("id") && uri.contains("http://schemas.google.com/photos/20"))
					m_currentObject.put("Id", currentValue);
				else if (localName.equalsIgnoreCase("name"))
					m_currentObject.put("User", currentValue);
				else if (localName.equalsIgnoreCase("content"))
					m_currentObject.put("Text", currentValue);
				else if (localName.equalsIgnoreCase("thumbnail") && uri.contains("http://schemas.google.com/photos/20"))
					m_currentObject.put("Thumbnail", currentValue);
				else if (localName.equalsIgnoreCase("published") && uri.contains("http://www.w3.org/2005/Atom") && currentValue.indexOf('.') != -1) {
					// Only a timestamp with a '.' is stored: 2009-11-02T08:05:00.123Z becomes
					// 2009-11-02 08:05:00, while one without fractional seconds leaves Date unset.
					currentValue = currentValue.substring(0, currentValue.indexOf('.'));
					currentValue = currentValue.replace('T',  ' ');
					m_currentObject.put("Date", currentValue);
				}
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
