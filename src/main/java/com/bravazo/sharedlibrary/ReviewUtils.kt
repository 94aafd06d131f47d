/*
 * Keeps a running review score in default shared preferences and decides when to ask the user for
 * an app review. Each event method adds a fixed weight through review, which stores the new total
 * under "reviewScore2" and then, unless told not to, calls show. show first checks reviewAllowed
 * (remote config flags, trial and entitlement state, connectivity, API 23+). It then checks the
 * time since the last prompt, the use count and the score against remote config thresholds, and
 * sends the user to a TV activity, a store dialog or the Google Play in-app review flow. Prompts
 * store "lastReviewTime", which restarts the interval wait; the Play flow stores it only when its
 * request succeeds.
 */
package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.play.core.review.ReviewManagerFactory
import java.util.Locale

class ReviewUtils {
    companion object {
        /**
         * Thirty days in milliseconds, 2,592,000,000, which is larger than Int.MAX_VALUE, so the
         * leading 1000L keeps the product in Long arithmetic.
         */
        const val MONTH = 1000L * 60 * 60 * 24 * 30
        /**
         * When true, show treats every call as a fresh purchase and skips the interval, use-count
         * and score thresholds, but still requires reviewAllowed.
         */
        const val FORCE = false

        @JvmStatic
        fun error(activity: Activity, tv: Boolean) {
            // A negative weight takes the reset branch in review, so the stored score goes back to
            // 0, and show=false means no prompt is tried.
            review(activity, -10, tv, false,false)
        }

        @JvmStatic
        fun listThumbnails(activity: Activity, tv: Boolean, amazon: Boolean) {
            review(activity, 5, tv, amazon)
        }

        @JvmStatic
        fun showInfo(activity: Activity, tv: Boolean, amazon: Boolean) {
            review(activity, 5, tv, amazon)
        }

        @JvmStatic
        fun sharePhoto(activity: Activity, tv: Boolean) {
            review(activity, 5, tv, false,false)
        }

        @JvmStatic
        fun savePhotos(activity: Activity, tv: Boolean, amazon: Boolean, score: Int) {
            // The caller's score is added to the base weight, e.g. 3 gives 18. A caller score
            // below -15 makes the total negative, which resets the stored score instead of adding.
            review(activity, 15 + score, tv, amazon)
        }

        @JvmStatic
        fun afterSlideshow(activity: Activity, tv: Boolean) {
            review(activity, 10, tv, false,false)
        }

        @JvmStatic
        fun afterVideo(activity: Activity, tv: Boolean) {
            review(activity, 8, tv, false,false)
        }

        @JvmStatic
        fun hideAlbum(activity: Activity, tv: Boolean, amazon: Boolean) {
            review(activity, 5, tv, amazon)
        }


        @JvmStatic
        fun move(activity: Activity, tv: Boolean, amazon: Boolean) {
            review(activity, 5, tv, amazon)
        }

        @JvmStatic
        fun accountSheet(activity: Activity, tv: Boolean, amazon: Boolean) {
            review(activity, 5, tv, amazon)
        }

        @JvmStatic
        fun settings(activity: Activity, tv: Boolean, amazon: Boolean) {
            review(activity, 5, tv, amazon)
        }

        @JvmStatic
        fun score(activity: Activity): Int {
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            // Same key that review writes; returns 0 before the first event and after a reset.
            val score = prefs.getInt("reviewScore2", 0)
            return score
        }

        @JvmStatic
        fun reviewImmediate(activity: Activity): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            return prefs.getBoolean("reviewImmediate", false)
        }

