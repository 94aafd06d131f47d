/*
 * Calls a JSON web API through Apache HttpClient and parses the reply into a JSONObject. callJSON
 * builds a GET query string from a method name and a parameter map, then hands it to getHTTPData.
 * When a local file path is given, getHTTPData instead posts that file to the upload endpoint and
 * sends the parameters as headers. Failures during the request and JSON parsing are wrapped in
 * UserException with a string resource id, so callers catch a single type.
 */
package com.bravazo.photos2.http;

import com.bravazo.photos2.Constants;
import com.bravazo.photos2.R;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugMug;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelpers {

	private static final int HTTP_STATUS_OK = 200;

	
	public static JSONObject callJSON(String baseUrl, String method, Map<String, String> values) throws UserException {
		return(callJSON(baseUrl, method, values, null));
	}
	
	public static JSONObject callJSON(String baseUrl, String method, Map<String, String> values, String input) throws UserException {
		// Example: base "B", method "m" and map {a="x y"} give "B?method=m&a=x%20y". Each key and
		// value is URL-encoded, but the method name is not.
		String url = baseUrl + "?method=" + method;

		for (Iterator<String> i = values.keySet().iterator(); i.hasNext(); ) {

			String value = i.next();
			url = url + "&" + Uri.encode(value) + "=" + Uri.encode(values.get(value));
		}
		// Added only after the URL is built, so it isn't repeated in the query. This changes the
		// caller's map, and on an upload the entry becomes an X-Smug-method header.
		values.put("method", method);

		SmugMug.log("Making HTTP call with url: " + url);
		
		try {
			
			// A body that doesn't parse as JSON becomes a UserException with the JSON error text.
			return new JSONObject( getHTTPData(baseUrl, url, values, input));
			
		} catch (JSONException e) {
			SmugMug.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
		
	}
	
	
	
	/**
	 * Runs one request and returns the whole response body as a string. With input null it sends a
	 * GET of url that accepts gzip; otherwise it POSTs the file at path input and url is unused.
	 * baseUrl is never read.
	 */
	protected static String getHTTPData(String baseUrl, final String url, final Map<String, String> values, final String input) throws UserException
	{
		HttpClient client = null;
		try {
			// set up the httpclient
			final HttpParams httpParameters = new BasicHttpParams();
			// Connect and read timeouts are 20 seconds each, and stale checking is off; each call
			// builds a new client that the finally block shuts down.
			HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 20000);
			HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);

			// Redirects aren't followed, so a 3xx reply fails the 200 check below.
			HttpClientParams.setRedirecting(httpParameters, false);

			HttpProtocolParams.setUserAgent(httpParameters, "com.bravazo.photos2/1.0");

			
			client = new DefaultHttpClient(httpParameters);
			HttpUriRequest request = new HttpGet(url);
			if (input != null) {
				// For an upload the GET is replaced, and the parameters travel as X-Smug- headers
				// instead of a query string.
				request = new HttpPost("https://upload.smugmug.com/photos/xmlrawadd.mg");
				
				// The checksum comes from the map's MD5Sum entry; the loop below also sends it as
				// X-Smug-MD5Sum.
				request.setHeader("Content-MD5", values.get("MD5Sum"));
				
				request.setHeader("X-Smug-ResponseType", "JSON");
				request.setHeader("X-Smug-Version", "1.2.0");
			    for (Iterator<String> i = values.keySet().iterator(); i.hasNext(); ) {
			    	final String key = i.next();
			    	request.setHeader("X-Smug-"+ key, values.get(key));
			    }
				
	    	    // The file is sent as the raw body, typed image/jpeg.
	    	    FileEntity fileEntity = new FileEntity(new File(input), "image/jpeg");
			    ((HttpPost)request).setEntity(fileEntity);
			    
			} else {
				// Only GETs ask for gzip; the check below decompresses when the reply says it used
				// it.
				request.setHeader("Accept-Encoding", "gzip");
			}
			request.setHeader("User-Agent", "com.bravazo.photos2/1.0");

			HttpResponse response = client.execute(request);
			StatusLine status = response.getStatusLine();
			if (Constants.DEBUG_HTTP) SmugMug.log("HTTP call status: " + status);
			// For example, a 404 throws a UserException with code 404 and the bad-HTTP message.
			if (status.getStatusCode() != HTTP_STATUS_OK)
				throw new UserException(status.getStatusCode(), R.string.error_badhttp, null);
			HttpEntity entity = response.getEntity();
			InputStream inputStream = entity.getContent();
			if (entity.getContentEncoding() != null && "gzip".equalsIgnoreCase(entity.getContentEncoding().getValue())) {
				// We need to wrap our stream in a GZIPInputStream
				inputStream = new GZIPInputStream(inputStream);
				
			}
			if (inputStream != null) {
				final ByteArrayOutputStream content = new ByteArrayOutputStream();
		
				// Read response into a buffered stream
				int readBytes = 0;
				// Copies the body into memory 512 bytes at a time, so the whole reply is held at
				// once.
				byte[] sBuffer = new byte[512];
				while ((readBytes = inputStream.read(sBuffer)) != -1) {
					content.write(sBuffer, 0, readBytes);
				}
				// Close the input stream to free up resources as soon as possible
				inputStream.close();
				// Releases the entity and detaches it before the finally block shuts the
				// connection manager down.
				entity.consumeContent();
				response.setEntity(null);
				if (Constants.DEBUG_HTTP) SmugMug.log("HTTP response data: " + new String(content.toByteArray()));
				// Bytes are decoded with the platform default charset.
				return(new String(content.toByteArray()));
			}
	
		} catch (UserException e) {
			// Rethrown unchanged so the catch-all below doesn't rewrap the status error.
			throw e;
		} catch (ClientProtocolException e) {
			SmugMug.log("ClientProtocolException", e);
			throw new UserException(R.string.error_clientprotocol, e);
		} catch (final IllegalStateException e) {
			SmugMug.log("IllegalStateException", e);
			throw new UserException(R.string.error_illegalstate, e);
		} catch (Throwable e) {
			SmugMug.log("Throwable", e);
			throw new UserException(R.string.error_ioexception, e);
		} finally {
			// Runs on success and on failure.
			if (client != null) client.getConnectionManager().shutdown();
		}
		// Reached only when the entity gave no content stream.
		return null;
	}
}
