/*
 * Routes photo and album operations by the source kind stored under the local_type key of each
 * item's map. getType sorts an item into service, imported, network or local, and most operations
 * then hand off to the local loaders (LoadLocalPhotos, LoadLocalAlbums, LoadLocalBitmap) or to
 * LoadSMBPhotos; service and imported items mostly get a no-op, an empty result or their input
 * back. exceptionMessage turns a failure into a user-facing resource string, using the root
 * cause's type or text patterns in the exception. showInfo fills a details screen in two stages:
 * fields already in the map are shown at once, and EXIF fields are shown after a background read.
 * Items travel as HashMaps keyed by the PROP_ constants at the bottom.
 */
package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.provider.MediaStore
import android.view.View.VISIBLE
import android.widget.TableRow
import android.widget.TextView

import com.hierynomus.mssmb2.SMBApiException

import java.io.File
import java.io.IOException
import java.net.NoRouteToHostException
import java.text.DateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PhotoUtils {

    companion object {
        @JvmStatic
        fun isLocalActive(context: Context): Boolean {
            return LocalTabHelper.isLocalPhotos(context)
        }

        @JvmStatic
        fun isNetworkActive(context: Context): Boolean {
            return LocalTabHelper.isNetworkPhotos(context)
        }

        @JvmStatic
        fun activeNetwork(context: Context): SMBConnection? {
            return LoadSMBPhotos.activeConnection(context)
        }

        /**
         * Both checks run in order with short-circuit evaluation, so isNetworkPhotos is only
         * consulted when local photos are not active.
         */
        @JvmStatic
        fun isNetworkOrLocalActive(context: Context): Boolean {
            return LocalTabHelper.isLocalPhotos(context) || LocalTabHelper.isNetworkPhotos(context)
        }

        /**
         * Classifies an item by its local_type value. A missing value counts as service. Service
         * and imported values come back as they are, and TYPE_NETWORK is detected through
         * isNetwork. Any other value, including one that matches no constant, falls through to
         * TYPE_LOCAL, so getType never returns anything outside these four codes.
         */
        @JvmStatic
        fun getType(map: HashMap<String?, Any?>): Int {
            val type = map[PROP_LOCAL_TYPE]
            if (type == null || type == TYPE_SERVICE)
                return TYPE_SERVICE
            if (type == TYPE_IMPORTED)
                return TYPE_IMPORTED

            if (isNetwork(map))
                return TYPE_NETWORK

            return TYPE_LOCAL
        }

        /**
         * Returns true for any non-null type other than service or imported, so network items
         * count as local here. isLocalType, by contrast, matches TYPE_LOCAL alone.
         */
        @JvmStatic
        fun isLocal(map: HashMap<String?, Any?>): Boolean {
            val type = map[PROP_LOCAL_TYPE]
            return type != null && type != TYPE_SERVICE && type != TYPE_IMPORTED
        }

        @JvmStatic
        fun isLocalType(map: HashMap<String?, Any?>): Boolean {
            val type = map[PROP_LOCAL_TYPE]
            return type == TYPE_LOCAL
        }

        @JvmStatic
        fun isNetwork(map: HashMap<String?, Any?>): Boolean {
            val type = map[PROP_LOCAL_TYPE]
            return type == TYPE_NETWORK
        }

        /**
         * Only network items can qualify. A missing or non-String format compares unequal to
         * "video" and yields false.
         */
        @JvmStatic
        fun isNetworkVideo(map: HashMap<String?, Any?>): Boolean {
            val type = map[PROP_LOCAL_TYPE]
            val ret = if (type != TYPE_NETWORK) false else "video".equals(map[PROP_FORMAT])
            return ret;
        }

        /**
         * Same rule as the map overload. JSONObject.opt returns null for an absent key, so an item
         * without local_type is not local.
         */
        @JvmStatic
        fun isLocal(map: JSONObject): Boolean {
            val type = map.opt(PROP_LOCAL_TYPE)
            return type != null && type != TYPE_SERVICE && type != TYPE_IMPORTED
        }

        @JvmStatic
        fun isService(map: HashMap<String?, Any?>): Boolean {
            // Treats imported items the same as service items. Any other item, including one with
            // an unknown type, is not a service.
            return getType(map) == TYPE_SERVICE || getType(map) == TYPE_IMPORTED
        }

        /**
         * Local items get a MediaStore content URI built from the id. For example, id "42" with
         * format "video" gives VIDEO_URI + "/42", and any other format gives IMAGE_URI + "/42".
         * The id and format must be non-null Strings or the casts throw. Every non-local type,
         * service and imported included, is resolved by LoadSMBPhotos.uri.
         */
        @JvmStatic
        fun uri(map: HashMap<String?, Any?>): String {
            if (getType(map) == TYPE_LOCAL) {
                val id = map[PROP_ID] as String
                val format = map[PROP_FORMAT] as String
                if ("video".equals(format))
                    return VIDEO_URI + '/' + id
                else
                    return IMAGE_URI + '/' + id
            }
            return LoadSMBPhotos.uri(map as HashMap<String, Any>)
        }

        /**
         * Writes the item's image, or its thumbnail when thumbnail is true, into file. Service and
         * imported items are silently ignored.
         */
        @JvmStatic
        fun downloadBitmap(
            context: Context,
            map: HashMap<String?, Any?>,
            file: File,
            thumbnail: Boolean,
        ) {
            val type = getType(map)
            if (type == TYPE_LOCAL) {
                val id = map[PROP_ID] as String
                // Local ids with this prefix are albums, which have no bitmap of their own, so the
                // call is logged and skipped.
                if (id!!.startsWith("local2.album")) {
                    Logger.log("downloadBitmap called on album " + id)
                    return
                }
                // The literal "type" is the same key as PROP_FORMAT.
                val format = map["type"] as String
                val name = map["name"] as String? ?: ""
                // The lowercase uses Locale.US so that the ".gif" check does not depend on the
                // device locale's case rules. A missing name becomes "" and is treated as not a
                // GIF.
                val isGif = name.lowercase(Locale.US).endsWith(".gif")
                // The id must parse as a Long; a non-numeric id throws NumberFormatException here.
                LoadLocalBitmap.downloadBitmap(context, id.toLong(), file, thumbnail, "video".equals(format), isGif)
                return
            } else if (type == TYPE_NETWORK)
                LoadSMBPhotos.downloadBitmap(context, map as HashMap<String, Any>, file, thumbnail)
        }

        @JvmStatic
        @Throws(IntentSender.SendIntentException::class, IOException::class)
        fun delete(
            context: Context,
            map: HashMap<String?, Any?>,
        ) {
            val type = getType(map)
            if (type == TYPE_LOCAL) {
                LoadLocalPhotos.delete(context, map as HashMap<String, Any?>)
            } else if (type == TYPE_NETWORK)
                return LoadSMBPhotos.delete(context, map as HashMap<String, Any>)
        }

        /**
         * Derives a cache file name from the item's identity instead of its display name. A local
         * id "42" gives "42-Ti.jpg" for a thumbnail and "42.jpg" otherwise. A network item uses
         * its SMBFile.PROP_FILEID, which must be stored as a Long: 7L gives "7-Ti.jpg" or "7.jpg".
         * Service and imported items keep the name passed in.
         */
        @JvmStatic
        fun conformFilename(
            name: String,
            map: HashMap<String?, Any?>,
            thumbnail: Boolean,
        ): String {
            val type = getType(map)
            if (type == TYPE_LOCAL) {
                if (thumbnail) {
                    val id = map[PROP_ID] as String
                    return id + "-Ti.jpg"
                } else {
                    val id = map[PROP_ID] as String
                    return id + ".jpg"
                }
            } else if (type == TYPE_NETWORK) {
                if (thumbnail) {
                    val id = map[SMBFile.PROP_FILEID] as Long
                    return id.toString() + "-Ti.jpg"
                } else {
                    val id = map[SMBFile.PROP_FILEID] as Long
                    return id.toString() + ".jpg"
                }
            }
            return name
        }

        /**
         * Returns the album list for the given source type. Any type other than local or network
         * yields an empty array.
         */
        @JvmStatic
        fun getAlbums(context: Context, type: Int): JSONArray {
            if (type == TYPE_LOCAL) {
                val ja = LoadLocalAlbums.loadAlbums(context)

                // with the tree provider, also add the items of the root folder
                val storage = LoadLocalAlbums.activeStorage(context)
                // Root-folder items are appended only when a storage is active and
                // LoadLocalAlbums.useTree accepts it. Otherwise the array holds albums alone.
                if (storage != null) {
                    if (LoadLocalAlbums.useTree(context, storage)) {
                        val pics = LoadLocalPhotos.loadPhotosForRoot(context)

                        // append all the items in the root folder to the album array
                        val picCount = pics.length()
                        for (i in 0 until picCount) {
                            // Mixes root photos into the same array after the albums. Each element
                            // must be a JSONObject or the cast throws.
                            ja.put(pics[i] as JSONObject)
                        }
                    }
                }
                return ja
            }
            if (type == TYPE_NETWORK)
                return LoadSMBPhotos.loadAlbums(context)
            return JSONArray()
        }

        @JvmStatic
        @Throws(IOException::class, CloneNotSupportedException::class, JSONException::class)
        fun getChildren(context: Context, parent: HashMap<String?, Any?>): JSONArray {
            // Unlike getType, this does not treat a missing local_type as service. The cast
            // requires a non-null Int and throws otherwise. Types other than local and network
            // yield an empty array.
            val type = parent[PROP_LOCAL_TYPE] as Int
            if (type == TYPE_LOCAL) {
                return LoadLocalPhotos.loadPhotos(context, parent as HashMap<String, Any?>)
            }
            if (type == TYPE_NETWORK)
                return LoadSMBPhotos.loadFiles(context, parent as HashMap<String, Any>)
            return JSONArray()
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun fromJSON(json: JSONObject): HashMap<String?, Any?> {
            // getInt throws JSONException when local_type is absent or not numeric, so the item
            // must carry its type.
            val iType = json.getInt(PROP_LOCAL_TYPE)
            val map = HashMap<String?, Any?>()
            if (iType == TYPE_LOCAL) {
                // A local entry without an isAlbum flag is read as a photo. The parsed album or
                // photo is then copied into the fresh map through toMap.
                val isAlbum = json.optBoolean(PROP_IS_ALBUM, false)
                if (isAlbum) {
                    LocalAlbum.toMap(LocalAlbum.fromJSON(json),map as HashMap<String, Any?>)
                } else {
                    LocalPhoto.toMap(LocalPhoto.fromJSON(json),map as HashMap<String, Any?>)
                }
            } else if (iType == TYPE_NETWORK)
                // Network items take the map built by LoadSMBPhotos, not the local one, so that
                // map is returned directly. Any other type yields an empty map.
                return LoadSMBPhotos.fromJSON(json) as HashMap<String?, Any?>
            return map
        }


        /**
         * Follows the cause chain down to the innermost throwable. For example, an IOException
         * wrapping an SMBApiException returns the SMBApiException, and a throwable with no cause
         * returns itself.
         */
        @JvmStatic
        fun getCause(e: Throwable): Throwable {
            val cause = e.cause;
            return if (cause != null) getCause(cause) else e;
        }

        /**
         * Checks are tried in order and the first match wins. The root cause decides the SMB and
         * no-route cases by type. Every later check passes the original e, not the cause, to
         * SystemUtils.exceptionContains. When nothing matches, defaultMessage is returned, and it
         * may be null.
         */
        @JvmStatic
        fun exceptionMessage(
            context: Context,
            e: Throwable,
            defaultMessage: String?
        ): String? {
            val cause = getCause(e)

            if (cause is SMBApiException) {
                // LoadSMBPhotos may produce no text for a given SMB error, in which case the
                // caller's default is used instead.
                var msg = LoadSMBPhotos.exceptionMessage(context, cause)
                if (msg == null)
                    msg = defaultMessage
                return msg
            }

            if (cause is NoRouteToHostException)
                return context.getResources().getString(R.string.error_no_route_to_host);

            if (SystemUtils.exceptionContains(e, "network is unreachable"))
                return context.getResources().getString(R.string.no_network_connection);

            if (SystemUtils.exceptionContains(e, "timeoutexception"))
                return context.getResources().getString(R.string.connection_timeout);

            if (SystemUtils.exceptionContains(e, "unknownhost") || SystemUtils.exceptionContains(e, "connectexception") || SystemUtils.exceptionContains(e, "connectionshutdownexception"))
                return context.getResources().getString(R.string.unknown_host);

            // Checked before the broader SSL patterns below, so an exception matching both gets
            // the more specific clock-related message.
            if (SystemUtils.exceptionContains(e, "certificate not valid until"))
                return context.getResources().getString(R.string.bad_ssl_time);

            // Also precedes the generic SSL check, so certificate-chain failures get their own
            // message.
            if (SystemUtils.exceptionContains(e, "certpathvalidatorexception"))
                return context.getResources().getString(R.string.bad_ssl_anchor);

            if (SystemUtils.exceptionContains(e, "sslexception") || SystemUtils.exceptionContains(e, "sslprotocolexception") || SystemUtils.exceptionContains(e, "sslhandshake") || SystemUtils.exceptionContains(e, "sslpeerunverified"))
                return context.getResources().getString(R.string.bad_ssl);

            if (SystemUtils.exceptionContains(e, "socketexception") || SystemUtils.exceptionContains(e, "streamreset"))
                return context.getResources().getString(R.string.bad_socket);

            if (SystemUtils.exceptionContains(e, "eofexception") || SystemUtils.exceptionContains(e, "unexpected end of"))
                return context.getResources().getString(R.string.bad_eof);

            if (SystemUtils.exceptionContains(e, "email_not_verified"))
                return context.getResources().getString(R.string.email_not_verified);

            if (SystemUtils.exceptionContains(e, "outofmemory"))
                return context.getResources().getString(R.string.out_of_memory);

            if (SystemUtils.exceptionContains(e, "invalid_grant") || SystemUtils.exceptionContains(e, "invalid credentials") || SystemUtils.exceptionContains(e, "deleted_client"))
                return context.getResources().getString(R.string.session_expired);

            if (SystemUtils.exceptionContains(e, "contentismalformed=true"))
                return context.getResources().getString(R.string.video_parse);

            // These patterns are only consulted when SharedConstants.isDFolio() is true. Otherwise
            // such exceptions fall through to defaultMessage.
            if (SharedConstants.isDFolio()) {
                if (SystemUtils.exceptionContains(e, "{\".tag\":\"path\",\"path\":\"not_found\"}"))
                    return context.getResources().getString(R.string.item404);

                if (SystemUtils.exceptionContains(e, "ratelimit"))
                    return context.getResources().getString(R.string.too_many_requests);

                if (SystemUtils.exceptionContains(e, "invalidaccesstokenexception"))
                    return context.getResources().getString(R.string.session_expired);

                if (SystemUtils.exceptionContains(e, "insufficient_space"))
                    return context.getResources().getString(R.string.server_no_space);

            }

            return defaultMessage;
        }

        /**
         * Requires the activity to hold every view looked up below. Rows are only made visible
         * here and never hidden, so any row whose value is absent keeps the visibility it already
         * had.
         */
        @JvmStatic
        fun showInfo(activity: Activity, photo: HashMap<String?, Any?>) {
            val filename = activity.findViewById<TextView>(R.id.fileName)
            // filename must be a non-null String, and size must be present because of the !!
            // below. Either one missing throws before anything else is shown.
            val fn = photo[PROP_FILENAME] as String
            filename.text = fn

            val sizeView = activity.findViewById<TextView>(R.id.size)
            val size = photo[PROP_SIZE] as Long?
            sizeView.text = SystemUtils.convertBytesToReadableSize(size!!)

            val df = DateFormat.getDateInstance(DateFormat.DEFAULT)

            val createVal = photo[PROP_DATE_TAKEN] as Long?
            if (createVal != null && createVal > 0) {
                if (PhotoUtils.isNetwork(photo)) {
                    activity.findViewById<TableRow>(R.id.dateCreatedRow).setVisibility(VISIBLE)
                    val date = activity.findViewById<TextView>(R.id.dateCreated)
                    date.text = df.format(Date(createVal))
                } else {
                    activity.findViewById<TableRow>(R.id.dateTakenRow).setVisibility(VISIBLE)
                    val date = activity.findViewById<TextView>(R.id.dateTaken)
                    date.text = df.format(Date(createVal))
                }
            }

            val modifyVal = photo[PROP_DATE_MODIFIED] as Long?
            if (modifyVal != null && modifyVal > 0) {
                activity.findViewById<TableRow>(R.id.dateModifiedRow).setVisibility(VISIBLE)
                val date = activity.findViewById<TextView>(R.id.dateModified)
                date.text = df.format(Date(modifyVal))
            }

            // The safe cast means a duration stored as some other type is ignored rather than
            // throwing. Positive values are shown through StringUtils.formatMillisToTime.
            val duration = photo[PROP_DURATION] as? Long
            if (duration != null && duration > 0) {
                activity.findViewById<TableRow>(R.id.lengthRow).setVisibility(VISIBLE)
                val length = activity.findViewById<TextView>(R.id.length)
                length.text = StringUtils.formatMillisToTime(duration)
            }
            if (PhotoUtils.isNetwork(photo)) {
                activity.findViewById<TableRow>(R.id.pathRow)
                    .setVisibility(VISIBLE)
                val file = SMBFile.fromMap(photo as HashMap<String, Any>)
                val path = activity.findViewById<TextView>(R.id.path)
                val server = file.server
                val share = file.share
                // Drops the first character of the share path, which the template below assumes is
                // the leading slash. The path must therefore be non-empty.
                val filePath = file.path.substring(1)
                var imagePath = "//" + server + '/' + share + '/' + filePath
                // Turns the forward-slash form into backslash notation. For example, server "nas",
                // share "pics" and path "/a/b.jpg" give "//nas/pics/a/b.jpg" and then
                // "\\nas\pics\a\b.jpg".
                imagePath = imagePath.replace("/", "\\")
                path.text = imagePath
            } else {
                // A local item without a filepath leaves the path row untouched.
                val fp = photo[PROP_FILEPATH] as String?
                if (fp != null) {
                    activity.findViewById<TableRow>(R.id.pathRow)
                        .setVisibility(VISIBLE)
                    val path = activity.findViewById<TextView>(R.id.path)
                    path.text = fp
                }
            }

            // EXIF reading runs on the IO dispatcher. The fields read afterwards come from photo
            // itself, so they rely on readExifIntoPhoto having stored its results into that same
            // map.
            GlobalScope.launch(Dispatchers.IO) {
                if (PhotoUtils.isNetwork(photo)) {
                    LoadSMBPhotos.readExifIntoPhoto(activity, photo as HashMap<String, Any>)
                }
                else {
                    LoadLocalPhotos.readExifIntoPhoto(activity, photo as HashMap<String, Any?>)
                }
                withContext(Dispatchers.Main) {
                    // The background read can finish after the screen has closed. Touching views
                    // of a destroyed activity is avoided by returning early.
                    if (activity.isDestroyed)
                        return@withContext
                    // Any failure while filling EXIF rows is logged and swallowed, so one bad
                    // value stops the remaining rows but does not reach the main thread as a
                    // crash.
                    try {
                        val camera = photo[PROP_CAMERA]
                        if (camera != null) {
                            activity.findViewById<TableRow>(R.id.cameraRow).setVisibility(VISIBLE)
                            val textView = activity.findViewById<TextView>(R.id.camera)
                            textView.text = camera.toString()
                        }

                        val lens = photo[PROP_LENS]
                        if (lens != null) {
                            activity.findViewById<TableRow>(R.id.lensRow).setVisibility(VISIBLE)
                            val textView = activity.findViewById<TextView>(R.id.lens)
                            textView.text = lens.toString()
                        }

                        val width = photo[PROP_WIDTH]
                        val height = photo[PROP_HEIGHT]
                        // Only a positive Int width shows the row, and it is formatted with the
                        // height, e.g. 4000 and 3000 give "4000x3000".
                        if (width is Int && width > 0) {
                            activity.findViewById<TableRow>(R.id.dimensionsRow).setVisibility(VISIBLE)
                            val resolution = activity.findViewById<TextView>(R.id.dimensions)
                            resolution.text = "${width}x${height}"
                        }

                        val iso = photo[PROP_ISO]
                        // ISO and focal length are only shown when stored as Strings; any other
                        // type skips the row. A focal value "50" displays as "50mm".
                        if (iso is String) {
                            activity.findViewById<TableRow>(R.id.isoRow).setVisibility(VISIBLE)
                            val textView = activity.findViewById<TextView>(R.id.iso)
                            textView.text = iso.toString()
                        }

                        val focalLength = photo[PROP_FOCALLENGTH]
                        if (focalLength is String) {
                            activity.findViewById<TableRow>(R.id.focalLengthRow).setVisibility(VISIBLE)
                            val textView = activity.findViewById<TextView>(R.id.focalLength)
                            textView.text = "${focalLength}mm"
                        }

                        val exposure = photo[PROP_EXPOSURE]
                        // Exposure must be a positive Double.
                        // StringUtils.formatExposureTimeAsFraction turns it into the displayed
                        // text.
                        if (exposure is Double && exposure > 0.0) {
                            activity.findViewById<TableRow>(R.id.exposureTimeRow)
                                .setVisibility(VISIBLE)
                            val textView = activity.findViewById<TextView>(R.id.exposureTime)
                            val expoStr = StringUtils.formatExposureTimeAsFraction(exposure)
                            textView.text = expoStr
                        }

                        // A missing or non-String aperture becomes null and is still passed on.
                        // The row appears only when StringUtils.formatAperature returns non-null.
                        val aperture = photo[PROP_APERTURE] as? String
                        val apertureStr = StringUtils.formatAperature(aperture)
                        if (apertureStr != null) {
                            activity.findViewById<TableRow>(R.id.apertureRow).setVisibility(VISIBLE)
                            val textView = activity.findViewById<TextView>(R.id.aperture)
                            textView.text = apertureStr
                        }
                    } catch (t: Throwable) {
                        Logger.log(t)
                    }
                }
            }
        }


        @JvmStatic
        fun createAlbum(
            context: Context,
            parent: HashMap<String?, Any?>,
            title: String,
        ) {
        }


        /**
         * Mirrors LocalTabHelper's type codes so callers and the checks above compare against one
         * set of values. getType returns only these four.
         */
        @JvmField
        val TYPE_SERVICE = com.bravazo.sharedlibrary.LocalTabHelper.TYPE_SERVICE
        @JvmField
        val TYPE_NETWORK = com.bravazo.sharedlibrary.LocalTabHelper.TYPE_NETWORK
        @JvmField
        val TYPE_LOCAL = com.bravazo.sharedlibrary.LocalTabHelper.TYPE_LOCAL
        @JvmField
        val TYPE_IMPORTED = com.bravazo.sharedlibrary.LocalTabHelper.TYPE_IMPORTED

        /**
         * Keys into item maps and into their JSON form. PROP_FORMAT's key is "type", the entry
         * downloadBitmap reads by its literal name.
         */
        @JvmStatic
        val PROP_ID = "id"
        @JvmStatic
        val PROP_BUCKET = "bucket"
        /**
         * Both date keys hold epoch-millisecond Longs, which showInfo reads with a Long cast and
         * formats with the default DateFormat.
         */
        @JvmStatic
        val PROP_DATE_MODIFIED = "date_long"
        @JvmStatic
        val PROP_DATE_TAKEN = "date_taken_long"
        @JvmStatic
        val PROP_FILEPATH = "filepath"
        @JvmStatic
        val PROP_FORMAT = "type"
        @JvmStatic
        val PROP_DURATION = "duration" // a Long
        @JvmStatic
        val PROP_LOCAL_TYPE = "local_type"
        @JvmStatic
        val PROP_NAME = "name";
        @JvmStatic
        val PROP_FILENAME = "filename";
        @JvmStatic
        val PROP_PARENTPATH = "parent_path";
        @JvmStatic
        val PROP_TITLE = "title";

        /**
         * showInfo reads size as a Long and requires it to be present.
         */
        @JvmStatic
        val PROP_SIZE = "size"
        @JvmStatic
        val PROP_IS_ALBUM = "isAlbum"

        @JvmStatic
        val PROP_WIDTH = "width"
        @JvmStatic
        val PROP_HEIGHT = "height"
        @JvmStatic
        val PROP_EXPOSURE = "exposure" // really a Double
        @JvmStatic
        val PROP_ISO = "iso" // really a String
        @JvmStatic
        val PROP_CAMERA = "camera"
        @JvmStatic
        val PROP_LENS = "lens"
        @JvmStatic
        val PROP_APERTURE = "aperture"
        @JvmStatic
        val PROP_FOCALLENGTH = "focal" // really a String

        /**
         * MediaStore's external content URIs as strings. uri() appends "/" and a local id to these
         * to address one image or video.
         */
        @JvmStatic
        val IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()
        @JvmStatic
        val VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()

    }
}
