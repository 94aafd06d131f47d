/*
 * Fetches, edits, moves and deletes photos through the Picasa Web Albums GData feeds, and turns
 * the returned Atom XML into JSON arrays and SmugImage lists. The context-taking send, full-URL,
 * video, edit, delete and move calls log in first. If the server then reports an invalid session,
 * they clear the stored session time, log in again and retry once through a private overload. A
 * photo's entry URL is built by rewriting the album's "URL" from "/entry/" to "/entry/api/" and
 * appending "/photoid/" plus the photo id. Responses pass through checkCaptcha, then parse, whose
 * JSON fromJSON converts into SmugImage objects.
 */
package com.bravazo.photos2.operations;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.bravazo.photos2.Constants;
import com.bravazo.photos2.R;
import com.bravazo.photos2.SDKHelper;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.http.HttpHelpers;
import com.bravazo.photos2.storage.Account;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SmugImageOperations extends SmugBasicOperations
{
	/**
	 * Returns the shortened link, or the input unchanged if the request fails, the status is not
	 * 200, or the JSON reply lacks data.url. Every failure is caught and logged, so callers never
	 * see an exception from here.
	 */
	public static String shorten(String longurl)
	{
		String url = longurl;
		HttpClient httpclient = new DefaultHttpClient();
		try
		{
			// The long URL is percent-encoded so that its own ? and & characters stay inside the
			// longUrl parameter.
			String turl = "https://api-ssl.bitly.com/v3/shorten?access_token=YOUR_BITLY_ACCESS_TOKEN&longUrl=" + Uri.encode(longurl);
			
			HttpUriRequest req = new HttpGet(turl);
			req.setHeader("Content-Type", "text/plain; charset=UTF-8");

			HttpResponse response = httpclient.execute(req);
			StatusLine statusline = response.getStatusLine();
			if (statusline.getStatusCode() == 200) 
			{
				HttpEntity entity = response.getEntity();
				InputStream instream = entity.getContent();
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				byte[] temp = new byte[512];
				int read = 0;
				// Buffers the whole body in 512-byte chunks before decoding, so a multi-byte UTF-8
				// sequence split across two chunks stays intact.
				while ((read = instream.read(temp))!= -1)
					os.write(temp, 0, read);
				instream.close();
				entity.consumeContent();
				response.setEntity(null);
				
				String data = new String(os.toByteArray(), "UTF-8");
				JSONObject json = new JSONObject(data);
				SmugMug.log("bitly response: " + json.toString(3));
				if (json.has("data"))
				{
					JSONObject datatext = json.getJSONObject("data");
					if (datatext.has("url"))
						url = datatext.getString("url");
				}
			}
			else
			{
				SmugMug.log("error calling bitly: " + statusline.getStatusCode());
				// The error body is consumed so the connection is released before shutdown.
				HttpEntity errorEntity = response.getEntity();
				if (errorEntity != null)
					errorEntity.consumeContent();
			}
		}
		catch (Throwable t)
		{
			SmugMug.log("Error calling bitly", t);
		}
		finally
		{
			// Each call creates its own client, so its connection manager is shut down on every
			// path, including after exceptions.
			httpclient.getConnectionManager().shutdown();
		}
		return url;
	}
	
	/**
	 * Logs in, then builds the share link. If that fails with the invalid-session error, the
	 * stored session time is cleared and login plus lookup are retried exactly once; a second
	 * failure propagates. Any other UserException propagates at once.
	 */
	public static String getSendUrl(Context context,SmugMug m,SmugAlbum a, SmugImage i) throws UserException
	{
		try
		{
			login(context, m.getAccount(), null);
			return getSendUrl(context, m, a, i, true);
		}
		catch (UserException e)
		{
			if (e.getResourceText() != R.string.error_invalidsession)
				throw e;
			SDKHelper.deleteSessionTime(context);
			login(context, m.getAccount(), null);
			return getSendUrl(context, m, a, i, true);
		}
	}

	/**
	 * Fetches the photo's API entry, extracts the href of its alternate text/html link and
	 * shortens it. Returns an empty string when that link is not found.
	 */
	private static String getSendUrl(Context context, SmugMug m, SmugAlbum a, SmugImage i, boolean shorten) throws UserException
	{
		String aurl = (String)a.get("URL");
		aurl = aurl.replace("/entry/", "/entry/api/");
		aurl += "/photoid/" + i.get("id");
		
		String xml = HttpHelpers.getHTTPGetData(m, aurl, m.getAccount());
		checkCaptcha(xml);

		String content = "<link rel='alternate' type='text/html' href='";
		int start = xml.indexOf(content);
		String url = "";
		if (start > 0)
		{
			int end = xml.indexOf('\'', start + content.length() + 1);
			url = xml.substring(start + content.length(),  end);
			url = shorten(url);
		}
		return url;
	}

	/**
	 * Same login and single-retry pattern as the public getSendUrl.
	 */
	public static String getFullURL(Context context, SmugMug m, SmugAlbum a, SmugImage i) throws UserException
	{
		try
		{
			login(context, m.getAccount(), null);
			return getFullURL(context, m, a, i, true);
		}
		catch (UserException e)
		{
			if (e.getResourceText() != R.string.error_invalidsession)
				throw e;
			SDKHelper.deleteSessionTime(context);
			login(context, m.getAccount(), null);
			return getFullURL(context, m, a, i, true);
		}
	}

	/**
	 * Without an album URL, the image's own URL is rewritten so that a size segment becomes d,
	 * turning .../s1600/p.jpg into .../d/p.jpg. Otherwise the entry is fetched with imgmax=d and
	 * the src of its image/jpeg content element is returned, or an empty string if there is none.
	 */
	private static String getFullURL(Context context, SmugMug m, SmugAlbum a, SmugImage i, boolean shorten) throws UserException
	{
		String f = (String) a.get("URL");
		if (f == null)
		{
			f = (String) i.get("URL");
			f = f.replace("s1280", "d");
			f = f.replace("s1600", "d");
			f = f.replace("s1024", "d");
			f = f.replace("s800", "d");
		}
		else
		{
			f = f.replace("/entry/", "/entry/api/");
			f += "/photoid/" + i.get("id");
		
			String xml = HttpHelpers.getHTTPGetData(m, f + "?imgmax=d", m.getAccount());
			checkCaptcha(xml);
	
			String content = "<content type='image/jpeg' src='";
			int start = xml.indexOf(content);
			if (start > 0)
			{
				int end = xml.indexOf('\'', start + content.length() + 1);
				f = xml.substring(start + content.length(),  end);
			}
			else
				f = "";
		}
		return f;
	}
	
	/**
	 * Same login and single-retry pattern as the public getSendUrl.
	 */
	public static String getVideoUrl(Context context, SmugMug m, SmugAlbum a, SmugImage i) throws UserException
	{
		try
		{
			login(context, m.getAccount(), null);
			return getVideoUrl(context, m, a, i, true);
		}
		catch (UserException e)
		{
			if (e.getResourceText() != R.string.error_invalidsession)
				throw e;
			SDKHelper.deleteSessionTime(context);
			login(context, m.getAccount(), null);
			return getVideoUrl(context, m, a, i, true);
		}
	}

	/**
	 * Returns the Video320URL of the first parsed entry. Because parse yields an empty array on
	 * malformed XML, that case is logged and an empty string is returned.
	 */
	private static String getVideoUrl(Context context, SmugMug m, SmugAlbum a, SmugImage i, boolean shorten) throws UserException
	{
		String aurl = (String)a.get("URL");
		aurl = aurl.replace("/entry/", "/entry/api/");
		aurl += "/photoid/" + i.get("id");
		
		String videourl = "";
		String xml = HttpHelpers.getHTTPGetData(m, aurl, m.getAccount());
		checkCaptcha(xml);

		JSONArray obj = parse(m, xml);
		if (obj.length() >= 1)
		{
			// Reassigns the local parameter only; the caller's SmugImage is not modified.
			i = fromJSON(m, obj).get(0);
			videourl = (String) i.get("Video320URL");
		}
		else
		{
			try
			{
				SmugMug.log("Parsing video data and array was zero in size");
				SmugMug.log(obj.toString(2));
			}
			catch (JSONException e)
			{
				SmugMug.log("", e);
			}
		}
		return videourl;
	}

	/**
	 * Same login and single-retry pattern; caption and description arrive in the private
	 * overload's description and keywords slots.
	 */
	public static boolean edit(Context context,SmugMug m, SmugAlbum a, SmugImage i, String caption, String description) throws UserException
	{
		try
		{
			login(context, m.getAccount(), null);
			return edit(m, a, i, caption, description, true);
		}
		catch (UserException e)
		{
			if (e.getResourceText() != R.string.error_invalidsession)
				throw e;
			SDKHelper.deleteSessionTime(context);
			login(context, m.getAccount(), null);
			return edit(m, a, i, caption, description, true);
		}
	}
	
	/**
	 * Compares the trimmed new values with the current Caption and Keywords, treating a null old
	 * value as equal to a blank new one. The entry is sent only if at least one differs. For
	 * example, an old caption of null with a new caption of "  " counts as unchanged, while
	 * keywords "a" versus "b" trigger the update. Returns whether an update was sent.
	 */
	private static boolean edit(SmugMug m,SmugAlbum a, SmugImage i, String description, String keywords, boolean shorten) throws UserException
	{
		boolean edited = false;
		String olddescription = (String) i.get("Caption");
		String oldkeywords = (String) i.get("Keywords");
		boolean desc = false;
		boolean keys = false;

		if (olddescription == null && description.trim().equals(""))
			desc = true;
		if (oldkeywords == null && keywords.trim().equals(""))
			keys = true;
		if (olddescription != null && olddescription.equals(description.trim()))
			desc = true;
		if (oldkeywords != null && oldkeywords.equals(keywords.trim()))
			keys = true;
		if (!desc || !keys)
		{
			String aurl = (String)a.get("URL");
			aurl = aurl.replace("/entry/", "/entry/api/");
			aurl += "/photoid/" + i.get("id");
			// Both values are escaped with forXML before being embedded in the Atom entry; the
			// untrimmed values are what get sent.
			String data = "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:gphoto='http://schemas.google.com/photos/2007' xmlns:media='http://search.yahoo.com/mrss/'><summary>"
					+ HttpHelpers.forXML(description) + "</summary><media:group><media:keywords>"+ HttpHelpers.forXML(keywords) + "</media:keywords></media:group></entry>";
			
			String xml = HttpHelpers.getHTTPGetData(m, aurl, m.getAccount(), false, data);
			checkCaptcha(xml);
			edited = true;
		}
		return edited;
	}

	/**
	 * Same login and single-retry pattern, using the account held by m.
	 */
	public static void delete(Context context,SmugMug m,String apiKey, SmugAlbum a, String i) throws UserException
	{
		try
		{
			login(context, m.getAccount(), null);
			delete(m, m.getAccount(), a, i, true);
		}
		catch (UserException e)
		{
			if (e.getResourceText() != R.string.error_invalidsession)
				throw e;
			SDKHelper.deleteSessionTime(context);
			login(context, m.getAccount(), null);
			delete(m, m.getAccount(), a, i, true);
		}
	}

	/**
	 * Addresses the photo entry under album a; the photo is identified by its id string rather
	 * than by a SmugImage.
	 */
	public static void delete(SmugMug m,Account act, SmugAlbum a, String i, boolean shorten) throws UserException
	{
		String aurl = (String)a.get("URL");
		aurl = aurl.replace("/entry/", "/entry/api/");
		aurl += "/photoid/" + i;
		String xml = HttpHelpers.getHTTPGetData(m, aurl, act, true);
		checkCaptcha(xml);
	}

	public static void move(Context context,SmugMug m,String apiKey, SmugAlbum originalAlbum, String photoID, SmugAlbum targetAlbum) throws UserException
	{
		try
		{
			login(context, m.getAccount(), null);
			move(m, m.getAccount().getSession(), originalAlbum, photoID, targetAlbum, true);
		}
		catch (UserException e)
		{
			if (e.getResourceText() != R.string.error_invalidsession)
				throw e;
			SDKHelper.deleteSessionTime(context);
			login(context, m.getAccount(), null);
			move(m, m.getAccount().getSession(), originalAlbum, photoID, targetAlbum, true);
		}
	}

	/**
	 * Moves a photo by sending its entry, addressed under the original album, with a
	 * gphoto:albumid element naming the target album's id.
	 */
	public static void move(SmugMug m,String sK, SmugAlbum originalAlbum, String photoID, SmugAlbum targetAlbum, boolean shorten) throws UserException
	{
		String aurl = (String)originalAlbum.get("URL");
		aurl = aurl.replace("/entry/", "/entry/api/");
		aurl += "/photoid/" + photoID;

		StringBuffer buffer = new StringBuffer();
		buffer.append("<entry xmlns='http://www.w3.org/2005/Atom' xmlns:gphoto='http://schemas.google.com/photos/2007'>");
		buffer.append("<gphoto:albumid>");
		buffer.append(targetAlbum.get("id"));
		buffer.append("</gphoto:albumid>");
		buffer.append("</entry>");

		String xml = HttpHelpers.getHTTPGetData(m, aurl, m.getAccount(), false, buffer.toString());
		checkCaptcha(xml);
	}
	
	public static JSONArray getImages(Context context,SmugMug m,Account a,SmugAlbum sa,int size) throws UserException
	{
		return getImages(context, m, a, sa, null, size);
	}

	public static JSONArray getImages(Context context,SmugMug m,Account a,SmugAlbum sa,String userId, int size) throws UserException
	{
		return getImages(context, m, a, sa, userId, size, false);
	}

	/**
	 * The INTERESTINGNESS pseudo-album maps to the featured feed, capped at 240 results, and also
	 * requests author and id fields. A given userId builds a user and album feed. Otherwise the
	 * album URL's /entry/ becomes /feed/api/, and a missing album URL yields an empty array.
	 */
	public static JSONArray getImages(Context context,SmugMug m,Account a,SmugAlbum sa,String userId,int size, boolean includePrivate) throws UserException
	{
		String url = (String)sa.get("URL");
		String id =  (String)sa.get("id");
		
		String maxResult = "";
		String user = "";
		if ("INTERESTINGNESS".equals(id))
		{
			url = "https://picasaweb.google.com/data/feed/api/featured";
			maxResult = "&max-results=240";
			user = "author,id,";
		}
		else
		{
			if (userId != null)
				url = "https://picasaweb.google.com/data/feed/api/user/" + userId + "/albumid/" + id;
			else
			{
				if (url == null)
				{
					SmugMug.log("Album url is null for: " + sa.get("id"));
					return new JSONArray();
				}
				url = url.replace("/entry/", "/feed/api/");
			}
		}
		String fields = Uri.encode("entry(title,summary,gphoto:id,gphoto:timestamp,gphoto:access,georss:where,published," + user + "media:group(media:content),media:group(media:thumbnail),media:group(media:keywords))");

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics =new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(metrics);

		// Uses the longer screen side, so orientation does not change the chosen size.
		int screenWidth = metrics.widthPixels;
		if (metrics.heightPixels > screenWidth)
			screenWidth = metrics.heightPixels;
		// Above 1400 pixels gives 1600, above 1100 gives 1280 when SDKHelper.VERSION exceeds 11
		// and 1024 otherwise, 900 to 1100 gives 1024, and anything smaller gives 800. For example,
		// a 1280x800 display gets 1280 and an 854x480 display gets 800.
		String imgmax = "800";
		if (screenWidth > 1400)
			imgmax = "1600";
		else if (screenWidth > 1100)
		{
			if (SDKHelper.VERSION > 11)
				imgmax = "1280";
			else
				imgmax = "1024";
		}
		else if (screenWidth >= 900)
			imgmax = "1024";
			
		// includePrivate overrides the screen-based size with d.
		if (includePrivate)
			imgmax = "d";
		if (Constants.DEBUG_EMAIL)
			SmugMug.log("Getting images for " + url + "?imgmax=" + imgmax + maxResult + "&fields=" + fields);
		String xml = HttpHelpers.getHTTPGetData(m, url + "?imgmax=" + imgmax + maxResult + "&fields=" + fields, a);
		checkCaptcha(xml);
		JSONArray results = parse(m, xml);
		// Exactly 1000 results is treated as a full first page, so one more page starting at index
		// 1001 is fetched and appended, giving at most 2000 entries. A JSONException while
		// appending keeps the entries added so far.
		if (results != null && results.length() == 1000)
		{
			maxResult = "&start-index=1001&max-results=1000"; 
			xml = HttpHelpers.getHTTPGetData(m, url + "?imgmax=" + imgmax + maxResult + "&fields=" + fields, a);
			JSONArray additionalResults = parse(m, xml);
			if (additionalResults != null)
			{
				try
				{
					for (int i = 0; i < additionalResults.length(); ++i)
						results.put(additionalResults.getJSONObject(i));
				}
				catch (JSONException t)
				{
					SmugMug.log("", t);
				}
			}
		}
		return results;
	}
	
	/**
	 * Scope 0 uses the all feed, 1 the user's own feed and 2 the contacts feed; any other value
	 * keeps the album URL. sa must hold an Integer scope and non-null tags, because both are
	 * unboxed or trimmed unconditionally.
	 */
	public static JSONArray search(Context context,SmugMug m,Account a,SmugAlbum sa, int size) throws UserException
	{
		String url = (String)sa.get("URL");
		int scope = (Integer)sa.get("scope");
		if (scope == 0)
			url = "https://picasaweb.google.com/data/feed/api/all";
		else if (scope == 1)
			url = "https://picasaweb.google.com/data/feed/api/user/default";
		else if (scope == 2)
			url = "https://picasaweb.google.com/data/feed/api/user/default/contacts";
		String maxResult = "&max-results=240";
		String user = "author,id,";
		String fields = Uri.encode("entry(summary,gphoto:id,gphoto:access,georss:where," + user + "media:group(media:content),media:group(media:thumbnail),media:group(media:keywords))");

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics =new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(metrics);

		int screenWidth = metrics.widthPixels;
		if (metrics.heightPixels > screenWidth)
			screenWidth = metrics.heightPixels;
		
		// Uses a smaller size scale than getImages: above 1000 pixels gives 1024, above 900 gives
		// 912, and anything else gives 720.
		String imgmax = "720";
		if (screenWidth > 1000)
			imgmax = "1024";
		else if (screenWidth > 900)
			imgmax = "912";
			
		String q = (String)sa.get("tags");
		q = q.trim();
		if (Constants.DEBUG_EMAIL)
			SmugMug.log("Getting images for " + url + "?kind=photo&q=" + Uri.encode(q) + "&imgmax=" + imgmax + "&fields=" + fields);
		String xml = HttpHelpers.getHTTPGetData(m, url + "?kind=photo&q=" + Uri.encode(q)  + "&imgmax=" + imgmax + maxResult + "&fields=" + fields, a);
		checkCaptcha(xml);
		return parse(m, xml);
	}
	
	public static JSONArray getContactImages(Context context,SmugMug m,Account a,SmugAlbum sa) throws UserException
	{
		String id =  (String)sa.get("id");
		// The album id serves as a user id here, and because this URL already carries a query
		// string, later parameters are joined with &.
		String url = "https://picasaweb.google.com/data/feed/api/user/" + id + "?kind=photo&max-results=240";
		String fields = Uri.encode("entry(summary,gphoto:id,gphoto:access,georss:where,id,media:group(media:content),media:group(media:thumbnail),media:group(media:keywords))");

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics =new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(metrics);

		int screenWidth = metrics.widthPixels;
		if (metrics.heightPixels > screenWidth)
			screenWidth = metrics.heightPixels;
		
		// Same size scale as search.
		String imgmax = "720";
		if (screenWidth > 1000)
			imgmax = "1024";
		else if (screenWidth > 900)
			imgmax = "912";
			
		if (Constants.DEBUG_EMAIL)
			SmugMug.log("Getting images for " + url + "&imgmax=" + imgmax + "&fields=" + fields);
		String xml = HttpHelpers.getHTTPGetData(m, url + "&imgmax=" + imgmax + "&fields=" + fields, a);
		checkCaptcha(xml);
		return parse(m, xml);
	}
	
	/**
	 * Copies known keys from each JSON object into a new SmugImage and fills defaults where a key
	 * is absent: id from the current time in milliseconds, an empty Caption, Format JPG and Hidden
	 * false. sequence records the array index. Any JSONException becomes a UserException carrying
	 * the JSON error text.
	 */
	public static List<SmugImage> fromJSON(SmugMug mugmug,JSONArray a)  throws UserException
	{
		try
		{
			int nimages = a.length();
			List<SmugImage> images = new ArrayList<SmugImage>(nimages);
			for (int i = 0; i < nimages; ++i)
			{
				JSONObject o = a.getJSONObject(i);
				SmugImage image = new SmugImage();

				if (o.has("id"))
					image.put("id", o.getString("id"));
				else
					image.put("id", String.valueOf(System.currentTimeMillis()));

				if (o.has("User"))
					image.put("User", o.getString("User"));
				
				if (o.has("username"))
					image.put("username", o.getString("username"));

				if (o.has("Caption"))
					image.put("Caption", o.getString("Caption"));
				else
					image.put("Caption", "");
				
				if (o.has("Format"))
					image.put("Format", o.getString("Format"));
				else
					image.put("Format", "JPG");
				
				if (o.has("Hidden"))
					image.put("Hidden", o.getBoolean("Hidden"));
				else
					image.put("Hidden", false);
				
				if (o.has("Keywords"))
					image.put("Keywords", o.getString("Keywords"));

				if (o.has("Video320URL"))
					image.put("Video320URL", o.getString("Video320URL"));

				if (o.has("TinyURL"))
					image.put("TinyURL", o.getString("TinyURL"));

				if (o.has("URL"))
					image.put("URL", o.getString("URL"));
				else
				{
					SmugMug.log("Image does not have a url: " + image.get("id"));
				}

				if (o.has("gps"))
					image.put("gps", o.getString("gps"));

				if (o.has("date_taken"))
					image.put("date_taken", o.getString("date_taken"));

				if (o.has("date_upload"))
					image.put("date_upload", o.getString("date_upload"));

				if (o.has("filename"))
					image.put("filename", o.getString("filename"));

				image.put("sequence", i);

				images.add(image);
			}
			return images;
		}
		catch (JSONException e)
		{
			SmugMug.log("JSONException in fromJSON", e);
			throw(new UserException(R.string.error_json, e));
		}
	}
	
	/**
	 * Runs the XML through a SAX parser whose ImageHandler collects entries into m_images. Any
	 * error, including malformed XML, is logged and yields an empty array, so callers get neither
	 * null nor an exception.
	 */
	public static JSONArray parse(SmugMug m, String xml)
	{
		JSONArray images;
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();

			// Create a SAX Parser
			SAXParser sp = factory.newSAXParser();

			// Get the XML Reader
			XMLReader xr = sp.getXMLReader();

			// Do not resolve external entities from the remote feed
			try
			{
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception e)
			{
				// A parser that rejects these features only logs it, and parsing still proceeds.
				SmugMug.log("XML parser feature not supported: ", e);
			}

			// Create the Handler to handle each of the XML tags.
			ImageHandler myReader = new ImageHandler();
			xr.setContentHandler(myReader);
			xr.parse(new InputSource(new StringReader(xml)));
			images = myReader.m_images;
		}
		catch (Throwable t)
		{
			SmugMug.log("XML parse exception: ", t);
			images = new JSONArray();
		}

		return images;
	}
}
