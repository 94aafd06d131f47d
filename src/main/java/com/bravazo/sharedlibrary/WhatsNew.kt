/*
 * Shows a localized what's-new dialog at most once per whatsNewVersion, and only to entitled
 * non-trial users on API 23 or later. The stored whatsnew version is raised before the dialog is
 * built, so a skipped or failed display is not retried for that version. The dialog's rate button
 * hands off to ReviewUtils after a short delay, opening the TV review flow, askGooglePlay or the
 * store page. show returns true only when the dialog was actually shown.
 */
package com.bravazo.sharedlibrary

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.preference.PreferenceManager
import android.text.Html
import android.view.ViewGroup
import com.afollestad.materialdialogs.MaterialDialog
import java.util.Locale

class WhatsNew {
    companion object {
        @JvmStatic fun show(activity: Activity, currentVersion: Int, whatsNewVersion: Int): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (IAP.isEntitled(activity)) {
                    if (!IAP.isTrial(activity)) {
                        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
                        val version = prefs.getInt("whatsnew", 0)
                        // A stored version below whatsNewVersion triggers the dialog; an equal or
                        // higher one skips it.
                        if (version < whatsNewVersion) {
                            val editor = prefs.edit();
                            // Stores the larger of the two numbers. For example, with stored 0,
                            // currentVersion 7 and whatsNewVersion 5, the value 7 is stored, and a
                            // later call with whatsNewVersion 6 is then skipped.
                            editor.putInt("whatsnew", Math.max(currentVersion, whatsNewVersion))
                            editor.apply()

                            try {
                                // Only the language code is matched, so regional variants such as
                                // pt-BR and pt-PT share one file.
                                val language = Locale.getDefault().language.lowercase()
                                var id = when (language) {
                                    "cs" -> R.raw.whatsnew_cs
                                    "da" -> R.raw.whatsnew_da
                                    "de" -> R.raw.whatsnew_de
                                    "el" -> R.raw.whatsnew_el
                                    "en" -> R.raw.whatsnew
                                    "es" -> R.raw.whatsnew_es
                                    "fr" -> R.raw.whatsnew_fr
                                    "hi" -> R.raw.whatsnew_hi
                                    "hu" -> R.raw.whatsnew_hu
                                    "in" -> R.raw.whatsnew_in
                                    "it" -> R.raw.whatsnew_it
                                    "ja" -> R.raw.whatsnew_ja
                                    "ko" -> R.raw.whatsnew_ko
                                    "nl" -> R.raw.whatsnew_nl
                                    "pl" -> R.raw.whatsnew_pl
                                    "pt" -> R.raw.whatsnew_pt
                                    "ro" -> R.raw.whatsnew_ro
                                    "ru" -> R.raw.whatsnew_ru
                                    "sk" -> R.raw.whatsnew_sk
                                    "sv" -> R.raw.whatsnew_sv
                                    "th" -> R.raw.whatsnew_th
                                    "tr" -> R.raw.whatsnew_tr
                                    "uk" -> R.raw.whatsnew_uk
                                    "zh" -> R.raw.whatsnew_zh
                                    else -> -1
                                }
                                // An unmapped language returns false after the version has already
                                // been stored, so that user does not see this version's dialog.
                                if (id == -1)
                                    return false

                                // Reads the whole raw file as UTF-8 text and closes the stream
                                // through use.
                                val strings = activity.resources.openRawResource(id).bufferedReader().use { it.readText() }

                                // Handler() binds to the calling thread's Looper, so show must be
                                // called on a thread that has one, normally the main thread.
                                val handler: Handler = Handler()
                                // FROM_HTML_MODE_COMPACT exists only from API 24, so older
                                // versions fall back to the single-argument fromHtml.
                                var builder = MaterialDialog.Builder(activity)
                                        .title(com.bravazo.sharedlibrary.R.string.whats_new_title)
                                        .content(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(strings, Html.FROM_HTML_MODE_COMPACT) else Html.fromHtml(strings))
                                        .positiveText(R.string.ok)
                                        .positiveFocus(true)
                                        .autoDismiss(true)
                                if (SharedConstants.isTV(activity)) {
                                    builder
                                            .neutralText(R.string.rate_app)
                                            .onNeutral(MaterialDialog.SingleButtonCallback { dialog, which ->
                                                dialog.dismiss()
                                                // The review step is posted to run 250 ms after the
                                                // dismiss, on the thread that called show.
                                                handler.postDelayed(Runnable {
                                                    ReviewUtils.askTVReview(activity)
                                                }, 250)
                                            })
                                } else {
                                    builder
                                            .neutralText(R.string.rate_app)
                                            .onNeutral(MaterialDialog.SingleButtonCallback { dialog, which ->
                                                dialog.dismiss()
                                                handler.postDelayed(Runnable {
                                                    // Non-TV devices use askGooglePlay when
                                                    // hasGooglePlayPrompt allows it; otherwise they open
                                                    // the store page, with AMAZON_STORE choosing which
                                                    // store.
                                                    if (ReviewUtils.hasGooglePlayPrompt(activity, SharedConstants.isTV(activity))) {
                                                        ReviewUtils.askGooglePlay(activity)
                                                    } else {
                                                        ReviewUtils.openAppStore(activity, SharedConstants.AMAZON_STORE)
                                                    }
                                                }, 250)
                                            })
                                }
                                val dialog = builder
                                    .build()
                                dialog.getTitleView().setTextAppearance(R.style.WhatsNewTitleTextAppearance)
                                // Fades the content to 80% opacity; the safe call skips this when
                                // the dialog has no content view.
                                dialog.getContentView()?.setAlpha(0.8F)

                                SharedConstants.roundCorners(dialog)

                                if (SharedConstants.isTV(activity)) {
                                    val displayMetrics = activity.resources.displayMetrics
                                    // On TV the dialog spans 70% of the screen width, so a 1920 px
                                    // wide screen gives 1344 px, and its height wraps the content.
                                    val width = (displayMetrics.widthPixels * 0.7).toInt()
                                    dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
                                }
                                dialog.show()
                                return true
                            } catch (e: Throwable) {
                                // Any failure while reading the file or building the dialog is
                                // logged and falls through to return false, and the new version
                                // stays stored.
                                Logger.log("", e)
                            }
                        }
                    }
                }
            }
            return false
        }
    }
}
