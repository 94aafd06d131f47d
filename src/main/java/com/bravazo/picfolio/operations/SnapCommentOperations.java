/*
 * Fetches the comment feed of an album or photo as XML and parses it with a SAX `CommentHandler`
 * into a `JSONArray`; `fromJSON` then turns that array into `SnapComment` objects. Parse failures
 * give an empty array rather than an exception.
 */
package com.bravazo.picfolio.operations;

import com.bravazo.picfolio.R;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapComment;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.http.HttpHelpers;
import com.bravazo.picfolio.storage.Account;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SnapCommentOperations extends SnapBasicOperations {
    private static final int HTTP_STATUS_OK = 200;

    public static void addComment(Bravazo ph, Account pm, SnapAlbum album, SnapImage image, String text) throws UserException {
    }

    /**
     * Without an album URL, the image's "User" value is used as the base; a null image then throws
     * `NullPointerException`. With an album URL, "/entry/" becomes "/feed/api/" and
     * "/albumid/<album id>" or "/photoid/<image id>" is appended. Either way the comment query
     * follows.
     */
    public static JSONArray getComments(Bravazo ph, Account pm, SnapAlbum album, SnapImage image) throws UserException {
        String url = (String) album.get("URL");
        if (url == null) {
            url = ((String) image.get("User"));
            url = url.replace("/entry/", "/feed/api/");
        } else {
            url = url.replace("/entry/", "/feed/api/");
            if (image == null)
                url += "/albumid/" + album.get("id");
            else
                url += "/photoid/" + image.get("id");
        }
        // At most 200 comments are requested, and no further pages are fetched.
        url += "?kind=comment&max-results=200";
        String response = HttpHelpers.getHTTPGetData(ph, url);
        // A captcha demand throws before any parsing happens.
        checkCaptcha(response);


        return parse(response);
    }

    /**
     * "Id", "Text" and "User" are required; a missing one throws `JSONException`, which becomes
     * error_json. "Thumbnail" is optional, and the link is always null.
     */
    public static List<SnapComment> fromJSON(JSONArray json) throws UserException {
        try {
            List<SnapComment> comments = new ArrayList<SnapComment>(json.length());
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObject = json.getJSONObject(i);
                String id = jsonObject.getString("Id");
                String date = null;
                if (jsonObject.has("Date"))
                    date = jsonObject.getString("Date");
                String link = null;
                String text = jsonObject.getString("Text");
                String owner = jsonObject.getString("User");
                String thumbnail = null;
                if (jsonObject.has("Thumbnail"))
                    thumbnail = jsonObject.getString("Thumbnail");
                comments.add(new SnapComment(id, link, text, owner, thumbnail));
            }
            return comments;
        } catch (JSONException e) {
            Bravazo.log("JSONException", e);
            throw new UserException(R.string.error_json, e);
        }
    }

    public static JSONArray parse(String xml) {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // external entities resolve to nothing
            xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

            // create a comment handler and parse the feed
            CommentHandler ch = new CommentHandler();
            xr.setContentHandler(ch);
            xr.parse(new InputSource(new StringReader(xml)));

            // `m_comments` is filled by the handler during the `parse` call above.
            return ch.m_comments;
        } catch (Throwable e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }
}
