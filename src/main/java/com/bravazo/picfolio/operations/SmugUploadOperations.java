/*
 * Uploads a photo or video to the Google Photos Library API in two steps: the raw file bytes are
 * posted to the uploads endpoint, which answers with an upload token, and a batchCreate request
 * then turns that token into a media item, optionally inside an album. Before that, content URIs
 * with no filesystem path are copied into a local folder. getHTTPData resolves the URI to a file,
 * re-encoding it as a temporary JPEG when no path is found. It may also downscale images through
 * resize, following the "resizeUpload" preference. The status field of the shared UploadData
 * carries the upload state across threads: it is set to 1 while sending, 2 on success and -2 on
 * failure, and an upload whose status is already -2 or -3 is skipped.
 */
package com.bravazo.picfolio.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.data.SmugAlbum;
import com.bravazo.picfolio.data.UploadData;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.http.HttpHelpers;
import com.bravazo.picfolio.http.ProgressFileEntity;
import com.bravazo.picfolio.storage.Account;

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
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmugUploadOperations extends SmugBasicOperations {
	private static final int HTTP_STATUS_OK = 200;

	/**
	 * Steps run in a fixed order: login, local copy of path-less content, reading the location,
	 * byte upload, then item creation. An empty string from getHTTPData means the upload was
	 * skipped, so no media item is created. JSON errors become a UserException.
	 */
	public static void upload(Context context, SmugMug smug, UploadData uploadData) throws UserException {
		Account account = smug.getAccount();
		login(context, account, null);
		boolean remote = uploadData.m_hidden; 
		
		// content without a real path is first copied into a local file
		if (SDKHelper.getRealPathFromURI(context, Uri.parse(uploadData.m_url)) == null && uploadData.m_url.startsWith("content")) {
			// The display name from the content resolver is used to name the local copy.
			String filename = null;
			try {
				Cursor result = null;
				try {
					result = context.getContentResolver().query(Uri.parse(uploadData.m_url), null,
							null, null, null);
					if (result != null && result.moveToFirst()) {
						filename = result.getString(result.getColumnIndex(OpenableColumns.DISPLAY_NAME));                               
					}
				} catch (Throwable ex) {
					SmugMug.log("", ex);
				} finally {
					if (result != null) {
						result.close();
					}
				}
				// getName drops any directory part, so a name such as "a/b.jpg" becomes "b.jpg"
				// and the copy stays inside the folder; empty, "." and ".." are rejected.
				if (filename != null) {
					filename = new File(filename).getName();
					if (filename.length() == 0 || filename.equals(".") || filename.equals("..")) {
						filename = null;
					}
				}
				if (filename == null) {
					// Falls back to the current time in milliseconds plus ".jpg" when no usable
					// display name exists.
					filename = System.currentTimeMillis() + ".jpg";
				}
				SmugMug.log("Uploading remote content with name: " + filename);
				InputStream in = context.getContentResolver().openInputStream(
						Uri.parse(uploadData.m_url));
				if (in != null) {
					String dataDirectory = SDKHelper.getDataDirectoryProperty(context);
					File folder = new File(dataDirectory + SDKHelper.getStorageLocation(context) + ".remote_uploads");
					folder.mkdirs();
	
					File file = new File(folder, filename);
					// Removes an earlier copy with the same name so the stream below replaces it.
					file.delete();
	
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(file);
						BufferedOutputStream bos = new BufferedOutputStream(fos, 32 * 1024);
						byte[] data = new byte[8 * 1024];
						int nbread = 0;
						while ((nbread = in.read(data)) != -1) {
							bos.write(data, 0, nbread);
						}
						bos.flush();
						bos.close();
						fos.flush();
						fos.close();
					} finally {
						in.close();
						if (fos != null) {
							fos.close();
						}
					}
					// Rewriting m_url to a file URI lets later getRealPathFromURI calls return the
					// path directly.
					uploadData.m_url = Uri.fromFile(file).toString();
					SmugMug.log("Wrote remote content to file: " +  file.length());
				}
			} catch (Throwable ex) {
				SmugMug.log("", ex);
			}
		}
		float[] latlong = new float[2];
		SDKHelper.getPhotoLatLong(SDKHelper.getRealPathFromURI(context, Uri.parse(uploadData.m_url)), latlong);
		
		// The response body of the raw upload is the upload token used below.
		String response = getHTTPData(smug.getAccount(), "https://photoslibrary.googleapis.com/v1/uploads", context, uploadData);
		if (response.isEmpty()) {
			return;
		}

		try {
			JSONObject jsonData = new JSONObject();
			JSONArray mediaItems = new JSONArray();
			JSONObject mediaItemsRequest = new JSONObject();

			if (uploadData.m_caption != null) {
				mediaItemsRequest.put("description", uploadData.m_caption);
			}
			JSONObject simpleMediaItem = new JSONObject();
			simpleMediaItem.put("uploadToken", response);

			mediaItemsRequest.put("simpleMediaItem", simpleMediaItem);
			mediaItems.put(mediaItemsRequest);

			jsonData.put("newMediaItems", mediaItems);

			if (uploadData.m_album != null) {
				// This album name is resolved by title among the listed albums; if none matches,
				// the album is created and the album list is fetched again with the refresh flag
				// set, and m_album is replaced by the album id either way.
				if (uploadData.m_album.equals("pFolio Uploads")) {
					boolean found = false;
					SmugAlbum[] albums = smug.getAlbums(context, 0, false);
					for (SmugAlbum album : albums) {
						if (!"pFolio Uploads".equals(album.get("title"))) {
							continue;
						}
						uploadData.m_album = (String)album.get("id");
						found = true;
						break;
					}
					if (!found) {
						uploadData.m_album = SmugAlbumOperations.create(context, smug.getAccount(), "pFolio Uploads", "", "", false);
						smug.getAlbums(context, 0, true);
					}
				}
				// "RECENT" sends no albumId, so the item is only added to the library.
				if (!uploadData.m_album.equals("RECENT")) {
					jsonData.put("albumId", uploadData.m_album);
				}
			}
			
			HttpHelpers.getHTTPPostData(smug.getAccount(), "https://photoslibrary.googleapis.com/v1/mediaItems:batchCreate", jsonData);
		} catch (JSONException e) {
			SmugMug.log("", e);
			throw new UserException(R.string.error_json);
		}
	}
	/**
	 * Synchronized on the class, so only one upload runs at a time across all callers. It returns
	 * the response body as a string or throws UserException, and it deletes any temporary file it
	 * made before returning.
	 */
	protected static synchronized String getHTTPData(Account account, String url, Context context, UploadData uploadData) throws UserException {
		boolean hasToBeDeleted = false;

		File file = null;
		String path = SmugUploadOperations.getRealPathFromURI(context, Uri.parse(uploadData.m_url));
		if (path != null) {
			file = new File(path);
		}
		else {
			// Without a path, the content is decoded from a file descriptor and written as a JPEG
			// at quality 92, named after the descriptor's hash code and marked for deletion. Any
			// failure sets status -2 and throws.
			ParcelFileDescriptor photo = null;
			try {
	
				photo = context.getContentResolver().openFileDescriptor(Uri.parse(uploadData.m_url), "r");
				FileDescriptor fd = photo.getFileDescriptor();
	
				// decode the content and save it as a temporary JPEG
				Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd, null, new BitmapFactory.Options());
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	
				String dataDirectory = SDKHelper.getDataDirectoryProperty(context);
				String temp = new File(dataDirectory + SDKHelper.getStorageLocation(context)).getAbsolutePath() + "/" + fd.hashCode() + ".JPG";
				FileOutputStream out = new FileOutputStream(temp);
				bitmap.compress(CompressFormat.JPEG, 92, out);
				out.close();
				
				file = new File(temp);
				hasToBeDeleted = true;
			} catch (Throwable ex) {
				SmugMug.log("", ex);
				uploadData.m_status = -2;
				throw new UserException(R.string.error_json, ex);
			} finally {
				if (photo != null) {
					try {
						photo.close();
					} catch (IOException e) {
						SmugMug.log("", e);
					}
				}
			}
		}
		
		String filename = file.getName();
		String contentType = "image/jpeg";
		// The content type comes from the URI suffix, checked in order, with image/jpeg as the
		// default; URIs containing "/video/media/" ask the content resolver instead.
		if (uploadData.m_url.toLowerCase().endsWith(".3gp")) {
			contentType = "video/3gpp";
		}
		else if (uploadData.m_url.toLowerCase().endsWith(".mp4")) {
			contentType = "video/mp4";
		}
		else if (uploadData.m_url.toLowerCase().endsWith(".m4v")) {
			contentType = "video/m4v";
		}
		else if (uploadData.m_url.toLowerCase().endsWith(".png")) {
			contentType = "image/png";
		}
		else if (uploadData.m_url.toLowerCase().endsWith(".mpeg")) {
			contentType = "video/mpeg";
		}
		else if (uploadData.m_url.toLowerCase().indexOf("/video/media/") != -1) {
			contentType = context.getContentResolver().getType(Uri.parse(uploadData.m_url));
		}
		
		
		// Only PNG and JPEG content is resized. A "resizeUpload" value of 0 turns resizing off,
		// and any other value is the maximum edge in pixels.
		if (contentType.equals("image/png") || contentType.equals("image/jpeg")) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			if (Integer.valueOf(prefs.getString("resizeUpload", "0")).intValue() != 0) {
					String dataDirectory = SDKHelper.getDataDirectoryProperty(context);
					String temp = new File(dataDirectory + SDKHelper.getStorageLocation(context)).getAbsolutePath() + "/" + file.getName();
					// If the target path equals the source file, for example when the file already
					// sits in the storage folder, the cache directory is used so resize does not
					// overwrite the file it reads.
					if (new File(temp).getAbsoluteFile().equals(file.getAbsoluteFile())) {
						temp = new File(context.getCacheDir(), file.getName()).getAbsolutePath();
					}
					if (resize(file, temp, Integer.valueOf(prefs.getString("resizeUpload", "0")))) {
						// An earlier temporary file is deleted here; the resized copy then becomes
						// the temporary file to remove.
						if (hasToBeDeleted) {
							file.delete();
						}
						file = new File(temp);
						hasToBeDeleted = true;
					}
			}
		}
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);

			
			ProgressFileEntity entity = new ProgressFileEntity(file, contentType, uploadData);
			httpPost.setEntity(entity);
			// The check and the switch to 1 happen under the uploadData lock. A status of -2 or -3
			// set by another thread before this point skips the request.
			synchronized(uploadData) {
				if (uploadData.m_status == -3 || uploadData.m_status == -2) {
					return "";
				}
				uploadData.m_status = 1;
			}

			httpPost.setHeader("User-Agent", "com.snapwoodapps.pFolio");

			// The body is the file's raw bytes under Google's raw upload protocol; contentType is
			// passed only to ProgressFileEntity.
			httpPost.setHeader("Content-type", "application/octet-stream");
			httpPost.setHeader("X-Goog-Upload-File-Name", file.getName());
			httpPost.setHeader("X-Goog-Upload-Protocol", "raw");
			
			// OAuth sessions are sent as a Bearer token and other sessions as GoogleLogin auth;
			// with no session, no Authorization header is added.
			if (account != null && account.getSession() != null) {
				if (account.isOAuth())
					httpPost.setHeader("Authorization", "Bearer " + account.getSession());
				else
					httpPost.setHeader("Authorization", "GoogleLogin auth=" + account.getSession());
			}

			HttpResponse response = httpClient.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			SmugMug.log("Upload status: " + statusLine);
			if (statusLine.getStatusCode() == HTTP_STATUS_OK || statusLine.getStatusCode() == 201) {
				synchronized(uploadData) {
					uploadData.m_status = 2;
				}
			} else {
                // For a status other than 200 or 201, the error body is read only for logging,
                // then status -2 is set and the HTTP code is carried in the UserException.
                InputStream in = response.getEntity().getContent(); //Get the data in the entity
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                int readBytes = 0;
                byte[] sBuffer = new byte[512];
                while ((readBytes = in.read(sBuffer)) != -1) {
                    content.write(sBuffer, 0, readBytes);
                }
                in.close();
    			response.setEntity(null);
                SmugMug.log("upload error response: " + new String(content.toByteArray()));

				synchronized(uploadData) {
					uploadData.m_status = -2;
				}
				throw new UserException(statusLine.getStatusCode(), R.string.error_json, null);
			}
			HttpEntity httpEntity = response.getEntity();

			ByteArrayOutputStream content = new ByteArrayOutputStream();

			// The whole body is buffered and returned, decoded with the default charset; upload
			// uses it as the upload token.
			httpEntity.writeTo(content);		
			httpEntity.consumeContent();
			response.setEntity(null);
			
			if (Constants.DEBUG_HTTP) {
				try {
					SmugMug.log("HTTP response data: " +  new String(content.toByteArray(), "UTF-8"));
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			
			return new String(content.toByteArray());
		} catch (UserException ue) {
			throw ue;
		} catch (ClientProtocolException cpe) {
			uploadData.m_status = -2;
			SmugMug.log("ClientProtocolException", cpe);
			throw new UserException(R.string.error_json, cpe);
		} catch (IllegalStateException ise) {
			uploadData.m_status = -2;
			SmugMug.log("IllegalStateException", ise);
			throw new UserException(R.string.error_json, ise);
		} catch (Throwable t) {
			uploadData.m_status = -2;
			SmugMug.log("Throwable", t);
			throw new UserException(R.string.error_json, t);
		} finally {
			// Runs on every exit, including the early empty return, so temporary files do not
			// build up.
			if (hasToBeDeleted) {
				file.delete();
			}
		}
	}
	    
    public static String getRealPathFromURI(Context context, Uri contentUri) {
    	try {
			String x = contentUri.toString();
			if (x != null && x.startsWith("file://")) {
				return contentUri.getPath();
			}
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			try { 
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				return cursor.getString(column_index);
			}
			finally {
				cursor.close();
			}
		}
		catch (Throwable t) {
			return null;
		}
    }
    /**
     * Returns false when the image is already smaller than maxSize on both edges, or when reading
     * or writing fails; returns true once dest holds the scaled JPEG with the source EXIF and
     * modification time. Example: 4000x3000 with maxSize 1600 gives a 1600x1200 target,
     * inSampleSize max(2, 2) = 2, a decoded 2000x1500 bitmap, and a scale of 0.8 that yields
     * 1600x1200.
     */
    public static boolean resize(File src, String dest, int maxSize) {		
		InputStream in = null;
		try {
			in = new FileInputStream(src);
			BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
			// The first pass reads only the dimensions, without allocating pixels.
			bmpFactoryOptions.inJustDecodeBounds = true;
			Bitmap matchedBitmap = BitmapFactory.decodeStream(in, null, bmpFactoryOptions);
			in.close();

			int origWidth = bmpFactoryOptions.outWidth;
			int origHeight = bmpFactoryOptions.outHeight;

			// Both comparisons are strict, so an edge exactly equal to maxSize still goes through
			// resizing.
			if (origWidth < maxSize && origHeight < maxSize) {
				return false;
			}
			
			int newWidth;
			int newHeight;
			if (origWidth > origHeight) {
				newWidth = maxSize;
				newHeight = (int)(origHeight * ((float)newWidth / origWidth));
			}
			else {
				newHeight = maxSize;
				newWidth = (int)(origWidth * ((float)newHeight / origHeight)); 
			}
			in = new FileInputStream(src);

			bmpFactoryOptions = new BitmapFactory.Options();
			// The integer subsample ratio shrinks the second decode to save memory; the exact size
			// is reached by scaling below.
			bmpFactoryOptions.inSampleSize = Math.max(origWidth / newWidth, origHeight / newHeight);
			
			matchedBitmap = BitmapFactory.decodeStream(in, null, bmpFactoryOptions);
			in.close();

			Matrix m = new Matrix();
			RectF inRect = new RectF(0, 0, matchedBitmap.getWidth(), matchedBitmap.getHeight());
			RectF outRect = new RectF(0, 0, newWidth, newHeight);

			m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);

			float[] values = new float[9];
			m.getValues(values);
			// values[0] and values[4] are the matrix's x and y scale factors.
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(matchedBitmap, (int) (matchedBitmap.getWidth() * values[0]), (int) (matchedBitmap.getHeight() * values[4]), true);
			matchedBitmap.recycle();

			try {
				/* Write out the updated photo to a file */
				FileOutputStream fos = new FileOutputStream(dest);
				try {
					resizedBitmap.compress(CompressFormat.JPEG, 92, fos);
				} finally {
					fos.close();
				}
				SDKHelper.copyEXIF(src.getAbsolutePath(), dest);
				File destfile = new File(dest);
				// Carries the source's modification time over to the resized copy.
				destfile.setLastModified(src.lastModified());
			} catch (Exception e) {
				SmugMug.log("", e);
				return false;
			}
			return true;
		} catch (IOException ex) {
			SmugMug.log("", ex);
		} 
		return false;
	}

}
