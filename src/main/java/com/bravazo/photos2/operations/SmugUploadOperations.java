/*
 * Uploads a photo or video from a device URI to an album as an Atom entry over HTTP. `upload` logs
 * in, copies `content` URIs that have no file path into local storage, builds the entry XML, finds
 * the target album and hands off to `getHTTPData`. `getHTTPData` turns the URI into a local file,
 * picks a MIME type, optionally shrinks images with `resize`, and posts the file. It records
 * progress in the shared `UploadData.m_status` under a lock on `data`: 1 while sending, 2 on
 * success, -2 on failure. A status of -2 or -3 set before sending makes it skip the request.
 */
package com.bravazo.photos2.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.bravazo.photos2.Constants;
import com.bravazo.photos2.R;
import com.bravazo.photos2.SDKHelper;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.UploadData;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.http.HttpHelpers;
import com.bravazo.photos2.http.ProgressFileEntity;
import com.bravazo.photos2.storage.Account;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public class SmugUploadOperations extends SmugBasicOperations {
	public static void upload(Context context, SmugMug api, UploadData data) throws UserException {
		login(context, api.getAccount(), null);

		// check to see if the upload uri is remote; if so, copy it to a local file first
		if (SDKHelper.getRealPathFromURI(context, Uri.parse(data.m_url)) == null
				&& data.m_url.startsWith("content")) {
			Cursor cursor = null;
			String displayName = null;
			try {
				cursor = context.getContentResolver().query(Uri.parse(data.m_url), null, null, null, null);
				// The display name is used only to name the local copy.
				if (cursor != null && cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
					displayName = cursor.getString(index);
				}
			} catch (Throwable t) {
				SmugMug.log("", t);
			} finally {
				if (cursor != null)
					cursor.close();
			}
			try {
				// Taking only the last path part of the display name keeps the copy inside the
				// `.remote_uploads` directory.
				if (displayName != null)
					displayName = new File(displayName).getName();
				// Empty, "." or ".." names fall back to the current time in milliseconds plus
				// ".jpg", e.g. "1700000000000.jpg".
				if (displayName == null || displayName.length() == 0
						|| displayName.equals(".") || displayName.equals(".."))
					displayName = System.currentTimeMillis() + ".jpg";
				SmugMug.log("Uploading remote content with name: " + displayName);
				InputStream is = context.getContentResolver().openInputStream(Uri.parse(data.m_url));
				if (is != null) {
					String storage = SDKHelper.getDataDirectoryProperty(context);
					File dir = new File(storage + SDKHelper.getStorageLocation(context) + ".remote_uploads");
					dir.mkdirs();
					File file = new File(dir, displayName);
					// Any earlier copy with the same name is removed before writing.
					file.delete();
					try {
						java.io.FileOutputStream fos = new java.io.FileOutputStream(file);
						BufferedOutputStream bos = new BufferedOutputStream(fos, 32768);
						try {
							// Copies the stream in 8 KB reads until `read` returns -1, through a
							// 32 KB buffered writer.
							while (true) {
								final byte[] buffer = new byte[8 * 1024];
								int len = is.read(buffer);
								if (len == -1)
									break;
								bos.write(buffer, 0, len);
							}
							bos.flush();
							bos.close();
							fos.flush();
						} finally {
							fos.close();
						}
					} finally {
						is.close();
					}
					data.m_url = Uri.fromFile(file).toString();

					SmugMug.log("Wrote remote content to file: " + file.length());
				}
			} catch (Throwable t) {
				SmugMug.log("", t);
			}
		}

		// Both strings stay empty unless the file has a position, so the entry then carries no geo
		// namespaces and no `where` element.
		String georss = "";
		String geodata = "";
		float[]	latlong = new float[2];
		if  (SDKHelper.getPhotoLatLong(SDKHelper.getRealPathFromURI(context, Uri.parse(data.m_url)), latlong)) {
			georss = " xmlns:gml='http://www.opengis.net/gml' xmlns:georss='http://www.georss.org/georss'";
			// The two values filled in by `getPhotoLatLong` are written in array order, separated
			// by a space.
			geodata = "<georss:where><gml:Point><gml:pos>" + String.valueOf(latlong[0]) + " " + String.valueOf(latlong[1]) + "</gml:pos></gml:Point></georss:where>";
			SmugMug.log("gps position on upload: " + String.valueOf(latlong[0]) + " " + String.valueOf(latlong[1]));
		}
		String filename = getRealPathFromURI(context, Uri.parse(data.m_url));
		// Used as the entry title when the URI cannot be resolved to a path; otherwise the file
		// name without directories is used.
		String title = "Android Upload";
		if (filename != null)
			title = new File(filename).getName();
		// Caption and keywords are escaped with `forXML`; the title is inserted as it stands.
		String xml = "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/' xmlns:gphoto='http://schemas.google.com/photos/2007'"
				+ georss
				+ "><title>"
				+ title
				+ "</title>"
				+ "<summary>"
				+ HttpHelpers.forXML(data.m_caption)
				+ "</summary><category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/photos/2007#photo'/><media:group><media:keywords>"
				+ HttpHelpers.forXML(data.m_keywords)
				+ "</media:keywords></media:group>"
				+ geodata
				+ "</entry>";
		SmugAlbum[] albums = api.getAlbums(context, 0, true);
		SmugAlbum current = null;
		// Stops at the first album whose "id" equals `data.m_album`; if none matches, nothing is
		// posted and the method returns without error.
		for (SmugAlbum album : albums) {
			if (data.m_album.equals(album.get("id"))) {
				current = album;
				break;
			}
		}
		if (current != null) {
			// The album's entry URL is turned into its feed URL by replacing "/entry/" with
			// "/feed/api/".
			getHTTPData(api.getAccount(), ((String)current.get("URL")).replace("/entry/", "/feed/api/"), xml, context, data);
		}
	}

	/**
	 * Returns a local path for a URI, or null when none can be found.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		String ret = null;
		try {
			String scheme = contentUri.toString();
			if (scheme != null && scheme.startsWith("file://")) {
				ret = contentUri.getPath();
			} else {
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = context.getContentResolver().query(contentUri,
						proj, null, null, null);
				try {
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					ret = cursor.getString(column_index);
				}
				finally {
					cursor.close();
				}
			}
		} catch (Throwable t) {
			ret = null;
		}
		return ret;
	}

	/**
	 * Being static and synchronized, only one upload runs at a time across this class.
	 * `deleteAfter` marks files this method created, so the `finally` block removes them.
	 */
	protected static synchronized String getHTTPData(Account account, String url, String xml, final Context context, final UploadData data) throws UserException {
		boolean deleteAfter = false;
		File file = null;
		String filename = getRealPathFromURI(context, Uri.parse(data.m_url));
		if (filename != null)
			file = new File(filename);
		else {
			// Content with no path is decoded to a bitmap and written as a JPEG at quality 92,
			// named after the descriptor's hash code.
			try {
				// no local path: decode the content and save it as a JPEG in our storage directory
				ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(Uri.parse(data.m_url), "r");
				FileDescriptor fd = pfd.getFileDescriptor();
				Bitmap bitmap;
				try {
					bitmap = BitmapFactory.decodeFileDescriptor(fd, null, new BitmapFactory.Options());
				} finally {
					pfd.close();
				}

				PreferenceManager.getDefaultSharedPreferences(context);
				String storage = SDKHelper.getDataDirectoryProperty(context);
				File tempPath = new File(storage + SDKHelper.getStorageLocation(context));

				filename = tempPath.getAbsolutePath() + "/" + fd.hashCode() + ".JPG";

				FileOutputStream fos = new FileOutputStream(filename);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 92, fos);
				fos.close();
				file = new File(filename);
				deleteAfter = true;
			}
			catch (Throwable t) {
				SmugMug.log("", t);
				synchronized (data) {
					// Marks the upload failed before reporting the I/O error.
					data.m_status = -2L;
				}
				throw new UserException(com.bravazo.photos2.R.string.error_ioexception, t);
			}
		}
		String name = file.getName();
		String sDataType = "image/jpeg";
		// The MIME type follows the URI's extension, checked in this order; anything unmatched
		// stays "image/jpeg".
		if (data.m_url.toLowerCase().endsWith(".3gp"))
			sDataType = "video/3gpp";
		else if (data.m_url.toLowerCase().endsWith(".mp4"))
			sDataType = "video/mp4";
		else if (data.m_url.toLowerCase().endsWith(".m4v"))
			sDataType = "video/m4v";
		else if (data.m_url.toLowerCase().endsWith(".png"))
			sDataType = "image/png";
		else if (data.m_url.toLowerCase().endsWith(".mpeg"))
			sDataType = "video/mpeg";
		else if (data.m_url.toString().toLowerCase().indexOf("/video/media/") != -1) {
			// video content URIs may have no extension, ask the resolver
			sDataType = context.getContentResolver().getType(Uri.parse(data.m_url));
		}

		// Only still images are resized; a "resizeUpload" preference of "0" (the default) turns
		// resizing off.
		if (sDataType.equals("image/png") || sDataType.equals("image/jpeg")) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (Integer.valueOf(prefs.getString("resizeUpload", "0")) != 0) {
				String storage = SDKHelper.getDataDirectoryProperty(context);
				File tempPath = new File(storage + SDKHelper.getStorageLocation(context));

				filename = tempPath.getAbsolutePath() + "/" + file.getName();
				// The resized copy keeps the original file name but lives in the storage
				// directory.
				if (resize(file, filename, Integer.valueOf(prefs.getString("resizeUpload", "0")))) {
					// A temporary source is deleted unless the resized output overwrote it at the
					// same path.
					if (deleteAfter && !file.getAbsolutePath().equals(filename)) {
						file.delete();
					}
					deleteAfter = true;
					file = new File(filename);
					// `resize` always writes JPEG, so a PNG becomes "image/jpeg" here.
					sDataType = "image/jpeg";
				}
			}
		}

		HttpClient httpclient = new DefaultHttpClient();
		try {
            HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new ProgressFileEntity(file, sDataType, data));
			// The status check and the switch to 1 happen under one lock on `data`, so a -2 or -3
			// set before this point stops the request. The early return still runs the `finally`
			// cleanup.
			synchronized (data) {
				if (data.m_status == -3L || data.m_status == -2L) {
					return "";
				}
				else
					data.m_status = 1L;
			}

            ((HttpRequestBase) httpPost).setHeader("User-Agent", "com.bravazo.photos2/1.0");
            ((HttpRequestBase) httpPost).setHeader("GData-Version", "2");
            ((HttpRequestBase) httpPost).setHeader("Slug", file.getName());

            // Without a session no Authorization header is sent. OAuth sessions use the Bearer
            // scheme; other sessions use the GoogleLogin auth scheme.
            if (account != null && account.getSession() != null) {
                if (account.isOAuth())
                    ((HttpRequestBase) httpPost).setHeader("Authorization", "Bearer " + account.getSession());
                else
                    ((HttpRequestBase) httpPost).setHeader("Authorization", "GoogleLogin auth=" + account.getSession());
            }
			HttpResponse response = httpclient.execute(httpPost);
			StatusLine sl = response.getStatusLine();

			SmugMug.log("Upload status: " + sl);

			// Both 200 and 201 count as success; the body is buffered fully before the entity is
			// released.
			if (sl.getStatusCode() == HttpStatus.SC_OK || sl.getStatusCode() == HttpStatus.SC_CREATED) {
				synchronized (data) {
					data.m_status = 2L;
				}
				HttpEntity entity = response.getEntity();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				entity.writeTo(baos);
				entity.consumeContent();
				response.setEntity(null);
				if (Constants.DEBUG_HTTP) {
					try {
						SmugMug.log("HTTP response data: " + new String(baos.toByteArray(), "UTF-8"));
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				// Decodes the body with the platform default charset, unlike the UTF-8 used for
				// debug logging.
				return new String(baos.toByteArray());
			} else {
				// For other status codes the error body is read only for logging.
				InputStream stream = response.getEntity().getContent();
				ByteArrayOutputStream data2 = new ByteArrayOutputStream();
				byte[] buffer = new byte[512];
				for (;;) {
					int count = stream.read(buffer);
					if (count == -1)
						break;
					data2.write(buffer, 0, count);
				}
				stream.close();
				response.setEntity(null);
				String response2 = new String(data2.toByteArray());

				SmugMug.log("upload error response: " + response2);

				synchronized (data) {
					data.m_status = -2L;
				}
				throw new UserException(sl.getStatusCode(),
					com.bravazo.photos2.R.string.error_badhttp, null);
			}
		} catch (ClientProtocolException ex) {
			synchronized (data) {
				data.m_status = -2L;
			}
			SmugMug.log("ClientProtocolException", ex);
			throw new UserException(com.bravazo.photos2.R.string.error_clientprotocol, ex);
		} catch (IllegalStateException ex) {
			synchronized (data) {
				data.m_status = -2L;
			}
			SmugMug.log("IllegalStateException", ex);
			throw new UserException(com.bravazo.photos2.R.string.error_illegalstate, ex);
		} catch (Throwable ex) {
			synchronized (data) {
				data.m_status = -2L;
			}
			SmugMug.log("Throwable", ex);
			throw new UserException(com.bravazo.photos2.R.string.error_ioexception, ex);
		} finally {
			// Runs on every path, including the early return, so the connection manager is shut
			// down and any temporary file is deleted.
			httpclient.getConnectionManager().shutdown();
			if (deleteAfter) {
				file.delete();
			}
		}
	}

	/**
	 * Writes a JPEG copy of `file1` to `file2` whose longer side equals `size`, keeping the aspect
	 * ratio. It also copies EXIF and the modification time. Returns false when the image is
	 * already smaller than `size` in both dimensions or when any step fails.
	 */
	public static boolean resize(File file1, String file2, int size) {
		try {
			InputStream stream = new FileInputStream(file1);
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first decode reads only the dimensions, without allocating pixels.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(stream, null, o);
			stream.close();
			int width = o.outWidth;
			int height = o.outHeight;
			if (width < size && height < size)
				return false;

			int destX, destY;
			// Example: 4000x3000 with size 1024 gives 1024x768; a square image takes the else
			// branch and gets `size` on both sides.
			if (width > height) {
				destX = size;
				destY =  (int)((float)height * ((float)size / (float)width));
			} else {
				destY = size;
				destX =  (int)((float)width * ((float)size / (float)height));
			}

			stream = new FileInputStream(file1);
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// Subsampling by the integer ratio (3 for the example above) decodes a smaller bitmap,
			// which is then scaled exactly.
			o2.inSampleSize = Math.max(width/destX, height/destY);
			 
			Bitmap source = BitmapFactory.decodeStream(stream, null, o2);
			stream.close();

			Matrix transform = new Matrix();
			RectF inRect = new RectF(0, 0, source.getWidth(), source.getHeight());
			RectF outRect = new RectF(0, 0, destX, destY);
			// CENTER fit scales both axes by the same factor, read back from the matrix as
			// `values[0]` (x scale) and `values[4]` (y scale).
			transform.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
			float[] values = new float[9];
			transform.getValues(values);
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(source, (int) (source.getWidth() * values[0]), (int) (source.getHeight()* values[4]), true);
			// The full-size decode is recycled as soon as the scaled copy exists to free its
			// memory.
			source.recycle();

			try {
				java.io.FileOutputStream out = new java.io.FileOutputStream(file2);
				try {
					scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 92, out);
				} finally {
					out.close();
				}
				// EXIF and timestamp are copied only after the JPEG is fully written and closed.
				SDKHelper.copyEXIF(file1.getAbsolutePath(), file2);
				File tempf = new File(file2);
				tempf.setLastModified(file1.lastModified());
				return true;
			}
			catch (Exception e) {
				SmugMug.log("", e);
			}
		}
		catch (IOException e) {
			SmugMug.log("", e);
		}
		return false;
	}
}
