/*
 * Wraps the app's HTTP calls (JSON POST, DELETE, text GET, image download into a cache file, photo
 * import, and OAuth token exchange) and turns failures into UserException with a string resource.
 * Each request method builds an Authorization header from the account session, Bearer for OAuth
 * and GoogleLogin otherwise, and calls HttpUtils. Status codes come from response.code() or from
 * the leading number of an IOException message, and several paths end in processStatusCode.
 * getImage decides, under album locks and SharedPreferences timestamps, whether to refresh stale
 * download URLs before handing off to download, which can call getImage once more with doRefresh
 * set.
 */
package com.bravazo.picfolio.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.bravazo.picfolio.Application;
import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.SnapBasicOperations;
import com.bravazo.picfolio.operations.SnapImageOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.sharedlibrary.BitmapUtils;
import com.bravazo.sharedlibrary.HttpUtils;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Response;

import org.json.JSONObject;

public class HttpHelpers {
	/**
	 * Reads the status from a message such as "429 Too Many Requests": code 429 and msg "Too Many
	 * Requests", which throws the quota error. A 404 throws the no-photo error. Other codes of 400
	 * and above are logged and then passed to processStatusCode. That call throws for 400, 401 and
	 * above 404, but lets 403 through, so the method returns and the caller raises its own generic
	 * error.
	 */
	public static void handleException(Account account, IOException e) throws UserException {
		int code = 0;
		String msg = null;
		try {
			String error = e.getMessage();

			int index = error.indexOf(" ");

			code = Integer.parseInt(error.substring(0, index));
			msg = error.substring(index + 1);
		} catch (Throwable e2) {
			// A null message, a message without a space, or one without a leading number ends here
			// without throwing, and the caller's generic UserException follows.
			return;
		}
		if (code != 200) {
			if (code == 404) {
				throw new UserException(code, R.string.error_nophoto, null);
			} else if (code == 429) {
				throw new UserException(code, com.bravazo.photos2.R.string.error_quota, null);
			} else if (code >= 400) {
				Bravazo.log("error response: " + msg);
			}
			processStatusCode(account, code);
		}
	}

