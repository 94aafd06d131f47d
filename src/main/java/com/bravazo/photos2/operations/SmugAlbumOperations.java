/*
 * Album operations against a photo feed service: creating, editing and deleting albums by sending
 * Atom XML entries, listing a user's albums and contacts by running XML feeds through SAX handlers
 * into JSON arrays, and building placeholder albums for built-in views. The create, edit and
 * delete entry points that take a Context log in first through the inherited login. If the call
 * then fails with an invalid-session error, they drop the stored session time, log in again and
 * repeat the call once. Server replies pass through checkCaptcha, so a captcha demand surfaces as
 * an exception. fromJSON and fromContactJSON turn parsed objects into SmugAlbum maps with defaults
 * filled in.
 */
package com.bravazo.photos2.operations;

import android.content.Context;
import android.net.Uri;

import com.bravazo.photos2.Constants;
import com.bravazo.photos2.R;
import com.bravazo.photos2.SDKHelper;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugHighlight;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.http.HttpHelpers;
import com.bravazo.photos2.storage.Account;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SmugAlbumOperations extends SmugBasicOperations
{
	/**
	 * True for the four fixed ids given to the built-in albums made by getInteresting,
	 * getContactPhotos, getPhotosFromPosts and getInstantUpload. A missing id reads as null and
	 * gives false.
	 */
	public static boolean isOtherAlbum(SmugAlbum album)
	{
		String id = (String)album.get("id");
		return ("CONTACTS".equals(id) || "INTERESTINGNESS".equals(id) || "POSTS".equals(id) || "INSTANTUPLOADS".equals(id));
	}
	
	/**
	 * Logs in with the stored session where possible, then posts the new album entry.
	 */
	public static void create(Context context, Account account, String name, String description, String keywords, boolean privacy) throws UserException
	{
		try
		{
			login(context, account, null);
			create(account, name, description, keywords, privacy, true);
		}
		catch (UserException u)
		{
			// Only an invalid-session error triggers the single retry. Any other error, or a
			// failure during the retry itself, reaches the caller.
			if (u.getResourceText() == R.string.error_invalidsession)
			{
				SDKHelper.deleteSessionTime(context);
				login(context, account, null);
				create(account, name, description, keywords, privacy, true);
			}
			else
				throw u;				
		}
	}

	public static void create(Account account, String name, String description, String keywords, boolean privacy, boolean retry) throws UserException
	{
		// A privacy value of true sends "public" access; false sends "protected".
		String access = "public";
		if (!privacy)
			access = "protected";
		// Name, description and keywords are escaped with HttpHelpers.forXML before being spliced
		// in. The timestamp is the current epoch time in milliseconds.
		String text = "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/' xmlns:gphoto='http://schemas.google.com/photos/2007'><title type='text'>" + HttpHelpers.forXML(name) + "</title><summary type='text'>" + HttpHelpers.forXML(description) + "</summary><gphoto:access>" + access + "</gphoto:access><gphoto:timestamp>" + System.currentTimeMillis() + "</gphoto:timestamp><media:group><media:keywords>" + HttpHelpers.forXML(keywords) + "</media:keywords></media:group><category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/photos/2007#album'></category></entry>";
		String ret = HttpHelpers.getHTTPPostData("https://picasaweb.google.com/data/feed/api/user/default", null, account, text, false);
		// Only a captcha demand in the reply is turned into an exception here; other reply text is
		// not inspected.
		checkCaptcha(ret);
	}	
	
	public static void edit(Context context, SmugMug sm, SmugAlbum album, String name, String description, String keywords, boolean privacy) throws UserException
	{
		try
		{
			login(context, sm.getAccount(), null);
			edit(sm, album, name, description, keywords, privacy, true);
		}
		catch (UserException u)
		{
			// Same one-retry pattern as create.
			if (u.getResourceText() == R.string.error_invalidsession)
			{
				SDKHelper.deleteSessionTime(context);
				login(context, sm.getAccount(), null);
				edit(sm, album, name, description, keywords, privacy, true);
			}
			else
				throw u;				
		}
	}
	
	public static void edit(SmugMug sm, SmugAlbum album, String name, String description, String keywords, boolean privacy, boolean retry) throws UserException
	{
		String access = "public";
		if (!privacy)
			access = "private";
		String text = "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/' xmlns:gphoto='http://schemas.google.com/photos/2007'><title type='text'>" + HttpHelpers.forXML(name) + "</title><summary type='text'>" + HttpHelpers.forXML(description) + "</summary><gphoto:access>" + access + "</gphoto:access><gphoto:timestamp>" + System.currentTimeMillis() + "</gphoto:timestamp><media:group><media:keywords>" + HttpHelpers.forXML(keywords) + "</media:keywords></media:group><category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/photos/2007#album'></category></entry>";
		// Editing goes through the api form of the album's own URL, e.g. ".../entry/user/x"
		// becomes ".../entry/api/user/x".
		String theurl = ((String)album.get("URL")).replace("/entry/", "/entry/api/");
		// fetch the current entry and patch title, summary and access in place
		String ret = HttpHelpers.getHTTPGetData(sm, theurl, sm.getAccount());
		// Only the first bare "<title>" is replaced, and 8 is the length of "</title>". An opening
		// tag with attributes does not match, so the self-closing form is tried next; failing
		// both, the title is left unchanged.
		int index = ret.indexOf("<title>");
		int index2 = ret.indexOf("</title>", index);
		if (index != -1 && index2 != -1)
			ret = ret.substring(0, index) + "<title>" + HttpHelpers.forXML(name) + "</title>" + ret.substring(index2+8);
		else
		{
			index = ret.indexOf("<title/>");
			if (index != -1)
				ret = ret.replace("<title/>", "<title>" + HttpHelpers.forXML(name) + "</title>");
		}
		// Follows the same rules as the title: the first bare "<summary>" or the self-closing
		// form, otherwise nothing changes.
		index = ret.indexOf("<summary>");
		index2 = ret.indexOf("</summary>", index);
		if (index != -1 && index2 != -1)
			ret = ret.substring(0, index) + "<summary>" + HttpHelpers.forXML(description) + "</summary>" + ret.substring(index2 + "</summary>".length());
		else
		{
			index = ret.indexOf("<summary/>");
			if (index != -1)
				ret = ret.replace("<summary/>", "<summary>" + HttpHelpers.forXML(description) + "</summary>");
		}
		{
			// Access is rewritten only when the album's stored Public flag exists and differs from
			// the requested privacy. For example, Public=true with privacy=false writes
			// "protected".
			Object o = album.get("Public");
			if (o != null && ((Boolean)o).booleanValue() != privacy)
			{
				access = "public";
				if (!privacy)
					access = "protected";
				index = ret.indexOf("<gphoto:access>");
				index2 = ret.indexOf("</gphoto:access>", index);
				if (index != -1 && index2 != -1)
					ret = ret.substring(0, index) + "<gphoto:access>" + HttpHelpers.forXML(access) + "</gphoto:access>" + ret.substring(index2 + "</gphoto:access>".length());
				else
				{
					index = ret.indexOf("<gphoto:access/>");
					if (index != -1)
						ret = ret.replace("<gphoto:access/>", "<gphoto:access>" + HttpHelpers.forXML(access) + "</gphoto:access>");
				}
			}
		}		
		// The patched server document is what gets posted back to the same api URL.
		ret = HttpHelpers.getHTTPPostData(theurl, null, sm.getAccount(), ret, false, true);
		checkCaptcha(ret);
	}	
	
	public static void delete(Context context, SmugMug sm, String session, SmugAlbum album) throws UserException
	{
		try
		{
			login(context, sm.getAccount(), null);
			delete(sm, sm.getAccount(), album, true);
		}
		catch (UserException u)
		{
			// Same one-retry pattern as create.
			if (u.getResourceText() == R.string.error_invalidsession)
			{
				SDKHelper.deleteSessionTime(context);
				login(context, sm.getAccount(), null);
				delete(sm, sm.getAccount(), album, true);
			}
			else
				throw u;				
		}
	}

	public static void delete(SmugMug sm, Account account, SmugAlbum album, boolean retry) throws UserException
	{
		// Uses the same api URL rewrite as edit; the request goes through getHTTPGetData with an
		// extra true flag.
		String theurl = ((String)album.get("URL")).replace("/entry/", "/entry/api/");
		String ret = HttpHelpers.getHTTPGetData(sm, theurl, account, true);
		checkCaptcha(ret);
	}	
	
	public static JSONArray get(SmugMug sm, String user) throws UserException
	{
		SmugMug.log("SmugAlbumOperations.get() for user: \"" + user + "\"");
		// Limits each returned entry to the listed fields: id, publish date, links, access, photo
		// count, album type and the media title, description, thumbnail and keywords.
		String fields = Uri.encode("entry(id,published,link,gphoto:access,gphoto:id,gphoto:numphotos,gphoto:albumType,media:group(media:title),media:group(media:description),media:group(media:thumbnail),media:group(media:keywords))");
		JSONArray m_albums;
		String ret = HttpHelpers.getHTTPGetData(sm, "https://picasaweb.google.com/data/feed/api/user/" + user + "?&showall=true&max-results=1000&fields=" + fields, sm.getAccount());
		// A body containing "Error=" counts as failure. A captcha demand throws
		// CaptchaRequiredException; anything else throws error_json. A null body reaches parse,
		// which returns an empty array.
		if (ret != null && ret.contains("Error="))
		{
			SmugMug.log("SmugAlbumOperations.get() experienced error: " + ret);
			checkCaptcha(ret);
			throw new UserException(R.string.error_json);
		}
		SmugMug.log("SmugAlbumOperations.get(): " + ret);
		m_albums = parse(sm, ret);
		
		// a full page means there may be more albums to fetch
		if (m_albums != null && m_albums.length() == 1000)
		{
			// start-index is 1-based, so after 1000 albums the next request starts at 1001. Paging
			// stops after at most four requests, each further page being asked for only while the
			// running total is exactly 1000, 2000 or 3000.
			int offset = m_albums.length();
			ret = HttpHelpers.getHTTPGetData(sm, "https://picasaweb.google.com/data/feed/api/user/" + user + "?&showall=true&start-index=" + (offset + 1) + "&fields=" + fields, sm.getAccount());
			if (ret != null && ret.contains("Error="))
			{
				SmugMug.log("SmugAlbumOperations.get() experienced error: " + ret);
				checkCaptcha(ret);
				throw new UserException(R.string.error_json);
			}
			SmugMug.log("SmugAlbumOperations.get(): " + ret);
			// A failure while parsing or appending a later page is logged and dropped, keeping the
			// albums already gathered.
			try
			{
				JSONArray m_albums2 = parse(sm, ret);
				for (int i = 0; i < m_albums2.length(); i++)
					m_albums.put(m_albums2.get(i));
			}
			catch (Throwable t)
			{
				SmugMug.log("", t);
			}
			
			// A third page is fetched only when the first two were both full, 1000 + 1000 = 2000.
			if (m_albums != null && m_albums.length() == 2000)
			{
				offset = m_albums.length();
				ret = HttpHelpers.getHTTPGetData(sm, "https://picasaweb.google.com/data/feed/api/user/" + user + "?&showall=true&start-index=" + (offset + 1) + "&fields=" + fields, sm.getAccount());
				if (ret != null && ret.contains("Error="))
				{
					SmugMug.log("SmugAlbumOperations.get() experienced error: " + ret);
					checkCaptcha(ret);
					throw new UserException(R.string.error_json);
				}
				SmugMug.log("SmugAlbumOperations.get(): " + ret);
				try
				{
					JSONArray m_albums2 = parse(sm, ret);
					for (int i = 0; i < m_albums2.length(); i++)
						m_albums.put(m_albums2.get(i));
				}
				catch (Throwable t)
				{
					SmugMug.log("", t);
				}
			}
			// A fourth page is fetched only when the total has reached 3000.
			if (m_albums != null && m_albums.length() == 3000)
			{
				offset = m_albums.length();
				ret = HttpHelpers.getHTTPGetData(sm, "https://picasaweb.google.com/data/feed/api/user/" + user + "?&showall=true&start-index=" + (offset + 1) + "&fields=" + fields, sm.getAccount());
				if (ret != null && ret.contains("Error="))
				{
					SmugMug.log("SmugAlbumOperations.get() experienced error: " + ret);
					checkCaptcha(ret);
					throw new UserException(R.string.error_json);
				}
				SmugMug.log("SmugAlbumOperations.get(): " + ret);
				try
				{
					JSONArray m_albums2 = parse(sm, ret);
					for (int i = 0; i < m_albums2.length(); i++)
						m_albums.put(m_albums2.get(i));
				}
				catch (Throwable t)
				{
					SmugMug.log("", t);
				}
			}
		}
		return m_albums;
	}

	public static JSONArray getContacts(SmugMug sm) throws UserException
	{
		JSONArray m_contacts;
		String theurl = "https://picasaweb.google.com/data/feed/api/user/default/contacts?kind=user";
		String ret = HttpHelpers.getHTTPGetData(sm, theurl, sm.getAccount());
		// Same error handling as get: a captcha demand or error_json.
		if (ret != null && ret.contains("Error="))
		{
			SmugMug.log("SmugAlbumOperations.getContacts() experienced error: " + ret);
			checkCaptcha(ret);
			throw new UserException(R.string.error_json);
		}
		SmugMug.log("SmugAlbumOperations.getContacts(): " + ret);
		m_contacts = parseContacts(sm, ret);
		return m_contacts;
	}

	public static Object getImages(String session, int album, String key) throws UserException
	{
		return null;
	}

	public static Object getStats(String session, int album, int month, int year) throws UserException
	{
		return null;
	}

	/**
	 * Copies known keys from a parsed album object into a SmugAlbum and fills defaults. The id
	 * falls back to the current time in milliseconds as a string, Title to "No Title", ImageCount
	 * to 0 and Public to false. Description, albumType, album_link, Keywords and LastUpdated are
	 * copied only when present. Any JSONException, such as a Highlight that is not an object or
	 * lacks path, becomes UserException(error_json).
	 */
	public static SmugAlbum fromJSON(SmugMug sm, JSONObject album) throws UserException
	{
		SmugAlbum ret;
		try
		{
			ret = new SmugAlbum();
			if (album.has("id"))
				ret.put("id", album.getString("id"));
			else
				ret.put("id", String.valueOf(System.currentTimeMillis()));
			if (album.has("Title"))
				ret.put("Title", album.getString("Title"));
			else
				ret.put("Title", "No Title");
			if (album.has("Description"))
	    		ret.put("Description", album.getString("Description"));
			if (album.has("ImageCount"))
				ret.put("ImageCount", album.getInt("ImageCount"));
			else
				ret.put("ImageCount", 0);
			if (album.has("albumType"))
				ret.put("albumType", album.getString("albumType"));
			if (album.has("album_link"))
				ret.put("album_link", album.getString("album_link"));
			if (album.has("Keywords"))
	    		ret.put("Keywords", album.getString("Keywords"));
			if (album.has("LastUpdated"))
	    		ret.put("LastUpdated", album.getString("LastUpdated"));
	    	if (album.has("Public"))
	    		ret.put("Public", album.getBoolean("Public"));
	    	else
	    		ret.put("Public", false);
			if (album.has("URL"))
			{
				if (Constants.DEBUG_HTTP)
					SmugMug.log("fromJSON: Setting album URL: " + album.getString("URL"));
	    		ret.put("URL", album.getString("URL"));
			}
			else
				SmugMug.log("fromJSON: album does not have a URL: " + album.getString("id"));
	    	if (album.has("Highlight"))
	    	{
				JSONObject high = album.getJSONObject("Highlight");
				if (high != null)
				{
	    			String path = high.getString("path");
	    			ret.put("Highlight", new SmugHighlight(path));
				}
	    	}
		}
		catch (JSONException e)
		{
			SmugMug.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
		return ret;
	}
	
	/**
	 * Feeds the XML through an AlbumHandler and returns the array it collected. Any failure,
	 * including null input, prints the stack trace and yields an empty array. Callers therefore
	 * cannot tell an empty feed from an unreadable one.
	 */
	public static JSONArray parse(SmugMug sm, String result)
	{
		JSONArray m_albums;
		try
	    {	
			 SAXParserFactory spf = SAXParserFactory.newInstance();
		     SAXParser sp = spf.newSAXParser();
	
		     XMLReader xr = sp.getXMLReader();
		     // The feature switches must be applied before parse to affect this document.
		     disableExternalEntities(xr);
		     AlbumHandler x = new AlbumHandler(sm);
		     xr.setContentHandler(x);
		     // With DEBUG_HTTP on, the raw body is echoed to standard output in 1024-char chunks
		     // before parsing.
		     if (Constants.DEBUG_HTTP)
		     {
			     StringReader shuntReader = new StringReader(result);
			     char[] buffer = new char[1024]; 
				 while (shuntReader.read(buffer) != -1)
					 System.out.println(buffer);
		     }
		     xr.parse(new InputSource(new StringReader(result)));
		     m_albums = x.m_albums;
	    }
	    catch (Throwable e)
	    {
	    	 e.printStackTrace();
	    	 m_albums = new JSONArray();
	    }		
		return m_albums;
	}

	/**
	 * Copies id (defaulting to the current time in milliseconds), thumbnail and name when present.
	 * It always sets contact to true so the result can be told apart from a real album.
	 */
	public static SmugAlbum fromContactJSON(SmugMug sm, JSONObject album) throws UserException
	{
		SmugAlbum ret;
		try
		{
			ret = new SmugAlbum();
			if (album.has("id"))
				ret.put("id", album.getString("id"));
			else
				ret.put("id", String.valueOf(System.currentTimeMillis()));
			if (album.has("thumbnail"))
				ret.put("thumbnail", album.getString("thumbnail"));
			if (album.has("name"))
				ret.put("name", album.getString("name"));
			ret.put("contact", true);
		}
		catch (JSONException e)
		{
			SmugMug.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
		return ret;
	}
	
	/**
	 * Works like parse, but with a ContactHandler and no debug echo; failures likewise yield an
	 * empty array.
	 */
	public static JSONArray parseContacts(SmugMug sm, String result)
	{
		JSONArray m_contacts;
		try
	    {	
			 SAXParserFactory spf = SAXParserFactory.newInstance();
		     SAXParser sp = spf.newSAXParser();
	
		     XMLReader xr = sp.getXMLReader();
		     disableExternalEntities(xr);
		     ContactHandler x = new ContactHandler(sm);
		     xr.setContentHandler(x);
		     xr.parse(new InputSource(new StringReader(result)));
		     m_contacts = x.m_contacts;
	    }
	    catch (Throwable e)
	    {
	    	 e.printStackTrace();
	    	 m_contacts = new JSONArray();
	    }		
		return m_contacts;
	}

	// best effort: parsers that do not know these features keep working as before
	private static void disableExternalEntities(XMLReader xr)
	{
		try
		{
			// Stops the reader from loading entity content that the feed points to outside the
			// document.
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{
			SmugMug.log("Could not disable external XML entities", e);
		}
	}

	/**
	 * Builds an album with no feed entry behind it. Its fixed id is one that isOtherAlbum
	 * recognises, and its ImageCount of -1 differs from the 0 default that fromJSON gives. The
	 * title comes from a string resource.
	 */
	public static SmugAlbum getInteresting(Context context)
	{
		 SmugAlbum ret = null;
		 String ei = context.getResources().getString(R.string.set_exploreinteresting);
		 ret = new SmugAlbum();
		 ret.put("id", "INTERESTINGNESS");
		 ret.put("ImageCount", -1);
		 ret.put("Title", ei);
		 return ret;
	}

	public static SmugAlbum getContactPhotos(Context context)
	{
		 SmugAlbum ret = null;
		 String ei = context.getResources().getString(R.string.set_explorecontacts);
		 ret = new SmugAlbum();
		 ret.put("id", "CONTACTS");
		 ret.put("ImageCount", -1);
		 ret.put("Title", ei);
		 return ret;
	}

	/**
	 * Like getInteresting, but with a literal English title; context is not read.
	 */
	public static SmugAlbum getPhotosFromPosts(Context context)
	{
		 SmugAlbum ret = null;
		 String ei = "Photos from posts";
		 ret = new SmugAlbum();
		 ret.put("id", "POSTS");
		 ret.put("ImageCount", -1);
		 ret.put("Title", ei);
		 return ret;
	}

	/**
	 * Like getPhotosFromPosts, with its own fixed id and literal title.
	 */
	public static SmugAlbum getInstantUpload(Context context)
	{
		 SmugAlbum ret = null;
		 String ei = "Auto Backup";
		 ret = new SmugAlbum();
		 ret.put("id", "INSTANTUPLOADS");
		 ret.put("ImageCount", -1);
		 ret.put("Title", ei);
		 return ret;
	}
}
