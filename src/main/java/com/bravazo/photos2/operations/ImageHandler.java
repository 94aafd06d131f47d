/*
 * Parses a photo feed with SAX into m_images, one JSON object per entry. Attributes are read at
 * start tags: content gives the full image or MP4 video URL and its Format, and thumbnails choose
 * TinyURL. Element text is stored at end tags under keys such as id, date_taken, Caption and
 * filename. m_largestThumbnail is reset at each entry so the thumbnail choice never crosses
 * entries. An entry's content element must come before its thumbnails for the video fallback to
 * see Format.
 */
package com.bravazo.photos2.operations;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ImageHandler extends DefaultHandler
{
	Boolean currentElement = false;
	String currentValue = null;
	JSONObject m_currentObject = null;
	boolean m_insideEntry = false;
	public JSONArray m_images = new JSONArray();
	/**
	 * Width of the current TinyURL; 0 means none chosen yet for this entry.
	 */
	int m_largestThumbnail = 0;
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		currentElement = true;
		currentValue = "";
		try {
			if (localName.equals("entry")) {
				m_currentObject = new JSONObject();
				m_images.put(m_currentObject);
				// Caption starts empty, so every entry has it even without a usable summary.
				m_currentObject.put("Caption", "");
				m_insideEntry = true;
				m_largestThumbnail = 0;
			}
			else if (localName.equals("content") && uri.contains("http://search.yahoo.com/mrss/")) {
				String medium = attributes.getValue("medium");
				String type = attributes.getValue("type");
				if (medium != null && medium.equals("video")) {
					// Width and height are read only for logging, as raw attribute text.
					String width = attributes.getValue("width");
					String height = attributes.getValue("height");
					SmugMug.log("format is video, " + width + "x" + height + " type=" + type + " url: " + attributes.getValue("url"));
					// Only video/mpeg4 is kept; other video types set neither URL nor Format.
					if (type != null && type.equals("video/mpeg4")) {
						m_currentObject.put("Video320URL", attributes.getValue("url"));
						m_currentObject.put("Format", "MP4");
					}
				}
				else {
					m_currentObject.put("URL", attributes.getValue("url"));
					m_currentObject.put("Format", "JPG");
				}
			}
			else if (localName.equals("thumbnail") && uri.contains("http://search.yahoo.com/mrss/")) {
				String width = attributes.getValue("width");
				if (width != null) {
					// A non-numeric width throws; the catch prints it and this thumbnail is
					// skipped.
					Integer w = new Integer(width);
					// Keeps the widest thumbnail under 400: widths 72, 144 and 288 end with the
					// 288 one as TinyURL, while an 800-wide one goes to the branch below.
					if (w.intValue() > m_largestThumbnail && w.intValue() < 400) {
						m_currentObject.put("TinyURL", attributes.getValue("url"));
						m_largestThumbnail = w.intValue();
					}
					else {
						// a video without a still image uses a large thumbnail as its URL
						if ("MP4".equals(m_currentObject.opt("Format"))) {
							// The first large thumbnail wins; later ones find URL already set.
							if (m_currentObject.opt("URL") == null) {
								m_currentObject.put("URL", attributes.getValue("url"));
							}
						}
					}
				}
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
				SmugMug.log("Dana - uri: " + uri + " localName: " + localName + " value: " + currentValue);
				// The local name id maps to id in the photos namespace and to User in Atom; any
				// access value gives Hidden false, and title matches any namespace as filename.
				if (localName.equalsIgnoreCase("id") && uri.contains("http://schemas.google.com/photos/20"))
					m_currentObject.put("id", currentValue);
				else if (localName.equalsIgnoreCase("access") && uri.contains("http://schemas.google.com/photos/20"))
					m_currentObject.put("Hidden", false);
				else if (localName.equalsIgnoreCase("timestamp") && uri.contains("http://schemas.google.com/photos/20"))
					m_currentObject.put("date_taken", currentValue);
				else if (localName.equalsIgnoreCase("summary")) {
					// Text equal to private or public is taken as an access label, not a caption,
					// so Caption keeps its earlier value.
					if (!"private".equals(currentValue) && !"public".equals(currentValue))
						m_currentObject.put("Caption", currentValue);
				}
				else if (localName.equalsIgnoreCase("keywords") && uri.contains("http://search.yahoo.com/mrss/"))
					m_currentObject.put("Keywords", currentValue);
				else if (localName.equalsIgnoreCase("id") && uri.contains("http://www.w3.org/2005/Atom"))
					m_currentObject.put("User", currentValue);
				else if (localName.equalsIgnoreCase("published") && uri.contains("http://www.w3.org/2005/Atom"))
					m_currentObject.put("date_upload", currentValue);
				else if (localName.equalsIgnoreCase("nickname") && uri.contains("http://schemas.google.com/photos/2007"))
					m_currentObject.put("username", currentValue);
				else if (localName.equals("pos") && uri.contains("http://www.opengis.net/gml"))
					m_currentObject.put("gps", currentValue);
				else if (localName.equalsIgnoreCase("title"))
					m_currentObject.put("filename", currentValue);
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
