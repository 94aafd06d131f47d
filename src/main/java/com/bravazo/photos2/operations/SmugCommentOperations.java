/*
 * Builds Picasa-style feed URLs from album or image fields, posts new comments as Atom XML
 * entries, and fetches the comment feed with a GET. The XML reply goes through a SAX
 * CommentHandler into a JSONArray (parse), and fromJSON turns that into SmugComment objects, so
 * reading takes the path getComments, then parse, then fromJSON. Posting goes through the class's
 * own getHTTPData, which is synchronized on the class, so concurrent posts run one at a time.
 */
package com.bravazo.photos2.operations;

import com.bravazo.photos2.Constants;
import com.bravazo.photos2.R;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugComment;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.http.HttpHelpers;
import com.bravazo.photos2.storage.Account;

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
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SmugCommentOperations extends SmugBasicOperations
{
	private static final int HTTP_STATUS_OK = 200;
	
	/**
	 * The comment text is escaped with HttpHelpers.forXML before it is embedded, so characters
	 * like < or & cannot break the entry markup. The server reply is only checked for a captcha
	 * demand and nothing is returned.
	 */
	public static void addComment (SmugMug smugMug, Account account, SmugAlbum album, SmugImage image, String comment) throws UserException
	{
		// The feed URL comes from the album URL when present, otherwise from the image's "User"
		// field; "/entry/" becomes "/feed/api/", e.g. ".../entry/user/u" becomes
		// ".../feed/api/user/u", then "/albumid/<id>" or "/photoid/<id>" is appended depending on
		// whether an image was given.
		String url = (String)album.get("URL");
		if (url == null) {
			url = ((String)image.get("User")).replace("/entry/", "/feed/api/");
		}
		else {
			url = url.replace("/entry/", "/feed/api/");
			if (image == null) {
				url += "/albumid/" + album.get("id");
			}
			else {
				url += "/photoid/" + image.get("id");
			}
		}
		// The category element with the photos comment kind is what marks this Atom entry as a
		// comment rather than another entry type.
		String xml = 
	        "<entry xmlns='http://www.w3.org/2005/Atom'>" +
	        "<content>" + HttpHelpers.forXML(comment) + "</content>" +
	        "<category scheme='http://schemas.google.com/g/2005#kind'" +
	          " term='http://schemas.google.com/photos/2007#comment'/>" +
	        "</entry>";

	    String response = getHTTPData(smugMug.getAccount(), url, xml);
		checkCaptcha(response);
	}

	/**
	 * Uses the same URL rules as addComment and adds "kind=comment&max-results=200", so one call
	 * returns at most 200 comments.
	 */
	public static JSONArray getComments (SmugMug smugMug, Account account, SmugAlbum album, SmugImage image) throws UserException
	{
		String url = (String)album.get("URL");
		if (url == null) {
			url = ((String)image.get("User")).replace("/entry/", "/feed/api/");
		}
		else {
			url = url.replace("/entry/", "/feed/api/");
			if (image == null) {
				url += "/albumid/" + album.get("id");
			}
			else {
				url += "/photoid/" + image.get("id");
			}
		}
		
		String response = HttpHelpers.getHTTPGetData(smugMug, url + "?kind=comment&max-results=200", account);
		checkCaptcha(response);
		
		return parse(response);
	}
	
	/**
	 * "Id", "Text" and "User" are required and "Date" and "Thumbnail" stay null when absent. A
	 * single entry missing a required key makes the whole conversion fail with an error_json
	 * UserException rather than skipping that entry.
	 */
	static public List<SmugComment> fromJSON (JSONArray comments) throws UserException
	{
		try {
			int length = comments.length();
			List<SmugComment> mycomments = new ArrayList<SmugComment>(length);
			for (int i = 0; i < length; i++) {
				JSONObject comment = comments.getJSONObject(i);
				
				String id = comment.getString("Id");
				String date = null;
				if (comment.has("Date"))
					date = comment.getString("Date");
				String text = comment.getString("Text");
				String user = comment.getString("User");
				String thumbnail = null;
				if (comment.has("Thumbnail"))
					thumbnail = comment.getString("Thumbnail");
				mycomments.add(new SmugComment(id, date, text, user, thumbnail));
			}
			
			return mycomments;
		}
		catch (JSONException e) {
			SmugMug.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}
	
	/**
	 * Any failure, including malformed XML or a parser setup error, is printed and yields an empty
	 * array, so callers see the same result for a broken reply as for a feed with no comments.
	 */
	public static JSONArray parse (String response)
	{
		JSONArray m_comments;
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
			CommentHandler handler = new CommentHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(new StringReader(response)));
			
			m_comments = handler.m_comments;
		}
		catch (Throwable e) {
			e.printStackTrace();
			m_comments = new JSONArray();
		}
		return m_comments;
	}	
	
    /**
     * Each call creates its own client and POSTs the Atom body as UTF-8 with GData-Version 2.
     * Status 200 or 201 (created) returns the body as a string; any other status drains the entity
     * and throws a UserException carrying that status code.
     */
    protected synchronized static String getHTTPData(Account account, String url, String xml) throws UserException
    {
    	ByteArrayOutputStream content = null;
    	HttpClient client = null;
		// Create Request to server and get response
   
		try {
			
			client = new DefaultHttpClient();
			HttpRequestBase request = new HttpPost(url);
			((HttpPost)request).setEntity(new StringEntity(xml, "utf8"));
			request.setHeader("User-Agent", "com.bravazo.photos2/1.0");
			request.setHeader("Content-Type", "application/atom+xml");
			request.setHeader("GData-Version", "2");
			// Without a session no Authorization header is sent. With one, OAuth accounts send a
			// Bearer token and the others send the GoogleLogin auth form.
			if (account != null && account.getSession() != null) {
				if (account.isOAuth())
					request.setHeader("Authorization", "Bearer " + account.getSession());
				else
					request.setHeader("Authorization", "GoogleLogin auth=" + account.getSession());
			}
					
			HttpResponse response = client.execute(request);
				
			StatusLine status = response.getStatusLine();
			SmugMug.log("HTTP call status: " + status);
			if (status.getStatusCode() == HTTP_STATUS_OK || status.getStatusCode() == 201) {
				HttpEntity entity = response.getEntity();
				
				content = new ByteArrayOutputStream();
				entity.writeTo(content);
				// Consuming the entity releases the connection before the manager is shut down in
				// the finally block.
				entity.consumeContent();
				response.setEntity(null);
			}
			else {
				HttpEntity errorEntity = response.getEntity();
				if (errorEntity != null)
					errorEntity.consumeContent();
				throw new UserException (status.getStatusCode(), R.string.error_badhttp, null);
			}
		}
		catch (UserException e) {
			throw e;
		}
		catch (ClientProtocolException e) {
			SmugMug.log("ClientProtocolException", e);
			throw new UserException(R.string.error_clientprotocol, e);
		}
		catch (IllegalStateException e) {
			SmugMug.log("IllegalStateException", e);
			throw new UserException(R.string.error_illegalstate, e);
		}
		catch (Throwable e) {
			SmugMug.log("Throwable", e);
			throw new UserException(R.string.error_ioexception, e);
		}
		finally {
			// Shutting down the connection manager frees the per-call client's connections on both
			// the success path and the error path.
			if (client != null)
				client.getConnectionManager().shutdown();
		}	
		
		if (Constants.DEBUG_HTTP) {
			try {
				SmugMug.log("HTTP response data: " + new String(content.toByteArray(), "UTF-8"));
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
	   	return new String(content.toByteArray());
    }	
}
