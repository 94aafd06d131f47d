/*
 * Builds a local cache file for one SMB item so a thumbnail can be made from it. For videos,
 * MediaMetadataRetriever reads the remote file through SMBDataSource, takes the first sync frame,
 * halves its size and writes it as a JPEG. For images, the remote bytes are copied unchanged into
 * the file. Both paths then hand the file to BitmapUtils.updateCacheFile. Some extensions, API
 * levels below M, known extractor errors and video timeouts produce a black placeholder file
 * instead; other failures delete the file and rethrow. Handles are opened inside the timed block
 * but kept in outer variables, so the finally block can close them.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.preference.PreferenceManager

import androidx.core.graphics.scale

import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.EnumSet

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

import okhttp3.internal.closeQuietly

/** Suspend body of the downloadBitmap coroutine in LoadSMBPhotos */
internal suspend fun downloadBitmapLoad(
    item: HashMap<String,Any>,
    file: File,
    context: Context,
    overrideThumbnailTimeout: Boolean
) {
    // These are declared outside the try so the finally block can close whatever the timed block
    // managed to open, even after a timeout or failure.
    var inputStream: InputStream? = null
    var smbFileDescriptor: com.hierynomus.smbj.share.File? = null
    var outputStream : OutputStream? = null
    var fail = false
    // This is set as the last step of the timed block. If an exception is caught after it is set,
    // the catch returns quietly and the written file is kept rather than deleted.
    var finished = false

    var loadPhoto = SMBFile.fromMap(item)
    var extension = item["ext"]

    // These cases get a black placeholder straight away, with no SMB access at all.
    if ("avi" == extension || "flv" == extension || "wmv" == extension || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        Logger.log("Writing black file for ext ${extension}")
        BitmapUtils.writeBlackFile(file)
        return
    }

    try {
        PreferenceManager.getDefaultSharedPreferences(context)

        // Worked example: if smb_thumbnail_timeout is 5000, a forced thumbnail gets 5000, a video
        // gets 15000, and an image without the override has effectively no limit. The override
        // takes priority even for videos.
        var timeoutToUse = if (overrideThumbnailTimeout) {
            RemoteConfig.number("smb_thumbnail_timeout")
        } else if (loadPhoto.video){
            RemoteConfig.number("smb_thumbnail_timeout") * 3
        } else {
            Long.MAX_VALUE
        }

        // withTimeout cancels the coroutine, and the runInterruptible blocks turn that
        // cancellation into a thread interrupt that can stop the blocking SMB reads.
        withTimeout(timeoutToUse) {
            if (loadPhoto.video) {
                var mmr: MediaMetadataRetriever? = null

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        smbFileDescriptor = findAndOpenFile(loadPhoto, context)

                        // Extract a frame through a data source that reads the SMB file
                        if (smbFileDescriptor != null) {

                            val buffSize = 1048576
                            mmr = MediaMetadataRetriever()
                            // Both setDataSource and frame extraction block while reading over
                            // SMB, so they run interruptibly to let the timeout stop them.
                            var result = runInterruptible {
                                mmr!!.setDataSource(
                                    SMBDataSource(
                                        smbFileDescriptor!!,
                                        buffSize,
                                        loadPhoto.size!!
                                    )
                                )
                                mmr!!.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                            }
                            Logger.log("Jordan - Got result from frame metadata retriever for " + loadPhoto.path)
                            result?.let {
                                // Worked example: a 1920x1080 frame becomes a 960x540 JPEG at
                                // quality 100.
                                val scaledWidth = (result.width * 0.5).toInt()
                                val scaledHeight = (result.height * 0.5).toInt()
                                val scaledBitmap = result.scale(scaledWidth, scaledHeight)
                                // The stream is kept in the outer variable so the finally block
                                // flushes and closes it.
                                outputStream = FileOutputStream(file)
                                scaledBitmap.compress(
                                    Bitmap.CompressFormat.JPEG,
                                    100,
                                    outputStream as FileOutputStream
                                )
                                Logger.log("Jordan - Wrote vid frame bitmap to file cache")
                                outputStream!!.flush()
                            }

                            // do any post processing required on the bitmap
                            BitmapUtils.updateCacheFile(file, loadPhoto)
                        }
                    }
                } finally {
                    // The retriever is released here, in an inner finally, so it is freed on
                    // timeout and on failure as well as on success.
                    mmr?.release()
                }
            }
            // Handle images from SMBJ
            else if (loadPhoto.path != null) {
                smbFileDescriptor = findAndOpenFile(loadPhoto, context)
                // The remote stream is copied byte for byte; no image decoding happens at this
                // step.
                inputStream = smbFileDescriptor!!.inputStream
                Logger.log("Jordan - Got stream to write to $file")
                val buffSize = 1048576
                runInterruptible {
                    BufferedInputStream(inputStream, buffSize).use { buffInput ->
                        file.outputStream().use { fileOut ->
                            buffInput.copyTo(fileOut, buffSize)
                            fileOut.flush()
                        }
                    }
                }

                // do any post processing required on the bitmap
                BitmapUtils.updateCacheFile(file, loadPhoto)
            }
            finished = true
        }
    } catch (t: Throwable) {
        // Work that already finished keeps its file, and nothing is rethrown.
        if (finished) {
            return
        }
        fail = true
        val isInterrupted = SystemUtils.exceptionContains(t, "interrupted")
        // Any partial output is removed before deciding whether to replace it with a black
        // placeholder.
        file.delete()
        // These three extractor messages are treated as permanent for this item, so a black
        // placeholder is cached instead of the error being rethrown.
        if (SystemUtils.exceptionContains(t, "Failed to instantiate extractor")) {
            Logger.log("Jordan - black frame due to Failed to instantiate extractor ${loadPhoto.path}")
            BitmapUtils.writeBlackFile(file)
            return
        } else if (SystemUtils.exceptionContains(t, "setDataSourceCallback failed: status = 0x80000000")) {
            Logger.log("Jordan - black frame due to setDataSourceCallback failed: status = 0x80000000 " + loadPhoto.path)
            BitmapUtils.writeBlackFile(file)
            return
        } else if (SystemUtils.exceptionContains(t, "video frame is a null pointer")) {
            Logger.log("Jordan - writing black file due video frame is null " + loadPhoto.path)
            BitmapUtils.writeBlackFile(file)
            return
        } else if (t is TimeoutCancellationException && loadPhoto.video) {
            Logger.log("Jordan - writing black file due to timeout ${loadPhoto.path}")
            BitmapUtils.writeBlackFile(file)
            return
        }
        // Any exception whose message mentions interruption is rethrown as a plain
        // InterruptedException, without the original cause.
        if (isInterrupted) {
            throw InterruptedException()
        }
        Logger.log("Jordan - got exception in loadsmbphotos", t)
        throw t
    } finally {
        // Closing order is input stream, then SMB handle, then output. Any close error is
        // swallowed so it cannot replace the exception already in flight.
        try {
            inputStream?.closeQuietly()
            smbFileDescriptor?.closeSilently()
            outputStream?.flush()
            outputStream?.closeQuietly()
        } catch (ignored: Throwable) {
            // ignored
        }
    }
}

// Opens the SMB file for reading
private suspend fun findAndOpenFile(smbFile: SMBFile, context: Context): com.hierynomus.smbj.share.File? {
    // Finds the stored connection for the server and share, then gets the share from the cache
    // using that connection's credentials. If either lookup returns null, it throws instead of
    // returning null.
    var connection = LoadSMBPhotos.findSMBConnection(context, smbFile.server, smbFile.share)
    if (connection != null) {
        val share = LoadSMBPhotos.connectionCache.getShare(connection.server, connection.share, connection.user,
            connection.password, connection.domain)
        if (share != null) {
            // The file is opened with read access and FILE_SHARE_READ. FILE_OPEN means the remote
            // file must already exist.
            return runInterruptible {
                share.openFile(smbFile.path, LoadSMBPhotos.READ_ACCESS_MASK, null,
                    EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ), SMB2CreateDisposition.FILE_OPEN, null)
            }
        } else {
            throw Exception("Unable to create share to open file ${smbFile.path}");
        }
    } else {
        throw Exception("Unable to create connection to open file ${smbFile.path}");
    }
}
