/*
 * Fills the item map with EXIF data read from an SMB file, using LoadSMBPhotos.loadEXIFFromStream.
 * The connection lookup, file open and read all run under a single smb_thumbnail_timeout limit.
 * Any failure, including that timeout, is swallowed and leaves the item without EXIF, unless the
 * calling coroutine itself was cancelled.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.preference.PreferenceManager

import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.share.File

import java.io.InputStream
import java.util.EnumSet

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

import okhttp3.internal.closeQuietly

/** Suspend body of the readExifIntoPhoto coroutine in LoadSMBPhotos */
internal suspend fun readExifIntoPhotoLoad(
    context: Context,
    smbPhoto: SMBFile,
    item: HashMap<String,Any>
) {
    var smbFileDescriptor: File? = null
    var inputStream: InputStream? = null
    try {
        PreferenceManager.getDefaultSharedPreferences(context)
        // The limit always applies here, unlike image downloads, which can run without one.
        val timeoutToUse = RemoteConfig.number("smb_thumbnail_timeout")

        withTimeout(timeoutToUse) {
            // The whole lookup, open and read runs interruptibly, so the timeout can stop blocking
            // SMB calls.
            runInterruptible {
                var connection = LoadSMBPhotos.findSMBConnection(context, smbPhoto.server, smbPhoto.share);
                // If no connection is found, the function returns normally without EXIF data.
                if (connection != null) {
                    var share = LoadSMBPhotos.connectionCache.getShare(connection.server, connection.share,
                        connection.user, connection.password, connection.domain);
                    smbFileDescriptor =
                        share.openFile(smbPhoto.path, LoadSMBPhotos.READ_ACCESS_MASK, null,
                            EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
                            SMB2CreateDisposition.FILE_OPEN, null);
                    inputStream = smbFileDescriptor!!.inputStream;

                    inputStream?.let {
                        LoadSMBPhotos.loadEXIFFromStream(it, item)
                    }
                }
            }
        }
    } catch (all : Throwable) {
        // This rethrows only when the surrounding coroutine is cancelled. A timeout from
        // withTimeout alone leaves the caller active, so it is swallowed.
        currentCoroutineContext().ensureActive()
        // a failed read leaves the item without EXIF data
    } finally {
        // Close errors are swallowed so cleanup never throws out of this function.
        try {
            inputStream?.closeQuietly()
            smbFileDescriptor?.closeSilently()
        } catch (ignored: Throwable) {
            // ignored
        }
    }

}
