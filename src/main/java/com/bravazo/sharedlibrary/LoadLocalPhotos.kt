/*
 * Builds JSON listings of the local MediaStore images and videos for one album, and also handles
 * the permission checks, deletes and EXIF reads for those items. loadPhotos resolves a bucket id
 * from the parent map, either from PROP_BUCKET directly or by parsing PROP_ID. It then queries
 * that bucket and passes the cursor to addPhotos, which turns each row into a LocalPhoto JSON
 * object and closes the cursor. When the active storage uses a tree, the tree sub-albums from
 * LoadLocalAlbums are appended to the same array after the media rows. Root ids take a separate
 * path: loadPhotosForRoot lists only the files lying directly in the storage root. Deletes on
 * newer Android versions hand control to a system consent prompt started from the calling
 * Activity.
 */
package com.bravazo.sharedlibrary

import android.Manifest
import android.Manifest.permission.ACCESS_MEDIA_LOCATION
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.app.Activity
import android.app.RecoverableSecurityException
import android.content.ContentResolver
import android.content.Context
import android.content.IntentSender
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.io.File
import java.io.InputStream

import okhttp3.internal.closeQuietly

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Local photo utility class
 */
class LoadLocalPhotos {
    companion object {
        /**
         * Shared by both queries. addPhotos finds each column by name, so the order here does not
         * matter, but every column it reads must be listed.
         */
        private val PROJECTION_BUCKET = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.DATE_TAKEN,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DURATION,
            MediaStore.Files.FileColumns.BUCKET_ID,
        )