	/**
	 * Returns whatever HttpUtils.postJSON returns for the serialized JSON. An IOException first
	 * goes through handleException, which may throw a more specific UserException. Otherwise every
	 * failure ends as the generic JSON error.
	 */
	public static String getHTTPPostData(Account account, String url, JSONObject json) throws UserException {
		try {
			Map<String, String> headers = new HashMap<>();
			if (account != null && account.getSession() != null) {
				if (account.isOAuth())
					headers.put("Authorization", "Bearer " + account.getSession());
				else
					headers.put("Authorization", "GoogleLogin auth=" + account.getSession());
			}
			return HttpUtils.postJSON(url, headers, json.toString());
		} catch (Throwable e) {
			if (e instanceof IOException) {
				handleException(account, (IOException) e);
			}
			Bravazo.log(" http helpers throwable", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	public static void deleteHTTP(Account account, String url) throws UserException {
		try {
			Map<String, String> headers = new HashMap<>();
			if (account != null && account.getSession() != null) {
				if (account.isOAuth())
					headers.put("Authorization", "Bearer " + account.getSession());
				else
					headers.put("Authorization", "GoogleLogin auth=" + account.getSession());
			}
			// The body is not needed, so the response is closed at once to release the connection.
			Response response = HttpUtils.getResponse(url, headers, HttpUtils.DELETE);
			if (response != null)
				response.close();
		} catch (Throwable e) {
			if (e instanceof IOException) {
				handleException(account, (IOException) e);
			}
			Bravazo.log(" http helpers throwable", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	/**
	 * The account comes only from bravazo here, so a null bravazo sends no Authorization header.
	 */
	public static String getHTTPGetData(Bravazo bravazo, final String urlString) throws UserException {
		return getHTTPGetData(bravazo, urlString, null);
	}

	/**
	 * When bravazo is given, its account replaces the account argument and login runs first so
	 * the session header is current.
	 */
	public static String getHTTPGetData(Bravazo bravazo, final String urlString, Account account) throws UserException {
		try {
			if (bravazo != null) {
				account = bravazo.getAccount();
				Context context = bravazo.getContext();
				if (context != null)
					SnapBasicOperations.login(context, account, null);
			}
			Map<String, String> headers = new HashMap<>();
			headers.put("Content-Type", "text/plain; charset=UTF-8");
			headers.put("User-Agent", "com.bravazo.photos2");
			if (account != null && account.getSession() != null) {
				if (account.isOAuth())
					headers.put("Authorization", "Bearer " + account.getSession());
				else
					headers.put("Authorization", "GoogleLogin auth=" + account.getSession());
			}
			return HttpUtils.getString(urlString, headers);
		} catch (InterruptedException e) {
			throw new UserException(R.string.error_json);
		} catch (Throwable e) {
			Throwable cause = e;
			// Interrupted I/O, such as a timeout or cancellation, is expected and is not logged.
			if (!(cause instanceof InterruptedIOException)) {
				Bravazo.log("Exception while making http call: " + cause, cause);
			}
			if (e instanceof IOException) {
				int code = 0;
				try {
					// the message starts with the HTTP status code
					String error = e.getMessage();
					int index = error.indexOf(" ");
					code = Integer.parseInt(error.substring(0, index));
				} catch (Throwable t) {
				}
				// Both 401 and 403 are reported as 403 with the invalid-session message. Any other
				// code goes to processStatusCode, and if that does not throw (for example code 0
				// after a failed parse, or 403-free codes like 302), the generic error below is
				// raised.
				if (code == 404)
					throw new UserException(404, com.bravazo.photos2.R.string.item404, null);
				else if (code == 429)
					throw new UserException(429, com.bravazo.photos2.R.string.error_quota, null);
				else if (code == 401 || code == 403)
					throw new UserException(403, R.string.error_invalidsession, null);
				processStatusCode(account, code);
			}
			throw new UserException(R.string.error_json, cause);
		}
	}

	public static void getImage(ICancelTask caller, Bravazo bravazo, File file, String url, String albumId, SnapImage image, SharedPreferences prefs) throws UserException {
		// The short overloads ask for no forced refresh and no stream, so the image ends up only
		// in the file.
		getImage(caller, bravazo, file, url, albumId, image, prefs, false);
	}

	public static void getImage(ICancelTask caller, Bravazo bravazo, File file, String url, String albumId, SnapImage image, SharedPreferences prefs, boolean retry) throws UserException {
		// This passes false for retry, doRefresh and returnStream, whatever retry holds.
		getImage(caller, bravazo, file, url, albumId, image, prefs, false, false, false);
	}

	/**
	 * Logs in, settles which download URL to use for the image, then downloads it. With
	 * returnStream set it returns the open body stream; otherwise it returns null after writing
	 * the file.
	 */
	public static InputStream getImage(ICancelTask caller, Bravazo bravazo, File file, String url, String albumId, SnapImage image, SharedPreferences prefs, boolean retry, boolean doRefresh, boolean returnStream) throws UserException {
		Account account = bravazo.getAccount();
		Context context = bravazo.getContext();
		if (context != null)
			SnapBasicOperations.login(context, account, null);
		// Throttled mode: the URLs of a whole album are refreshed at most once at a time, and not
		// again within a configured number of minutes.
		if (Constants.LIMIT_API_CALLS) {
			long lastLoad = prefs.getLong("lastload." + albumId, 0);
			// true when the album urls are stale and a refresh is delayed, started or already running
			boolean doNetworkUrlCheck = false;
			// The staleness test is repeated at three levels: without a lock, under the per-album
			// lock, and under the global lock. A thread that waited on a lock therefore sees the
			// timestamp another thread may just have written, and at most one refresh starts at a
			// time.
			if (doRefresh || (System.currentTimeMillis() - lastLoad > Constants.URL_EXPIRE_LIMIT)) {
				synchronized (Bravazo.getAlbumLock(albumId)) {
					lastLoad = prefs.getLong("lastload." + albumId, 0);
					if (doRefresh || (System.currentTimeMillis() - lastLoad > Constants.URL_EXPIRE_LIMIT)) {
						synchronized (Bravazo.sAlbumLock) {
							if (!Bravazo.sAlbumRefreshing) {
								lastLoad = prefs.getLong("lastload." + albumId, 0);
								if (doRefresh || (System.currentTimeMillis() - lastLoad > Constants.URL_EXPIRE_LIMIT)) {
									long lastRefresh = prefs.getLong("urlrefresh." + albumId, 0);
									long delta = System.currentTimeMillis() - lastRefresh;
									// Example: with google_last_refresh at 5, the window is 300000
									// ms. A refresh 120000 ms ago gives a delay of
									// google_url_delay ms instead of a second refresh, and the
									// sleep holds both locks. A missing timestamp (0) makes delta
									// huge, so a refresh starts.
									if (delta > 0 && delta < RemoteConfig.number("google_last_refresh") * 60L * 1000) {
										doNetworkUrlCheck = true;
										Bravazo.log("URLs too old for " + albumId + ", delta=" + delta + " so delaying...");
										try {
											Thread.sleep(RemoteConfig.number("google_url_delay"));
										} catch (Throwable e) {
										}
									} else {
										// Marks the refresh as running, drops the cached URL map
										// for the album, and reloads the album on a background
										// thread. The album is built from its id alone.
										doNetworkUrlCheck = true;
										Bravazo.sAlbumRefreshing = true;
										bravazo.mAlbumImageUrlMap.remove(albumId);
										final SnapAlbum album = new SnapAlbum();
										album.put("id", albumId);
										try {
											Runnable runnable = new Runnable() {
												@Override
												public void run() {
													try {
														Bravazo.log("URLs too old for " + albumId + ", so refreshing... " + doRefresh);
														SharedPreferences.Editor edit = prefs.edit();
														// The refresh time is stored before loading, so
														// calls arriving during the load fall into the delay
														// branch above.
														edit.putLong("urlrefresh." + albumId, System.currentTimeMillis());
														edit.apply();
														bravazo.getImages(context, album, 0, true, null);
													} catch (Throwable e) {
														Bravazo.log("", e);
													}
													// Cleared whether getImages succeeded or threw, so a
													// failed refresh does not block later ones.
													Bravazo.sAlbumRefreshing = false;
												}
											};
											Thread thread = new Thread(runnable);
											thread.start();
										} catch (Throwable e) {
											// If the thread could not be started, the flag is
											// reset here, because no runnable will reset it.
											Bravazo.sAlbumRefreshing = false;
											Bravazo.log("", e);
										}
									}
								}
							} else {
								Bravazo.log("URL refresh already in progress...");
								doNetworkUrlCheck = true;
							}
						}
					}
				}
			}
			if (doNetworkUrlCheck) {
				// Re-reads lastload after any delay or refresh, so a recent reload switches this
				// call to the per-album lookup below.
				lastLoad = prefs.getLong("lastload." + albumId, 0);
				doNetworkUrlCheck = (doRefresh || System.currentTimeMillis() - lastLoad > Constants.URL_EXPIRE_LIMIT);
			}
			if (doNetworkUrlCheck) {
				// While URLs are still stale, a fresh URL is fetched for this image alone, and
				// only when forced or when the image's own URL has also expired.
				if (doRefresh || (image.isExpiredDownloadURL() && (System.currentTimeMillis() - lastLoad > Constants.URL_EXPIRE_LIMIT))) {
					url = SnapImageOperations.getDownloadURL(bravazo, image, url);
					image.put("baseUrl", url);
					image.resetDownloadExpiration();
				}
			} else {
				// The album was loaded within the limit, so the URL is looked up through the
				// album-based overload.
				url = SnapImageOperations.getDownloadURL(bravazo, albumId, image, url);
				image.put("baseUrl", url);
			}
		} else {
			long lastLoad = prefs.getLong("lastload." + albumId, 0);
			// Without throttling, the same per-image expiry rule decides whether to fetch a new
			// URL.
			if (doRefresh || (image.isExpiredDownloadURL() && (System.currentTimeMillis() - lastLoad > Constants.URL_EXPIRE_LIMIT))) {
				url = SnapImageOperations.getDownloadURL(bravazo, image, url);
				image.put("baseUrl", url);
				image.resetDownloadExpiration();
			}
		}
		return download(account, caller, bravazo, file, url, albumId, image, prefs, retry, doRefresh, returnStream);
	}

	/**
	 * Returns null when the file already exists, when the task is cancelled, after a 404 with no
	 * caller, after interrupted I/O, and after writing the file. It returns the open body stream
	 * only when returnStream is set.
	 */
	public static InputStream download(Account account, ICancelTask caller, Bravazo bravazo, File file, String url, String albumId, SnapImage image, SharedPreferences prefs, boolean retry, boolean doRefresh, boolean returnStream) throws UserException {
		Response response = null;
		try {
			Map<String, String> headers = new HashMap<>();
			headers.put("User-Agent", "com.bravazo.photos2");
			if (account != null && account.getSession() != null) {
				if (account.isOAuth())
					headers.put("Authorization", "Bearer " + account.getSession());
				else
					headers.put("Authorization", "GoogleLogin auth=" + account.getSession());
			}
			if (caller != null && caller.isCancelled())
				return null;
			try {
				String parent = file.getAbsolutePath();
				// The parent directory is the path up to and including its last '/', for example
				// "/a/b/c.jpg" gives "/a/b/", and it is created before any request.
				parent = parent.substring(0, parent.lastIndexOf('/') + 1);
				File parentFile = new File(parent);

				parentFile.mkdirs();
				// A file that is present or non-empty counts as already cached, so no request is
				// made.
				if (file.length() <= 0 && !file.exists()) {
					response = HttpUtils.getResponse(url, headers);

				} else
					return null;
				int rc = 0;
				InputStream inputStream = null;
				if (caller != null && caller.isCancelled()) {
					// Cancelled after the request: the response is closed here because the early
					// return skips reading it.
					response.close();
					return null;
				}
				rc = response.code();
				if (Constants.DEBUG_HTTP) {
					Bravazo.log("HTTP call status: " + rc + " for url: " + url);
				}
				// A 503 gets one more try on the same URL after 2 s. Any non-200 on that try
				// throws the no-photo error.
				if (rc == 503) {
					// try one more time
					try {
						Thread.sleep(2000);
					} catch (Throwable t) {
					}
					response.close();
					String newUrl = url;
					response = HttpUtils.getResponse(newUrl, headers);
					rc = response.code();
					// Only the logged URL is rewritten from "=normal" to "=small"; the request
					// used newUrl unchanged.
					Bravazo.log("HTTP call status: " + rc + " for url: " + newUrl.replace("=normal", "=small"));
					if (rc != 200) {
						throw new UserException(rc, R.string.error_nophoto, null);
					}
				} else if (rc == 401 || rc == 403 || rc > 500) {
					Bravazo.log("Experienced bad status code=" + rc);
					if (!doRefresh) {
						// only retry once, with a refreshed url
						Bravazo.log("Dana - forcing a retry on expired url");
						return getImage(caller, bravazo, file, url, albumId, image, prefs, false, true, returnStream);
					} else {
						// Here rc below 500 means 401 or 403, both reported as 403 unauthorized.
						if (rc < 500)
							throw new UserException(403, R.string.error_unauthorized, null);
						else
							throw new UserException(rc, R.string.error_json, null);
					}
				} else if (rc == 404) {
					// Interactive callers get an error for a missing photo; background sync
					// without a caller just skips it.
					if (caller != null)
						throw new UserException(rc, R.string.error_nophoto, null);
					Bravazo.log("404 status code in sync service, so just skipping photo...");
					return null;
				}
				// Remaining codes: for example 400 or 500 throw the JSON error, while 200 falls
				// through to reading the body.
				processStatusCode(account, rc);
				inputStream = response.body().byteStream();

				if (returnStream) {
					// Clearing response keeps the finally block from closing the connection under
					// the returned stream.
					response = null;
					return inputStream;
				}
				if (caller != null && caller.isCancelled()){
					inputStream.close();
					return null;
				}
				// Re-checked before writing, so a file that appeared in the meantime is not
				// overwritten.
				if (file.length() <= 0 && !file.exists()) {
					FileOutputStream cachedStream = new FileOutputStream(file);
					OutputStream output = new BufferedOutputStream(cachedStream, 8192);
					try {
						byte[] buffer = new byte[4096];
						int bytesRead;
						while ((bytesRead = inputStream.read(buffer)) != -1) {
							output.write(buffer, 0, bytesRead);
						}
						output.flush();
						cachedStream.flush();
					} finally {
						// Closing the buffered wrapper flushes and closes the file stream too. The
						// explicit close of cachedStream covers the case where closing the wrapper
						// threw.
						output.close();
						cachedStream.close();
					}
					inputStream.close();

				} else {
					inputStream.close();
				}
			} catch (IllegalStateException e) {
				Bravazo.log("IllegalStateException", e);
				throw new UserException(R.string.error_json, e);
			} catch (InterruptedIOException e) {
				// An interruption removes any partial file so a later call downloads it again, and
				// returns null without an error.
				if (file.exists()) {
					Bravazo.log("Dana - deleting file: " + file.getName() + " due to interrupted exception");
					file.delete();
				}
				return null;
			} catch (IOException e) {
				// A parent that cannot be written to is reported as a storage error rather than a
				// network error. Otherwise the partial file is deleted.
				File parentFile = new File(file.getParent());
				if (!parentFile.canWrite()) {
					Bravazo.log("Dana - cannot write to parent: " + file.getParent(), e);
					throw new UserException(R.string.error_nostorage);
				}
				if (file.exists()) {
					Bravazo.log("Dana - deleting file: " + file.getName() + " due to read exception");
					file.delete();
				}
				Bravazo.log("IOException", e);
				throw new UserException(R.string.error_json, e);
			} catch (Throwable e) {
				// Any other failure also removes a partial file before rethrowing, so a truncated
				// image is never left as a cache hit.
				if (file.exists()) {
					Bravazo.log("Dana - deleting file: " + file.getName() + " due to exception");
					file.delete();
				}
				throw e;
			}
			return null;
		} finally {
			// A returned body stream is still backed by its response, so the caller owns closing
			// it.
			if (response != null) {
				try {
					response.close();
				} catch (Throwable e) {
					Bravazo.log("", e);
				}
			}
		}
	}

	/**
	 * Downloads one photo, or its video when video is set, into dir. For photos it also writes a
	 * thumbnail file next to it. It uses the same 503 retry and status mapping as download, but
	 * never refreshes the URL.
	 */
	public static void importGooglePhoto(Context context, Account account, ICancelTask caller, File dir, SnapImage image, boolean video) throws UserException {
		Response response = null;
		try {
			Map<String, String> headers = new HashMap<>();
			headers.put("User-Agent", "com.bravazo.photos2");
			if (account != null && account.getSession() != null) {
				if (account.isOAuth())
					headers.put("Authorization", "Bearer " + account.getSession());
				else
					headers.put("Authorization", "GoogleLogin auth=" + account.getSession());
			}
			if (caller != null && caller.isCancelled())
				return;
			File file = new File(dir, PhotoUtils.conformFilename(image.getFileName("image"), image.m_data, false));
			if (video) {
				// A video is saved under the conformed image name with ".mp4" appended.
				file = new File(dir, file.getName() + ".mp4");
			}

			File thumbFile = new File(dir, PhotoUtils.conformFilename(image.getFileName("thumbnail"), image.m_data, false));
			try {
				dir.mkdirs();

				String url = image.getURLForType(context, null, "image");
				// For videos the URL comes from the image's "video_url" entry instead of the image
				// URL.
				if (video)
					url = (String) image.get("video_url");
				response = HttpUtils.getResponse(url, headers);

				int rc = 0;
				InputStream inputStream = null;
				if (caller != null && caller.isCancelled()) {
					// The finally block closes the response on this early return.
					return;
				}
				rc = response.code();
				if (Constants.DEBUG_HTTP) {
					Bravazo.log("HTTP call status: " + rc + " for url: " + url);
				}
				if (rc == 503) {
					// try one more time
					try {
						Thread.sleep(2000);
					} catch (Throwable t) {
					}
					response.close();
					String newUrl = url;
					response = HttpUtils.getResponse(newUrl, headers);
					rc = response.code();
					Bravazo.log("HTTP call status: " + rc + " for url: " + newUrl.replace("=normal", "=small"));
					if (rc != 200) {
						throw new UserException(rc, R.string.error_nophoto, null);
					}
				} else if (rc == 401 || rc == 403 || rc > 500) {
					// Unlike download there is no refresh retry: 401 and 403 become unauthorized,
					// and codes above 500 become the JSON error.
					if (rc < 500)
						throw new UserException(403, R.string.error_unauthorized, null);
					else
						throw new UserException(rc, R.string.error_json, null);
				} else if (rc == 404) {
					throw new UserException(rc, R.string.error_nophoto, null);
				}
				processStatusCode(account, rc);
				inputStream = response.body().byteStream();

				if (caller != null && caller.isCancelled()){
					inputStream.close();
					return;
				}
				// An existing file is left alone, and in that case no thumbnail is written either.
				if (file.length() <= 0 && !file.exists()) {
					FileOutputStream cachedStream = new FileOutputStream(file);
					OutputStream output = new BufferedOutputStream(cachedStream, 8192);
					try {
						byte[] buffer = new byte[4096];
						int bytesRead;
						while ((bytesRead = inputStream.read(buffer)) != -1) {
							output.write(buffer, 0, bytesRead);
						}
						output.flush();
						cachedStream.flush();
					} finally {
						output.close();
						cachedStream.close();
					}
					inputStream.close();
					if (!video) {
						// The thumbnail is derived from the freshly written file, so it is only
						// produced after a complete download.
						BitmapUtils.writeThumbnailForBitmap(file, thumbFile);
					}
				} else {
					inputStream.close();
				}
			} catch (IllegalStateException e) {
				Bravazo.log("IllegalStateException", e);
				throw new UserException(R.string.error_json, e);
			} catch (InterruptedIOException e) {
				// On interruption both the partial file and any thumbnail are removed, and the
				// method returns quietly.
				if (file.exists()) {
					Bravazo.log("Dana - deleting file: " + file.getName() + " due to interrupted exception");
					file.delete();
				}
				if (!video && thumbFile.exists()) {
					Bravazo.log("Dana - deleting file: " + thumbFile.getName() + " due to interrupted exception");
					thumbFile.delete();
				}
				return;
			} catch (IOException e) {
				File parentFile = new File(file.getParent());
				// As in download, an unwritable parent becomes the storage error before the
				// partial file and thumbnail are cleaned up.
				if (!parentFile.canWrite()) {
					throw new UserException(R.string.error_nostorage);
				}
				if (file.exists()) {
					Bravazo.log("Dana - deleting file: " + file.getName() + " due to read exception");
					file.delete();
				}
				if (!video && thumbFile.exists()) {
					Bravazo.log("Dana - deleting file: " + thumbFile.getName() + " due to read exception");
					thumbFile.delete();
				}
				Bravazo.log("IOException", e);
				throw new UserException(R.string.error_json, e);
			} catch (Throwable e) {
				if (file.exists()) {
					Bravazo.log("Dana - deleting file: " + file.getName() + " due to exception");
					file.delete();
				}
				if (!video && thumbFile.exists()) {
					Bravazo.log("Dana - deleting file: " + thumbFile.getName() + " due to exception");
					thumbFile.delete();
				}
				throw e;
			}
		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (Throwable e) {
					Bravazo.log("", e);
				}
			}
		}
	}


	/**
	 * Logs access diagnostics for the path and, when it does not exist, creates it one component
	 * at a time from the root, logging each mkdir result.
	 */
	public static void mkdirs(String path) {
		File dir = new File(path);
		Bravazo.log("Does path exist? " + dir.exists() + " readable: " + dir.canRead() + " writable: " + dir.canWrite() + " isDirectory: " + dir.isDirectory());
		if (!dir.exists()) {
			File root = new File("/mnt/emmc");
			Bravazo.log("For /mnt/emmc, exists: " + root.exists() + " readable: " + root.canRead() + " writable: " + root.canWrite() + " isDirectory: " + root.isDirectory());
			// Takes the prefix through "/files", for example "/data/x/files/img" gives
			// "/data/x/files". Without "/files", indexOf returns -1, so the first five characters
			// are used.
			String temp = path.substring(0, path.indexOf("/files") + 6);
			File temp2 = new File(temp);
			Bravazo.log("For " + temp + ", exists: " + temp2.exists() + " readable: " + temp2.canRead() + " writable: " + temp2.canWrite() + " isDirectory: " + temp2.isDirectory());
			// Each pass extends curr by one component, so "/a/b" tries "/a/" and then "/a/b/".
			// mkdir returns false for directories that already exist, and the loop goes on anyway.
			StringTokenizer st = new StringTokenizer(path, "/");
			String curr = "/";
			while (st.hasMoreTokens()) {
				curr += st.nextToken() + "/";
				File currFile = new File(curr);
				boolean result = currFile.mkdir();
				Bravazo.log(" mkdir: " + curr + " result: " + result);
			}
		}
	}

	/**
	 * Throws for 400, 401, 404 and anything above 404. It returns normally for 200, for 2xx and
	 * 3xx codes, for 402 and 403, and for 0. On 401 it marks the account expired, so the account
	 * must be non-null for that code.
	 */
	public static void processStatusCode(Account account, int rc) throws UserException {
		if (rc != 200) {
			Bravazo.log("rc: " + rc);
		}
		if (rc == 400)
			throw new UserException(rc, R.string.error_json, null);
		else if (rc == 401) {
			account.setExpired(true);
			throw new UserException(rc, R.string.error_invalidsession, null);
		} else if (rc == 404)
			throw new UserException(rc, R.string.error_userunknown, null);
		else if (rc > 404)
			throw new UserException(rc, R.string.error_json, null);
	}

	/**
	 * Posts a form to the OAuth token endpoint and returns what HttpUtils.postForm returns. It
	 * uses a refresh grant when refreshToken is given and an authorization-code grant otherwise.
	 * Failures that read as revoked authorization clear the stored auth flags.
	 */
	public static String getToken(SharedPreferences prefs, String authCode, String refreshToken, boolean old, boolean tv, boolean google, boolean deviceId) throws UserException {
		Bravazo.log("getToken refresh ");
		try {
			String url = "https://accounts.google.com/o/oauth2/token";
			String clientId = Constants.OAUTH_CLIENTID;
			String secret = "";
			String redirect = "&redirect_uri=" + Constants.OAUTH_REDIRECT;
			// The flags are applied in order old, tv, google, deviceId, and each later one
			// overwrites the client, secret and redirect, so deviceId wins if several are set.
			if (old) {
				clientId = Constants.OAUTH_CLIENTID_OLD;
				secret = "&client_secret=" + Constants.OAUTH_SECRET;
				redirect = "&redirect_uri=" + Constants.OAUTH_REDIRECT_OLD;
			}
			if (tv) {
				clientId = Constants.OAUTH_CLIENTID_TV;
				secret = "&client_secret=" + Constants.OAUTH_SECRET_TV;
				redirect = "";
			}
			if (google) {
				clientId = Constants.OAUTH_GOOGLE_CLIENTID;
				secret = "&client_secret=" + Constants.OAUTH_GOOGLE_SECRET;
				url = "https://www.googleapis.com/oauth2/v4/token";
				redirect = "";
			}
			if (deviceId) {
				clientId = Constants.TV_CLIENT_ID;
				secret = "&client_secret=" + Constants.TV_SECRET;
				redirect = "&redirect_uri=https://www.photoapp.example/oauth-callback/";
			}
			Map<String, String> headers = new HashMap<>();
			headers.put("User-Agent", "com.bravazo.photos2");
			headers.put("Accept", "*/*");
			// A refresh grant sends no redirect parameter; the redirect is used only in the code
			// exchange below.
			if (refreshToken != null) {
				String params = "client_id=" + clientId + secret + "&refresh_token=" + Uri.encode(refreshToken) + "&grant_type=refresh_token";
				return HttpUtils.postForm(url, headers, params);
			} else {
				String type = "authorization_code";
				// TV sign-in exchanges a device code, so it uses the device grant type instead of
				// authorization_code.
				if (tv) {
					type = "http://oauth.net/grant_type/device/1.0";
				}
				String params = "code=" + Uri.encode(authCode) + "&client_id=" + clientId + secret + redirect + "&grant_type=" + type;
				return HttpUtils.postForm(url, headers, params);
			}
		} catch (SSLHandshakeException e) {
			// A TLS handshake failure is reported with a message pointing at the device clock.
			throw new UserException(com.bravazo.photos2.R.string.device_time_maybe, e);
		} catch (Throwable e) {
			Throwable cause = e;
			// UserExceptions raised inside the try pass through unchanged rather than being
			// wrapped.
			if (cause instanceof UserException)
				throw (UserException) cause;
			Bravazo.log(" http helpers throwable", cause);
			if (e instanceof IOException) {
				int code = 0;
				String msg = e.getMessage();
				try {
					// the message starts with the HTTP status code, followed by the response body
					int index = msg.indexOf(" ");
					code = Integer.parseInt(msg.substring(0, index));
					// After a failed parse, code stays 0 and msg stays the full message, so the
					// check below still runs.
					msg = msg.substring(index + 1);
				} catch (Throwable t) {
				}
				if (code != 200) {
					Bravazo.log("HTTP call status: " + code);
					Bravazo.log("Dana - response: " + msg);
					try {
						if (prefs != null) {
							// A null message makes toLowerCase throw; the surrounding catch
							// swallows it and the status handling continues.
							String lower = msg.toLowerCase(Locale.ROOT);
							// Any of these markers in the body, in any case, means the grant is no
							// longer usable. The stored auth keys are removed and invalid_grant is
							// set so the user can be notified later.
							if (lower.contains("invalid_grant") || lower.contains("deleted_client") || lower.contains("unauthenticated") || lower.contains("invalid authentication") || lower.contains("unauthorized_client")) {
								Bravazo.log("API failed with invalid_grant, setting to true for future notification");
								SharedPreferences.Editor edit = prefs.edit();
								edit.putBoolean("invalid_grant", true);
								edit.remove("deviceAuth");
								edit.remove("googleAuth");
								edit.remove("2017oauth");
								edit.apply();
								SDKHelper.setSessionBoolean(Application.sInstance.getApplicationContext(), "googleAuth", false);
							}
						}
					} catch (Throwable t) {
					}
					// A new Account is passed, so a 401 marks only that throwaway object as
					// expired. Codes processStatusCode does not throw for fall through to the
					// generic error.
					processStatusCode(new Account(), code);
				}
			}
			throw new UserException(R.string.error_json, cause);
		}
	}
}
