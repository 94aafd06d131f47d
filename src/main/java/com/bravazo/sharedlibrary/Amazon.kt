/*
 * Shows blocking license dialogs for the Amazon store build, and each dialog closes the calling
 * activity once it is dismissed. checkLicense returns false and shows a dialog when the Amazon
 * store flag is on, the in-app purchase check has failed, and the user is neither legacy nor
 * entitled; otherwise it returns true. licenseNotFound shows a fixed-text dialog posted onto the
 * UI thread, so it can be called from a background thread.
 */
package com.bravazo.sharedlibrary

import android.app.Activity
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

class Amazon {

    companion object{
        @JvmStatic
        fun checkLicense(activity: Activity): Boolean {
            // All four conditions must hold, so a legacy or entitled user passes even after the
            // Amazon failure flag is set.
            if (SharedConstants.AMAZON_STORE && IAP.sAmazonFailed && !IAP.isLegacy(activity) && !IAP.isEntitled(activity)) {
                Logger.log("IAP Amazon Failed")
                val message = activity.resources.getString(R.string.trouble_purchasing_store, activity.resources.getString(R.string.trouble_url))
                // Because autoDismiss and cancelable are both false, the OK button is the only way
                // to close the dialog, and pressing it dismisses the dialog and finishes the
                // activity.
                val dialog = MaterialDialog.Builder(activity)
                        .onPositive { dialog1: MaterialDialog, _: DialogAction? ->
                            dialog1.dismiss()
                            activity.finish()
                        }
                        .content(message)
                        .positiveText(R.string.ok)
                        .positiveFocus(true)
                        .autoDismiss(false)
                        .cancelable(false)
                        .build()
                SharedConstants.roundCorners(dialog)
                dialog.show()
                // False tells the caller that the license check did not pass and that the dialog
                // is now showing.
                return false
            }
            return true
        }
        @JvmStatic
        fun licenseNotFound(activity: Activity)
        {
            try {
                activity.runOnUiThread {
                    val dialog = MaterialDialog.Builder(activity)
                            .title("Amazon License")
                            .onPositive { dialog, _ ->
                                dialog.dismiss()
                                activity.finish()
                            }
                            .content("An Amazon license for this app was not found. Ensure Amazon Appstore has an internet connection and app is purchased.")
                            .positiveText("OK")
                            .positiveFocus(true)
                            .autoDismiss(false)
                            .cancelable(false)
                            .build()
                    SharedConstants.roundCorners(dialog)
                    dialog.show()
                }
            } catch (t: Throwable) {
                // Only failures thrown synchronously are caught here. When this is called off the
                // UI thread, the dialog code runs later, outside this try.
                Logger.log(t)
            }
        }
    }
}
