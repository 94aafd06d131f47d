/*
 * Shows a review prompt with a short review link and then either a QR code or a Google Play
 * button; which one is decided once in onCreate by SharedConstants.AMAZON_STORE. Each branch logs
 * through Analytics which variant was shown. Every button handler writes to the default
 * SharedPreferences and then finishes the activity, so the user's choice ends up in lastReviewTime
 * or didReview. The short URL comes in as the url_short intent extra, so whoever starts this
 * activity must supply it.
 */
package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class TVReviewActivity : AppCompatActivity() {

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tvreview)

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val reviewLink: TextView = findViewById(R.id.review_link)
        val shortUrl = getIntent().getStringExtra("url_short")
        // review_bitly is a format string, and the url_short extra fills its argument.
        reviewLink.setText(getResources().getString(R.string.review_bitly, shortUrl))

        // Held so that the click listeners below have a Context for the preference lookups.
        var activity: Activity = this
        var view =  findViewById<ImageView>(R.id.qrView)
        var layout = findViewById<LinearLayout>(R.id.qrlayout)

        if (SharedConstants.AMAZON_STORE) {
            Analytics.logEvent("tvreview_show_amazon")
            findViewById<LinearLayout>(R.id.google_play).visibility = View.GONE
            // The package substrings are tested in this order and the first match wins; a package
            // that matches none keeps whatever image the layout gives qrView.
            if (SharedConstants.PACKAGE.contains("dropfolio")) {
                view.setImageResource(R.drawable.qr_amazon_dropbox)
            } else if (SharedConstants.PACKAGE.contains("flickfolio")) {
                view.setImageResource(R.drawable.qr_amazon_flickr)
            } else if (SharedConstants.PACKAGE.contains("gfolio")) {
                view.setImageResource(R.drawable.qr_amazon_gdrive)
            } else if (SharedConstants.PACKAGE.contains("skyfolio")) {
                view.setImageResource(R.drawable.qr_amazon_onedrive)
            } else if (SharedConstants.PACKAGE.contains("picfolio") || SharedConstants.PACKAGE.contains("photos2")) {
                view.setImageResource(R.drawable.qr_amazon_pixfolio)
            }

            val maybe_later: Button = findViewById(R.id.amazon_maybe_later)
            maybe_later.setOnClickListener {
                Analytics.logEvent("tvreview_later")
                // review_interval is treated as a count of 30-day months and converted to
                // milliseconds; for example, 3 gives 3*30*24*60*60*1000 = 7,776,000,000 ms.
                val interval: Long = RemoteConfig.number("review_interval") * 30L * 24L * 60L * 60L * 1000L
                var prefs = PreferenceManager.getDefaultSharedPreferences(activity)
                var editor = prefs.edit()
                // Back-dates lastReviewTime by 20% of the interval, computed as a Float and
                // truncated; with the 3-month example that is about 1,555,200,000 ms, roughly 18
                // days before now.
                editor.putLong("lastReviewTime", System.currentTimeMillis() - (interval * 0.2f).toLong())
                editor.apply()
                finish()
            }
            maybe_later.visibility = View.VISIBLE
        } else {
            Analytics.logEvent("tvreview_show_googleplay")
            var google_play = findViewById<LinearLayout>(R.id.google_play)
            google_play.visibility = View.VISIBLE
            // The QR section is hidden in this branch, and the Play section above is shown in its
            // place.
            findViewById<LinearLayout>(R.id.qr).visibility = View.GONE

            val open_google_play: Button = findViewById(R.id.open_google_play)
            open_google_play.setOnClickListener {
                try {
                    Analytics.logEvent("tvreview_open_googleplay")
                    // Points the market: URI at this app's own listing, using the runtime package
                    // name rather than SharedConstants.PACKAGE.
                    var url = "market://details?id=" + getApplicationContext().getPackageName()
                    var intent = Intent(Intent.ACTION_VIEW)
                    intent.setData(Uri.parse(url))
                    var prefs = PreferenceManager.getDefaultSharedPreferences(activity)
                    var editor = prefs.edit()
                    // didReview is written before startActivity, so it remains true even when the
                    // launch below throws.
                    editor.putBoolean("didReview", true)
                    editor.apply()
                    startActivity(intent)
                    finish()
                } catch (t: Throwable) {
                    // Reached when nothing can handle the market: URI or another step throws; the
                    // Play section is hidden, and the activity stays open because finish is
                    // skipped.
                    Analytics.logEvent("tvreview_open_googleplay_failed")
                    google_play.visibility = View.GONE
                }
            }
            val maybe_later: Button = findViewById(R.id.maybe_later)
            // Uses the same back-dating as the Amazon branch, bound to this layout's own
            // maybe_later button.
            maybe_later.setOnClickListener {
                Analytics.logEvent("tvreview_later")
                val interval: Long = RemoteConfig.number("review_interval") * 30L * 24L * 60L * 60L * 1000L
                var prefs = PreferenceManager.getDefaultSharedPreferences(activity)
                var editor = prefs.edit()
                editor.putLong("lastReviewTime", System.currentTimeMillis() - (interval * 0.2f).toLong())
                editor.apply()
                finish()
            }
            maybe_later.visibility = View.VISIBLE
            findViewById<TextView>(R.id.thanks).visibility = View.GONE

            // The same package-to-QR mapping as above, but with the Android drawables; the qr
            // layout holding it was hidden earlier in this branch.
            if (SharedConstants.PACKAGE.contains("dropfolio")) {
                view.setImageResource(R.drawable.qr_android_dropbox)
            } else if (SharedConstants.PACKAGE.contains("flickfolio")) {
                view.setImageResource(R.drawable.qr_android_flickr)
            } else if (SharedConstants.PACKAGE.contains("gfolio")) {
                view.setImageResource(R.drawable.qr_android_gdrive)
            } else if (SharedConstants.PACKAGE.contains("skyfolio")) {
                view.setImageResource(R.drawable.qr_android_onedrive)
            } else if (SharedConstants.PACKAGE.contains("picfolio") || SharedConstants.PACKAGE.contains("photos2")) {
                view.setImageResource(R.drawable.qr_android_pixfolio)
            }
        }
    }
}
