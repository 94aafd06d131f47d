/*
 * Turns one file on an SMB share into a local output file. Full-size GIFs are copied byte for
 * byte. Videos reuse a neighbouring cached image or get an extracted frame. Other non-folder files
 * are decoded as downsampled, EXIF-rotated bitmaps. Each path looks up the connection with
 * LoadSMBPhotos.findSMBConnection, gets the share from its connectionCache, and stores the opened
 * file and streams in the caller's Ref holders rather than in locals. The copied and cancel flags
 * are shared the same way.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Build

import androidx.exifinterface.media.ExifInterface

import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.share.File

import java.io.BufferedInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.EnumSet
import java.util.HashSet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlin.jvm.internal.Ref

class BitmapDownloadTask(private val ext: Any?, private val thumbnail: Boolean, private val context: Context, private val smbFile: SMBFile, private val fileRef: Ref.ObjectRef<File>, private val inputStreamRef: Ref.ObjectRef<InputStream>, private val outputStreamRef: Ref.ObjectRef<OutputStream>, private val outFile: java.io.File,
                         private val copied: Ref.BooleanRef, private val timeout: Long, private val cancel: Ref.BooleanRef) {
  suspend fun run() {
    runInterruptible {
      val heic = ext == "heic" || ext == "heif"
      // Only non-thumbnail GIFs take the raw copy; GIF thumbnails fall through to the bitmap
      // decode branch below.
      if (!thumbnail && (ext == "gif")) {
        val smbConnection = LoadSMBPhotos.findSMBConnection(
          context, smbFile.server, smbFile.share
        )
        if (smbConnection != null) {
          val share = LoadSMBPhotos.connectionCache.getShare(
            smbConnection.server, smbConnection.share,
            smbConnection.user, smbConnection.password,
            smbConnection.domain
          )
          fileRef.element = share.openFile(
            smbFile.path,
            LoadSMBPhotos.READ_ACCESS_MASK,
            null,
            EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
            SMB2CreateDisposition.FILE_OPEN, null
          )

          inputStreamRef.element = fileRef.element!!.inputStream
          outputStreamRef.element = FileOutputStream(outFile)

          val buffer = ByteArray(8192)
          var bytesRead: Int

          // Copies in 8192-byte chunks until read returns -1; if no connection is found, nothing
          // is written.
          while ((inputStreamRef.element!!.read(buffer).also { bytesRead = it }) != -1) {
            outputStreamRef.element!!.write(buffer, 0, bytesRead)
          }
        }
      } else if (smbFile.video) {
        // The thumbnail and the full preview differ only by a "-Ti" suffix, and each looks for the
        // other, e.g. a thumbnail at "a-Ti.jpg" checks "a.jpg". replace changes every occurrence
        // in the path, not just the ending.
        var thumbFileName: String
        if (thumbnail) {
          thumbFileName = outFile.absolutePath
            .replace("-Ti.jpg", ".jpg")
        } else {
          thumbFileName = outFile.absolutePath
            .replace(".jpg", "-Ti.jpg")
        }

        val thumbFile = java.io.File(thumbFileName)
        if (thumbFile.exists()) {
          // Kotlin's copyTo does not overwrite by default, so it throws if outFile already exists.
          thumbFile.copyTo(outFile)
          copied.element = true
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          val start = System.currentTimeMillis()
          Logger.log("Dev - starting bitmap for " + this.smbFile.path + " timeout: " + this.timeout)
          val smbConnection = LoadSMBPhotos.findSMBConnection(
            context, this.smbFile.server, this.smbFile.share
          )
          if (smbConnection != null) {
            val share = LoadSMBPhotos.connectionCache.getShare(
              smbConnection.server, smbConnection.share,
              smbConnection.user, smbConnection.password,
              smbConnection.domain
            )
            val mmr = MediaMetadataRetriever()
            val dataSource = SMBMediaDataSource(share, this.smbFile.path)
            var bmp: Bitmap? = null
            try {
            mmr.setDataSource(dataSource)
            // On API 28+ a file that reports an embedded image uses that image instead of a video
            // frame.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
              if ("yes" == mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_IMAGE)) {
                bmp = mmr.primaryImage
              }
            }
            if (bmp == null) {
              var duration: Long = 0
              val strDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
              if (strDuration != null) {
                duration = strDuration.toLong()
                // Duration is in milliseconds, so this means longer than 20 minutes.
                // getFrameAtTime takes microseconds, and 60,000,000 µs is one minute, so a config
                // value of 3 seeks to 180,000,000 µs, i.e. 3 minutes. Shorter videos, or ones with
                // no duration, use time 0.
                if (duration > 1200000L) {
                  duration = 60000000L * RemoteConfig.number("video_frame_index")
                } else {
                  duration = 0
                }
              }
              bmp = mmr.getFrameAtTime(duration, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            }
            val end = System.currentTimeMillis()
            Logger.log("Dev - got bitmap " + (if (bmp != null) bmp.width else null) + "x" + (if (bmp != null) bmp.height else null) + " for " + smbFile.path + " in " + (end - start))
            } finally {
              mmr.release()
            }
            // If no frame could be extracted, no output file is written.
            if (bmp != null) {
              val scaledBitmap = BitmapUtils.aspectResizeBitmap(bmp,
                LoadSMBPhotos.PREVIEW_SIZE
              )
              // A frame of one flat colour, such as a black opening frame, is replaced by the
              // black placeholder file.
              if (scaledBitmap != null && BitmapUtils.isSingleColor(
                  scaledBitmap
                )
              ) {
                Logger.log("Bitmap was single color, writing video icon")
                BitmapUtils.writeBlackFile(outFile)
              } else {
                BitmapUtils.writeBitmap(
                  scaledBitmap, outFile, false
                )
              }
            }
          }
        } else {
          // Below API 23 no frame can be read from SMB, so a black file is written.
          BitmapUtils.writeBlackFile(outFile)
        }
      } else if ((smbFile.type != LoadSMBPhotos.TYPE_FOLDER) && (!thumbnail || (smbFile.size < (20 * 1024 * 1024)))) {
        val smbConnection = LoadSMBPhotos.findSMBConnection(
          context, smbFile.server, smbFile.share
        )

        if (smbConnection != null) {
          val share = LoadSMBPhotos.connectionCache.getShare(
            smbConnection.server, smbConnection.share,
            smbConnection.user, smbConnection.password,
            smbConnection.domain
          )
          var shareAccess: MutableSet<SMB2ShareAccess?> = HashSet<SMB2ShareAccess?>()
          shareAccess.add(SMB2ShareAccess.FILE_SHARE_READ)
          fileRef.element = share.openFile(
            smbFile.path,
            LoadSMBPhotos.READ_ACCESS_MASK,
            null,
            shareAccess,
            SMB2CreateDisposition.FILE_OPEN, null
          )
          // The 256 KiB buffer is marked with MAX_VALUE, so reset can always rewind to the start.
          // The buffer grows to hold everything read before the reset.
          inputStreamRef.element = BufferedInputStream(fileRef.element!!.inputStream, 1024 * 256)
          inputStreamRef.element!!.mark(Int.Companion.MAX_VALUE)
          var orientation: Int = ExifInterface.ORIENTATION_NORMAL
          // Only JPEG and HEIC/HEIF are read for EXIF orientation; other types keep
          // ORIENTATION_NORMAL.
          if (heic || (ext == "jpg") || (ext == "jpeg")) {
            val exif = ExifInterface(
              inputStreamRef.element!!
            )
            orientation = exif.getAttributeInt(
              ExifInterface.TAG_ORIENTATION,
              ExifInterface.ORIENTATION_NORMAL
            )
            // Rewinds so the bounds pass starts at byte 0.
            inputStreamRef.element!!.reset()
          }

          val options = BitmapFactory.Options()

          // Decode dimensions of bitmap from stream
          options.inJustDecodeBounds = true
          // This pass only fills outWidth/outHeight; no pixels are allocated.
          BitmapFactory.decodeStream(
            inputStreamRef.element, null,
            options
          )

          // Set the target sample resolution
          val targetWidth = if (thumbnail) 300 else SharedConstants.SCREEN_WIDTH
          val targetHeight = if (thumbnail) 300 else SharedConstants.SCREEN_HEIGHT

          // Calculate sample size to decode
          options.inSampleSize = BitmapUtils.calculateInSampleSize(
            options.outWidth, options.outHeight,
            targetWidth, targetHeight
          )

          // Decode bitmap with inSampleSize set
          options.inJustDecodeBounds = false
          // Rewinds again for the real decode.
          inputStreamRef.element!!.reset()
          // The decode runs on the IO dispatcher while join blocks this thread until it finishes.
          runBlocking {
            val job = launch(context = Dispatchers.IO) {
              var realbmp = BitmapFactory.decodeStream(
                inputStreamRef.element, null,
                options
              )
              // cancel is checked only after decoding, so a cancelled decode is dropped without
              // writing.
              if ((realbmp == null) || cancel.element) {
                return@launch
              }
              Logger.log("Dev - got bitmap for " + smbFile.path + " " + realbmp.width + "x" + realbmp.height)
              realbmp = BitmapUtils.resizeBitmap(
                realbmp, targetWidth,
                targetHeight
              )
              // Rotation comes after resizing, so the target size applies to the unrotated image.
              realbmp = BitmapUtils.rotateBitmapFromExif(
                realbmp!!, orientation
              )

              BitmapUtils.writeBitmap(realbmp, outFile, thumbnail)
            }
            job.join()
          }
        }
      }
    }
  }
}
