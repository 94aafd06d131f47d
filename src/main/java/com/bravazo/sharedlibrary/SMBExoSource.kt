/*
 * Streams one video from an SMB share to a Media3 player. open finds the share for the video map
 * through LoadSMBPhotos, opens the file for shared reading, skips to the requested position and
 * sets how many bytes remain. read hands out at most that many bytes. close releases the stream
 * and file and resets the count, so the source can be opened again.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.net.Uri

import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.share.File

import java.io.InputStream
import java.util.EnumSet

import kotlin.math.min

import okhttp3.internal.closeQuietly

class SMBExoSource(val context: Context, private val video: HashMap<String, Any>): DataSource {
    private var bytesRemaining: Long = 0
    private var inputStream: InputStream? = null
    private var file: File? = null

    override fun open(dataSpec: DataSpec): Long {
        var diskShare = LoadSMBPhotos.lookupDiskShare(context, video)

        if (diskShare != null) {
            file = diskShare.openFile(SMBFile.fromMap(video).path, LoadSMBPhotos.READ_ACCESS_MASK, null, EnumSet.of(
                SMB2ShareAccess.FILE_SHARE_READ),
                SMB2CreateDisposition.FILE_OPEN, null)
            if (file != null) {
                inputStream = file!!.inputStream
                if (inputStream != null) {
                    inputStream!!.skip(dataSpec.position)
                    // A negative length, which Media3 uses for unset, means read to the end of the
                    // file. For example, with endOfFile 1000 and position 200, 800 bytes remain.
                    bytesRemaining = if (dataSpec.length < 0) {
                        file!!.fileInformation.standardInformation.endOfFile - dataSpec.position
                    } else {
                        dataSpec.length
                    }
                }
            }
        }

        // This stays 0 when the share or file cannot be opened, so read reports end of input at
        // once.
        return bytesRemaining
    }

    override fun getUri(): Uri? {
        return Uri.parse("file://"+SMBFile.fromMap(video).path)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (bytesRemaining == 0L) {
            return C.RESULT_END_OF_INPUT
        }

        // The request is capped by the remaining count, so reading stops at the end of the
        // requested range. For example, with 300 bytes left and a 4096-byte request, at most 300
        // bytes are read.
        val bytesRead = inputStream!!.read(buffer, offset, min(bytesRemaining, length.toLong()).toInt())
        if (bytesRead == -1) {
            return C.RESULT_END_OF_INPUT
        }

        bytesRemaining -= bytesRead.toLong()
        return bytesRead
    }

    override fun close() {
        if (inputStream != null) {
            inputStream!!.closeQuietly()
            inputStream = null
        }
        if (file != null) {
            file!!.closeSilently()
            file = null
        }
        bytesRemaining = 0
    }

    /**
     * Listeners are ignored, so no transfer events are reported.
     */
    override fun addTransferListener(transferListener: TransferListener) {
    }
}
