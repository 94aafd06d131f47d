/*
 * Reads and posts comments on albums or photos through an Atom-style feed. getComments and
 * addComment both build the feed URL from the album's "URL" value, or from the image's "User"
 * value when the album has none. getComments fetches the feed and parse runs it through a SAX
 * CommentHandler to get a JSONArray. fromJSON then turns that array into SmugComment objects.
 * addComment wraps the text in an Atom entry and sends it through getHTTPData, which adds the
 * session's authorization header.
 */
package com.bravazo.picfolio.operations;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.data.SmugAlbum;
import com.bravazo.picfolio.data.SmugComment;
import com.bravazo.picfolio.data.SmugImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.http.HttpHelpers;
import com.bravazo.picfolio.storage.Account;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SmugCommentOperations extends SmugBasicOperations {
	private static final int HTTP_STATUS_OK = 200;

	/**
	 * With an album URL, "/entry/" becomes "/feed/api/" and either "/albumid/<album id>" or
	 * "/photoid/<image id>" is appended. For example, ".../entry/user/u" with image 42 becomes
	 * ".../feed/api/user/u/photoid/42". Without an album URL the image's "User" value is used
	 * after the same replacement, so image must then be non-null.
	 */
	public static JSONArray getComments(SmugMug smugmug, Account account, SmugAlbum album, SmugImage image) throws UserException {
		String feed = (String)album.get("URL");
		if (feed == null) {
			feed = ((String)image.get("User")).replace("/entry/", "/feed/api/");
		} else {
			feed = feed.replace("/entry/", "/feed/api/");
			if (image == null)
				feed += "/albumid/" + album.get("id");
			else
				feed += "/photoid/" + image.get("id");
		}
		// Asks only for comment entries, at most 200 per request.
		String query = feed + "?kind=comment" + "&max-results=200";
		String response = HttpHelpers.getHTTPGetData(smugmug, query, account);
		checkCaptcha(response);
		// parse never throws, so a reply that is not valid XML yields an empty list rather than an
		// error.
		return parse(response);
	}

	/**
	 * Uses the same URL derivation as getComments.
	 */
	public static void addComment(SmugMug smugmug, Account account, SmugAlbum album, SmugImage image, String comment) throws UserException {
		String feed = (String)album.get("URL");
		if (feed == null) {
			feed = ((String)image.get("User")).replace("/entry/", "/feed/api/");
		} else {		
			feed = feed.replace("/entry/", "/feed/api/");
			if (image == null)
				feed += "/albumid/" + album.get("id");
			else
				feed += "/photoid/" + image.get("id");
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<entry xmlns='http://www.w3.org/2005/Atom'>"); 
		sb.append("<content>");
		// The comment text is escaped by forXML before it goes inside the XML element, so markup
		// characters in user input cannot break the entry.
		sb.append(HttpHelpers.forXML(comment));
		sb.append("</content>"); 
		// The category element gives the entry the comment kind, which tells the feed what kind of
		// entry is being added.
		sb.append("<category scheme='http://schemas.google.com/g/2005#kind' ");  
		sb.append("term='http://schemas.google.com/photos/2007#comment'/>"); 
		sb.append("</entry>");
		String postData = sb.toString();
		String response = getHTTPData(smugmug.getAccount(), feed, postData);
		checkCaptcha(response);
	}
	
	/**
	 * "Id", "Text" and "User" are required: if any item lacks one, the whole list fails with
	 * error_json. "Thumbnail" is optional, and the date passed on to SmugComment is always null.
	 */
	public static List<SmugComment> fromJSON(JSONArray json) throws UserException {
		try {
			int length = json.length();
			List<SmugComment> comments = new ArrayList<SmugComment>(length);
			for (int i = 0; i < length; i++) {
				JSONObject comment = json.getJSONObject(i);
				String id = comment.getString("Id");
				if (comment.has("Date"))
					comment.getString("Date");
				String text = comment.getString("Text");
				String user = comment.getString("User");
				String thumbnail = null;
				if (comment.has("Thumbnail"))
					thumbnail = comment.getString("Thumbnail");
				SmugComment comm = new SmugComment(id, null, text, user, thumbnail);
				comments.add(comm);
			}
			return comments;
		} catch (JSONException e) {
			SmugMug.log("JSONException", e);
			throw new UserException(R.string.error_json, e);		}
	}

	/**
	 * Each call builds its own client and shuts it down in finally, and synchronized serialises
	 * posts on the class lock. OAuth sessions are sent as a Bearer token and other sessions as
	 * "GoogleLogin auth=". No Authorization header is sent when the account or its session is
	 * null.
	 */
	protected static synchronized String getHTTPData(Account account, String url, String data) throws UserException {
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new StringEntity(data, "utf8"));
			httppost.setHeader("User-Agent", "com.snapwoodapps.pFolio");
			httppost.setHeader("Content-Type", "application/atom+xml");
			httppost.setHeader("GData-Version", "2");
			if (account != null && account.getSession() != null) {
				if (account.isOAuth()) {
					String encoding = "Bearer " + account.getSession();
					httppost.setHeader("Authorization",  encoding);
				} else {
					String encoding = "GoogleLogin auth=" + account.getSession();
					httppost.setHeader("Authorization",  encoding);
				}
			}
			HttpResponse response = httpclient.execute(httppost);
			StatusLine status = response.getStatusLine();
			SmugMug.log("HTTP call status: " + status);
			// Both 200 and 201 count as success, since a post that creates an entry can answer
			// 201. Any exception thrown inside this block, including this one, passes through the
			// catch clauses below and leaves as a UserException with error_json.
			if (status.getStatusCode() != HTTP_STATUS_OK && status.getStatusCode() != 201)
				throw new UserException(status.getStatusCode(), R.string.error_json, null);

			HttpEntity entity = response.getEntity();
			ByteArrayOutputStream outstream = new ByteArrayOutputStream();
			entity.writeTo(outstream);
			entity.consumeContent();
			// Clears the entity after it has been fully read, which releases the connection.
			response.setEntity(null); /* release connection */
			if (Constants.DEBUG_HTTP) {
				try {
					SmugMug.log("HTTP response data: " + new String(outstream.toByteArray(), "UTF-8"));
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			// Decodes with the platform default charset, which is UTF-8 on Android.
			return new String(outstream.toByteArray());
		} catch (ClientProtocolException e) {
			SmugMug.log("ClientProtocolException", e);
			throw new UserException(R.string.error_json, e);		
		} catch (IllegalStateException e) {
			SmugMug.log("IllegalStateException", e);
			throw new UserException(R.string.error_json, e);
		} catch (Throwable e) {
			SmugMug.log("Throwable", e);
			throw new UserException(R.string.error_json, e);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Turns off external entity resolution where the parser supports it, so entities in a reply
	 * are not resolved. Any failure during setup or parsing returns an empty JSONArray.
	 */
	public static JSONArray parse(String data) {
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
            CommentHandler cHandler = new CommentHandler();
            xr.setContentHandler(cHandler);

            // Parse the xml-data from the response string
            xr.parse(new InputSource(new StringReader(data)));
            // Parsing has finished.

            // The handler now provides the parsed data to us.
            return cHandler.m_comments;
        } catch (Throwable t) {
        	t.printStackTrace();
        	return new JSONArray();
        }
	}
}
