/*
 * Uploads one photo or video to the Google Photos Library API in two HTTP steps. upload() logs in
 * and may first copy a content URI into a local file, then calls getHTTPData(), which resolves the
 * URL to a file, may shrink images through resize(), and POSTs the raw bytes to get an upload
 * token. upload() then sends that token, an optional caption and an album id in a batchCreate JSON
 * request. Progress is kept in upload.m_status, mostly under a lock on the upload object: -3 or -2
 * makes the send be skipped, 1 marks sending, 2 an accepted response, and -2 is set on failure.
 */
package com.bravazo.picfolio.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.data.SnapAlbum;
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
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapUploadOperations extends SnapBasicOperations {
    /**
     * Compared together with HttpStatus.SC_CREATED (201), so only 200 and 201 count as an accepted
     * upload response.
     */
    private static final int HTTP_STATUS_OK = 200;

    /**
     * The caller's UploadData is changed in place: m_url may become a file URI for the local copy,
     * and m_album may change from a display name to an album id. Returns without creating a media
     * item when getHTTPData yields an empty token.
     */
    public static void upload(Context context, Bravazo parent, UploadData upload) throws UserException {
        login(context, parent.getAccount(), null);
        boolean hidden = upload.m_hidden;
        // for remote content we need to copy it to a file first
        if (SDKHelper.VERSION >= Build.VERSION_CODES.Q || (SDKHelper.getRealPathFromURI(context, Uri.parse(upload.m_url)) == null
                && upload.m_url.startsWith("content"))) {
            // On SDK level Q or later every URL is copied; on older levels only content: URIs for
            // which SDKHelper finds no real path are copied.
            try {
                String filename = SDKHelper.getFileName(context, Uri.parse(upload.m_url));
                if (filename != null) {
                    // Keeping only the last path element drops any directories in the provider's
                    // name, e.g. "a/b/c.jpg" becomes "c.jpg", so the copy is written directly
                    // inside dir.
                    filename = new File(filename).getName();
                }
                // Empty names and "." or ".." would not name a usable file in dir, so the current
                // time in milliseconds plus ".jpg" is used instead.
                if (filename == null || filename.isEmpty() || filename.equals(".") || filename.equals("..")) {
                    filename = System.currentTimeMillis() + ".jpg";
                }
                Bravazo.log("Uploading remote content with name: " + filename);
                InputStream stream = context.getContentResolver().openInputStream(Uri.parse(upload.m_url));
                if (stream != null) {
                    FileOutputStream fos = null;
                    try {
                        String basePath = SDKHelper.getDataDirectoryProperty(context);
                        File dir = new File(basePath + SDKHelper.getStorageLocation(context, false) + ".remote_uploads");
                        dir.mkdirs();
                        File file = new File(dir, filename);
                        // Removes an earlier copy with the same name before it is rewritten.
                        file.delete();
                        fos = new FileOutputStream(file);
                        BufferedOutputStream bos = new BufferedOutputStream(fos, 32768);
                        byte[] buf = new byte[8192];
                        int read;
                        while ((read = stream.read(buf)) != -1) {
                            bos.write(buf, 0, read);
                        }
                        // Only fos is closed in the finally block, so this flush is what moves the
                        // last buffered bytes (up to 32768) into the file.
                        bos.flush();
                        upload.m_url = Uri.fromFile(file).toString();
                        Bravazo.log("Wrote remote content to file: " + file.length());
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                        stream.close();
                    }
                }
            } catch (Throwable t) {
                // A failed copy is only logged, and the upload goes on with the original m_url.
                Bravazo.log("", t);
            }
        }

        // The response body of the uploads endpoint is the upload token. getHTTPData returns an
        // empty string when the upload was already marked -3 or -2, and that ends the upload here.
        String token = getHTTPData(parent.getAccount(), "https://photoslibrary.googleapis.com/v1/uploads", context, upload);
        if (token.isEmpty()) {
            return;
        }
        try {
    //          {
    //            "newMediaItems": [
    //              {
    //                "description": "item-description",
    //                "simpleMediaItem": {
    //                  "uploadToken": "<content-of-upload-token>"
    //                }
    //              }
    //            ]
    //          }
            JSONObject uploadData = new JSONObject();
            // The request holds exactly one item, matching the JSON shape sketched above.
            JSONArray array = new JSONArray();
            JSONObject inner = new JSONObject();
            // The description key is only added when there is a caption.
            if (upload.m_caption != null) {
                inner.put("description", upload.m_caption);
            }
            JSONObject simpleMedia = new JSONObject();
            simpleMedia.put("uploadToken", token);
            inner.put("simpleMediaItem", simpleMedia);
            array.put(inner);
            uploadData.put("newMediaItems", array);
            if (upload.m_album != null) {
                // Either special name is matched against the cached root album titles. If neither
                // title exists, a "pixFolio Uploads" album is created, and its returned id is
                // used. The cache is then reloaded with the refresh flag set to true, so later
                // uploads find the new album.
                if (upload.m_album.equals("pFolio Uploads") || upload.m_album.equals("pixFolio Uploads")) {
                    boolean found = false;
                    for (SnapAlbum album : parent.getRealRootAlbums(context, 0, false)) {
                        if ("pFolio Uploads".equals(album.get("title")) || "pixFolio Uploads".equals(album.get("title"))) {
                            upload.m_album = (String) album.get("id");
                            found = true;
                            break;
                        }
                    }
                    if (! found) {
                        upload.m_album = SnapAlbumOperations.create(context, parent.getAccount(), "pixFolio Uploads", "", "", false);
                        // refresh list of albums
                        parent.getRealRootAlbums(context, 0, true);
                    }
                }
                // "RECENT" leaves albumId out of the request, so the media item is created without
                // an album.
                if (! upload.m_album.equals("RECENT")) {
                    uploadData.put("albumId", upload.m_album);
                }
            }
            // The batchCreate response is not read; failures there surface only as whatever
            // getHTTPData throws.
            HttpHelpers.getHTTPPostData(parent.getAccount(), "https://photoslibrary.googleapis.com/v1/mediaItems:batchCreate", uploadData);
        } catch (JSONException e) {
            Bravazo.log("", e);
            // Only JSON building errors reach this handler, and they are reported to the user as
            // R.string.error_json.
            throw new UserException(R.string.error_json);
        }
    }

    /**
     * Gets a real path given a URI.
     *
     * @param context context for querying
     * @param contentUri a URI referring to a media in the Media Provider
     * @return the path that can be accessed by the app, or null
     */
    public static String getRealPathFromURI(Context context,
                                            Uri contentUri) {
        try {
            String uriString = contentUri.toString();
            if (uriString != null && uriString.startsWith("file://"))
                return contentUri.getPath();
            else {
                String[] proj = { MediaStore.Images.Media.DATA };
                Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
                try {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                    cursor.moveToFirst();

                    return cursor.getString(column_index);
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Synchronized on the class, so only one upload body is sent at a time across all threads. It
     * returns the response body as text, or "" when the upload was already marked -3 or -2.
     */
    synchronized static protected String getHTTPData(Account account, String urlString, Context context, UploadData upload) throws UserException {
        String responseStr = "";
        File file = null;
        boolean isTemp = false;

        // A resolvable path is uploaded as is and never deleted, because isTemp stays false for
        // it.
        String   result = SnapUploadOperations.getRealPathFromURI(context, Uri.parse(upload.m_url));
        if (result != null) {
            file = new File(result);
        }
        else {
            ParcelFileDescriptor descriptor = null;
            try {
                // Without a path, the content is decoded to a Bitmap and re-encoded as a JPEG at
                // quality 92 into the storage location. The file is named from the descriptor's
                // hash code and marked temporary, so it is deleted after sending.
                descriptor = context.getContentResolver().openFileDescriptor(Uri.parse(upload.m_url), "r");
                FileDescriptor fd = descriptor.getFileDescriptor();
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd, null, new BitmapFactory.Options());
                // write it to file so we can use it later
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String basePath = SDKHelper.getDataDirectoryProperty(context);
                String name = new File(basePath + SDKHelper.getStorageLocation(context, false)).getAbsolutePath() + "/" + fd.hashCode() + ".JPG";
                FileOutputStream fos = new FileOutputStream(name);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 92, fos);
                } finally {
                    fos.close();
                }
                file = new File(name);
                isTemp = true;
            }
            catch (Throwable t) {
                // Any failure while making the copy marks the upload as failed (-2) before the
                // exception is wrapped.
                Bravazo.log("", t);
                synchronized(upload) {
                    upload.m_status = -2L;
                }
                throw new UserException(R.string.error_json, t);
            }
            finally {
                if (descriptor != null) {
                    try {
                        descriptor.close();
                    } catch (IOException e) {
                        Bravazo.log("", e);
                    }
                }
            }
        }

        String filename = file.getName();
        // The type comes from the lower-cased m_url suffix, e.g. ".../clip.MP4" gives "video/mp4".
        // Anything unmatched stays "image/jpeg" unless the URL contains "/video/media/", in which
        // case the content resolver is asked for the type.
        String contentType = "image/jpeg";
        if (upload.m_url.toLowerCase().endsWith(".3gp"))
            contentType = "video/3gpp";
        else if (upload.m_url.toLowerCase().endsWith(".mp4"))
            contentType = "video/mp4";
        else if (upload.m_url.toLowerCase().endsWith(".m4v"))
            contentType = "video/m4v";
        else if (upload.m_url.toLowerCase().endsWith(".png"))
            contentType = "image/png";
        else if (upload.m_url.toLowerCase().endsWith(".mpeg"))
            contentType = "video/mpeg";
        else {
            if (upload.m_url.toString().toLowerCase().indexOf("/video/media/") != -1) {
                contentType = context.getContentResolver().getType(Uri.parse(upload.m_url));
            }
        }
        // Only images are resized, and only when the "resizeUpload" preference holds a non-zero
        // number, which is passed to resize() as the longest side in pixels.
        if (contentType.equals("image/png") || contentType.equals("image/jpeg")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (Integer.valueOf(prefs.getString("resizeUpload", "0")).intValue() != 0) {
                String basePath = SDKHelper.getDataDirectoryProperty(context);
                String name = new File(basePath + SDKHelper.getStorageLocation(context, false)).getAbsolutePath() + "/" + file.getName();
                // A file already there (temp copy or stored photo) is resized into the cache instead.
                if (name.equals(file.getAbsolutePath()))
                    name = new File(context.getCacheDir(), file.getName()).getAbsolutePath();
                // On success, a temporary input is deleted and the resized copy becomes the file
                // to send, marked temporary. If resize() returns false (image already small
                // enough, or an error), the unresized file is sent.
                if (resize(file, name, Integer.valueOf(prefs.getString("resizeUpload", "0")).intValue())) {
                    if (isTemp) {
                        file.delete();
                    }
                    file = new File(name);
                    isTemp = true;
                }
            }
        }

        ByteArrayOutputStream baos = null;
        HttpClient client = null;
        try
        {
            // A new client is created for every call and shut down in the finally block.
            client = new DefaultHttpClient();
            HttpPost request = new HttpPost(urlString);
            ProgressFileEntity entity = new ProgressFileEntity(file, contentType, upload);
            request.setEntity(entity);

            // Checking and setting the status under the same lock means a status of -3 or -2 set
            // elsewhere before this point stops the send. The early return still runs the finally
            // block, so temporary files are removed.
            synchronized(upload) {
                // skip uploads that were canceled or have already failed
                if (upload.m_status == -3L || upload.m_status == -2L) {
                    return "";
                }
                upload.m_status = 1L;
            }
            request.setHeader("User-Agent", "com.snapwoodapps.pFolio");
            request.setHeader("Content-type", "application/octet-stream");
            request.setHeader("X-Goog-Upload-File-Name", file.getName());
            request.setHeader("X-Goog-Upload-Protocol", "raw");
            // No Authorization header is sent without a session. OAuth sessions use a Bearer
            // token, and other sessions use the GoogleLogin form.
            if (account != null && account.getSession() != null) {
                if (account.isOAuth()) {
                    request.setHeader("Authorization", "Bearer " + account.getSession());
                } else {
                    request.setHeader("Authorization", "GoogleLogin auth=" + account.getSession());
                }
            }
            HttpResponse response;
            response = client.execute(request);
            StatusLine status = response.getStatusLine();
            Bravazo.log("Upload status: " + status);

            // Check if server response is valid
            if (status.getStatusCode() != HTTP_STATUS_OK &&
                status.getStatusCode() != HttpStatus.SC_CREATED
                ) {
                // The error body is read only to be logged. The thrown UserException carries the
                // HTTP status code and passes through the UserException handler below unchanged.
                InputStream in = response.getEntity().getContent();
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] by = new byte[512];
                int readcount = 0;
                while ((readcount = in.read(by)) != -1) {
                    b.write(by, 0, readcount);
                }
                in.close();
                response.setEntity(null);

                Bravazo.log("upload error response: " + new String(b.toByteArray()));
                synchronized(upload) {
                    upload.m_status = -2L;
                }
                throw new UserException(status.getStatusCode(), R.string.error_json, null);
            }
            synchronized(upload) {
                // Status 2 is set as soon as the server accepts the request, before the response
                // body is read.
                upload.m_status = 2L;
            }

            // Get content
            HttpEntity messageEntity = response.getEntity();
            baos = new ByteArrayOutputStream();
            // The whole body is buffered in memory, and consumeContent() releases the connection
            // before the client is shut down.
            messageEntity.writeTo(baos);

            messageEntity.consumeContent();
            response.setEntity(null);
        }
        catch (ClientProtocolException e) {
            // Protocol and state errors mark the upload as failed (-2) and are wrapped in
            // UserException.
            upload.m_status = -2L;
            Bravazo.log("ClientProtocolException", e);
            throw new UserException(R.string.error_json, e);
        }
        catch (IllegalStateException e) {
            upload.m_status = -2L;
            Bravazo.log("IllegalStateException", e);
            throw new UserException(R.string.error_json, e);

        }
        catch (UserException e) {
            // Rethrown unchanged so the HTTP status code and the -2 status already set are kept.
            throw e;
        }
        catch (Throwable t) {
            upload.m_status = -2L;
            Bravazo.log("Throwable", t);
            throw new UserException(R.string.error_json, t);
        }
        finally {
            // Runs on every exit, including the early "" return and all exceptions. It deletes
            // only files this method created: the decoded JPEG or the resized copy.
            if (isTemp) {
                file.delete();
            }
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        // baos is always set here, because every path that skips the read either returned or
        // threw. The body is decoded with the platform default charset.
        responseStr = new String(baos.toByteArray());
        if (Constants.DEBUG_HTTP) {
            try {
                Bravazo.log("HTTP response data: " + new String(baos.toByteArray(), "UTF-8"));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return responseStr;
    }
    /**
     * Returns true only when a scaled JPEG was written to resultPath. The input is first decoded
     * for its bounds only, so no pixels are loaded before the size check.
     */
    public static boolean resize(File inFile, String resultPath, int size) {
        boolean ret = false;
        try {
            InputStream is = new FileInputStream(inFile);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, opts);
            is.close();
            int originalWidth = opts.outWidth;
            int originalHeight = opts.outHeight;
            // no need to resize, we are good
            if (originalWidth < size && originalHeight < size) {
                return false;
            }

            // the longer side gets the target size, the other keeps the aspect ratio
            int w = size;
            int h = size;
            // Worked example: 4000x3000 with size 1600 gives w=1600 and h=(int)(3000*0.4)=1200.
            if (originalWidth > originalHeight)  {
                h = (int) (originalHeight * ((float) size / originalWidth));
            }
            else {
                w = (int) (originalWidth * ((float) size / originalHeight));
            }

            is = new FileInputStream(inFile);
            BitmapFactory.Options opts2 = new BitmapFactory.Options();
            // For the example, inSampleSize is max(4000/1600, 3000/1200) = 2, so the decoder
            // returns about 2000x1500 instead of the full image.
            opts2.inSampleSize = Math.max(originalWidth/w, originalHeight/h);
            Bitmap b2;
            try {
                b2 = BitmapFactory.decodeStream(is, null, opts2);
            } finally {
                is.close();
            }
            Matrix m = new Matrix();
            RectF inRect = new RectF(0, 0, b2.getWidth(), b2.getHeight());
            RectF outRect = new RectF(0, 0, w, h);
            // CENTER fitting uses one scale for both axes, the smaller of the two ratios. For
            // 2000x1500 into 1600x1200 that is 0.8, and values[0] and values[4] (x and y scale)
            // give 1600x1200.
            m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
            float[] values = new float[9];
            m.getValues(values);
            Bitmap scaled = Bitmap.createScaledBitmap(b2, (int) (b2.getWidth() * values[0]), (int) (b2.getHeight() * values[4]) , true);
            b2.recycle();

            try {
                FileOutputStream out = new FileOutputStream(resultPath);
                try {
                    // The output is always a JPEG at quality 92, whatever the input format.
                    scaled.compress(Bitmap.CompressFormat.JPEG, 92, out);
                } finally {
                    out.close();
                }
                // EXIF data and the file's modification time are copied from the input, so the
                // resized file keeps the original's metadata and timestamp.
                SDKHelper.copyEXIF(inFile.getAbsolutePath(), resultPath);
                (new File(resultPath)).setLastModified(inFile.lastModified());
                ret = true;
            }
            catch (Exception e) {
                ret = false;
                Bravazo.log("", e);
            }
        } catch (IOException e) {
            ret = false;
            Bravazo.log("", e);
        }
        return ret;
    }
}
