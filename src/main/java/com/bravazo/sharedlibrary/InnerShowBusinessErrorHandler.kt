/*
 * Handles a failed business-offerings request: it logs and reports the error, picks a dialog
 * message, shows that message, and clears IAP.REQUESTING. The default message is a store-trouble
 * text that includes the help URL. When IAP.sIncorrectTime is set, a device-time message with the
 * current formatted date and time replaces the default.
 */
package com.bravazo.sharedlibrary

import android.app.Activity
import android.preference.PreferenceManager

import com.afollestad.materialdialogs.MaterialDialog
import com.revenuecat.purchases.PurchasesError

class InnerShowBusinessErrorHandler(private val activity: Activity) : (PurchasesError) -> Unit {

    override fun invoke(error: PurchasesError) {
        Logger.log("IAP error $error", Exception("IAP error $error"))
        Analytics.logEvent("iap_offerings_business_failed")
        var message = activity.resources.getString(R.string.trouble_purchasing_store, activity.resources.getString(R.string.trouble_url))
        error.underlyingErrorMessage?.let { _ ->
        }
        PreferenceManager.getDefaultSharedPreferences(activity).getString("crashlyticsUserId", null)?.let { uu ->
        }
        // The time message overwrites the default, so it is the one shown whenever the flag is
        // set.
        if (IAP.sIncorrectTime) {
            Analytics.logEvent("iap_incorrect_time")
            message = activity.resources.getString(R.string.device_time_incorrect, SystemUtils.getFormattedDateTime())
        }
        // Any throwable from building or showing the dialog is swallowed, so the reset of
        // IAP.REQUESTING below still runs.
        try {
            MaterialDialog.Builder(activity)
                    .content(message)
                    .positiveText(R.string.ok)
                    .positiveFocus(true)
                    .autoDismiss(true)
                    .build()
                    .apply {
                        SharedConstants.roundCorners(this)
                        show()
                    }
        } catch (t: Throwable) {
        }
        IAP.REQUESTING = false
    }
}
