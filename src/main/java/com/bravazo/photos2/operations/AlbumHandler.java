/*
 * Parses an album feed with SAX into m_albums, a JSON array holding one object per entry element.
 * startElement opens a new object for each entry and appends it to the array at once, then reads
 * fields carried in attributes (the highlight thumbnail and the HTML link). characters gathers
 * text, and endElement stores that text under a key chosen by element name and namespace. Text is
 * reset at every start tag and gathered only until the next end tag, so values hold only for leaf
 * elements. Errors in one element are caught and logged, and parsing goes on.
 */
package com.bravazo.photos2.operations;

import com.bravazo.photos2.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AlbumHandler extends DefaultHandler
{
	/**
	 * True from a start tag until the next end tag; characters only adds text while it is set.
	 */
	Boolean currentElement = false;
	String currentValue = null;
	JSONObject m_currentObject = null;
	boolean m_insideEntry = false;
	SmugMug	m_smugMug = null;
	/**
	 * Read by the caller after parsing; each object is added before it is filled, so later puts
	 * change it in place.
	 */
	public JSONArray m_albums = new JSONArray();
	
	public AlbumHandler(SmugMug smugMug) {
		m_smugMug = smugMug;
	}
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		currentElement = true;
		currentValue = "";
		try {
			if (localName.equals("entry")) {
				// The object goes into the array first, so fields set later still show even if the
				// entry ends early.
				m_currentObject = new JSONObject();
				m_albums.put(m_currentObject);
				m_insideEntry = true;
			}
			else if (localName.equals("thumbnail") && uri.contains("http://search.yahoo.com/mrss/")) {
				// Only the Media RSS thumbnail's url attribute is kept, under the key path in an
				// object stored as Highlight.
				JSONObject highlight = new JSONObject();
				highlight.put("path", attributes.getValue("url"));
				m_currentObject.put("Highlight", highlight);
			}
			else if (m_insideEntry && localName.equals("link")) {
				// Only an HTML link with rel alternate counts; any other link, or one without
				// href, leaves album_link unset.
				String type = attributes.getValue("type");
				if (type != null && type.equals("text/html")) {
					String rel = attributes.getValue("rel");
					if (rel != null && rel.equals("alternate")) {
						String link = attributes.getValue("href");
						if (link != null) {
							m_currentObject.put("album_link", link);
						}
							
					}
				}
			}
		} catch (Throwable e) {
			SmugMug.log("", e);
		}
		
	}
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		currentElement = false;
		try {
			if (localName.equals("entry")) {
				m_insideEntry = false;
			}
			else if (m_insideEntry && localName.equalsIgnoreCase("id") && uri.contains("http://www.w3.org/2005/Atom")) {
				// An Atom id inside an entry becomes URL; the same local name in the photos
				// namespace becomes id instead.
				if (Constants.DEBUG_HTTP)
					m_smugMug.log("In Parse: " + uri + " URL: "+ currentValue);
				m_currentObject.put("URL", currentValue);
			}
			else if (localName.equalsIgnoreCase("id") && uri.contains("http://schemas.google.com/photos/20")) {
				m_currentObject.put("id", currentValue);
			}
			else if (localName.equalsIgnoreCase("access") && uri.contains("http://schemas.google.com/photos/20")) {
				// Any value other than exactly public, empty text included, gives Public false.
				if (currentValue.equals("public"))
					m_currentObject.put("Public", true);
				else
					m_currentObject.put("Public", false);
			}
			else if (localName.equalsIgnoreCase("numphotos") && uri.contains("http://schemas.google.com/photos/20")) {
				// Non-numeric text throws here; the catch logs it and ImageCount stays absent for
				// this entry.
				m_currentObject.put("ImageCount", new Integer(currentValue).intValue());
			}
			else if (localName.equalsIgnoreCase("albumType") && uri.contains("http://schemas.google.com/photos/20")) {
				if (currentValue != null)
					m_currentObject.put("albumType", currentValue);
			}
			else if (localName.equalsIgnoreCase("title") && uri.contains("http://search.yahoo.com/mrss/")) {
				m_currentObject.put("Title", currentValue);
			}
			else if (localName.equalsIgnoreCase("description") && uri.contains("http://search.yahoo.com/mrss/")) {
				m_currentObject.put("Description", currentValue);
			}
			else if (localName.equalsIgnoreCase("keywords") && uri.contains("http://search.yahoo.com/mrss/")) {
				m_currentObject.put("Keywords", currentValue);
			}
			else if (m_insideEntry && localName.equalsIgnoreCase("published") && uri.contains("http://www.w3.org/2005/Atom")) {
				// drop fractional seconds and the 'T' date/time separator
				if (currentValue.indexOf('.') != -1)
					currentValue = currentValue.substring(0, currentValue.indexOf('.'));
				currentValue = currentValue.replace('T',  ' ');
				// For example, "2010-05-01T12:30:45.000Z" becomes "2010-05-01 12:30:45". Without a
				// '.', the time is kept whole.
				m_currentObject.put("LastUpdated", currentValue);
			}
		} catch (Throwable e) {
			SmugMug.log("", e);
		}
	}
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (currentElement)
			currentValue += new String(ch, start, length);
	}
}
