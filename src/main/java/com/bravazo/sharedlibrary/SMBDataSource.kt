/*
 * Serves MediaDataSource reads from an smbj file through a single buffer. Reads inside the
 * buffered window are copied from memory, and any other position refills the buffer from the file.
 */
package com.bravazo.sharedlibrary

import android.media.MediaDataSource

import com.hierynomus.smbj.share.File

import kotlin.math.min

/** A MediaDataSource over an open smbj file that reads it in blocks of bufferSize bytes. */
class SMBDataSource(private val file: File, private val bufferSize: Int, private val fileSize: Long) : MediaDataSource() {
    private val buffer = ByteArray(bufferSize)
    /**
     * -1 marks an empty buffer, so the first read always loads from the file.
     */
    private var bufferStart = -1L
    private var bufferLength = 0

    @Synchronized
    override fun readAt(position: Long, dest: ByteArray, offset: Int, size: Int): Int {
        if (position >= fileSize)
            return -1
        // Loads at most bufferSize bytes starting at position. With bufferSize 65,536 and fileSize
        // 100,000, a read at 70,000 loads 30,000 bytes.
        if (bufferStart < 0 || position < bufferStart || position >= bufferStart + bufferLength) {
            val read = file.read(buffer, position, 0, min(bufferSize.toLong(), fileSize - position).toInt())
            if (read <= 0)
                return -1
            bufferStart = position
            bufferLength = read
        }
        val start = (position - bufferStart).toInt()
        // A read can return fewer bytes than asked: with a buffer covering 0 to 65,535, a read of
        // 4,096 at 65,000 returns 536.
        val count = min(size, bufferLength - start)
        System.arraycopy(buffer, start, dest, offset, count)
        return count
    }

    override fun getSize(): Long = fileSize

    override fun close() {
        file.closeSilently()
    }
}
