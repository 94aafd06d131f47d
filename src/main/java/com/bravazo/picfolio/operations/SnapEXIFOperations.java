/*
 * Fetches a photo's feed as XML and parses it with a SAX `EXIFHandler` into a `JSONObject`;
 * `fromJSON` then copies the known keys into a `SnapEXIF`. Parse failures give an empty object
 * rather than an exception.
 */
package com.bravazo.picfolio.operations;

import com.bravazo.picfolio.R;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapEXIF;
import com.bravazo.picfolio.data.SnapImage;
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

public class SnapEXIFOperations extends SnapBasicOperations {
    /**
     * Same address rule as the comment lookup, except that it always targets the photo and adds no
     * query string. `image` must be non-null on both paths.
     */
    public static JSONObject getEXIF(Bravazo ph, Account pm, SnapAlbum album, SnapImage image) throws UserException {
        String url = (String) album.get("URL");
        if (url == null) {
            url = ((String) image.get("User"));
            url = url.replace("/entry/", "/feed/api/");
        } else {
            url = url.replace("/entry/", "/feed/api/");
            url += "/photoid/" + image.get("id");
        }
        String response = HttpHelpers.getHTTPGetData(ph, url);
        // A captcha demand throws before parsing.
        checkCaptcha(response);


        return parse(response);
    }

    /**
     * Each key present is copied as text into the matching field; absent keys leave that field at
     * the default `SnapEXIF` gives it. A value `getString` rejects becomes error_json.
     */
    public static SnapEXIF fromJSON(JSONObject json) throws UserException {
        try {
            SnapEXIF occurrences = new SnapEXIF();
            if (json.has("Aperture"))
                occurrences.m_aperture = json.getString("Aperture");
            if (json.has("Make"))
                occurrences.m_make = json.getString("Make");
            if (json.has("Model"))
                occurrences.m_model = json.getString("Model");
            if (json.has("Exposure"))
                occurrences.m_exposure = json.getString("Exposure");
            if (json.has("Flash"))
                occurrences.m_flash = json.getString("Flash");
            if (json.has("FocalLength"))
                occurrences.m_focalLength = json.getString("FocalLength");
            if (json.has("ISO"))
                occurrences.m_ISO = json.getString("ISO");
            if (json.has("Time"))
                occurrences.m_time = json.getString("Time");
            if (json.has("Timestamp"))
                occurrences.m_timestamp = json.getString("Timestamp");
            if (json.has("Width"))
                occurrences.m_width = json.getString("Width");
            if (json.has("Height"))
                occurrences.m_height = json.getString("Height");
            if (json.has("Size"))
                occurrences.m_size = json.getString("Size");
            if (json.has("Title"))
                occurrences.m_title = json.getString("Title");
            return occurrences;
        } catch (JSONException e) {
            Bravazo.log("JSONException", e);
            throw new UserException(R.string.error_json, e);
        }
    }

    public static JSONObject parse(String xml) {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // external entities resolve to nothing
            xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

            // create an EXIF handler and parse the feed
            EXIFHandler ch = new EXIFHandler();
            xr.setContentHandler(ch);
            xr.parse(new InputSource(new StringReader(xml)));

            // `m_info` is filled by the handler while `parse` runs.
            return ch.m_info;
        } catch (Throwable e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
