/*
 * Provides static helpers about the Play Store: an asynchronous update check that stores its
 * result in a shared flag, a check of which package installed the app, a readable Play services
 * status string, and a fixed help-page string. Each helper logs and swallows any thrown error
 * instead of passing it to the caller.
 */
package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Context

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability

class GooglePlay {
    companion object {
        @JvmField
        var UPDATE_AVAILABLE = false

        @JvmStatic
        fun checkUpdate(activity: Activity) {
            // The flag is reset first and becomes true only later, when the update-info task
            // succeeds, so reading it right after this call gives false; a failed task leaves it
            // false.
            UPDATE_AVAILABLE = false
            // Amazon builds skip the check entirely, so the flag stays false.
            if (!SharedConstants.AMAZON_STORE) {
                try {
                    val manager = AppUpdateManagerFactory.create(activity)
                    val info = manager.appUpdateInfo
                    info.addOnSuccessListener { info1 ->
                        if (info1.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                            Logger.log("CheckUpdate: Update is available")
                            UPDATE_AVAILABLE = true
                        } else {
                            Logger.log("CheckUpdate: Update is not available " + info1.updateAvailability())
                        }
                    }
                } catch (t: Throwable) {
                    Logger.log(t)
                }
            }
        }

        @JvmStatic
        fun isSlideload(context: Context): Boolean {
            try {
                val packageManager = context.packageManager
                val installer = packageManager.getInstallerPackageName(context.applicationContext.packageName)
                // Returns true for any installer other than the Play Store package, a null
                // installer included, and false if the lookup throws.
                return !("com.android.vending" == installer)
            } catch (ignored: Throwable) {
                Logger.log(ignored)
            }
            return false
        }

        @JvmStatic
        fun storeStatus(context: Context): String {
            try {
                val googleApiAvailability = GoogleApiAvailability.getInstance()
                val availability = googleApiAvailability.isGooglePlayServicesAvailable(context)
                // Wrapping the status code gives access to its success flag and message for the
                // report.
                val connectionResult = ConnectionResult(availability)
                return "Store status: success=" + connectionResult.isSuccess + " code=" + connectionResult.errorCode + " message=" + connectionResult.errorMessage
            } catch (ignored: Throwable) {
                Logger.log(ignored)
            }
            // An empty string means the status could not be read.
            return ""
        }

        @JvmStatic
        fun googleHelpPage(): String {
            return "https://bit.ly/PP486"
        }
    }
}