        @JvmStatic
        @Throws(CloneNotSupportedException::class, JSONException::class)
        fun loadPhotos(context: Context, parent: HashMap<String, Any?>): JSONArray {
            val images = JSONArray()

            var folder: String? =
                parent[PhotoUtils.PROP_BUCKET] as String?

            Logger.log("load local photos: " + folder)
            if (folder == null) {
                val id: String =
                    parent[PhotoUtils.PROP_ID] as String

                Logger.log("bucket was null, using id $id")
                if (id.contains("_root")) {
                    return loadPhotosForRoot(context)
                } else {
                    // The bucket is taken from the dot-separated id. For example, "a.b.c" gives
                    // "c" and "a.b.c.d" gives "c.d". Any other segment count leaves folder null,
                    // and the MediaStore query is then skipped.
                    val temp = id.split(".")
                    if (temp.size == 3) {
                        folder = temp[2]
                    }
                    if (temp.size == 4) {
                        folder = temp[2] + "." + temp[3]
                    }
                }
            }
            // Folders starting with "tree." are not MediaStore buckets and are served only by the
            // tree albums below.
            if (folder != null && !folder.startsWith("tree.")) {
                val uri = MediaStore.Files.getContentUri("external")
                val cursor = query(context, uri, PROJECTION_BUCKET, folder)
                addPhotos(cursor, images)
            }

            Logger.log("Loaded ${images.length()} local photos")
            val storage = LoadLocalAlbums.activeStorage(context) as String?
            if (storage != null) {
                if (LoadLocalAlbums.useTree(context, storage)) {
                    var parentPath =
                        parent[PhotoUtils.PROP_PARENTPATH] as String?
                    var title =
                        parent[PhotoUtils.PROP_TITLE] as String?
                    if (parentPath == null && title == null) {
                        Logger.log("Parent path and title are null, attempting recovery from starting location")
                        val id: String =
                            parent[PhotoUtils.PROP_ID] as String
                        parentPath = LocalTabHelper.getParentPath(context, id)

                        if (parentPath != null) {
                            title = LocalTabHelper.getLocalStartingLocationTitle(context, "")
                        }
                        Logger.log("recovered: $parentPath title: $title")
                    }

                    val path = parentPath ?: storage
                    // Example: with storage "/x", no parent path and title "Pics", the path
                    // "/x/Pics" is encoded into the album id "tree.%2Fx%2FPics".
                    val encodedPath = Uri.encode(if (title != null) path + File.separator + title else path)
                    val albumID = "tree.$encodedPath"
                    val subFolders = LoadLocalAlbums.getTreeAlbums(context, albumID)
                    Logger.log("Loaded ${subFolders.length()} tree albums for $albumID")
                    // Sub-albums are appended to the same array as the media rows.
                    for (i in 0 until subFolders.length()) {
                        images.put(subFolders[i])
                    }
                }
            }

            return images
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun loadPhotosForRoot(context: Context): JSONArray {
            // If there is no active storage, an empty array is returned without querying.
            val storage = LoadLocalAlbums.activeStorage(context)
            if (storage != null) {
                val images = JSONArray()
                val uri = MediaStore.Files.getContentUri("external")
                val cursor = queryStorage(context, uri, PROJECTION_BUCKET, storage)
                addPhotos(cursor, images)
                return images
            }
            return JSONArray()
        }

        @JvmStatic
        private fun query(
            context: Context,
            uri: Uri,
            projection: Array<String>,
            bucketId: String?
        ): Cursor? {

            var selection: String? = null
            if (bucketId != null) {
                // The bucket value is placed into the selection as a literal and is not bound as
                // an argument. The media type clause that follows limits the rows to images and
                // videos.
                selection = MediaStore.Files.FileColumns.BUCKET_ID + " == " + bucketId
            }
            selection = "$selection AND (" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                    MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
                    MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")"
            return context.contentResolver.query(uri, projection, selection, null, null)
        }

        @JvmStatic
        private fun queryStorage(
            context: Context,
            uri: Uri,
            projection: Array<String>,
            storage: String
        ): Cursor? {
            // Only files directly inside the storage root, not in its subfolders
            val selection = MediaStore.Files.FileColumns.DATA + " LIKE ? AND " +
                    MediaStore.Files.FileColumns.DATA + " NOT LIKE ? AND " +
                    "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                    MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
                    MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")"
            // Example: for storage "/s", "/s/%" matches everything below the root, and NOT LIKE
            // "/s/%/%" removes any path that contains a further separator.
            val args = arrayOf(storage + File.separator + "%", storage + File.separator + "%" + File.separator + "%")

            return context.contentResolver.query(uri, projection, selection, args, null)
        }

        @JvmStatic
        @Throws(JSONException::class)
        private fun addPhotos(cursor: Cursor?, images: JSONArray) {
            try {
                if (cursor != null) {
                    if (cursor.count > 0) {
                        var recordFound = cursor.moveToFirst()
                        val idIndex =
                            cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)
                        val mediaTypeIndex =
                            cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE)
                        val dateModifiedIndex =
                            cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)
                        val dateTakenIndex =
                            cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_TAKEN)
                        val dataIndex =
                            cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)
                        val nameIndex =
                            cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
                        val bucketIndex =
                            cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID)
                        val lengthIndex =
                            cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)
                        val durationIndex =
                            cursor.getColumnIndex(MediaStore.Files.FileColumns.DURATION)
                        while (recordFound) {
                            val id = cursor.getLong(idIndex)
                            val mediaType = cursor.getInt(mediaTypeIndex)
                            val bucketID = cursor.getString(bucketIndex)
                            val dateModified =
                                cursor.getLong(dateModifiedIndex) * 1000 //Modified date is in seconds
                            var dateTaken =
                                cursor.getLong(dateTakenIndex) //Date taken is in miliseconds
                            // Both dates end up in milliseconds. A date taken of 0 falls back to
                            // the modified date, so a file modified at 1700000000 seconds gets
                            // 1700000000000 for both.
                            if (dateTaken == 0L) {
                                dateTaken = dateModified
                            }
                            // The DATA path column can be null, and it is then passed on as a null
                            // display value.
                            val display = if (cursor.isNull(dataIndex)) null else cursor.getString(dataIndex)
                            val name = cursor.getString(nameIndex)
                            val length = cursor.getLong(lengthIndex)
                            val video = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                            // Duration is read only for videos, and images always get 0.
                            val duration = if (video) cursor.getLong(durationIndex) else 0L
                            val photo =
                                LocalPhoto(
                                    id,
                                    bucketID!!,
                                    dateModified,
                                    dateTaken,
                                    name,
                                    length,
                                    video,
                                    duration,
                                    display
                                )
                            val json = JSONObject()
                            LocalPhoto.toJSON(photo, json)
                            images.put(json)
                            recordFound = cursor.moveToNext()
                        }
                    }
                }
            } finally {
                cursor?.close()
            }
        }

        @JvmStatic
        fun getLength(resolver: ContentResolver, uri: Uri): Long {
            // Returns the SIZE column for the URI. A null cursor returns 0, as does any count
            // other than one, and the cursor is always closed.
            val cursor = resolver.query(uri, arrayOf(MediaStore.Images.ImageColumns.SIZE), null, null, null) ?: return 0

            return try {
                if (cursor.count != 1) {
                    return 0
                }
                cursor.moveToFirst()
                cursor.getLong(0)
            } finally {
                cursor.close()
            }
        }

        @JvmStatic fun hasLocalPhotosPermission(context: Context): Boolean {
            // Access is granted when the version is below M, when READ_EXTERNAL_STORAGE is
            // granted, or when the version is TIRAMISU or later and both media permissions are
            // granted. The && operator binds tighter than ||, which groups the last three checks
            // together.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED ||
                    Build.VERSION.SDK_INT>= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        context,
                        READ_MEDIA_IMAGES
                    ) == PackageManager.PERMISSION_GRANTED  && ContextCompat.checkSelfPermission(
                        context,
                        READ_MEDIA_VIDEO
                    ) == PackageManager.PERMISSION_GRANTED
        }

        @JvmStatic
        fun askLocalPhotosPermission(activity: Activity) {
            // Each branch requests a different permission set, but all of them use the same
            // request code, so the result arrives under one code.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE),
                    2
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, ACCESS_MEDIA_LOCATION
                    ),
                    2
                )
            } else {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_MEDIA_LOCATION
                    ),
                    2
                )
            }
        }

        @JvmStatic
        @Throws(IntentSender.SendIntentException::class)
        fun delete(context: Context, map: HashMap<String, Any?>) {
            // A result of zero rows is only logged. On Q and later a RecoverableSecurityException
            // starts the system consent prompt; context must then be an Activity, and the outcome
            // arrives under request code 781.
            val uri = PhotoUtils.uri(map as HashMap<String?, Any?>)

            try {
                val result = context.contentResolver.delete(Uri.parse(uri), null, null)
                if (result == 0) {
                    Logger.log("Failed to delete $uri")
                }
            } catch (t: Throwable) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && t is RecoverableSecurityException) {
                    val sender = t.userAction.actionIntent.intentSender

                    ActivityCompat.startIntentSenderForResult(
                        context as Activity,
                        sender,
                        781,
                        null,
                        0,
                        0,
                        0,
                        null
                    )
                } else {
                    Logger.log(t)
                }
            }
        }

        @JvmStatic
        fun deleteMultiple(context: Context, images: List<HashMap<String, Any?>>) {
            // Below R this does nothing. Otherwise all URIs go into one createDeleteRequest, so
            // the user confirms them together in a single prompt, and any error is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    val toDelete = ArrayList<Uri>()
                    for (image in images) {
                        val uri = Uri.parse(PhotoUtils.uri(image as HashMap<String?, Any?>))
                        toDelete.add(uri)
                    }

                    val pendingIntent = MediaStore.createDeleteRequest(
                        context.getContentResolver(),
                        toDelete
                    )
                    ActivityCompat.startIntentSenderForResult(
                        context as Activity,
                        pendingIntent.intentSender, 781, null, 0, 0, 0,
                        null
                    )
                } catch (t: Throwable) {
                    Logger.log("", t)
                }
            }
        }

        @JvmStatic
        fun readExifIntoPhoto(context: Context, map: HashMap<String, Any?>) {
            val local = LocalPhoto.fromMap(map)

            // EXIF is read only for non-video items that have a path whose extension is heic,
            // heif, jpg or jpeg. The map is filled in place by loadEXIFFromStream, and the stream
            // is closed quietly in finally.
            if (!local.video && local.display != null) {
                val ext = StringUtils.getFileExtension(local.display)
                if ("heic" == ext || "heif" == ext ||
                    "jpg" == ext || "jpeg" == ext
                ) {

                    val uri = PhotoUtils.uri(map as HashMap<String?, Any?>)
                    var inputStream: InputStream? = null
                    try {
                        inputStream = context.contentResolver.openInputStream(Uri.parse(uri))
                        if (inputStream != null) {
                            LoadSMBPhotos.loadEXIFFromStream(inputStream, map as HashMap<String, Any>)
                        }
                    } catch (t: Throwable) {
                        Logger.log(t)
                    } finally {
                        if (inputStream != null) {
                            inputStream.closeQuietly()
                        }
                    }
                }
            }
        }
    }
}
