/*
 * Fetches the feed entry for one photo, runs it through a SAX EXIFHandler into a JSONObject
 * (parse), and copies known keys from that object into a SmugEXIF (fromJSON). Callers use getEXIF
 * and then fromJSON.
 */
package com.bravazo.photos2.operations;

import com.bravazo.photos2.R;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugEXIF;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.http.HttpHelpers;
import com.bravazo.photos2.storage.Account;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SmugEXIFOperations extends SmugBasicOperations
{
	/**
	 * The URL rules match the comment operations, except that "/photoid/<id>" is always appended
	 * and no query is added. Both branches read from image, so image must be non-null here.
	 */
	public static JSONObject getEXIF (SmugMug smugMug, Account account, SmugAlbum album, SmugImage image) throws UserException
	{
		String url = (String)album.get("URL");
		if (url == null) {
			url = ((String)image.get("User")).replace("/entry/", "/feed/api/");
		}
		else {
			url = url.replace("/entry/", "/feed/api/");
			url += "/photoid/" + image.get("id");
		}
		
		String response = HttpHelpers.getHTTPGetData(smugMug, url, account);
		checkCaptcha(response);
		
		return parse(response);
	}
	
	/**
	 * Each field is set only when its key is present, otherwise it keeps the SmugEXIF default. An
	 * empty object, such as one from a failed parse, yields a SmugEXIF with no field set.
	 */
	static public SmugEXIF fromJSON (JSONObject stats) throws UserException
	{
		try {
			SmugEXIF ss = new SmugEXIF();
			if (stats.has("Aperture"))
				ss.m_aperture = stats.getString("Aperture");
			if (stats.has("Make"))
				ss.m_make = stats.getString("Make");
			if (stats.has("Model"))
				ss.m_model = stats.getString("Model");
			if (stats.has("Exposure"))
				ss.m_exposure = stats.getString("Exposure");
			if (stats.has("Flash"))
				ss.m_flash = stats.getString("Flash");
			if (stats.has("FocalLength"))
				ss.m_focalLength = stats.getString("FocalLength");
			if (stats.has("ISO"))
				ss.m_ISO = stats.getString("ISO");
			if (stats.has("Time"))
				ss.m_time = stats.getString("Time");
			if (stats.has("Timestamp"))
				ss.m_timestamp = stats.getString("Timestamp");
			if (stats.has("Width"))
				ss.m_width = stats.getString("Width");
			if (stats.has("Height"))
				ss.m_height = stats.getString("Height");
			if (stats.has("Size"))
				ss.m_size = stats.getString("Size");
			if (stats.has("Title"))
				ss.m_title = stats.getString("Title");
			return ss;
		}
		catch (JSONException e) {
			SmugMug.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}
	
	/**
	 * Parse failures are printed and replaced by an empty JSONObject instead of being thrown, so a
	 * bad reply shows up as missing EXIF data.
	 */
	public static JSONObject parse (String response)
	{
		JSONObject m_info;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Never resolve external entities
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity (String publicId, String systemId)
				{
					return new InputSource(new StringReader(""));
				}
			});

			// Create the Handler to handle each of the XML tags.
			EXIFHandler handler = new EXIFHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(new StringReader(response)));

			m_info = handler.m_info;
		}
		catch (Throwable e) {
			e.printStackTrace();
			m_info = new JSONObject();
		}
		return m_info;
	}	
}
