/*
 * Maps each FAQ preference key to a pair of question and answer string resources. handlePreference
 * shows the pair in an OK dialog and reports whether the key was one of these entries.
 */
package com.bravazo.sharedlibrary

import android.app.Activity

/** Answers the shared FAQ entries of the support settings; the key is the question's string name. */
class FAQUtils {
    companion object {
        /**
         * Each value pairs the question title (first) with its answer (second), matching the order
         * okDialog takes them.
         */
        private val ANSWERS = mapOf(
            "faq_both_app_stores" to (R.string.faq_both_app_stores to R.string.faq_both_app_stores_answer),
            "faq_business" to (R.string.faq_business to R.string.faq_business_answer),
            "faq_cancel_subscription" to (R.string.faq_cancel_subscription to R.string.faq_cancel_subscription_answer),
            "faq_cancel_trial" to (R.string.faq_cancel_trial to R.string.faq_cancel_trial_answer),
            "faq_distorted" to (R.string.faq_distorted to R.string.faq_distorted_answer),
            "faq_how_many" to (R.string.faq_how_many to R.string.faq_how_many_answer),
            "faq_license_invalid" to (R.string.faq_license_invalid to R.string.faq_license_invalid_answer),
            "faq_license_other" to (R.string.faq_license_other to R.string.faq_license_other_answer),
            "faq_one_time" to (R.string.faq_one_time to R.string.faq_one_time_answer),
            "faq_videos" to (R.string.faq_videos to R.string.faq_videos_answer)
        )

        @JvmStatic
        fun handlePreference(activity: Activity, key: String?): Boolean {
            // A null or unknown key returns false, leaving the preference to the caller.
            val answer = ANSWERS[key] ?: return false
            SharedConstants.okDialog(activity, activity.getString(answer.first), activity.getString(answer.second))
            return true
        }
    }
}
