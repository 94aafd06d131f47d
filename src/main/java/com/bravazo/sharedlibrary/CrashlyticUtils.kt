/*
 * Tags crash reports with a persistent per-install user ID and a snapshot of device, store,
 * settings and purchase state. The tags are read mostly from default shared preferences and
 * written as Firebase Crashlytics custom keys. start builds the whole snapshot in one pass and
 * calls recomputeIAP on the way. recomputeIAP can also be called alone to refresh only the
 * purchase keys. generateID makes the ID, which start stores the first time it finds none.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.os.Build
import android.preference.PreferenceManager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.internal.common.CommonUtils

import java.util.Locale
import java.util.concurrent.TimeUnit

class CrashlyticUtils {

    companion object {
        /**
         * Any Throwable aborts the rest of the tagging silently, so keys after a failing step are
         * simply not set and the app keeps running. Most flags are written only when they differ
         * from their default, so a missing key in a report means the default was in effect.
         */
        @JvmStatic
        fun start(context: Context, tag: String) {
            try {
                val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
                //Don't Crash the app just beacuase we have an issue with crashlytics

                var crashId = sharedPrefs.getString("crashlyticsUserId", null)
                // The ID is generated once and persisted, so later launches reuse it and reports
                // from one install group together. apply writes asynchronously, but the value is
                // used straight away from the local variable.
                if (crashId == null) {
                    crashId = generateID(tag)
                    val editor = sharedPrefs.edit()
                    editor.putString("crashlyticsUserId", crashId)
                    editor.apply()
                }
                FirebaseCrashlytics.getInstance().setUserId(crashId)

                // A missing usecount is reported as 0.
                FirebaseCrashlytics.getInstance().setCustomKey("uses", sharedPrefs.getInt("usecount", 0))

                FirebaseCrashlytics.getInstance().setCustomKey("device", Build.DEVICE)

                FirebaseCrashlytics.getInstance().setCustomKey("device_model", Build.MODEL)

                // Gives language and country joined by a dash, e.g. "en-US". With no country set
                // this yields "en-".
                FirebaseCrashlytics.getInstance().setCustomKey(
                        "locale",
                        "${Locale.getDefault().language}-${Locale.getDefault().country}"
                )

                // On the Amazon build only the root check runs. Play services status is not
                // queried there.
                if (SharedConstants.AMAZON_STORE) {
                    FirebaseCrashlytics.getInstance().setCustomKey("store", "amazon")
                    try {
                        SharedConstants.ROOTED = CommonUtils.isRooted()
                    } catch (e: Throwable) {
                        Logger.log(e)
                    }
                } else {

                    // SIDELOAD is only ever set to true here, never reset to false.
                    if (GooglePlay.isSlideload(context)) {
                        FirebaseCrashlytics.getInstance().setCustomKey("store", "sideload")
                        SharedConstants.SIDELOAD = true
                    } else {
                        FirebaseCrashlytics.getInstance().setCustomKey("store", "google")
                    }

                    // The root check and the Play services query share one try, so if isRooted
                    // throws, store_status is not set either. The store key above is already
                    // written.
                    try {
                        SharedConstants.ROOTED = CommonUtils.isRooted()
                        val playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                        val errorMessage = ConnectionResult(playServicesStatus).errorMessage
                        // Stored as the numeric status code followed by the error message text, in
                        // one string.
                        FirebaseCrashlytics.getInstance().setCustomKey("store_status", "$playServicesStatus $errorMessage")
                    } catch (e: Throwable) {
                        Logger.log(e)
                    }
                }

                // The second read relies on this null check to satisfy the !! operator.
                if (sharedPrefs.getString("startingLocation", null) != null) {
                    FirebaseCrashlytics.getInstance().setCustomKey("startingLocation",
                            sharedPrefs.getString("startingLocation", "")!!)
                }

                if (sharedPrefs.getBoolean("invalid_grant", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey(
                            "invalid_grant",
                            sharedPrefs.getBoolean("invalid_grant", false))
                }

                if (sharedPrefs.getBoolean("decoder_failed", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey(
                            "decoder_failed",
                            sharedPrefs.getBoolean("decoder_failed", false))
                }

                // The value is in bytes, as returned by Runtime.maxMemory.
                FirebaseCrashlytics.getInstance().setCustomKey("max heap", Runtime.getRuntime().maxMemory())

                // These four settings are always reported, with their preference defaults when
                // unset. toString turns a stored null into the text "null".
                FirebaseCrashlytics.getInstance().setCustomKey("s_displayTime",
                        sharedPrefs.getString("slideshowInterval", "10").toString())

                FirebaseCrashlytics.getInstance().setCustomKey("s_animation",
                        sharedPrefs.getString("slideshowAnimation", "normalfade").toString())

                FirebaseCrashlytics.getInstance().setCustomKey("s_background",
                        sharedPrefs.getString("slideBackground", "black").toString())

                FirebaseCrashlytics.getInstance().setCustomKey("s_speed",
                        sharedPrefs.getString("slideshowAnimationSpeed", "100").toString())

                if (sharedPrefs.getBoolean("slideshowAutoRefresh", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("s_update",
                            sharedPrefs.getBoolean("slideshowAutoRefresh", false))
                }

                // The default for repeat, videos and mute is true, so these keys appear only when
                // the user turned the option off.
                if (!sharedPrefs.getBoolean("slideshowRepeat", true)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("s_repeat", false)
                }

                if (!sharedPrefs.getBoolean("slideshowVideos", true)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("s_videos",
                            sharedPrefs.getBoolean("slideshowVideos", true))
                }

                if (!sharedPrefs.getBoolean("slideshowMuteVideos", true)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("s_mute",
                            sharedPrefs.getBoolean("slideshowMuteVideos", true))
                }

                if (sharedPrefs.getBoolean("slideshowRepeatVideos", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("s_repeat_videos",
                            sharedPrefs.getBoolean("slideshowRepeatVideos", false))
                }

                if (sharedPrefs.getBoolean("slideshowCombineSources", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("s_combine",
                            sharedPrefs.getBoolean("slideshowCombineSources", false))
                }

                if (sharedPrefs.getBoolean("slideshowMusic", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("s_music",
                            sharedPrefs.getBoolean("slideshowMusic", false))
                }

                if (sharedPrefs.getBoolean("slideshowClock", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("s_clock",
                            sharedPrefs.getBoolean("slideshowClock", false))
                }

                if (sharedPrefs.getBoolean("weatherForecast", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("s_weather", sharedPrefs.getBoolean("weatherForecast", false))
                }

                if (sharedPrefs.getBoolean("overscan", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("display_fill",
                            sharedPrefs.getBoolean("overscan", false))
                }

                if (sharedPrefs.getBoolean("maxBrightness", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("display_brightness",
                            sharedPrefs.getBoolean("maxBrightness", false))
                }


                if (sharedPrefs.getBoolean("pin", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("display_pin",
                            sharedPrefs.getBoolean("pin", false))
                }

                if (sharedPrefs.getInt("picker_group", 0) != 0) {
                    FirebaseCrashlytics.getInstance().setCustomKey("picker_group",
                            sharedPrefs.getInt("picker_group", 0))
                }

                if (sharedPrefs.getBoolean("readonly", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("display_readonly",
                            sharedPrefs.getBoolean("readonly", false))
                }

                if (sharedPrefs.getBoolean("show_dot_files", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("display_dotfiles",
                            sharedPrefs.getBoolean("show_dot_files", false))
                }

                if (sharedPrefs.getBoolean("showFilter", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("display_filter",
                            sharedPrefs.getBoolean("showFilter", false))
                }

                if (sharedPrefs.getBoolean("usevlc", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("display_vlc",
                            sharedPrefs.getBoolean("usevlc", false))
                }

                if (sharedPrefs.getBoolean("synchronize", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("offline",
                            sharedPrefs.getBoolean("synchronize", false))
                }

                if (sharedPrefs.getBoolean("synchronizeVideos", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("offline_videos",
                            sharedPrefs.getBoolean("synchronizeVideos", false))
                }

                if (sharedPrefs.getBoolean("autoupload", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("backup",
                            sharedPrefs.getBoolean("autoupload", false))
                }

                if (sharedPrefs.getBoolean("autouploadvideos", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("backup_videos",
                            sharedPrefs.getBoolean("autouploadvideos", false))
                }

                if (sharedPrefs.getBoolean("autouploadInstantly", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("backup_instant",
                            sharedPrefs.getBoolean("autouploadInstantly", false))
                }

                if (sharedPrefs.getBoolean("force_textureview", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("f_textureview",
                            sharedPrefs.getBoolean("force_textureview", false))
                }

                if (sharedPrefs.getBoolean("decoder_fallback", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("f_decoder",
                            sharedPrefs.getBoolean("decoder_fallback", false))
                }

                if (sharedPrefs.getBoolean("slideshowScreenOn", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("screenOn",
                            sharedPrefs.getBoolean("slideshowScreenOn", false))
                }

                // Reported unconditionally, unlike the neighbouring flags, so false also shows up
                // in reports.
                FirebaseCrashlytics.getInstance().setCustomKey("f_accelerate",
                        sharedPrefs.getBoolean("videoSurfaceView", false))

                // The per-format VLC flags are reported only while allowVLC is on. With allowVLC
                // off they are hidden even if set.
                if (sharedPrefs.getBoolean("allowVLC", false)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("f_vlc",
                            sharedPrefs.getBoolean("allowVLC", false))

                    if (sharedPrefs.getBoolean("vlcMOV", false)) {
                        FirebaseCrashlytics.getInstance().setCustomKey("f_vlc_mov",
                                sharedPrefs.getBoolean("vlcMOV", false))
                    }

                    if (sharedPrefs.getBoolean("vlcMP4", false)) {
                        FirebaseCrashlytics.getInstance().setCustomKey("f_vlc_mp4",
                                sharedPrefs.getBoolean("vlcMP4", false))
                    }
                }

                // A default of -1 marks an unset sort order. Only the value 0 is reported, as
                // "name"; other orders leave the key absent.
                if (sharedPrefs.getInt(LocalTabHelper.sortAlbumsVariable(context, LocalTabHelper.TYPE_SERVICE), -1) == 0) {
                    FirebaseCrashlytics.getInstance().setCustomKey("sort_albums", "name")
                }

                if (sharedPrefs.getInt(LocalTabHelper.sortThumbnailsVariable(context, LocalTabHelper.TYPE_SERVICE), -1) == 0) {
                    FirebaseCrashlytics.getInstance().setCustomKey("sort_thumbnails", "name")
                }

                // Purchase keys are refreshed inside the outer try here, so a failure in the
                // purchase checks also stops the sleep tag below.
                recomputeIAP(context)

                if (sharedPrefs.getBoolean("sleep", false)) {
                    val startHour = sharedPrefs.getInt("sleepStartHour", 0)
                    val startMinute = sharedPrefs.getInt("sleepStartMinute", 0)
                    val endHour = sharedPrefs.getInt("sleepEndHour", 7)
                    val endMinute = sharedPrefs.getInt("sleepEndMinute", 0)
                    // Minutes are not zero-padded, e.g. 22:05 to 07:00 is reported as "Sleep from
                    // 22:5 to 7:0".
                    FirebaseCrashlytics.getInstance().setCustomKey("s_sleep", "Sleep from " + startHour + ":" + startMinute + " to " + endHour + ":" + endMinute)
                }
            } catch (t: Throwable) {
                //Ignore
            }
        }

        @JvmStatic
        fun recomputeIAP(context: Context) {
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)

            val registeredId = sharedPrefs.getString(IAP.IAP_REGISTERED_USER, null)
            if (registeredId != null) {
                FirebaseCrashlytics.getInstance().setCustomKey("iap_registered", registeredId)
                val activeSubscription = sharedPrefs.getString(IAP.IAP_ACTIVE_SUBSCRIPTION, null)
                if (activeSubscription != null) {
                    FirebaseCrashlytics.getInstance().setCustomKey("iap_plan", activeSubscription)
                } else if (IAP.isBusiness(context)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("iap_plan", "business")
                } else if (IAP.isLimitedBusiness(context)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("iap_plan", "limited_business")
                } else if (IAP.isLegacy(context)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("iap_plan", "legacy")
                } else if (IAP.isLifetime(context)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("iap_plan", "lifetime")
                } else if (IAP.isTrial(context)) {
                    // toDays truncates, and adding 1 rounds the remaining part up. E.g. 36 hours
                    // left gives 1 + 1, reported as "trial: 2". Any remainder under one day gives
                    // "trial: 1".
                    val days = TimeUnit.MILLISECONDS.toDays(IAP.trialRemaining(context)) + 1
                    FirebaseCrashlytics.getInstance().setCustomKey("iap_plan", "trial: $days")
                }
            }
        }

        @JvmStatic
        fun generateID(tag: String): String {
            val sb = StringBuffer()
            // Locale.ROOT keeps the casing independent of the device language, so the same tag
            // always yields the same prefix.
            sb.append(tag.uppercase(Locale.ROOT))
            // 33 characters, leaving out I, L and O, which gives 33^4 = 1,185,921 possible
            // suffixes per tag.
            val source = "ABCDEFGHJKMNPQRSTUVWXYZ0123456789"
            sb.append(source.random())
            sb.append(source.random())
            sb.append(source.random())
            sb.append(source.random())
            if (SharedConstants.AMAZON_STORE) {
                sb.append("A")
            }
            return sb.toString()
        }
    }
}
