/*
 * Represents one file or folder found on an SMB share and converts it to and from the key/value
 * maps and JSON objects used for photo lists. fromMap and fromJSON read back the keys that toMap
 * and toJSON write, using the PROP_ constants here and the keys of PhotoUtils, SMBConnection and
 * LoadSMBPhotos. Identity is the SMB file id alone, so equality and hashing ignore every other
 * field.
 */
package com.bravazo.sharedlibrary

import com.hierynomus.msfscc.FileAttributes
import org.json.JSONException
import org.json.JSONObject

data class SMBFile(val server: String, val share: String, val filename: String, val path: String,
                   val type: Int, val dateCreated: Long, val dateModified: Long, val size: Long,
                   val video: Boolean, val fileid: Long, val attributes: Long) {

    // Two entries are the same file when their file ids match
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as SMBFile
        return fileid == other.fileid
    }

    /**
     * Hashes only fileid, matching equals, so entries with the same id collide as set members or
     * map keys whatever their server, share or path.
     */
    override fun hashCode(): Int {
        return fileid.hashCode()
    }

    companion object {
        /**
         * Keys for the fields that have no shared key elsewhere; the read and write methods must
         * use the same strings for a round trip to work.
         */
        const val PROP_PATH = "path"
        const val PROP_FILEID = "fileid"
        const val PROP_ATTRIBUTES = "attr"

        @JvmStatic
        fun fromMap(map: HashMap<String, Any>): SMBFile {
            // Each value is cast directly, so a missing key or a value of another type, such as an
            // Int stored where a Long is expected, throws instead of giving a default.
            val server = map[SMBConnection.PROP_SERVER] as String
            val share = map[SMBConnection.PROP_SHARE] as String
            val filename = map[PhotoUtils.PROP_NAME] as String
            val path = map[PROP_PATH] as String
            val type = map[LoadSMBPhotos.PROP_SMBTYPE] as Int
            val dateCreated = map[PhotoUtils.PROP_DATE_TAKEN] as Long
            val dateModified = map[PhotoUtils.PROP_DATE_MODIFIED] as Long
            val size = map[PhotoUtils.PROP_SIZE] as Long
            // Only the exact string "video" sets the flag; "photo", "folder" or a missing format
            // all give false.
            val video = "video" == map[PhotoUtils.PROP_FORMAT]
            val fileid = map[PROP_FILEID] as Long
            val attributes = map[PROP_ATTRIBUTES] as Long
            return SMBFile(server, share, filename, path, type, dateCreated, dateModified, size, video, fileid, attributes)
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun fromJSON(map: JSONObject): SMBFile {
            val server = map[SMBConnection.PROP_SERVER] as String
            val share = map[SMBConnection.PROP_SHARE] as String
            val filename = map[PhotoUtils.PROP_NAME] as String
            val path = map[PROP_PATH] as String
            // The type still needs an exact Int cast, while the numeric fields below go through
            // getLong, which accepts any stored number or numeric string, so values parsed back
            // from JSON text as Integer still load.
            val type = map[LoadSMBPhotos.PROP_SMBTYPE] as Int
            val dateCreated = map.getLong(PhotoUtils.PROP_DATE_TAKEN)
            val dateModified = map.getLong(PhotoUtils.PROP_DATE_MODIFIED)
            val size = map.getLong(PhotoUtils.PROP_SIZE)
            val video = "video" == map[PhotoUtils.PROP_FORMAT]
            val fileid = map.getLong(PROP_FILEID)
            val attributes = map.getLong(PROP_ATTRIBUTES)
            return SMBFile(server, share, filename, path, type, dateCreated, dateModified, size, video, fileid, attributes)
        }

        @JvmStatic
        fun toMap(file: SMBFile, map: HashMap<String, Any>) {
            // The id is the prefix smb. followed by the file id, so fileid 42 becomes smb.42.
            map[PhotoUtils.PROP_ID] = "smb." + file.fileid
            map[SMBConnection.PROP_SERVER] = file.server
            map[SMBConnection.PROP_SHARE] = file.share
            map[PhotoUtils.PROP_NAME] = file.filename
            // The filename is written under three keys, plus description when isDFolio returns
            // true.
            map[PhotoUtils.PROP_FILENAME] = file.filename
            map[PhotoUtils.PROP_TITLE] = file.filename
            if (SharedConstants.isDFolio()) {
                map["description"] = file.filename
            }
            map["ext"] = StringUtils.getFileExtension(file.filename)
            map[PROP_PATH] = file.path
            map[LoadSMBPhotos.PROP_SMBTYPE] = file.type
            map[PhotoUtils.PROP_DATE_TAKEN] = file.dateCreated
            map[PhotoUtils.PROP_DATE_MODIFIED] = file.dateModified
            map[PhotoUtils.PROP_SIZE] = file.size
            map[PROP_FILEID] = file.fileid
            map[PROP_ATTRIBUTES] = file.attributes
            map[PhotoUtils.PROP_LOCAL_TYPE] = PhotoUtils.TYPE_NETWORK
            // The directory bit in the SMB attributes decides the final type: it overwrites the
            // type written above, and the format becomes folder for directories, otherwise video
            // or photo from the flag.
            val isDirectory = (file.attributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) != 0L
            map[LoadSMBPhotos.PROP_SMBTYPE] = if (isDirectory) LoadSMBPhotos.TYPE_FOLDER else LoadSMBPhotos.TYPE_FILE
            map[PhotoUtils.PROP_FORMAT] = if (isDirectory) "folder" else if (file.video) "video" else "photo"
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun toJSON(file: SMBFile, map: JSONObject) {
            // Writes the same keys and values as toMap; JSONException is declared because
            // JSONObject.put can throw it.
            map.put(PhotoUtils.PROP_ID, "smb." + file.fileid)
            map.put(SMBConnection.PROP_SERVER, file.server)
            map.put(SMBConnection.PROP_SHARE, file.share)
            map.put(PhotoUtils.PROP_NAME, file.filename)
            map.put(PhotoUtils.PROP_FILENAME, file.filename)
            map.put(PhotoUtils.PROP_TITLE, file.filename)
            if (SharedConstants.isDFolio()) {
                map.put("description", file.filename)
            }
            map.put("ext", StringUtils.getFileExtension(file.filename))
            map.put(PROP_PATH, file.path)
            map.put(LoadSMBPhotos.PROP_SMBTYPE, file.type)
            map.put(PhotoUtils.PROP_DATE_TAKEN, file.dateCreated)
            map.put(PhotoUtils.PROP_DATE_MODIFIED, file.dateModified)
            map.put(PhotoUtils.PROP_SIZE, file.size)
            // This format is replaced at the end, since put overwrites an existing key, so
            // directories end up as folder.
            map.put(PhotoUtils.PROP_FORMAT, if (file.video) "video" else "photo")
            map.put(PROP_FILEID, file.fileid)
            map.put(PROP_ATTRIBUTES, file.attributes)
            map.put(PhotoUtils.PROP_LOCAL_TYPE, PhotoUtils.TYPE_NETWORK)
            val isDirectory = (file.attributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) != 0L
            map.put(LoadSMBPhotos.PROP_SMBTYPE, if (isDirectory) LoadSMBPhotos.TYPE_FOLDER else LoadSMBPhotos.TYPE_FILE)
            map.put(PhotoUtils.PROP_FORMAT, if (isDirectory) "folder" else if (file.video) "video" else "photo")
        }
    }
}
