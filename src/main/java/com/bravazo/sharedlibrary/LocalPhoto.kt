/*
 * Represents a local photo or video record, identified by a numeric id, and converts it to and
 * from the string-keyed HashMap and JSONObject forms keyed by PhotoUtils constants. The id travels
 * as a decimal string and is parsed back with toLong. The video flag travels as a format of
 * "video" or "photo", and display feeds several name keys plus an extension. Both readers
 * substitute dateModified when dateTaken is zero, so a round trip can change dateTaken. The
 * writers fill a container the caller supplies and mark each entry as local and not an album.
 */
package com.bravazo.sharedlibrary

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

data class LocalPhoto(val id: Long,
					  val bucket: String,
					  val dateModified: Long,
					  val dateTaken: Long,
					  val display: String?,
					  val size: Long,
					  val video: Boolean,
					  val duration: Long,
					  val path: String?) {

	/**
	 * Equality and hashCode use id alone, so records with the same id but different other fields
	 * are equal.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (javaClass != other?.javaClass) return false

		other as LocalPhoto

		if (id != other.id) return false

		return true
	}

	override fun hashCode(): Int {
		return id.hashCode()
	}

	override fun toString(): String {
		return "LocalPhoto(id=$id, bucket=$bucket, dateModified=$dateModified, dateTaken=$dateTaken, display=$display, size=$size, video=$video, duration=$duration, path=$path)"
	}

	companion object {

		@JvmStatic
		fun fromMap(map: HashMap<String, Any?>): LocalPhoto {
			// Id, bucket and both dates are required: a missing or wrongly typed value throws, and
			// an id string that is not a decimal number throws NumberFormatException.
			var id = (map[PhotoUtils.PROP_ID] as String).toLong()
			var bucket = map[PhotoUtils.PROP_BUCKET] as String
			var dateModified = map[PhotoUtils.PROP_DATE_MODIFIED] as Long
			var dateTaken = map[PhotoUtils.PROP_DATE_TAKEN] as Long

			// Zero is treated as unset: with dateTaken 0 and dateModified 1500, the result has
			// dateTaken 1500.
			if (dateTaken == 0L) {
				dateTaken = dateModified
			}

			var display = map[PhotoUtils.PROP_NAME] as String?
			var size = map[PhotoUtils.PROP_SIZE] as Long?
			var video = map[PhotoUtils.PROP_FORMAT]?.equals("video") ?: false
			var duration = map[PhotoUtils.PROP_DURATION] as Long?
			var path = map[PhotoUtils.PROP_FILEPATH] as String?

			return LocalPhoto(id, bucket, dateModified, dateTaken, display, size ?: 0L, video, duration ?: 0L, path)
		}

		@JvmStatic
		@Throws(JSONException::class)
		fun fromJSON(map: JSONObject): LocalPhoto {
			val id = (map[PhotoUtils.PROP_ID] as String).toLong()
			val bucket = map[PhotoUtils.PROP_BUCKET] as String
			val dateModified = map.getLong(PhotoUtils.PROP_DATE_MODIFIED)
			// Unlike getLong for dateModified, which throws when the key is missing, optLong
			// yields 0 for a missing or non-numeric dateTaken, size or duration.
			var dateTaken = map.optLong(PhotoUtils.PROP_DATE_TAKEN)

			if (dateTaken == 0L) {
				dateTaken = dateModified
			}

			val display = map.opt(PhotoUtils.PROP_NAME) as String?
			val size = map.optLong(PhotoUtils.PROP_SIZE)
			val video = map[PhotoUtils.PROP_FORMAT]?.equals("video") ?: false
			val duration = map.optLong(PhotoUtils.PROP_DURATION)
			val path = map.optString(PhotoUtils.PROP_FILEPATH)

			return LocalPhoto(id, bucket, dateModified, dateTaken, display, size, video, duration, path)
		}

		@JvmStatic
		fun toMap(photo: LocalPhoto, map: HashMap<String, Any?>) {
			map[PhotoUtils.PROP_ID] = photo.id.toString()
			map[PhotoUtils.PROP_BUCKET] = photo.bucket
			map[PhotoUtils.PROP_DATE_MODIFIED] =photo.dateModified
			map[PhotoUtils.PROP_DATE_TAKEN] = photo.dateTaken
			// When display is null, name, filename, title, description and ext are all left unset.
			photo.display?.let {
				map[PhotoUtils.PROP_NAME] = it
				map[PhotoUtils.PROP_FILENAME] = it
				map[PhotoUtils.PROP_TITLE] = it
                if (SharedConstants.isDFolio) {
                    map["description"] = it
                }
				map["ext"] = StringUtils.getFileExtension(it)
			}
			map[PhotoUtils.PROP_SIZE] = photo.size
			map[PhotoUtils.PROP_FORMAT] = if (photo.video) "video" else "photo"
			map[PhotoUtils.PROP_DURATION] = photo.duration
			photo.path?.let { map[PhotoUtils.PROP_FILEPATH] = it }
			map[PhotoUtils.PROP_LOCAL_TYPE] = PhotoUtils.TYPE_LOCAL
			map[PhotoUtils.PROP_IS_ALBUM] = false
		}

		@JvmStatic
		@Throws(JSONException::class)
		fun toJSON(photo: LocalPhoto, map: JSONObject) {
			map.put(PhotoUtils.PROP_ID, photo.id.toString())
			map.put(PhotoUtils.PROP_BUCKET, photo.bucket)
			map.put(PhotoUtils.PROP_DATE_MODIFIED, photo.dateModified)
			map.put(PhotoUtils.PROP_DATE_TAKEN, photo.dateTaken)
			photo.display?.let {
				map.put(PhotoUtils.PROP_NAME, it)
				map.put(PhotoUtils.PROP_FILENAME, it)
				map.put(PhotoUtils.PROP_TITLE, it)
                if (SharedConstants.isDFolio) {
                    map.put("description", it)
                }
				map.put("ext", StringUtils.getFileExtension(it))
            }
			map.put(PhotoUtils.PROP_SIZE, photo.size)
			map.put(PhotoUtils.PROP_FORMAT, if (photo.video) "video" else "photo")
			map.put(PhotoUtils.PROP_DURATION, photo.duration)
			photo.path?.let { map.put(PhotoUtils.PROP_FILEPATH, it) }
			map.put(PhotoUtils.PROP_LOCAL_TYPE, PhotoUtils.TYPE_LOCAL)
			map.put(PhotoUtils.PROP_IS_ALBUM, false)
		}
	}
}
