/*
 * Fetches a photo's EXIF details from the same Atom-style feed used for comments and turns them
 * into a SmugEXIF. getEXIF builds the photo's feed URL and fetches it. parse then runs the reply
 * through a SAX EXIFHandler, which collects the values into a JSONObject. fromJSON copies the
 * known keys from that object into the SmugEXIF fields.
 */
package com.bravazo.picfolio.operations;

import com.bravazo.picfolio.R;
import com.bravazo.picfolio.data.SmugAlbum;
import com.bravazo.picfolio.data.SmugEXIF;
import com.bravazo.picfolio.data.SmugImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.http.HttpHelpers;
import com.bravazo.picfolio.storage.Account;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SmugEXIFOperations extends SmugBasicOperations {
	/**
	 * With an album URL, "/entry/" becomes "/feed/api/" and "/photoid/<image id>" is always
	 * appended, so image must be non-null in both branches. Without an album URL, the image's
	 * "User" value is used after the same replacement.
	 */
	public static JSONObject getEXIF(SmugMug smugmug, Account account, SmugAlbum album, SmugImage image) throws UserException {
		String feed = (String)album.get("URL");
		if (feed == null) {
			feed = ((String)image.get("User")).replace("/entry/", "/feed/api/");
		} else {
			feed = feed.replace("/entry/", "/feed/api/");
			feed += "/photoid/" + image.get("id");
		}
		String response = HttpHelpers.getHTTPGetData(smugmug, feed, account);
		// An error reply that asks for a captcha becomes a CaptchaRequiredException here, before
		// any parsing.
		checkCaptcha(response);
		return parse(response);
	}

	/**
	 * Each of the thirteen keys is copied only if present, so a field whose key is absent is left
	 * unset. A key that is present but cannot be read as a string fails the whole conversion with
	 * error_json.
	 */
	public static SmugEXIF fromJSON(JSONObject json) throws UserException {
		try {
			SmugEXIF exif = new SmugEXIF();
			if (json.has("Aperture"))
				exif.m_aperture = json.getString("Aperture");
			if (json.has("Make"))
				exif.m_make = json.getString("Make");
			if (json.has("Model"))
				exif.m_model = json.getString("Model");
			if (json.has("Exposure"))
				exif.m_exposure = json.getString("Exposure");
			if (json.has("Flash"))
				exif.m_flash = json.getString("Flash");
			if (json.has("FocalLength"))
				exif.m_focalLength = json.getString("FocalLength");
			if (json.has("ISO"))
				exif.m_ISO = json.getString("ISO");
			if (json.has("Time"))
				exif.m_time = json.getString("Time");
			if (json.has("Timestamp"))
				exif.m_timestamp = json.getString("Timestamp");
			if (json.has("Width"))
				exif.m_width = json.getString("Width");
			if (json.has("Height"))
				exif.m_height = json.getString("Height");
			if (json.has("Size"))
				exif.m_size = json.getString("Size");
			if (json.has("Title"))
				exif.m_title = json.getString("Title");
			return exif;
		} catch (JSONException e) {
			SmugMug.log("JSONException", e);
			throw new UserException(R.string.error_json, e);		}
	}


	/**
	 * Parses the same way as the comment parser. External entities are disabled where supported,
	 * and any failure returns an empty JSONObject, so getEXIF never fails on a malformed reply.
	 */
	public static JSONObject parse(String data) {
        try{
            // Get a SAXParser from the SAXParserFactory
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            // Get the XMLReader of the SAXParser we created
            XMLReader xr = sp.getXMLReader();
            // Do not resolve external entities
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // the parser does not support these features
            }
            // Create a new ContentHandler and apply it to the XML-Reader
            EXIFHandler cHandler = new EXIFHandler();
            xr.setContentHandler(cHandler);

            // Parse the xml-data from the response string
            xr.parse(new InputSource(new StringReader(data)));
            // Parsing has finished.

            // The handler now provides the parsed data to us.
            return cHandler.m_info;
        } catch (Throwable t) {
        	t.printStackTrace();
        	return new JSONObject();
        }
	}
}
