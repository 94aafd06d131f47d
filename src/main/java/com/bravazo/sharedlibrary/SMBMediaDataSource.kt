/*
 * Lets Android media APIs read a file on an SMB disk share by position, as a MediaDataSource. The
 * constructor opens the file for reading once and caches its end-of-file size; readAt reads from
 * that handle and close releases it.
 */
package com.bravazo.sharedlibrary

import android.media.MediaDataSource
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.share.DiskShare
import com.hierynomus.smbj.share.File
import java.util.EnumSet

class SMBMediaDataSource(private val share: DiskShare, private val filePath: String) : MediaDataSource() {
    var file: File? = null
    private var fileSize: Long = 0

    init {
        file = share.openFile(filePath, LoadSMBPhotos.READ_ACCESS_MASK, null, EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ), SMB2CreateDisposition.FILE_OPEN, null)
        fileSize = file?.getFileInformation()?.getStandardInformation()?.endOfFile ?:0
    }

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        val read = file?.read(buffer, position, offset, size) ?: return -1
        // A zero or negative count for a non-empty request becomes -1, the end-of-stream value
        // MediaDataSource expects.
        return if (read <= 0 && size > 0) -1 else read
    }

    override fun getSize(): Long {
        return fileSize
    }

    override fun close() {
        file?.closeSilently()
    }
}
