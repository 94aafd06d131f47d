/*
 * Sends analytics events to Firebase Analytics and Mixpanel through shared static clients. The
 * Firebase client is created lazily on the first logged event. The Mixpanel client is created only
 * by initMixpanel, so until that has run, the safe calls skip Mixpanel tracking. Mixpanel profile
 * properties for user id, store, app, language, country and device type are set once, when the
 * client is created. Debug builds write event names to the Logger and send nothing.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.mixpanel.android.mpmetrics.MixpanelAPI
import java.util.Locale

class Analytics {

    companion object {
        @JvmStatic
        var firebaseAnalytics: FirebaseAnalytics? = null
        @JvmStatic
        var mixpanel: MixpanelAPI? = null

        @JvmStatic
        fun init(context: Context, flurry: String) {
            // Through init, Mixpanel is set up only for entitled users, and the check in
            // initMixpanel narrows this further to entitled trial users.
            if (IAP.isEntitled(context)) {
                initMixpanel(context)
            }
        }
        @JvmStatic
        fun initMixpanel(context: Context) {
            // A client that already exists is kept, so later calls do not reset the profile
            // properties set below.
            if (mixpanel == null) {
                if (IAP.isTrial(context) || !IAP.isEntitled(context)) {
                    mixpanel = MixpanelAPI.getInstance(context.applicationContext, "YOUR_MIXPANEL_TOKEN", true)
                    // A stored user id is used as the Mixpanel identity and the userid property;
                    // without one, both identify and that property are skipped.
                    val crashlyticsUserId = PreferenceManager.getDefaultSharedPreferences(context).getString("crashlyticsUserId", null)
                    if (crashlyticsUserId != null) {
                        mixpanel!!.identify(crashlyticsUserId)
                        mixpanel!!.people.set("userid", crashlyticsUserId)
                    }
                    mixpanel!!.people.set("store", if (SharedConstants.AMAZON_STORE) "amazon" else "google")
                    mixpanel!!.people.set("app",
                            when {
                                SharedConstants.PACKAGE.contains("dropfolio") -> {
                                    "dfolio"
                                }
                                SharedConstants.PACKAGE.contains("flickfolio") -> {
                                    "flickfolio"
                                }
                                SharedConstants.PACKAGE.contains("gfolio") -> {
                                    "gfolio"
                                }
                                SharedConstants.PACKAGE.contains("skyfolio") -> {
                                    "skyfolio"
                                }
                                SharedConstants.PACKAGE.contains("picfolio") || SharedConstants.PACKAGE.contains("photos2") -> {
                                    "pixfolio"
                                }
                                else -> {
                                    ""
                                }
                            })
                    mixpanel!!.people.set("language", Locale.getDefault().language)
                    mixpanel!!.people.set("country", Locale.getDefault().country)
                    // TV is checked before tablet, so a device that reports both is recorded as
                    // tv.
                    mixpanel!!.people.set("device", if (SharedConstants.isTV(context)) "tv" else if (SharedConstants.isTablet(context)) "tablet" else "phone")
                }
            }
        }

        @JvmStatic
        @JvmOverloads
        fun logEvent(name: String, parameters: Bundle? = null) {
            if (firebaseAnalytics == null) {
                firebaseAnalytics = Firebase.analytics
            }
            Logger.log("Event $name")
            // The return comes after logging, so debug builds still show each event in the Logger
            // but send nothing.
            if (SharedConstants.DEBUG_BUILD) {
                return
            }
            firebaseAnalytics?.logEvent(name, parameters)
            // Names starting with action_ or slideshow_ go to Firebase only; for example,
            // slideshow_start is never tracked in Mixpanel.
            if (!name.startsWith("action_") && !name.startsWith("slideshow_")) {
                mixpanel?.track(name)
            }
        }

        @JvmStatic
        fun logGoogleEvent(name: String) {
            if (firebaseAnalytics == null) {
                firebaseAnalytics = Firebase.analytics
            }
            Logger.log("Google Event $name")
            if (SharedConstants.DEBUG_BUILD) {
                return
            }
            firebaseAnalytics?.logEvent(name, null)
        }

        @JvmStatic
        fun logPurchaseActions(context: Context) {
        }

        @JvmStatic
        fun logTrialAction(context: Context, name: String) {
        }
    }
}
