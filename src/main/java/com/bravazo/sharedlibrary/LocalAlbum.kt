/*
 * Represents a local album keyed by its bucket and converts it to and from the string-keyed
 * HashMap and JSONObject forms whose keys come from PhotoUtils. The to-methods fill a container
 * the caller supplies rather than returning one. They also write derived keys (an id built from
 * the bucket, the title repeated as name and filename, fixed album markers) that the from-methods
 * ignore. The from-methods read back only bucket, title, modification date and parent path.
 */
package com.bravazo.sharedlibrary

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

data class LocalAlbum(val bucket: String,
                      val title: String,
                      var date: Long,
                      var parentPath: String?) {

    override fun toString(): String {
        return "LocalAlbum(bucket=$bucket, title=$title, date=$date, parentPath=$parentPath)"
    }

    /**
     * Only bucket is compared, so two albums with the same bucket but a different title, date or
     * parent path are equal; hashCode matches this by hashing bucket alone.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LocalAlbum

        if (bucket != other.bucket) return false

        return true
    }

    override fun hashCode(): Int {
        return bucket.hashCode()
    }

    companion object {
		@JvmStatic
        fun fromMap(map: HashMap<String, Any?>): LocalAlbum {
            val bucket = map.get(PhotoUtils.PROP_BUCKET) as String
            val title = map.get(PhotoUtils.PROP_TITLE) as String
            val date = map.get(PhotoUtils.PROP_DATE_MODIFIED) as Long
            val parentPath = map.get(PhotoUtils.PROP_PARENTPATH) as String?

            return LocalAlbum(bucket, title, date, parentPath)
        }

		@JvmStatic
		@Throws(JSONException::class)
        fun fromJSON(map: JSONObject): LocalAlbum {
            val bucket = map.get(PhotoUtils.PROP_BUCKET) as String
            val title = map.get(PhotoUtils.PROP_TITLE) as String
            val date = map.getLong(PhotoUtils.PROP_DATE_MODIFIED)
            // isNull is true both for a missing key and for JSON null, so an album that toJSON
            // wrote without a parent path reads back with null.
            val parentPath = if (map.isNull(PhotoUtils.PROP_PARENTPATH)) null else map.get(PhotoUtils.PROP_PARENTPATH) as String

            return LocalAlbum(bucket, title, date, parentPath)
        }

		@JvmStatic
		fun toMap(album: LocalAlbum, map: HashMap<String, Any?>) {
            // For bucket "123" the id is "local2.album.123"; it is only derived, since fromMap and
            // fromJSON read bucket, not id.
            map[PhotoUtils.PROP_ID] = "local2.album.${album.bucket}"
            map[PhotoUtils.PROP_BUCKET] = album.bucket
            map[PhotoUtils.PROP_NAME] = album.title
            map[PhotoUtils.PROP_FILENAME] = album.title
            map[PhotoUtils.PROP_TITLE] = album.title
            if (SharedConstants.isDFolio) {
                map["description"] = album.title
            }
            map[PhotoUtils.PROP_DATE_MODIFIED] = album.date
            album.parentPath?.let { map[PhotoUtils.PROP_PARENTPATH] = it }
            map[PhotoUtils.PROP_LOCAL_TYPE] = PhotoUtils.TYPE_LOCAL
            map[PhotoUtils.PROP_FORMAT] = "folder"
            map[PhotoUtils.PROP_IS_ALBUM] = true
		}

		@JvmStatic
		@Throws(JSONException::class)
        fun toJSON(album: LocalAlbum, map: JSONObject) {
            map.put(PhotoUtils.PROP_ID, "local2.album.${album.bucket}")
            map.put(PhotoUtils.PROP_BUCKET, album.bucket)
            map.put(PhotoUtils.PROP_NAME, album.title)
            map.put(PhotoUtils.PROP_FILENAME, album.title)
            map.put(PhotoUtils.PROP_TITLE, album.title)
            if (SharedConstants.isDFolio) {
                map.put("description", album.title)
            }
            map.put(PhotoUtils.PROP_DATE_MODIFIED, album.date)
            album.parentPath?.let { map.put(PhotoUtils.PROP_PARENTPATH, it) }
            map.put(PhotoUtils.PROP_LOCAL_TYPE, PhotoUtils.TYPE_LOCAL)
            map.put(PhotoUtils.PROP_FORMAT, "folder")
            map.put(PhotoUtils.PROP_IS_ALBUM, true)
		}
    }
}
