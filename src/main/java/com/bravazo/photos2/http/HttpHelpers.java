/*
 * Wraps Apache HttpClient calls for the app: form, XML or PUT posts, GET, DELETE and PATCH
 * requests, file downloads and the OAuth2 token exchange. Each request builds a fresh client with
 * 20-second timeouts and sends the same User-Agent and GData-Version headers. When an Account with
 * a session is given, its session goes into an Authorization header. Responses pass through shared
 * checks: 401 and 403 bodies are read and sorted into captcha, two-factor or invalid-session
 * errors, and processStatusCode judges the rest, so request failures mostly reach callers as a
 * UserException carrying a string resource id. The other static helpers create folders, escape XML
 * text and read a stream into a string.
 */
package com.bravazo.photos2.http;

import android.net.Uri;

import com.bravazo.photos2.Constants;
import com.bravazo.photos2.R;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.operations.SmugBasicOperations;
import com.bravazo.photos2.operations.SmugMug;
import com.bravazo.photos2.storage.Account;
import com.bravazo.photos2.tasks.ICancelTask;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Holds no fields, and each request method builds its own HttpClient, so no connection or setting
 * carries over from one call to the next.
 */
public class HttpHelpers {
	/**
	 * Plain form post with no account, no raw body and the login flag off, so the normal status
	 * checks apply.
	 */
	public static String getHTTPPostData(String baseurl, Map<String, String> params) throws UserException {
		return getHTTPPostData(baseurl, params, null, null, false);
	}
	/**
	 * Same as the six-argument form with put false: the body is form-encoded when params is
	 * non-null, and otherwise data is sent as Atom XML.
	 */
	public static String getHTTPPostData(String baseurl, Map<String, String> params, Account account, String data, boolean login) throws UserException {
		return getHTTPPostData(baseurl, params, account, data, login, false);
	}
	/**
	 * Sends one POST or PUT and returns the whole response body as a string in the platform
	 * default charset. put takes precedence over params: with put set, data becomes a UTF-8 Atom
	 * XML body and params is ignored. With login set, every status check is skipped, so an error
	 * body comes back as ordinary data for the caller to parse. Otherwise 404 becomes an
	 * image-not-found error, 401 and 403 are sorted by their body, and processStatusCode handles
	 * the rest.
	 */
	public static String getHTTPPostData(String baseurl, Map<String, String> params, Account account, String data, boolean login, boolean put) throws UserException {
		ByteArrayOutputStream baos;
		try {
			HttpParams httpparams = new BasicHttpParams();
			// Redirects are not followed, so a 3xx response is not chased; processStatusCode
			// ignores codes below 400, so such a body is returned as data.
			HttpConnectionParams.setStaleCheckingEnabled(httpparams, false);
			// Connect and read timeouts are both 20000 ms; a timeout arrives as an exception that
			// the Throwable handler below turns into error_ioexception.
			HttpConnectionParams.setConnectionTimeout(httpparams, 20000);
			HttpConnectionParams.setSoTimeout(httpparams, 20000);
			HttpConnectionParams.setSocketBufferSize(httpparams, 8192);
			HttpClientParams.setRedirecting(httpparams, false);
	        HttpProtocolParams.setUserAgent(httpparams, "com.bravazo.photos2/1.0");
	        HttpClient client = new DefaultHttpClient(httpparams);

	        // Starts as a POST, and the PUT branch replaces it, so only the branch taken decides
	        // the method and the body.
	        HttpRequestBase postRequest = new HttpPost(baseurl);
	        if (put) {
		   		postRequest = new HttpPut(baseurl);
		   		((HttpPut)postRequest).setEntity(new StringEntity(data, "UTF-8"));
		   		postRequest.setHeader("Content-Type", "application/atom+xml; charset=UTF-8");
				// If-Match * makes the update apply to whatever entry version the server holds,
				// not to a specific ETag.
				postRequest.setHeader("If-Match", "*");
	        } else if (params != null) {
	        	List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>( 
	    		   params.size() );
	        	
	        	// Each map entry becomes one form field in the map's key order; for example {a=1,
	        	// b=x y} is encoded as a=1&b=x+y.
	        	Iterator<String> i = params.keySet().iterator();
	        	while (i.hasNext()) {
	        		String name = i.next();
	        		nvps.add(new BasicNameValuePair(name, params.get(name)));
	        	}
	        	((HttpPost)postRequest).setEntity(new UrlEncodedFormEntity(nvps));
	        } else {
			    ((HttpPost)postRequest).setEntity(new StringEntity(data, "UTF-8"));
			    postRequest.setHeader("Content-Type", "application/atom+xml; charset=UTF-8");	        	
	        }
		    postRequest.setHeader("User-Agent", "com.bravazo.photos2/1.0");
		    postRequest.setHeader("GData-Version", "2");
		    // Auth is added only when the account has a session: OAuth accounts send it as a
		    // Bearer token, the others as a GoogleLogin auth value.
		    if (account != null && account.getSession() != null) {
		    	if (account.isOAuth())
		    		postRequest.setHeader("Authorization", "Bearer " + account.getSession());
		    	else
		    		postRequest.setHeader("Authorization", "GoogleLogin auth=" + account.getSession());
		    }

		    // Blocks until the status line arrives or a timeout fires.
		    HttpResponse response = client.execute(postRequest);
		    StatusLine status = response.getStatusLine();
			if (Constants.DEBUG) {
				SmugMug.log ("HTTP call status: " + status);
			}
			if (!login) {
				if (status.getStatusCode() == 404) {
					throw new UserException(404, R.string.error_image404, null);
				} else if (status.getStatusCode() == 401 || status.getStatusCode() == 403) {
					SmugMug.log ("Experienced bad status code=" + status.getStatusCode());
                    HttpEntity entity = response.getEntity();
                    InputStream is = entity.getContent();
                    // The error body is buffered completely so it can be logged and searched for
                    // markers, and the entity is cleared once its stream is drained.
                    ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                    byte buffer[] = new byte[512];

                    int n;
                    while ((n = is.read(buffer)) != -1) {
                            baos2.write(buffer, 0, n);
                    }
                    is.close();
                    response.setEntity(null);
                    // Decoded with the platform default charset; a body with neither marker, such
                    // as an empty one, takes the expired-session branch.
                    String error = new String(baos2.toByteArray());
                    SmugMug.log ("error response: " + error);
                    // The error body is matched case-insensitively. A captcha demand goes to
                    // checkCaptcha, a second-factor failure becomes a two-factor error, and
                    // anything else marks the account expired, when there is one, and gives an
                    // invalid-session error.
                    if (error == null || error.toLowerCase().contains("captcharequired")) {
                    	SmugBasicOperations.checkCaptcha(error);
                    } else if (error.toLowerCase().contains("invalidsecondfactor")) {
            			throw new UserException(403, R.string.error_twofactor, null);
                    } else {
                    	if (account != null)
                    		account.setExpired(true);
                    	throw new UserException(403, R.string.error_invalidsession, null);
                    }
				} else if (status.getStatusCode() >= 400) {
                    // Reached for 400 and for 402 or higher other than 403 and 404; the body is
                    // only read and logged here, and processStatusCode judges the status.
                    HttpEntity entity = response.getEntity();
                    InputStream is = entity.getContent();
                    ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                    byte buffer[] = new byte[512];

                    int n;
                    while ((n = is.read(buffer)) != -1) {
                            baos2.write(buffer, 0, n);
                    }
                    is.close();
                    response.setEntity(null);
                    String error = new String(baos2.toByteArray());
                    SmugMug.log ("error response: " + error);
				}
				// Runs for every status when login is false: below 400 it returns quietly, and it
				// still throws for 401 or 403 if checkCaptcha returns without throwing.
				processStatusCode (account, status.getStatusCode());
			}

		    // Success path: the body is copied into memory in 512-byte reads, then the entity is
		    // consumed so the connection can be released.
		    HttpEntity entity = response.getEntity();

            InputStream is = entity.getContent();
    		baos = new ByteArrayOutputStream();
            byte buffer[] = new byte[512];

            int n;
            while ((n = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, n);
            }
            is.close();
            entity.consumeContent();
            response.setEntity(null);
		} catch (ClientProtocolException e) {
			SmugMug.log ("ClientProtocolException", e);
			throw new UserException(R.string.error_clientprotocol, e);
		} catch (IllegalStateException e) {
			SmugMug.log ("IllegalStateException", e);
			throw new UserException(R.string.error_illegalstate, e);
		} catch (UserException e) {
			SmugMug.log (" http helpers throwable", e);
			throw e;
		} catch (Throwable e) {
			SmugMug.log (" http helpers throwable", e);
			throw new UserException(R.string.error_ioexception, e);
		}
		// baos is assigned on every path that gets here, because each failing path in the try
		// throws.
		if (Constants.DEBUG_HTTP) {
			SmugMug.log ("HTTP response data: " + (new String(baos.toByteArray())));
		}
		return new String(baos.toByteArray());
	}
	/**
	 * Plain GET, with isdelete false and no PATCH body.
	 */
	public static String getHTTPGetData(SmugMug smugMug, String baseurl, Account account) throws UserException {
		return getHTTPGetData(smugMug, baseurl, account, false);
	}
	/**
	 * Reads the stream line by line into one StringBuilder. readLine drops line endings, so "a\nb"
	 * gives "ab". Bytes are decoded with the platform default charset. An IOException is printed
	 * and the text read so far is returned, and the stream is left open.
	 */
	private static StringBuilder inputStreamToString(InputStream is) {
	    String line = "";
	    StringBuilder total = new StringBuilder();
	    
	    // Wrap a BufferedReader around the InputStream
	    BufferedReader rd = new BufferedReader(new InputStreamReader(is));

	    // Read response until the end
	    try {
			while ((line = rd.readLine()) != null) { 
			    total.append(line); 
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	    // Return full string
	    return total;
	}
	/**
	 * GET, or DELETE when isdelete is set, with no PATCH body.
	 */
	public static String getHTTPGetData(SmugMug smugMug, String baseurl, Account account, boolean isdelete) throws UserException {
		return getHTTPGetData(smugMug, baseurl, account, isdelete, null);
	}
	/**
	 * Sends a GET, a DELETE when isdelete is set, or a PATCH when xml is non-null and isdelete is
	 * false, and returns the body decoded as UTF-8. Unlike the post helper, the status checks
	 * always run. The connection manager is shut down in finally whatever the outcome.
	 */
	public static String getHTTPGetData(SmugMug smugMug, final String baseurl, Account account, boolean isdelete, String xml) throws UserException {
		ByteArrayOutputStream baos;
		HttpClient client = null;
		try {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setStaleCheckingEnabled(params, false);
			HttpConnectionParams.setConnectionTimeout(params, 20000);
			HttpConnectionParams.setSoTimeout(params, 20000);
			HttpConnectionParams.setSocketBufferSize(params, 8192);
			HttpClientParams.setRedirecting(params, false);
	        HttpProtocolParams.setUserAgent(params, "com.bravazo.photos2/1.0");
	        client = new DefaultHttpClient();
	        HttpConnectionParams.setConnectionTimeout(client.getParams(), 20000);
	        HttpConnectionParams.setSoTimeout(client.getParams(), 20000);
	        HttpUriRequest getRequest = new HttpGet(baseurl);
	        // Only a plain GET keeps this header, because the DELETE and PATCH branches create new
	        // request objects.
	        getRequest.setHeader("Content-Type", "text/plain; charset=UTF-8");
	        if (isdelete) {
				getRequest = new HttpDelete(baseurl);
		        getRequest.setHeader("If-Match", "*");
	        } else if (xml != null) {
	        	// PATCH request carrying the xml body
	        	getRequest = new HttpEntityEnclosingRequestBase() {

	                public String getMethod() {
	                    return "PATCH";
	                }

	                public URI getURI() {
	                    return URI.create(baseurl);
	                }
	            };
	            ((HttpEntityEnclosingRequestBase) getRequest).setEntity(new StringEntity(xml, "UTF-8"));
				getRequest.setHeader("If-Match", "*");
	            getRequest.setHeader("Content-Type", "application/xml; charset=UTF-8");
	        }
	        getRequest.setHeader("User-Agent", "com.bravazo.photos2/1.0");
	        getRequest.setHeader("GData-Version", "2");
		    if (account != null && account.getSession() != null) {
		    	if (account.isOAuth())
		    		getRequest.setHeader("Authorization", "Bearer " + account.getSession());
		    	else
		    		getRequest.setHeader("Authorization", "GoogleLogin auth=" + account.getSession());
		    }
			SmugMug.log("Before request to: " + baseurl);
		    HttpResponse response = client.execute(getRequest);

		    StatusLine status = response.getStatusLine();
			if (Constants.DEBUG_HTTP) {
				SmugMug.log ("HTTP call status: " + status);
			}

			if (status.getStatusCode() == 404) {
				// A 404 on the query for the user's default feed means the account itself is
				// unknown; any other 404 is treated as a missing image.
				if (baseurl.contains("data/feed/api/user/default?&showall")) {
					throw new UserException(404, R.string.error_account404, null);
				} else {
					throw new UserException(404, R.string.error_image404, null);
				}
			} else if (status.getStatusCode() == 401 || status.getStatusCode() == 403) {
				SmugMug.log ("Experienced bad status code=" + status.getStatusCode());
				SmugMug.log ("HTTP Status: " + status);
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();
                ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                byte buffer[] = new byte[512];

                int n;
                while ((n = is.read(buffer)) != -1) {
                        baos2.write(buffer, 0, n);
                }
                is.close();
                response.setEntity(null);
                String error = new String(baos2.toByteArray());
                // Same body sorting as in the post helper: the captcha marker goes to
                // checkCaptcha, the second-factor marker gives a two-factor error, and anything
                // else marks the account expired.
                if (error == null || error.toLowerCase().contains("captcharequired")) {
                	SmugBasicOperations.checkCaptcha(error);
                } else if (error.toLowerCase().contains("invalidsecondfactor")) {
        			throw new UserException(403, R.string.error_twofactor, null);
                } else {
                	account.setExpired(true);
                	throw new UserException(403, R.string.error_invalidsession, null);
                }
			} else if (status.getStatusCode() > 400) {
				SmugMug.log ("Experienced bad status code=" + status.getStatusCode());
				SmugMug.log ("HTTP Status: " + status);
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();
                ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                byte buffer[] = new byte[512];

                int n;
                while ((n = is.read(buffer)) != -1) {
                        baos2.write(buffer, 0, n);
                }
                is.close();
                response.setEntity(null);
                String error = new String(baos2.toByteArray());
				SmugMug.log (error);
			}
			// Throws for 400, 401, 403, 404 and codes above 404; other codes, including 2xx and
			// 3xx, go on to read the body.
			processStatusCode (account, status.getStatusCode());

		    HttpEntity entity = response.getEntity();

            InputStream is = entity.getContent();
    		baos = new ByteArrayOutputStream();
            byte buffer[] = new byte[512];

            int n;
            while ((n = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, n);
            }
            is.close();
            entity.consumeContent();
            response.setEntity(null);
		} catch (ClientProtocolException e) {
			SmugMug.log ("ClientProtocolException", e);
			throw new UserException(R.string.error_clientprotocol, e);
		} catch (IllegalStateException e) {
			SmugMug.log ("IllegalStateException", e);
			throw new UserException(R.string.error_illegalstate, e);
		} catch (UserException e) {
			SmugMug.log (" http helpers throwable", e);
			throw e;
		} catch (Throwable e) {
			SmugMug.log ("Exception while making http call: " + e, e);
			throw new UserException(R.string.error_ioexception, e);
		} finally {
			// Runs on success and on failure alike, closing every connection of this per-call
			// client.
			if (client != null)
				client.getConnectionManager().shutdown();
		}
		String result = null;
		// Java requires every platform to support UTF-8, so this catch exists only because the
		// String constructor declares the exception; if it fired, null would be returned.
		try {
			if (Constants.DEBUG_HTTP) {
				SmugMug.log ("HTTP response data: " + (new String(baos.toByteArray(), "UTF-8")));
			}
			result = new String(baos.toByteArray(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			SmugMug.log ("", e);
		}
		
		return result;
	}
	/**
	 * First download attempt, with retry false.
	 */
	public static void getImage(ICancelTask progress, Account account, File file, String url) throws UserException {
		getImage(progress, account, file, url, false);
	}
	/**
	 * Downloads url into file, returning silently if the task is cancelled or the file already
	 * exists. When the first response declares no length, the method calls itself once with retry
	 * set, and that call forces HTTP/1.0. If a read or write fails partway, the partly written
	 * file is deleted before the error is reported.
	 */
	public static void getImage(ICancelTask progress, Account account, File file, String url, boolean retry) throws UserException {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpClientParams.setRedirecting(params, false);
        HttpProtocolParams.setUserAgent(params, "com.bravazo.photos2/1.0");
        params.setParameter("http.protocol.version", HttpVersion.HTTP_1_0);
        final DefaultHttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 20000);
        HttpConnectionParams.setSoTimeout(client.getParams(), 20000);
        // Only the retry pins the client to HTTP/1.0, which has no chunked transfer encoding, so
        // the server cannot answer with a chunked body.
        if (retry) {
        	client.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_0);
        }
		HttpGet getRequest = new HttpGet(url);
		getRequest.setHeader("User-Agent", "com.bravazo.photos2/1.0");
	    getRequest.setHeader("GData-Version", "2");
		if (account != null && account.getSession() != null) {
	    	if (account.isOAuth())
	    		getRequest.setHeader("Authorization", "Bearer " + account.getSession());
	    	else
	    		getRequest.setHeader("Authorization", "GoogleLogin auth=" + account.getSession());
		}

		try {
			// Cancellation is checked before the request, right after it, and again just before
			// the file is opened.
			if (progress != null && progress.isCancelled())
				return;
			String p = file.getAbsolutePath();
			// Keeps the path up to and including the last slash, so /sdcard/app/img.jpg gives
			// /sdcard/app/, and that folder chain is created.
			p = p.substring(0, p.lastIndexOf('/')+1);
			final File folder = new File(p);
			folder.mkdirs();
			// An existing file counts as already downloaded, so nothing is fetched.
			if (file.length() > 0 || file.exists()) {
				return;
			}
			
			HttpResponse response = client.execute(getRequest);
			if (progress != null && progress.isCancelled())
				return;
		    StatusLine status = response.getStatusLine();
	    	if (Constants.DEBUG_HTTP) {
	    		SmugMug.log ("HTTP call status: " + status + " for url: " + url);
	    	}
			// Same 401 and 403 body sorting as the other request methods, then 404 becomes an
			// image-not-found error before processStatusCode judges the rest.
			if (status.getStatusCode() == 401 || status.getStatusCode() == 403) {
				SmugMug.log ("Experienced bad status code=" + status.getStatusCode());
				InputStream is = response.getEntity().getContent();
	            ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
	            byte buffer[] = new byte[512];
	
	            int n;
	            while ((n = is.read(buffer)) != -1) {
	                    baos2.write(buffer, 0, n);
	            }
	            is.close();
	            response.setEntity(null);
	            String error = new String(baos2.toByteArray());
                if (error == null || error.toLowerCase().contains("captcharequired")) {
                	SmugBasicOperations.checkCaptcha(error);
                } else if (error.toLowerCase().contains("invalidsecondfactor")) {
        			throw new UserException(403, R.string.error_twofactor, null);
                } else {
                	account.setExpired(true);
                	throw new UserException(403, R.string.error_invalidsession, null);
                }
			} else if (status.getStatusCode() == 404) {
                throw new UserException(status.getStatusCode(), R.string.error_image404, null);
			}
			processStatusCode (account, status.getStatusCode());
		    HttpEntity entity = response.getEntity();
		    InputStream is = entity.getContent();
		    // A length of -1 means the server sent no Content-Length, as with a chunked body. On
		    // the first attempt the response is drained and the download repeats with retry set.
		    // On the retry an unknown length is only logged and the body is saved anyway, so the
		    // recursion never goes more than one level deep.
		    if (entity.getContentLength() == -1) {
		    	if (!retry) {
		    		SmugMug.log("content p=" + response.getProtocolVersion() + " c=" + entity.isChunked() + " l=" + entity.getContentLength() + " for " + url);
		    		is.close();
		    		entity.consumeContent();
		    		response.setEntity(null);
		    		getImage (progress, account, file, url, true);
		    		return;
		    	} else {
		    		SmugMug.log("response is still chunked after retry for " + url);
		    	}
		    }
	        if (progress != null && progress.isCancelled()) {
	        	is.close();
	        	entity.consumeContent();
	    		response.setEntity(null);
	        	return;
	        } else if (file.length() > 0 || file.exists()) {
	        	is.close();
	        	entity.consumeContent();
	    		response.setEntity(null);
	        	return;
	        }
		    FileOutputStream fos = new FileOutputStream(file);
	        BufferedOutputStream baos = new BufferedOutputStream (fos, 8192);
	        long total = 0;
	        byte buffer[] = new byte[1024];
	
	        int n;
	        try {
	        // The body is copied in 1 KB reads through an 8 KB buffered stream; on an IOException
	        // the file stream is closed, the partial file is deleted and the exception goes to the
	        // outer handler.
	        while ((n = is.read(buffer)) != -1) {
	                baos.write(buffer, 0, n);
	                total += n;
	        }
	        baos.flush();
	        fos.flush();
	        } catch (IOException e) {
	        	try {
	        		fos.close();
	        	} catch (IOException e2) {
	        	}
	        	file.delete();
	        	throw e;
	        }
	        baos.close();
	        fos.close();
	        is.close();
	        entity.consumeContent();
	        response.setEntity(null);
		} catch (ClientProtocolException e) {
			SmugMug.log ("ClientProtocolException", e);
			throw new UserException(R.string.error_clientprotocol, e);
		} catch (IllegalStateException e) {
			SmugMug.log ("IllegalStateException", e);
			throw new UserException(R.string.error_illegalstate, e);
		} catch (IOException e) {
			// An I/O failure in a folder that cannot be written is reported as missing storage
			// instead of a generic I/O error.
			if (!((new File(file.getParent())).canWrite())) {
				throw new UserException(R.string.error_nostorage);
			}
			SmugMug.log ("IOException", e);
			throw new UserException(R.string.error_ioexception, e);
		}
		
		return;
	}
	/**
	 * Creates folder one path segment at a time. It logs whether the folder, an /mnt/emmc path and
	 * the part of folder up to /files exist and can be read or written. When the folder already
	 * exists, only the first log line is written.
	 */
	public static void mkdirs(String folder) {
		File mkdirs = new File(folder);
		File mkdirs2 = new File ("/mnt/emmc");
		SmugMug.log("Does path exist? " + mkdirs.exists() + " readable: " + mkdirs.canRead() + " writable: " + mkdirs.canWrite() + " isDirectory: " + mkdirs.isDirectory());
		if (!mkdirs.exists()) {
			mkdirs2 = new File ("/mnt/emmc");
			SmugMug.log("For /mnt/emmc, exists: " + mkdirs2.exists() + " readable: " + mkdirs2.canRead() + " writable: " + mkdirs2.canWrite() + " isDirectory: " + mkdirs2.isDirectory());

			// indexOf plus 6 keeps the /files segment, so /x/files/cache gives /x/files; when
			// folder has no /files, indexOf is -1 and the base is the first five characters.
			String base = folder.substring(0, folder.indexOf("/files")+6);
			mkdirs2 = new File (base);
			SmugMug.log("For " + base + ", exists: " + mkdirs2.exists() + " readable: " + mkdirs2.canRead() + " writable: " + mkdirs2.canWrite() + " isDirectory: " + mkdirs2.isDirectory());

			// Each token is added to a path that starts at the root, so /a/b leads to mkdir on /a/
			// and then /a/b/; mkdir returns false for levels that already exist, and that result
			// is only logged.
			StringTokenizer token = new StringTokenizer(folder, "/");
			boolean result;
			String path = "/";
			while (token.hasMoreTokens()) {
				path += token.nextToken() + "/";
				result = new File(path).mkdir();
				SmugMug.log(" mkdir: " + path + " result: " + result);
			}
		}
	}
	/**
	 * Escapes the five XML special characters one character at a time, and null gives an empty
	 * string. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Text that is already escaped
	 * is escaped again, so "&lt;" becomes "&amp;lt;".
	 */
	public static String forXML (String aText) {
		String result;
		if (aText == null) {
			result = (new String("")); //$NON-NLS-1$
		} else {
			final StringBuilder result2 = new StringBuilder();
			final StringCharacterIterator iterator = new StringCharacterIterator(aText);
		    char character =  iterator.current();
		    // For an empty string, current() returns DONE at once, so the result is empty.
		    while (character != CharacterIterator.DONE ){
		      /*
		       * Replace special characters with XML escapes:
		       *  < less than
		       *  > greater than
		       *  &amp; ampersand
		       *  &quot; quotation
		       *  &#039; apostrophe
		       */
		      if (character == '<') {
		        result2.append("&lt;"); //$NON-NLS-1$
		      }
		      else if (character == '>') {
		        result2.append("&gt;"); //$NON-NLS-1$
		      }
		      else if (character == '\"') {
		        result2.append("&quot;");  //$NON-NLS-1$
		      }
		      else if (character == '\'') {
		        result2.append("&#039;"); //$NON-NLS-1$
		      }
		      else if (character == '&') {
		         result2.append("&amp;"); //$NON-NLS-1$
		      }
		      else {
		        //the char is not a special one
		        //add it to the result as is
		        result2.append(character);
		      }
		      character = iterator.next();
		    }
		    result = result2.toString();
		}
		return result;
	}
	/**
	 * Turns an HTTP status into a UserException with a fixed message id, or returns normally. For
	 * example, 200 and 302 return, 400 gives error_badhttp, 401 marks the account expired and
	 * gives error_invalidsession, 403 gives error_missingparm, 404 gives error_userunknown and 500
	 * gives error_badhttp. 402 is the one code from 400 upward that passes.
	 */
	public static void processStatusCode (Account account, int statuscode) throws UserException {
		SmugMug.log("rc: " + statuscode);
		if (statuscode == 400)
			throw new UserException(statuscode, R.string.error_badhttp, null);
		else if (statuscode == 401) {
			account.setExpired(true);
			throw new UserException(statuscode, R.string.error_invalidsession, null);
		} else if (statuscode == 403)
			throw new UserException(statuscode, R.string.error_missingparm, null);
		else if (statuscode == 404)
			throw new UserException(statuscode, R.string.error_userunknown, null);
		else if (statuscode > 404)
			throw new UserException(statuscode, R.string.error_badhttp, null);
	}
	/**
	 * Trades an authorization code, or a refresh token when refresh is non-null, at the OAuth2
	 * token endpoint and returns the raw response body. A non-200 status is only logged, so the
	 * caller gets the error body and has to check it. The form body is built by hand, with each
	 * value URI-encoded.
	 */
	public static String getToken(String token, String refresh) throws UserException {
		SmugMug.log("getToken: " + (token != null) + " refresh: " + (refresh != null));
		ByteArrayOutputStream baos;
		try {
			HttpParams httpparams = new BasicHttpParams();
			HttpConnectionParams.setStaleCheckingEnabled(httpparams, false);
			HttpConnectionParams.setConnectionTimeout(httpparams, 20000);
			HttpConnectionParams.setSoTimeout(httpparams, 20000);
			HttpConnectionParams.setSocketBufferSize(httpparams, 8192);
			HttpClientParams.setRedirecting(httpparams, true);
	        HttpProtocolParams.setUserAgent(httpparams, "com.bravazo.photos2/1.0");
	        HttpClient client = new DefaultHttpClient();

	        HttpRequestBase postRequest = (HttpRequestBase)new HttpPost("https://accounts.google.com/o/oauth2/token");
	        String data = null;
	        // A refresh token takes precedence, and token is then ignored.
	        if (refresh != null) {
	        	data = "client_id=" + 
	        				Uri.encode(Constants.OAUTH_CLIENTID) +
	        				"&client_secret=" + 
	        				Uri.encode(Constants.OAUTH_SECRET) +
	        				"&refresh_token=" + 
	        				Uri.encode(refresh) +
	        				"&grant_type=refresh_token";
	        	((HttpPost)postRequest).setEntity(new ByteArrayEntity(data.getBytes("UTF-8")));
	        } else {
	        	// Authorization-code grant: the code, the client credentials and the fixed
	        	// redirect URI, which OAuth2 requires to match the one given in the authorization
	        	// request.
	        	data = "code=" + 
	        				Uri.encode(token) + 
	        				"&client_id=" + 
	        				Uri.encode(Constants.OAUTH_CLIENTID) +
	        				"&client_secret=" + 
	        				Uri.encode(Constants.OAUTH_SECRET) +
	        				"&redirect_uri=" + 
	        				Uri.encode("http://localhost") +
	        				"&grant_type=authorization_code";

	        	((HttpPost)postRequest).setEntity(new ByteArrayEntity(data.getBytes("UTF-8")));
	        }
		    // Set by hand, because ByteArrayEntity carries no content type of its own.
		    postRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");

		    HttpResponse response = client.execute(postRequest);
		    StatusLine status = response.getStatusLine();
			if (Constants.DEBUG) {
				SmugMug.log ("HTTP call status: " + status);
			}
			if (status.getStatusCode() != 200) {
				SmugMug.log ("HTTP call status: " + status);
			}

		    HttpEntity entity = response.getEntity();

            InputStream is = entity.getContent();
    		baos = new ByteArrayOutputStream();
            byte buffer[] = new byte[512];

            int n;
            while ((n = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, n);
            }
            is.close();
            entity.consumeContent();
            response.setEntity(null);
		} catch (ClientProtocolException e) {
			SmugMug.log ("ClientProtocolException", e);
			throw new UserException(R.string.error_clientprotocol, e);
		} catch (IllegalStateException e) {
			SmugMug.log ("IllegalStateException", e);
			throw new UserException(R.string.error_illegalstate, e);
		} catch (Throwable e) {
			SmugMug.log (" http helpers throwable", e);
			throw new UserException(R.string.error_ioexception, e);
		}
		if (Constants.DEBUG_HTTP) {
			SmugMug.log ("HTTP response data: " + (new String(baos.toByteArray())));
		}
		// Decoded with the platform default charset, whatever the status was.
		return new String(baos.toByteArray());
	}
}