        @JvmStatic
        fun setReviewImmediate(activity: Activity, value: Boolean) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val e = prefs.edit()
            e.putBoolean("reviewImmediate", value)
            e.apply()
        }

        @JvmStatic
        fun review(activity: Activity, score: Int, tv: Boolean, amazon: Boolean, show: Boolean = true) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val currentScore = prefs.getInt("reviewScore2", 0)
            val e = prefs.edit()
            // Example: stored 12 plus a weight of 5 gives 17, which is written back.
            val newScore = currentScore + score
            // a negative score resets the accumulated score
            if (score < 0) {
                // Removing the key rather than writing 0 means later reads fall back to their
                // default of 0.
                e.remove("reviewScore2")
            } else {
                e.putInt("reviewScore2", newScore)
            }
            // apply updates the in-memory preferences at once, so the log line below already reads
            // the new total, while the disk write happens later.
            e.apply()
            Logger.log("Add to review score " + score + ", new review score: " + prefs.getInt("reviewScore2", 0))

            if (show)
                // show reads the score from preferences again, so it sees the value just applied.
                this.show(activity, tv, amazon)
        }

        @JvmStatic
        fun reviewAllowed(activity: Activity): Boolean {
            if (!RemoteConfig.bool("review_enabled"))
                return false
            // Trial users are blocked unless the "trial_reviews" flag is on; the block below adds
            // further trial-only conditions.
            if (!RemoteConfig.bool("trial_reviews") && IAP.isTrial(activity))
                return false
            // A non-trial user must be entitled; anyone who is neither trial nor entitled never
            // gets a prompt.
            if (!IAP.isTrial(activity) && !IAP.isEntitled(activity))
                return false
            if (IAP.isTrial(activity)) {
                val configured = IAP.sConfigured
                if (!configured)
                    return false
                if (IAP.sPackages == null)
                    return false
                if (Locale.getDefault().country == "IN")
                    return false
                val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
                if (prefs.getInt("iap_errors", 0) > 0)
                    return false
            }
            if (!SystemUtils.isConnected(activity))
                return false
            // Because this returns false below API 23, the SDK check in show's mode never decides
            // the branch, and mode is 1 only when amazon is true.
            return Build.VERSION.SDK_INT >= 23
        }

        @JvmStatic
        fun show(activity: Activity, tv: Boolean, amazon: Boolean) {
            if (!reviewAllowed(activity))
                return
            val reviewMinUses = RemoteConfig.number("review_min_uses")
            val reviewScore = RemoteConfig.number("review_score")
            val reviewInterval = RemoteConfig.number("review_interval")

            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val now = System.currentTimeMillis()
            // One-shot flag: it is cleared right away, before any threshold is checked, so it
            // skips the thresholds once even if no prompt ends up shown.
            val justPurchased = prefs.getBoolean("just_purchased_iap", false) || FORCE
            if (justPurchased) {
                // clear it so we don't keep prompting
                val ed = prefs.edit()
                ed.putBoolean("just_purchased_iap", false)
                ed.apply()
            }
            // Defaulting to now makes lastReviewTime equal now when no prompt has been recorded,
            // so the first eligible call is not held back by the interval. Example:
            // review_interval 2 needs diff above 60 days.
            val lastReviewTime = prefs.getLong("lastReviewTime", now)
            val diff = System.currentTimeMillis() - lastReviewTime
            val mode = if (amazon || Build.VERSION.SDK_INT < 23) 1 else 0
            Log.d(null, "Show review: " + diff)
            if (justPurchased || lastReviewTime == now || diff > MONTH * reviewInterval) {
                var usecount = prefs.getInt("usecount", 0)
                Logger.log("Show review, uses: " + usecount)
                // The use count is only read here; with no stored value it is 0, which passes only
                // when review_min_uses is 0 or less.
                if (justPurchased || usecount >= reviewMinUses) {
                    val score = prefs.getInt("reviewScore2", 0)
                    Logger.log("Show review, score: " + score)
                    if (justPurchased || score >= reviewScore) {
                        // On TV, when review_require_purchase is set and the user has no lifetime,
                        // business or subscription purchase, the method returns without storing
                        // lastReviewTime, so later calls check again.
                        if (tv) {
                            if (RemoteConfig.bool("review_require_purchase")) {
                                if (!IAP.isLifetime(activity) && !IAP.isBusiness(activity) && !IAP.isSubscription(activity))
                                    return
                            }
                            Analytics.logEvent("review_prompt_tv")
                            askTVReview(activity)
                        } else if (mode == 1) {
                            Analytics.logEvent("review_prompt_activity")
                            // The time is stored before the dialog opens, so cancelling still
                            // counts as a prompt for the interval.
                            val ln = PreferenceManager.getDefaultSharedPreferences(activity).edit()
                            ln.putLong("lastReviewTime", now)
                            ln.apply()

                            val dlg = MaterialDialog.Builder(activity)
                                .title(R.string.rate_app)
                                .content(R.string.rate_app_message)
                                .positiveText(R.string.rate_app_action)
                                .onPositive { _, _ ->
                                    openAppStore(activity, amazon)
                                }
                                .negativeText(R.string.cancel)
                                .build()
                            SharedConstants.roundCorners(dlg)
                            dlg.show()
                        } else {
                            // Uses the overload that stores lastReviewTime, but only after the
                            // review request succeeds.
                            askGooglePlay(activity)
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun askTVReview(activity: Activity) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val now = System.currentTimeMillis()
            val e = prefs.edit()
            e.putLong("lastReviewTime", now)
            e.apply()
            val intent = Intent()
            intent.setClass(activity, TVReviewActivity::class.java)
            // The store link depends on the build-wide AMAZON_STORE constant, not on the amazon
            // argument passed to show.
            intent.putExtra("url_short", if (SharedConstants.AMAZON_STORE) SharedConstants.AMAZON_REVIEW_SHORT else SharedConstants.GOOGLE_PLAY_REVIEW_SHORT)
            activity.startActivity(intent)

        }

        @JvmStatic
        fun askGooglePlay(activity: Activity) {
            askGooglePlay(activity, true)
        }

        @JvmStatic
        fun askGooglePlay(activity: Activity, trackReviewTime: Boolean) {
            Logger.log("Showing Google Play Review")
            val manager = ReviewManagerFactory.create(activity)
            val request = manager.requestReviewFlow()
            // The request completes asynchronously; on failure nothing is logged or stored, so the
            // interval does not restart.
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Analytics.logEvent("review_prompt_google_play")

                    if (trackReviewTime) {
                        val ln = PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        ln.putLong("lastReviewTime", System.currentTimeMillis())
                        ln.apply()
                    }

                    // We got the ReviewInfo object
                    val reviewInfo = task.result
                    if (reviewInfo != null) {
                        // The Play review API does not report whether the user left a review, so
                        // the completion listener has nothing to act on.
                        val flow = manager.launchReviewFlow(activity, reviewInfo)
                        flow.addOnCompleteListener {}
                    }
                }
            }
        }

        @JvmStatic
        fun openAppStore(activity: Activity, amazon: Boolean) {
            // Throwable is caught so that a missing store app, which makes startActivity throw, is
            // only logged and does not crash the caller.
            try {
                if (amazon) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + activity.applicationContext.packageName))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                } else {
                    val startLink = "market://details?id=" + activity.applicationContext.packageName
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(startLink)
                    activity.startActivity(intent)
                }
            } catch (t: Throwable) {
                Logger.log(t)
            }
        }

        @JvmStatic
        fun hasGooglePlayPrompt(activity: Activity, tv: Boolean): Boolean {
            // True only for non-Amazon builds on API 23+ when not on TV; the result does not
            // depend on activity.
            return !SharedConstants.AMAZON_STORE && Build.VERSION.SDK_INT >= 23 && !tv
        }
    }
}
