/*
 * Holds app-wide constants, flags and small helpers. These cover the build variant, device type
 * and the shared Material dialogs. okDialog and intPickerDialog both pass through roundCorners
 * before they show.
 */
package com.bravazo.sharedlibrary

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.preference.PreferenceManager

import com.afollestad.materialdialogs.MaterialDialog

import java.util.Locale

class SharedConstants {
    companion object {
        /**
         * PACKAGE feeds the review links, FAQ_PACKAGE_NAME and every variant check below, so
         * changing it changes all of them.
         */
        const val PACKAGE = "com.bravazo.photos2"
        const val LOG_TAG = "photos2"
        const val FAQ_PACKAGE_NAME = PACKAGE
        const val FAQ_CLASS_NAME = "com.bravazo.picfolio.SettingsSupportActivity"
        const val GOOGLE_PLAY_REVIEW_SHORT = "https://play.google.com/store/apps/details?id=$PACKAGE"
        const val AMAZON_REVIEW_SHORT = "https://www.amazon.com/gp/mas/dl/android?p=$PACKAGE"

        @JvmField val AMAZON_STORE = false
        /**
         * The manufacturer check ignores case.
         */
        @JvmField val AMAZON_DEVICE = Build.MANUFACTURER.equals("Amazon", ignoreCase = true)
        @JvmField val DEBUG_BUILD = false
        /**
         * Detects emulators from build-string patterns: a generic fingerprint, "Emulator" in the
         * model, or "sdk" in the product.
         */
        @JvmField val EMULATOR = Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator") || Build.PRODUCT.contains("sdk")
        /**
         * These are vars that any caller may change, and they start as false and 0.
         */
        @JvmField var DEBUG = false
        @JvmField var DEBUG_EMAIL = false
        @JvmField var ROOTED = false
        @JvmField var SIDELOAD = false
        @JvmField var SCREEN_WIDTH = 0
        @JvmField var SCREEN_HEIGHT = 0
        @JvmField val isDFolio = PACKAGE.contains("dropfolio")

        /**
         * Each variant check is a substring test on PACKAGE. With PACKAGE as declared, only
         * isPixfolio returns true.
         */
        @JvmStatic fun isDFolio() = isDFolio
        @JvmStatic fun isFlickFolio() = PACKAGE.contains("flickfolio")
        @JvmStatic fun isGFolio() = PACKAGE.contains("gfolio")
        @JvmStatic fun isSkyfolio() = PACKAGE.contains("skyfolio")
        @JvmStatic fun isPixfolio() = PACKAGE.contains("picfolio") || PACKAGE.contains("photos2")

        @JvmStatic
        fun isEnglish(): Boolean = Locale.getDefault().language == Locale("en").language

        /** TVs and Chromebooks count as TV. */
        @JvmStatic
        fun isTV(context: Context): Boolean {
            // A missing UI mode service makes the first test false, leaving only the ARC
            // device-management feature check.
            val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?
            return uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                    context.packageManager.hasSystemFeature("org.chromium.arc.device_management")
        }

        @JvmStatic
        fun isTablet(context: Context): Boolean {
            // Masks out the size bits, so both large and xlarge layouts count as tablets.
            return (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
        }

        /** Installs from before the "legacyDaydream" setting keep the in-app screensaver settings. */
        @JvmStatic
        fun isLegacyDaydream(context: Context): Boolean {
            // A missing value reads as true.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("legacyDaydream", true)
        }

        @JvmStatic
        fun roundCorners(dialog: MaterialDialog) {
            dialog.window?.setBackgroundDrawableResource(R.drawable.round_corners)
        }

        @JvmStatic
        fun okDialog(context: Context, title: String, message: String) {
            val dialog = MaterialDialog.Builder(context)
                .title(title)
                .content(message)
                .positiveText(R.string.ok)
                .positiveFocus(true)
                .build()
            roundCorners(dialog)
            dialog.show()
        }

        @JvmStatic
        fun intPickerDialog(activity: Activity, title: String, items: List<String>, selected: String, callback: MaterialDialog.ListCallbackSingleChoice) {
            val dialog = MaterialDialog.Builder(activity)
                .title(title)
                .items(items)
                .itemsCallbackSingleChoice(items.indexOf(selected), callback)
                .build()
            roundCorners(dialog)
            dialog.show()
        }
    }
}
