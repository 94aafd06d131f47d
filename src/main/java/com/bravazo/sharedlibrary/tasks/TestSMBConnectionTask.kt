/*
 * Tests a network share connection on a background thread and then reports the result through the
 * dialogs it was given. doInBackground evicts any cached session for the connection being replaced
 * and loads albums with the new settings. Only if that load succeeds does it store the connection
 * and make it active; otherwise it keeps the failure in the exception field. onPostExecute reads
 * that field, closes the progress dialog, and either closes the parent dialog and opens the
 * network tab, or unwraps the failure and shows an error dialog.
 */
package com.bravazo.sharedlibrary.tasks

import com.afollestad.materialdialogs.MaterialDialog
import com.hierynomus.mssmb2.SMBApiException
import com.bravazo.sharedlibrary.Analytics
import com.bravazo.sharedlibrary.LoadSMBPhotos
import com.bravazo.sharedlibrary.LocalTabHelper
import com.bravazo.sharedlibrary.Logger
import com.bravazo.sharedlibrary.R
import com.bravazo.sharedlibrary.SMBConnection
import com.bravazo.sharedlibrary.SharedConstants
import com.bravazo.sharedlibrary.SystemUtils

import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.TimeoutException

class TestSMBConnectionTask(val parent: MaterialDialog, val tabHelper: LocalTabHelper, val connection: SMBConnection, val progress: MaterialDialog, val existing: SMBConnection?) : GeneralBaseAsyncTask<Any, Void, String>() {
    /**
     * Written only by doInBackground and read in onPostExecute; null means the test succeeded.
     */
    var exception: Throwable? = null

    override fun doInBackground(): String {
        try {
            if (existing != null)
                // Evicts the cached session keyed by the old settings before the new ones are
                // tested.
                LoadSMBPhotos.connectionCache.remove(existing.server, existing.share, existing.user, existing.password, existing.domain)
            // Acts as the test: if it throws, the lines below are skipped, so a failing connection
            // is never added or made active.
            LoadSMBPhotos.loadAlbums(parent.context, connection)
            if (existing != null)
                LoadSMBPhotos.disconnectActiveConnection(parent.context)
            LoadSMBPhotos.addConnection(parent.context, connection)
            LoadSMBPhotos.makeActiveConnection(parent.context, connection)
        } catch (e: Throwable) {
            // Drops any session the failed attempt may have cached under the new settings.
            LoadSMBPhotos.connectionCache.remove(connection.server, connection.share, connection.user, connection.password, connection.domain)
            Logger.log("Test Connection $e", e)
            exception = e
        }
        // The returned string is not read by onPostExecute.
        return ""
    }

    override fun onPostExecute(result: String) {
        progress.dismiss()
        var exception = this.exception
        if (exception == null) {
            parent.dismiss()
            Analytics.logEvent("add_network")
            tabHelper.selectTab(LocalTabHelper.TYPE_NETWORK)
            if (existing != null)
                tabHelper.refresh()
        } else {
            // unwrap up to two levels of cause
            if (exception!!.cause != null)
                // Example: a wrapper whose cause wraps an UnknownHostException ends on the
                // UnknownHostException, which the first branch below then matches.
                exception = exception!!.cause
            if (exception!!.cause != null)
                exception = exception!!.cause
            var message = exception!!.message
            if (exception is UnresolvedAddressException || exception is UnknownHostException || exception is NoRouteToHostException || SystemUtils.exceptionContains(exception, "No route to host"))
                message = parent.context.resources.getString(R.string.error_server_not_found)
            else if (exception is TimeoutException)
                message = parent.context.resources.getString(R.string.error_server_did_not_response)
            else if (SystemUtils.exceptionContains(exception, "SMBv1 is not supported")||
                    SystemUtils.exceptionContains(exception, "Connection reset")) {
                // Unlike the other cases, this one shows its own dialog and returns, skipping the
                // network_connection_error wrapper.
                message = parent.context.resources.getString(R.string.smb1_not_supported)
                SharedConstants.okDialog(parent.context, parent.context.resources.getString(R.string.error_title), message)
                return
            } else if (exception is SMBApiException)
                message = LoadSMBPhotos.exceptionMessage(parent.context, exception)
            // An exception can have a null message, and the empty string keeps the formatted error
            // text valid.
            if (message == null)
                message = ""
            SharedConstants.okDialog(parent.context, parent.context.resources.getString(R.string.error_title), parent.context.resources.getString(R.string.network_connection_error, message))
        }
    }
}
