/*
 * Keeps a list of SMB server/share connections in default shared preferences, one serialized
 * connection per line, and marks one as active under "active_network" as "server\share". Folder
 * listings go through a DiskShare from connectionCache, keyed by server, share, user, password and
 * domain. Each kept folder, image or video entry becomes JSON through SMBFile. Every map passed in
 * carries PROP_SMBTYPE, which decides whether its fields are read as a connection or as a file.
 * Other methods read EXIF data, copy a video to a temp file to grab a frame, open or delete a file
 * on a share, and turn SMB error statuses into localized messages.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager

import androidx.exifinterface.media.ExifInterface
import androidx.media3.datasource.DataSource

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mserref.NtStatus
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.smbj.common.SMBRuntimeException
import com.hierynomus.smbj.share.DiskShare

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.EnumSet
import java.util.HashMap
import java.util.Locale

import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONObject

class LoadSMBPhotos {
    companion object {
        /**
         * These values are stored under PROP_SMBTYPE. lookupDiskShare, loadFiles and fromJSON
         * treat TYPE_CONNECTION one way and every other value as a file or folder.
         */
        const val TYPE_CONNECTION = 1
        const val TYPE_FOLDER = 2
        const val TYPE_FILE = 3

        const val PROP_SMBTYPE = "smbtype"
        const val PREVIEW_SIZE = 540

        /**
         * Every method that touches a share goes through this cache, passing all five connection
         * fields. disconnectActiveConnection removes the entry for the connection it drops.
         */
        @JvmStatic val connectionCache = SMBConnectionCache()

        /**
         * Generic read access only; both openFile calls use it, together with FILE_SHARE_READ, so
         * other readers are not locked out.
         */
        @JvmStatic val READ_ACCESS_MASK: Set<AccessMask> = EnumSet.of(AccessMask.GENERIC_READ)


        @JvmStatic fun uri(map: HashMap<String, Any>): String {
            return "smb://${map[SMBConnection.PROP_SERVER] as String}/${map[SMBConnection.PROP_SHARE]}/${map[PhotoUtils.PROP_SIZE]}/${map["path"]}"
        }


        @JvmStatic fun activeConnection(context: Context) : SMBConnection? {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // The stored value must split on a backslash into exactly two parts, e.g. "nas\photos"
            // gives server "nas" and share "photos". Anything else returns null, as does a pair no
            // longer in the saved list.
            prefs.getString("active_network", null)?.let {
                val parts = it.split("\\")
                if (parts.size == 2) {
                    return findSMBConnection(context, parts.first(), parts.last())
                }
            }
            return null
        }

        @JvmStatic fun makeActiveConnection(context: Context, connect: SMBConnection) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // Defaults to true until the first call writes false, so the captions setting below is
            // forced on only once.
            val firstTime = prefs.getBoolean("first_smb_connection", true)
            val edit = prefs.edit()

            // Consecutive backslash pairs from toString() are dropped because activeConnection
            // later needs exactly one backslash between server and share.
            edit.putString("active_network", connect.toString().replace("\\\\", ""))
            edit.putBoolean("first_smb_connection", false)

            if (firstTime) {
                // the first connection turns captions on
                edit.putBoolean("alwaysShowCaptions", true)
            }

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so an immediate activeConnection call already sees the new value.
            edit.apply()
        }

        @JvmStatic fun addConnection(context: Context, connect: SMBConnection) {
            // Rewrites the whole list. ArrayList.add does not check for duplicates, so adding an
            // already saved connection stores it twice.
            val connections = loadSMBConnections(context)
            connections.add(connect)
            saveSMBConnections(context, connections)
        }

        @JvmStatic fun loadSMBConnections(context: Context) : ArrayList<SMBConnection> {
            val serialized = PreferenceManager.getDefaultSharedPreferences(context).getString("network_connections", null)

            val connections = ArrayList<SMBConnection>()
            serialized?.let {
                // One serialized connection per line. Lines for which fromPreference returns null
                // are left out rather than failing the load.
                val parts = it.split("\n")
                for (serial in parts) {
                    SMBConnection.fromPreference(serial)?.let {
                        connections.add(it)
                    }
                }
            }

            // Sorted by SMBConnection's own ordering, so the list order is not the order of
            // adding; disconnectActiveConnection relies on this order when it promotes index 0.
            connections.sort()

            return connections
        }

        @JvmStatic fun saveSMBConnections(context: Context, connections: ArrayList<SMBConnection>) {
            val edit = PreferenceManager.getDefaultSharedPreferences(context).edit()

            // Each entry is followed by a newline, so the stored text ends with one, and an empty
            // list stores an empty string.
            var string = ""
            for (connection in connections) {
                string += "${connection.toPreference()}\n"
            }

            edit.putString("network_connections", string)
            edit.apply()
        }


        @JvmStatic fun disconnectActiveConnection(context: Context) {
            // Removes the active connection from the saved list through equals and drops its
            // cached share. Then it makes the first remaining connection active, or clears the key
            // when none are left.
            val activeConnection = activeConnection(context)
            activeConnection?.let {
                val connections = loadSMBConnections(context)
                connections.remove(it)
                saveSMBConnections(context, connections)

                connectionCache.remove(it.server, it.share, it.user, it.password, it.domain)

                if (connections.size > 0) {
                    makeActiveConnection(context, connections[0])
                }
                else {
                    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                    val edit = prefs.edit()
                    edit.remove("active_network")
                    edit.apply()
                }

            }
        }



        /**
         * Matches on server and share only. Entries that differ only in user, password or domain
         * resolve to the first one in sorted order.
         */
        @JvmStatic fun findSMBConnection(context: Context, server: String, share: String) : SMBConnection? {
            val connections = loadSMBConnections(context)
            for (connection in connections) {
                if (connection.share == share && connection.server == server) {
                    return connection
                }
            }
            return null
        }

        @JvmStatic fun lookupDiskShare(
            context: Context,
            parent: HashMap<String, Any>
        ): DiskShare? {
            var konnect: SMBConnection? = null
            // A connection map is read as the connection itself. Any other type is read as a file,
            // and its connection must be among the saved ones, or the result is null.
            if (parent[PROP_SMBTYPE] as Int == TYPE_CONNECTION) {
                konnect = SMBConnection.fromMap(parent)
            } else {
                val smb = SMBFile.fromMap(parent)
                konnect = findSMBConnection(context, smb.server, smb.share)
            }
            konnect?.let {
                return connectionCache.getShare(
                    it.server,
                    it.share,
                    it.user,
                    it.password,
                    it.domain
                )
            }

            return null
        }

        @JvmStatic fun loadAlbums(context: Context) : JSONArray {
            return loadAlbums(context, activeConnection(context))
        }

        /**
         * With no connection, e.g. no active one, returns an empty array instead of listing
         * anything.
         */
        @JvmStatic fun loadAlbums(context: Context, connection: SMBConnection?) : JSONArray {
            if (connection != null) {
                return loadFiles(context, connection.toMap())
            }
            return JSONArray()
        }

        @JvmStatic fun loadFiles(context: Context, parent: HashMap<String, Any>) : JSONArray {
            val ret = JSONArray()

            var path: String? = null
            var konnect: SMBConnection? = null

            // The cast throws if the key is missing or not an Int, so every map passed in must
            // carry PROP_SMBTYPE.
            val smbType = parent[PROP_SMBTYPE] as Int

            if (smbType == TYPE_CONNECTION) {
                konnect = SMBConnection.fromMap(parent)
                // A connection is listed from the share root.
                path = "/"
            }
            else {
                val server = parent[SMBConnection.PROP_SERVER] as String
                val share = parent[SMBConnection.PROP_SHARE] as String
                path = parent[SMBFile.PROP_PATH] as String?

                if (path == null) {
                    path = parent[PhotoUtils.PROP_ID] as String
                    if (path.endsWith("_root")) {
                        path = ""
                    }
                    else {
                        path = path.removePrefix("smb.")
                        path = Uri.decode(path)
                        Logger.log("Alex - restored path: $path")
                    }
                }
                else {
                    if (path.endsWith("_root")) {
                        path = ""
                    }
                }

                konnect = findSMBConnection(context, server, share)
                // The trailing slash lets children be joined as path + name, e.g. "a/b/" +
                // "c.jpg", and makes the root "" into "/".
                path += "/"
            }

            if (konnect != null) {
                val sp = PreferenceManager.getDefaultSharedPreferences(context)
                val showDotFiles = sp.getBoolean("show_dot_files", false)
                // Errors from getShare or list are not caught here, so callers get them; an
                // SMBApiException among them can go through exceptionMessage.
                val share = connectionCache.getShare(konnect.server, konnect.share, konnect.user, konnect.password, konnect.domain)

                    val entries = share.list(path)

                    for (entry in entries) {
                        val name = entry.fileName
                        val lowerName = name.lowercase(Locale.US)
                        // Dot-files are skipped unless the "show_dot_files" setting is on. Entries
                        // with the hidden, system or temporary attribute are skipped regardless of
                        // that setting.
                        if (lowerName.startsWith(".") && !showDotFiles) {
                            continue
                        }
                        else if (entry.fileAttributes and FileAttributes.FILE_ATTRIBUTE_HIDDEN.value != 0L) {
                            continue
                        }
                        else if (entry.fileAttributes and FileAttributes.FILE_ATTRIBUTE_SYSTEM.value != 0L) {
                            continue
                        }
                        else if (entry.fileAttributes and FileAttributes.FILE_ATTRIBUTE_TEMPORARY.value != 0L) {
                            continue
                        }

                        // Folder status comes from the directory attribute bit, not from the name.
                        val entryIsFolder = entry.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value != 0L

                        if (entryIsFolder) {
                            // The names are lowercased, so these folder filters ignore case, e.g.
                            // "$RECYCLE.BIN" matches "recycle.bin".
                            if (lowerName == "." || lowerName == "..") {
                                continue
                            }
                            else if (lowerName.startsWith("system volume")) {
                                continue
                            }
                            else if (lowerName.contains("recycle.bin")) {
                                continue
                            }
                            else if (lowerName.contains("program files")) {
                                continue
                            }
                            else if (lowerName.contains("windowsapps")) {
                                continue
                            }
                            else if (lowerName.contains("wpsystem")) {
                                continue
                            }
                        }

                        val isVideo = lowerName.endsWith(".mp4") || lowerName.endsWith(".mov") || lowerName.endsWith(".m4v")
                                || lowerName.endsWith(".mkv") || lowerName.endsWith(".avi") || lowerName.endsWith(".flv") || lowerName.endsWith(".mpg")
                                || lowerName.endsWith(".mpeg") || lowerName.endsWith(".webm") || lowerName.endsWith(".wmv") || lowerName.endsWith(".3gp")

                        // HEIC and HEIF files are listed only when SDK_INT is at least 29; on
                        // older devices they fall out of the filter below.
                        val isHeic = Build.VERSION.SDK_INT >= 29 && (lowerName.endsWith(".heic") || lowerName.endsWith(".heif"))

                        if (entryIsFolder || lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg") || lowerName.endsWith(".png") || lowerName.endsWith(".gif") || isVideo || isHeic) { // keep folders, images and videos
                            val file = JSONObject()

                            val ct = entry.creationTime.toEpochMillis()
                            val lw = entry.lastWriteTime.toEpochMillis()
                            // dt is the earlier of creation and last-write time, e.g. creation
                            // 2000 ms and last write 1500 ms give 1500, since a copied file can
                            // have a creation time later than its write time.
                            val dt = if (ct > lw) lw else ct

                            // The parent's smbType is passed on unchanged; whether an entry is a
                            // folder travels in fileAttributes.
                            val smbFile = SMBFile(
                                konnect.server, konnect.share, entry.fileName, path + entry.fileName, smbType, dt, lw,
                                entry.endOfFile, isVideo, entry.fileId, entry.fileAttributes
                            )
                            SMBFile.toJSON(smbFile, file)

                            ret.put(file)
                        }
                    }


            }
            else {
                Logger.log("Alex - connection is null!!")
            }

            return ret
        }



        @JvmStatic fun loadIntoAlbumMap(context: Context, map: HashMap<String, Any>) {
            val connection = activeConnection(context)
            // Marks the map as a folder on the active share. Without an active connection the map
            // is left unchanged.
            connection?.let {
                map[PROP_SMBTYPE] = TYPE_FOLDER
                map[SMBConnection.PROP_SERVER] = it.server
                map[SMBConnection.PROP_SHARE] = it.share
            }
        }

        @JvmStatic fun exoSourceFactory(context: Context, video: HashMap<String, Any>) : DataSource.Factory {
            return SMBExoSourceFactory(context, video)
        }

        @JvmStatic fun downloadBitmap(context: Context, map: HashMap<String, Any>, outFile: File, thumbnail: Boolean) {
            // runBlocking holds the calling thread until the suspending download finishes.
            runBlocking {
                downloadBitmapLoad(map, outFile, context, thumbnail)
            }
        }

        // copies the video to a temp file and grabs the frame at one second
        fun extractVideoThumbnailFromShare(share: DiskShare, filePath: String) : Bitmap? {
            // Stays null when the copy fails or the retriever finds no frame.
            var ret: Bitmap? = null
            var temp: File? = null
            try {
                // FILE_OPEN fails if the file does not exist, instead of creating it.
                share.openFile(filePath, READ_ACCESS_MASK, null, EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ), SMB2CreateDisposition.FILE_OPEN, null).use { file ->
                    val tempFile: File = File.createTempFile("tempVideo", ".mp4")
                    temp = tempFile;
                    (file.inputStream).use { inputStream ->
                        tempFile.outputStream().use { fileOutputStream ->
                            val bytesRead = ByteArray(1024)
                            // Copies in 1 KB chunks until read returns -1. The whole video is
                            // copied before any frame is taken, so time and temp space grow with
                            // the file size.
                            var bytesCount: Int?
                            while ((inputStream.read(bytesRead).also {
                                    bytesCount = it
                                }) != -1) {
                                fileOutputStream.write(bytesRead, 0, bytesCount!!)
                            }

                            val retriever = MediaMetadataRetriever()
                            // The retriever is released in finally, even when setDataSource
                            // throws.
                            try {
                                retriever.setDataSource(tempFile.getAbsolutePath())
                                // getFrameAtTime takes microseconds, so 1000000 is the one-second
                                // mark.
                                ret = retriever.getFrameAtTime(1000000L)
                            } finally {
                                retriever.release()
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            finally {
                // The temp file is deleted on every path, including failures after it was created.
                temp?.let {
                    if (it.exists()) {
                        it.delete()
                    }
                }
            }
            return ret
        }

        @JvmStatic fun readExifIntoPhoto(context: Context, map: HashMap<String, Any>) {
            val smb = SMBFile.fromMap(map)
            val ext = map["ext"]

            // The extension is compared exactly, so only these lowercase forms are read; "JPG"
            // returns without reading.
            if (!(ext == "heic" || ext == "heif" || ext == "jpg" || ext == "jpeg")) {
                return
            }

            runBlocking {
                readExifIntoPhotoLoad(context, smb, map)
            }
        }

        @JvmStatic fun loadEXIFFromStream(inputStream: InputStream, map: HashMap<String, Any>) {
            val exifInterface = ExifInterface(inputStream)

            // The camera falls back from model to make, e.g. make "X" with no model gives "X".
            // Nothing is stored when make is missing, even if a model exists.
            var fullModel = exifInterface.getAttribute(ExifInterface.TAG_MODEL)
            val make = exifInterface.getAttribute(ExifInterface.TAG_MAKE)
            make?.let {
                if (fullModel == null) {
                    fullModel = make
                }

                map[PhotoUtils.PROP_CAMERA] = fullModel
            }

            val lensModel = exifInterface.getAttribute(ExifInterface.TAG_LENS_MODEL)
            lensModel?.let {
                val lensMake = exifInterface.getAttribute(ExifInterface.TAG_LENS_MAKE)
                // The lens make is put in front unless the model already starts with it, e.g.
                // "Acme" with "50mm" gives "Acme 50mm", while "Acme 50mm" stays as it is.
                if (lensMake != null && !lensModel.startsWith(lensMake)) {
                    map[PhotoUtils.PROP_LENS] = "${lensMake} ${lensModel}"
                } else {
                    map[PhotoUtils.PROP_LENS] = lensModel
                }
            }

            var widthTag = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
            var heightTag = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)

            // Width and height are stored only as a pair of positive values, so a half-filled tag
            // does not overwrite the map.
            if (widthTag > 0 && heightTag > 0) {
                map[PhotoUtils.PROP_WIDTH] = widthTag
                map[PhotoUtils.PROP_HEIGHT] = heightTag
            }

            // ISO is tried in three steps: the ISO speed tag as a positive int, then the speed
            // ratings text, then photographic sensitivity. The first one found wins.
            val isoString = exifInterface.getAttributeInt(ExifInterface.TAG_ISO_SPEED, 0)
            if (isoString > 0) {
                map[PhotoUtils.PROP_ISO] = isoString.toString()
            } else {
                val isoRatings = exifInterface.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS)
                if (!isoRatings.isNullOrBlank()) {
                    map[PhotoUtils.PROP_ISO] = isoRatings.toString()
                } else {
                    val iso = exifInterface.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY)
                    if (!iso.isNullOrBlank()) {
                        map[PhotoUtils.PROP_ISO] = iso.toString()
                    }
                }
            }

            val fNumber = exifInterface.getAttribute(ExifInterface.TAG_F_NUMBER)
            if (!fNumber.isNullOrBlank()) {
                map[PhotoUtils.PROP_APERTURE] = fNumber
            }
            // A whole-number rational such as "50/1" becomes "50", and a plain "50" is kept. A
            // fraction such as "473/100" falls through to the 35mm focal length, which is treated
            // the same way.
            var focalString = exifInterface.getAttribute(ExifInterface.TAG_FOCAL_LENGTH)
            if (!focalString.isNullOrBlank() && focalString.endsWith("/1")) {
                map[PhotoUtils.PROP_FOCALLENGTH] = focalString.replace("/1", "")
            } else if (!focalString.isNullOrBlank() && !focalString.contains("/")) {
                map[PhotoUtils.PROP_FOCALLENGTH] = focalString
            } else {
                focalString = exifInterface.getAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM)
                if (!focalString.isNullOrBlank() && focalString.endsWith("/1")) {
                    map[PhotoUtils.PROP_FOCALLENGTH] = focalString.replace("/1", "")
                } else if (focalString != null && !focalString.isNullOrBlank() && !focalString.contains("/")) {
                    map[PhotoUtils.PROP_FOCALLENGTH] = focalString.replace("/1", "")
                }
            }
            // Exposure is read as seconds, e.g. 1/250 gives 0.004, and is stored only when
            // positive.
            val exposureString = exifInterface.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0.0)
            if (exposureString > 0.0) {
                map[PhotoUtils.PROP_EXPOSURE] = exposureString
            }
        }

        @JvmStatic
        public fun fromJSON(json: JSONObject) : HashMap<String, Any> {
            // Picks connection or file fields by the stored type. The Int cast throws when the
            // type is missing or of another kind.
            val map = HashMap<String, Any>()

            // get type
            val type = json[LoadSMBPhotos.PROP_SMBTYPE] as Int
            if (type == TYPE_CONNECTION) {
                SMBConnection.toMap(SMBConnection.fromJSON(json), map)
            }
            else {
                SMBFile.toMap(SMBFile.fromJSON(json), map)
            }

            return map
        }

        @JvmStatic
        public fun inputStream(context: Context, server: String, share: String, path: String) : InputStream {
            // Throws a NullPointerException when no saved connection matches server and share.
            val connection = findSMBConnection(context, server, share)!!
            val share: DiskShare = connectionCache.getShare(connection.server, connection.share, connection.user, connection.password, connection.domain
            )
            try {
                return share.openFile(path, READ_ACCESS_MASK, null, EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ), SMB2CreateDisposition.FILE_OPEN, null).inputStream
            } catch (smbException: SMBRuntimeException) {
                Logger.log("Alex - ", smbException)
                // An InterruptedException cause is rethrown without its wrapper, so callers that
                // handle thread interruption see it directly.
                val cause = smbException.cause // an interruption is rethrown as is
                if (cause is InterruptedException) {
                    throw cause
                } else {
                    throw smbException
                }
            }
        }

        @JvmStatic public fun delete(context: Context, map: HashMap<String, Any>) {
            val file = SMBFile.fromMap(map)
            // Like inputStream, throws a NullPointerException when the file's connection is not
            // saved. The path is removed through the cached share.
            val connection = findSMBConnection(context, file.server, file.share)!!
            val share: DiskShare = connectionCache.getShare(connection.server, connection.share, connection.user, connection.password, connection.domain
            )
            share.rm(file.path)
        }

        @JvmStatic
        fun exceptionMessage(context: Context, e: SMBApiException) : String? {
            // Known NT statuses are checked in order and mapped to string resources; the SMBv1
            // text check comes last among them.
            if (e.status == NtStatus.STATUS_ACCESS_DENIED) {
                return context.resources.getString(R.string.error_access_denied)
            }
            else if (e.status == NtStatus.STATUS_LOGON_FAILURE) {
                return context.resources.getString(R.string.error_logon_failure)
            }
            else if (e.status == NtStatus.STATUS_PASSWORD_EXPIRED) {
                return context.resources.getString(R.string.error_password_expired)
            }
            else if (e.status == NtStatus.STATUS_ACCOUNT_DISABLED) {
                return context.resources.getString(R.string.error_account_disabled)
            }
            else if (e.status == NtStatus.STATUS_BAD_NETWORK_NAME ||
                e.status == NtStatus.STATUS_BAD_NETWORK_PATH) {
                return context.resources.getString(R.string.error_bad_network_name)
            }
            else if (SystemUtils.exceptionContains(e, "SMBv1 is not supported")) {
                return context.resources.getString(R.string.smb1_not_supported)
            }

            val message = e.message
            // With a null message nothing matches and null is returned.
            message?.let {
                val mm = it.lowercase(Locale.US)
                if (mm.contains("authentication failed")) {
                    return context.resources.getString(R.string.error_account_bad)
                }

                //for new systems that throw ---> Authentication failed for 'stufff' using com.hierynomus.protocol.commons.buffer.Buffer$BufferException: Cannot read, only 3 bytes remaining")
                var index = message.lowercase(Locale.US).indexOf("using com")
                // Cuts the message before "using com", e.g. "Cannot open share using com.x" gives
                // "Cannot open share ". Because index must be above 0, a message that starts with
                // "using com" is returned whole.
                if (index > 0) {
                    return message.substring(0, index)
                }
            }

            return message
        }
    }

}
