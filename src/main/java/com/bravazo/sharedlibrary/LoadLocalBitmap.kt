/*
 * Produces a file for one MediaStore item id: a decoded, scaled and rotated bitmap, or an
 * unchanged byte copy for GIFs. downloadBitmap picks one of four paths from its flags: thumbnail,
 * video frame, GIF copy or full image. The thumbnail path uses loadThumbnail on Android Q and
 * later, and the legacy MINI_KIND thumbnails before that. getOrientation supplies the rotation
 * that the legacy thumbnail path and the full image path apply after resizing. Each decoded result
 * goes to BitmapUtils.writeBitmap, and every Throwable is caught inside downloadBitmap.
 */
package com.bravazo.sharedlibrary

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.provider.MediaStore
import android.util.Size

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

/**
 * Local photo utility class
 */
class LoadLocalBitmap {
    companion object {
        /**
         * These two values are used only as the assumed source size when computing the sample size
         * for legacy MINI_KIND thumbnails.
         */
        private const val MINI_KIND_WIDTH = 512
        private const val MINI_KIND_HEIGHT = 384
        /**
         * Square target size for thumbnails on Q and later, for the legacy sample size
         * calculation, and for the fallback after a FileNotFoundException.
         */
        private const val THUMBNAIL_SIZE = 300

        @JvmStatic
        fun downloadBitmap(context: Context, id: Long, file: File, thumbnail: Boolean, video: Boolean, gif: Boolean) {
            try {
                val options: BitmapFactory.Options = BitmapFactory.Options()
                val cr: ContentResolver = context.contentResolver

                var bitmap: Bitmap? = null
                if (thumbnail) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val deleteSignal: CancellationSignal = CancellationSignal()
                        // The content URI is the video or image base URI plus "/" and the id. The
                        // CancellationSignal is created fresh and never cancelled here.
                        bitmap = context.contentResolver.loadThumbnail(Uri.parse((if (video) PhotoUtils.VIDEO_URI else PhotoUtils.IMAGE_URI) + "/" + id), Size(THUMBNAIL_SIZE, THUMBNAIL_SIZE), deleteSignal)
                    } else {
                        // TVs and tablets skip subsampling, so they decode the legacy thumbnail at
                        // its full stored size.
                        if (!SharedConstants.isTV(context) && !SharedConstants.isTablet(context)) {
                            options.inSampleSize = BitmapUtils.calculateInSampleSize(MINI_KIND_WIDTH, MINI_KIND_HEIGHT, THUMBNAIL_SIZE, THUMBNAIL_SIZE)
                        }
                        bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, options)
                        // The id is tried as an image first; if no image thumbnail comes back, the
                        // same id is tried as a video thumbnail.
                        if (bitmap == null) {
                            bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MINI_KIND, options)
                        }

                        // Legacy thumbnails are resized with a fixed argument of 320, then rotated
                        // by the orientation stored for the id.
                        bitmap = BitmapUtils.resizeBitmap(bitmap, 320)
                        val orientation = getOrientation(cr, id)

                        bitmap = BitmapUtils.rotateBitmap(bitmap, orientation)
                    }
                } else {
                    try {
                        if (video) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                val deleteSignal: CancellationSignal = CancellationSignal()
                                val uri: String = PhotoUtils.VIDEO_URI + "/" + id

                                // On Q and later a full video frame is requested at screen size
                                // rather than at thumbnail size.
                                bitmap = context.contentResolver.loadThumbnail(Uri.parse(uri), Size(SharedConstants.SCREEN_WIDTH, SharedConstants.SCREEN_HEIGHT), deleteSignal)
                            } else {
                                bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MINI_KIND, options)
                            }
                        } else if (gif) {
                            val uri: String = PhotoUtils.IMAGE_URI + "/" + id
                            // GIF data is copied unchanged rather than decoded, so the target file
                            // receives the original bytes and no bitmap is produced on this path.
                            BufferedInputStream(cr.openInputStream(Uri.parse(uri))).use { bufferedInputStream ->

                                val fout = FileOutputStream(file.absolutePath)

                                BufferedOutputStream(fout, 4096).use { bin ->
                                    val tempbuf = ByteArray(4096)
                                    var l: Int
                                    // Each read returns the count l of bytes actually read, and
                                    // only that many are written. A return of -1 ends the loop.
                                    while (bufferedInputStream.read(tempbuf).also { l = it } != -1) {
                                        bin.write(tempbuf, 0, l)
                                    }
                                    bin.flush()
                                }
                            }
                        } else {
                            val uri: String = PhotoUtils.IMAGE_URI + "/" + id
                            val insisj = BufferedInputStream(cr.openInputStream(Uri.parse(uri)))
                            // First pass: with inJustDecodeBounds set, only outWidth and outHeight
                            // are filled in. That pass consumes the stream, so a second stream is
                            // opened for the real decode.
                            options.inJustDecodeBounds = true
                            BitmapFactory.decodeStream(insisj, null, options)
                            insisj.close()
                            // If the bounds pass yields a non-positive size, bitmap stays null and
                            // the resize and rotate steps below are skipped.
                            if (options.outWidth > 0 && options.outHeight > 0) {
                                val isj = BufferedInputStream(cr.openInputStream(Uri.parse(uri)))
                                options.inJustDecodeBounds = false
                                // The sample size targets the screen size plus
                                // SCREEN_SIZE_ADDITION on each axis, so the decoded image stays
                                // slightly larger than the screen.
                                options.inSampleSize = BitmapUtils.calculateInSampleSize(options.outWidth, options.outHeight, SharedConstants.SCREEN_WIDTH + BitmapUtils.SCREEN_SIZE_ADDITION, SharedConstants.SCREEN_HEIGHT + BitmapUtils.SCREEN_SIZE_ADDITION)
                                bitmap = BitmapFactory.decodeStream(isj, null, options)
                                isj.close()
                            }
                            if (bitmap != null) {
                                bitmap = BitmapUtils.resizeBitmap(bitmap, SharedConstants.SCREEN_WIDTH, SharedConstants.SCREEN_HEIGHT)

                                val orientation = getOrientation(cr, id)

                                bitmap = BitmapUtils.rotateBitmap(bitmap, orientation)
                            }
                        }
                    } catch (e: FileNotFoundException) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val deleteSignal: CancellationSignal = CancellationSignal()
                            val uri: String = PhotoUtils.VIDEO_URI + "/" + id

                            bitmap = context.contentResolver.loadThumbnail(Uri.parse(uri), Size(THUMBNAIL_SIZE, THUMBNAIL_SIZE), deleteSignal)
                        } else {
                            bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MINI_KIND, options);
                        }
                    }
                }
                BitmapUtils.writeBitmap(bitmap, file, thumbnail)
            } catch (e: Throwable) {
                // A FileNotFoundException raised outside the inner try, such as one from the
                // thumbnail paths or from this fallback, is ignored silently.
                if (e !is FileNotFoundException) {
                    Logger.log(e)
                }
            }
        }

        @JvmStatic
        fun getOrientation(resolver: ContentResolver, id: Long): Int {
            // Reads the ORIENTATION column for the id under the external images URI. A null cursor
            // returns 0, as does any count other than one; otherwise the stored value, for example
            // 90, is returned. The cursor is closed in finally.
            val cursor = resolver.query(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + id), arrayOf(MediaStore.Images.ImageColumns.ORIENTATION), null, null, null) ?: return 0

            return try {
                if (cursor.count != 1) {
                    return 0
                }
                cursor.moveToFirst()
                cursor.getInt(0)
            } finally {
                cursor.close()
            }
        }

    }
}
