/*
 * Shows the paywall screen. It lets the user pick one of up to three store packages and buy it
 * through RevenueCat's Purchases, and it has side panels for a restore-by-email request and a
 * business offer. onCreate chooses the package list (business, regular or one of three discount
 * lists) from intent extras, default SharedPreferences counters and RemoteConfig flags;
 * processPackages then fills the offer cards, and selectOffer records the 1-based choice that
 * purchaseMainOffer later uses as an index into mPackages. A failed purchase is sorted by error
 * code and message text into one of many dialogs, and most branches also send a diagnostic report
 * through sendRestore on a background thread. The restore button waits on a worker thread while
 * the store refreshes, then checks the entitlement back on the main thread.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.icu.text.NumberFormat
import android.icu.util.Currency
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.common.util.Base64Utils
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.models.Price
import com.revenuecat.purchases.models.StoreTransaction
import com.revenuecat.purchases.purchaseWith
import com.bravazo.sharedlibrary.IAP.Companion.DAY
import com.bravazo.sharedlibrary.IAP.Companion.IAP_LAST_SYNC
import com.bravazo.sharedlibrary.IAP.Companion.IAP_START
import com.bravazo.sharedlibrary.IAP.Companion.isEntitled
import com.bravazo.sharedlibrary.IAP.Companion.isLimitedBusiness
import com.bravazo.sharedlibrary.IAP.Companion.isSubscription
import com.bravazo.sharedlibrary.IAP.Companion.isTrial
import com.bravazo.sharedlibrary.IAP.Companion.refreshPurchases
import com.bravazo.sharedlibrary.IAP.Companion.refreshPurchasesForRestore
import com.bravazo.sharedlibrary.IAP.Companion.restorePurchases
import com.bravazo.sharedlibrary.IAP.Companion.sBusinessPackages
import com.bravazo.sharedlibrary.IAP.Companion.sDiscountFirstPackages
import com.bravazo.sharedlibrary.IAP.Companion.sDiscountSecondPackages
import com.bravazo.sharedlibrary.IAP.Companion.sDiscountThirdPackages
import com.bravazo.sharedlibrary.IAP.Companion.sPackages
import com.bravazo.sharedlibrary.SharedConstants.Companion.isTV
import com.bravazo.sharedlibrary.SharedConstants.Companion.isTablet
import com.bravazo.sharedlibrary.SharedConstants.Companion.roundCorners
import com.bravazo.sharedlibrary.SystemUtils.Companion.isConnected
import com.bravazo.sharedlibrary.databinding.IapBinding

import java.util.Locale

import kotlin.math.abs

import okhttp3.FormBody
import okhttp3.Request

/**
 * Holds three panels in one layout (mainOffer, businessOffer, restoreOffer). Only one is visible
 * at a time: the show* methods switch between them and rebind the back button, and onBackPressed
 * returns to the main panel from either side panel instead of closing the activity.
 */
class IAPActivity : AppCompatActivity() {
    /**
     * These strings are matched against product ids with contains, so an id only has to include
     * the word; an id containing "annual" is treated as the yearly plan by getTitle, getBenefits
     * and getSmallprint.
     */
    val MONTHLY = "monthly"
    val YEARLY = "annual"
    val LIFETIME = "lifetime"
    val BUSINESS = "business"
    val BUSINESS_UPGRADE = "business_upgrade"
    /**
     * Assigned first thing in onCreate; every view access afterwards goes through it, so nothing
     * may touch views before inflation.
     */
    private lateinit var binding: IapBinding
    /**
     * One-based index of the highlighted offer card, 0 until onCreate calls selectOffer(1);
     * readers subtract one to index mPackages.
     */
    var _selectedOffer = 0
    /**
     * The package list this screen offers, chosen once in onCreate; it stays null if the chosen
     * source list is null, and every reader goes through ?.let, so null means no cards are filled
     * and no purchase starts.
     */
    var mPackages: List<Package>? = null
    /**
     * Guard against launching a second purchase flow while one is running; set in
     * purchaseMainOffer and cleared by both the error callback and the success callback.
     */
    var _purchaseActive = false
    /**
     * Set when the activity is opened with a "reminder" extra; later it makes the back button, not
     * the first offer, take initial focus.
     */
    var mReminder = false
    /**
     * At most one of the three discount flags is set, because onCreate picks them in an if/else
     * chain; processPackages reads them to prefix the second and third cards with the matching
     * discount label.
     */
    var mDiscountFirstActive = false
    var mDiscountSecondActive = false
    var mDiscountThirdActive = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.initMixpanel(this)
        binding = IapBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        // Without a configured IAP setup there are no package lists to show, so the activity
        // closes before any purchase state is read or any listener is attached.
        if (!IAP.sConfigured) {
            Logger.log("Exiting IAP activity since not configured")
            finish()
            return
        }
        // Starts a purchase refresh as soon as the screen opens, so that later isEntitled checks
        // see current data.
        refreshPurchases(this)
        // From API 23 the status bar is made transparent and the layout extends under it, so the
        // paywall background fills the whole screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(android.R.color.transparent)
            binding.root.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        // Only Google Play builds check for an app update; GooglePlay.UPDATE_AVAILABLE is read
        // later to choose the update dialog when a purchase fails.
        if (!SharedConstants.AMAZON_STORE) {
            GooglePlay.checkUpdate(this)
        }

        // The subtitle is set several times in onCreate and the last assignment wins: store- or
        // TV-specific text first, then app-specific text, then the reminder text, and finally the
        // business or discount subtitles where they apply.
        if (isTV(this) || RemoteConfig.bool("tv_subtitle")) {
            binding.subtitle.setText(resources.getString(R.string.iap_subtitle_tv))
        } else {
            if (SharedConstants.AMAZON_STORE) {
                binding.subtitle.setText(resources.getString(R.string.iap_subtitle_amazon))
            }
        }
        binding.backButton.visibility = View.VISIBLE
        binding.restoreButton.visibility = View.GONE
        // Apps whose package name contains "picfolio" or "photos2" get their own subtitle, but
        // only outside TV mode, so the TV subtitle set above is kept.
        if (SharedConstants.PACKAGE.contains("picfolio") || SharedConstants.PACKAGE.contains("photos2")) {

            if (!isTV(this) && !RemoteConfig.bool("tv_subtitle")) {
                if (SharedConstants.AMAZON_STORE) {
                    binding.subtitle.setText(resources.getString(R.string.pixfolio_iap_subtitle_amazon))
                } else {
                    binding.subtitle.setText(resources.getString(R.string.pixfolio_iap_subtitle))
                }
            }
        }
        // A reminder launch replaces the subtitle with the text passed in the extra; a later
        // business or discount subtitle can still override it.
        if (intent.hasExtra("reminder")) {
            val miss = intent.getStringExtra("reminder")
            binding.subtitle.setText(miss)
            mReminder = true
        }
        // On TV a click on a card both selects it and starts the purchase at once; on other
        // devices a click only selects, and the purchase button buys.
        binding.offer1.setOnClickListener { selectOffer(1); if (isTV(this)) { purchaseMainOffer() } }
        binding.offer2.setOnClickListener { selectOffer(2); if (isTV(this)) { purchaseMainOffer() } }
        binding.offer3.setOnClickListener { selectOffer(3); if (isTV(this)) { purchaseMainOffer() } }
        binding.poffer1.setOnClickListener { selectOffer(1); if (isTV(this)) { purchaseMainOffer() } }
        binding.poffer2.setOnClickListener { selectOffer(2); if (isTV(this)) { purchaseMainOffer() } }
        binding.poffer3.setOnClickListener { selectOffer(3); if (isTV(this)) { purchaseMainOffer() } }
        // On TV, moving D-pad focus onto a card selects it, so the highlighted plan always follows
        // focus.
        if (isTV(this)) {
            binding.offer1.setOnFocusChangeListener { v, hasFocus -> if (hasFocus) selectOffer(1) }
            binding.offer2.setOnFocusChangeListener { v, hasFocus -> if (hasFocus) selectOffer(2) }
            binding.offer3.setOnFocusChangeListener { v, hasFocus -> if (hasFocus) selectOffer(3) }

            // The purchase button can be hidden on TV by remote config, but never on the business
            // upgrade screen.
            if (!intent.getBooleanExtra("business", false) && RemoteConfig.bool("hide_tv_purchase_button")) {
                binding.purchaseButton.visibility = View.GONE
            }
        }

        binding.businessButton.setOnClickListener { showBusinessOffer() }
        // Restore handler shared by both restore buttons; offline, it only shows a no-internet
        // dialog and starts no store calls.
        val rl = View.OnClickListener {
            if (!isConnected(this)) {
                val dialog = MaterialDialog.Builder(this)
                    .content(R.string.error_no_internet_available)
                    .positiveText(R.string.ok)
                    .positiveFocus(true)
                    .autoDismiss(true)
                    .dismissListener { dialog -> }
                    .build()
                SharedConstants.roundCorners(dialog)
                dialog.show()
            } else {
                Analytics.logEvent("iap_restore")
                // This progress dialog has no buttons and autoDismiss(false); it stays up until
                // the delayed check below dismisses it.
                val dialog = MaterialDialog.Builder(this)
                    .content(R.string.checking_store)
                    .autoDismiss(false)
                    .build()
                SharedConstants.roundCorners(dialog)
                dialog.show()
                // The Handler is created inside a click listener, which runs on the main thread,
                // so the block posted to it later runs there and may touch dialogs and views.
                val h = Handler()
                // Give the store time to refresh and restore before checking the entitlement
                Thread {
                    // The worker thread refreshes purchases, waits 5 s, triggers a restore and
                    // waits another 10 s, so the entitlement is checked about 15 s after the tap.
                    refreshPurchasesForRestore(this)
                    Thread.sleep(5000)
                    restorePurchases(this)
                    Thread.sleep(10000)
                    h.post {
                        try {
                            // If the progress dialog is no longer showing when the wait ends, the
                            // result is dropped and no further dialog appears.
                            if (dialog.isShowing) {
                                dialog.dismiss()
                                // Only a paid entitlement counts as a restore: an active trial
                                // falls through to the failure or restore-panel branches, so a
                                // trial user is not told the restore worked.
                                if (isEntitled(this) && !isTrial(this)) {
                                    Analytics.logEvent("iap_restore_success")
                                    val dialog = MaterialDialog.Builder(this)
                                        .title(R.string.restore_success_title)
                                        .content(R.string.restore_success)
                                        .positiveText(R.string.ok)
                                        .positiveFocus(true)
                                        .autoDismiss(true)
                                        .dismissListener { dialog -> finish() }
                                        .build()
                                    SharedConstants.roundCorners(dialog)
                                    dialog.show()
                                } else if ((SharedConstants.AMAZON_STORE && !RemoteConfig.bool("iap_show_restore_amazon")) || (
                                            !SharedConstants.AMAZON_STORE && !RemoteConfig.bool("iap_show_restore_google_play"))
                                ) {
                                    Analytics.logEvent("iap_restore_failed")
                                    val prefs = PreferenceManager.getDefaultSharedPreferences(this)
                                    // The report is tagged with the stored crashlyticsUserId, or
                                    // "unknown" when none is saved; the same fallback is used by
                                    // every report in this class.
                                    val user = prefs.getString("crashlyticsUserId", null) ?: "unknown"
                                    Thread {
                                        sendRestore(this, user + " restore")
                                    }.start()
                                    val msg = resources.getString(R.string.restore_failed_message, resources.getString(R.string.trouble_url))
                                    val dialog = MaterialDialog.Builder(this)
                                        .title(R.string.restore_failed)
                                        .content(msg)
                                        .positiveText(R.string.ok)
                                        .positiveFocus(true)
                                        .autoDismiss(true)
                                        .dismissListener { dialog -> }
                                        .build()
                                    SharedConstants.roundCorners(dialog)
                                    dialog.show()
                                } else {
                                    showRestoreOffer()
                                }
                            }
                        } catch (ignored: Throwable) {
                        }
                    }
                }.start()
            }
        }
        binding.restoreButton.setOnClickListener(rl)
        binding.restoreButtonTop.setOnClickListener(rl)
        // Opens the FAQ through an explicit package and class name from SharedConstants rather
        // than an intent action.
        binding.faqButtonTop.setOnClickListener {
            Analytics.logEvent("iap_faq")
            val i = Intent()
            i.setClassName(SharedConstants.FAQ_PACKAGE_NAME, SharedConstants.FAQ_CLASS_NAME)
            startActivity(i)
        }

        binding.purchaseButton.setOnClickListener { purchaseMainOffer() }
        binding.purchaseBusiness.setOnClickListener { purchaseBusiness() }
        binding.restoreVerifyButton.setOnClickListener { purchaseRestore() }
        // The cancel button only exists on the business upgrade screen; it logs the refusal and
        // closes.
        binding.cancelButton.setOnClickListener { Analytics.logEvent("iap_show_business_upgrade_cancel"); finish() }

        // TV and tablet use the offer* cards and phones the poffer* cards. processPackages and
        // selectOffer always update both sets, so only visibility decides which one the user sees.
        if (isTV(this) || isTablet(this)) {
            binding.offerLayout.visibility = View.VISIBLE
            binding.pofferLayout.visibility = View.GONE
        } else {
            binding.offerLayout.visibility = View.GONE
            binding.pofferLayout.visibility = View.VISIBLE
        }
        // Business mode offers the business package list, hides both restore buttons and switches
        // the texts to the upgrade question.
        if (intent.getBooleanExtra("business", false)) {
            mPackages = sBusinessPackages
            binding.restoreButton.visibility = View.GONE
            binding.restoreButtonTop.visibility = View.GONE

            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            Analytics.logEvent("iap_show_business_upgrade")
            binding.title.setText(resources.getString(R.string.iap_business_upgrade_question))
            if (SharedConstants.isPixfolio())
                binding.subtitle.setText(resources.getString(R.string.iap_business_upgrade_subtitle_pixfolio))
            else if (isLimitedBusiness(this))
                binding.subtitle.setText(resources.getString(R.string.iap_business_upgrade_subtitle_limited))
            else
                binding.subtitle.setText(resources.getString(R.string.iap_business_upgrade_subtitle))
            binding.cancelButton.visibility = View.VISIBLE

            // Focus starts on the purchase button so a TV remote can confirm the upgrade with one
            // press.
            binding.purchaseButton.requestFocus()


            // Existing subscribers get the subscription-specific subtitle, which overrides the
            // ones chosen just above.
            if (isSubscription(this)) {
                binding.subtitle.setText(resources.getString(R.string.iap_business_subscription_subtitle))
            }


        } else {
            // Regular mode starts from the standard package list; the discount logic below may
            // replace it.
            mPackages = sPackages

            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            // Counts every opening of the regular paywall, e.g. a stored 4 becomes 5. The count is
            // saved, then mirrored to RevenueCat as the string attribute "iap_shows".
            var shows = prefs.getLong("iap_shows", 0) + 1
            val editor = prefs.edit()
            editor.putLong("iap_shows", shows)
            editor.apply()
            Purchases.sharedInstance.setAttributes(mapOf("iap_shows" to shows.toString()))

            val now = System.currentTimeMillis()
            // An open without entitlement counts as an expired trial: the title changes,
            // expired_trials is incremented and mirrored to RevenueCat.
            if (!isEntitled(this)) {
                binding.title.setText(resources.getString(R.string.iap_trial_expired_title))
                var expired = prefs.getLong("expired_trials", 0) + 1
                var editor = prefs.edit()
                editor.putLong("expired_trials", expired)
                // A stored 0 means no expiry date is recorded yet, so only the first expired open
                // writes the date; later opens keep it for the one-day discount rule below.
                if (prefs.getLong("expired_trial_date", 0) == 0L)
                    editor.putLong("expired_trial_date", now)
                editor.apply()
                Purchases.sharedInstance.setAttributes(mapOf("expired_trials" to expired.toString()))
            }

            // Discounts and the extend-trial button apply to users without entitlement, and also
            // to anyone who already extended a trial once.
            if (!isEntitled(this) || prefs.getBoolean("extend_trial", false)) {

                // Discounts need the remote flag and a loaded first discount list. The third list
                // wins when its flag, two_weeks and its list are present and the user has never
                // subscribed; otherwise the second list applies when its flag and list are
                // present, the user has never subscribed, and either expired_trial_login is set or
                // more than DAY has passed since expired_trial_date; in every other case the first
                // list is used.
                if (RemoteConfig.bool("iap_expired_discount") && sDiscountFirstPackages != null) {
                    if (RemoteConfig.bool("iap_expired_discount_33") && prefs.getBoolean("two_weeks", false) && sDiscountThirdPackages != null && !prefs.getBoolean("has_been_subscriber", false)) {
                        mPackages = sDiscountThirdPackages
                        binding.subtitle.setText(resources.getString(R.string.discount_today_third_subtitle))
                        mDiscountThirdActive = true
                    }
                    else if (RemoteConfig.bool("iap_expired_discount_20") && (prefs.getBoolean("expired_trial_login", false) || abs(now - prefs.getLong("expired_trial_date", now)) > DAY) && sDiscountSecondPackages != null && !prefs.getBoolean("has_been_subscriber", false)) {
                        mPackages = sDiscountSecondPackages
                        binding.subtitle.setText(resources.getString(R.string.discount_today_subtitle))
                        mDiscountSecondActive = true
                    }
                    else {
                        mPackages = sDiscountFirstPackages
                        binding.subtitle.setText(resources.getString(R.string.discount_today_ten_subtitle))
                        mDiscountFirstActive = true
                    }
                }


                // The extend-trial button is shown only while allow_extend_trial2 is set, and
                // tapping it clears that flag, so each grant allows one extension.
                if (prefs.getBoolean("allow_extend_trial2", false)) {
                    binding.newTrialButton.visibility = View.VISIBLE
                    binding.newTrialButton.setOnClickListener {
                        Analytics.logEvent("iap_extend_trial")
                        var editor = prefs.edit()
                        editor.putBoolean("extend_trial", true)
                        editor.putBoolean("allow_extend_trial", false)
                        editor.putBoolean("allow_extend_trial2", false)
                        // Restarting IAP_START at now and zeroing IAP_LAST_SYNC makes the
                        // following refreshPurchases treat the trial as newly started and fetch
                        // fresh data before the activity closes.
                        editor.putLong(IAP_START, System.currentTimeMillis())
                        editor.putLong(IAP_LAST_SYNC, 0)
                        editor.putInt("trial_extensions", prefs.getInt("trial_extensions", 0) + 1)
                        editor.apply()
                        refreshPurchases(this)
                        finish()
                    }
                } else {
                    binding.newTrialButton.visibility = View.GONE
                }
            }
            // Initial focus matters for D-pad navigation: the back button for reminders, otherwise
            // the first card of whichever layout is visible.
            if (mReminder) {
                binding.backButton.requestFocus()
            } else {
                if (isTV(this) || isTablet(this)) {
                    binding.offer1.requestFocus()
                } else {
                    binding.poffer1.requestFocus()
                }
            }
        }
        // Must run after mPackages has been chosen above, and before selectOffer, which reads
        // mPackages for the small print and button label.
        processPackages()
        selectOffer(1)
        showMainOffer()
    }

    /**
     * Closing from the main panel ends the activity, unlike the side panels, whose back button
     * returns here.
     */
    fun showMainOffer() {
        binding.businessOffer.visibility = View.GONE
        binding.restoreOffer.visibility = View.GONE
        binding.mainOffer.visibility = View.VISIBLE
        binding.backButton.setOnClickListener { finish()  }
    }

    fun showBusinessOffer() {
        binding.mainOffer.visibility = View.GONE
        binding.restoreOffer.visibility = View.GONE
        binding.businessOffer.visibility = View.VISIBLE
        binding.backButton.setOnClickListener { showMainOffer() }
    }

    /**
     * Shows the email form; the back button hides the soft keyboard first, because restoreEmail
     * takes focus when the panel opens.
     */
    fun showRestoreOffer() {
        Analytics.logEvent("iap_show_restore")

        binding.mainOffer.visibility = View.GONE
        binding.businessOffer.visibility = View.GONE
        binding.restoreOffer.visibility = View.VISIBLE
        binding.backButton.setOnClickListener {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(binding.mainLayout.windowToken, 0)
            showMainOffer()
        }
        binding.restoreEmail.requestFocus()

        // Google Play builds with submission enabled relabel the panel, since there the email is
        // sent off by sendRestore rather than accepted on the spot.
        if (!SharedConstants.AMAZON_STORE && RemoteConfig.bool("iap_restore_submission")) {
            binding.restoreTitle.setText(resources.getString(R.string.googleplay_restore_title))
            binding.restoreSubtitle.setText(resources.getString(R.string.googleplay_restore_subtitle))
        }
    }

    /**
     * Fills the title, price and benefit text of up to three cards, in both layouts, from
     * mPackages in list order; cards beyond the list size are hidden.
     */
    fun processPackages() {
        mPackages?.let {
            // Expects at least one package, because first() throws on an empty list.
            it.first().let { package1 ->

                binding.offer1Title.text = getTitle(package1.product.id)
                binding.poffer1Title.text = getTitle(package1.product.id)
                binding.offer1Price.text = package1.product.price.formatted
                binding.poffer1Price.text = package1.product.price.formatted
                binding.offer1Benefits.text = getBenefits(package1.product.id, package1.product.price)
                binding.poffer1Benefits.text = getBenefits(package1.product.id, package1.product.price)
            }
            // Hiding unused cards also keeps selectOffer from being called with an index past the
            // end of the list, since hidden cards cannot be clicked or focused.
            if (it.count() < 2) {
                binding.offer2.visibility = View.GONE
                binding.poffer2.visibility = View.GONE
            }
            if (it.count() < 3) {
                binding.offer3.visibility = View.GONE
                binding.poffer3.visibility = View.GONE
            }
            if (it.count() > 1) {
                val p1 = it[1]
                binding.offer2Title.text = getTitle(p1.product.id)
                binding.poffer2Title.text = getTitle(p1.product.id)
                binding.offer2Price.text = p1.product.price.formatted
                binding.poffer2Price.text = p1.product.price.formatted
                binding.offer2Benefits.text = getBenefits(p1.product.id, p1.product.price)
                binding.poffer2Benefits.text = getBenefits(p1.product.id, p1.product.price)
                // Only the second and third cards get a discount label, chosen by whichever
                // discount flag onCreate set. Without a discount, remote config can show a
                // percent-off line on the second card.
                if (mDiscountFirstActive) {
                    binding.offer2Benefits.text = getString(R.string.discount_today_ten) + "\n" + getBenefits(p1.product.id, p1.product.price)
                    binding.poffer2Benefits.text = getString(R.string.discount_today_ten) + "\n" + getBenefits(p1.product.id, p1.product.price)
                } else if (mDiscountSecondActive) {
                    binding.offer2Benefits.text = getString(R.string.discount_today) + "\n" + getBenefits(p1.product.id, p1.product.price)
                    binding.poffer2Benefits.text = getString(R.string.discount_today) + "\n" + getBenefits(p1.product.id, p1.product.price)
                } else if (mDiscountThirdActive) {
                    binding.offer2Benefits.text = getString(R.string.discount_today_third) + "\n" + getBenefits(p1.product.id, p1.product.price)
                    binding.poffer2Benefits.text = getString(R.string.discount_today_third) + "\n" + getBenefits(p1.product.id, p1.product.price)
                } else if (RemoteConfig.bool("iap_percent_off")) {
                    try {
                        // Saving of the second plan against twelve times the first plan
                        val full = it.first()
                        // Example: a first plan at 4.99 (4,990,000 micros) gives 59,880,000 for
                        // twelve; a second plan at 29.99 gives (59,880,000 − 29,990,000) /
                        // 59,880,000 × 100 ≈ 49.9, shown as 49 because toLong truncates.
                        val yearOfFirst = full.product.price.amountMicros * 12
                        val percent = (yearOfFirst - p1.product.price.amountMicros).toDouble() / yearOfFirst * 100
                        val msg = getString(R.string.percent_off, percent.toLong())
                        binding.offer2Benefits.text = msg + "\n" + getBenefits(p1.product.id, p1.product.price)
                        binding.poffer2Benefits.text = msg + "\n" + getBenefits(p1.product.id, p1.product.price)
                    } catch (t: Throwable) {
                        Logger.log(t)
                    }
                }
            }
            if (it.count() > 2) {
                val p1 = it[2]
                binding.offer3Title.text = getTitle(p1.product.id)
                binding.poffer3Title.text = getTitle(p1.product.id)
                binding.offer3Price.text = p1.product.price.formatted
                binding.poffer3Price.text = p1.product.price.formatted
                binding.offer3Benefits.text = getBenefits(p1.product.id, p1.product.price)
                binding.poffer3Benefits.text = getBenefits(p1.product.id, p1.product.price)
                if (mDiscountFirstActive) {
                    binding.offer3Benefits.text = getString(R.string.discount_today_ten) + "\n" + getBenefits(p1.product.id, p1.product.price)
                    binding.poffer3Benefits.text = getString(R.string.discount_today_ten) + "\n" + getBenefits(p1.product.id, p1.product.price)
                } else if (mDiscountSecondActive) {
                    binding.offer3Benefits.text = getString(R.string.discount_today) + "\n" + getBenefits(p1.product.id, p1.product.price)
                    binding.poffer3Benefits.text = getString(R.string.discount_today) + "\n" + getBenefits(p1.product.id, p1.product.price)
                } else if (mDiscountThirdActive) {
                    binding.offer3Benefits.text = getString(R.string.discount_today_third) + "\n" + getBenefits(p1.product.id, p1.product.price)
                    binding.poffer3Benefits.text = getString(R.string.discount_today_third) + "\n" + getBenefits(p1.product.id, p1.product.price)
                }
            }
        }
    }

    /**
     * Records the choice, marks the matching card as selected in both layouts, and updates the
     * small print and purchase label for that package.
     */
    fun selectOffer(offer: Int) {
        _selectedOffer = offer
        binding.offer1.background = if (offer == 1) resources.getDrawable(R.drawable.iap_plan_selected) else resources.getDrawable(R.drawable.iap_plan_unselected)
        binding.offer2.background = if (offer == 2) resources.getDrawable(R.drawable.iap_plan_selected) else resources.getDrawable(R.drawable.iap_plan_unselected)
        binding.offer3.background = if (offer == 3) resources.getDrawable(R.drawable.iap_plan_selected) else resources.getDrawable(R.drawable.iap_plan_unselected)
        binding.poffer1.background = if (offer == 1) resources.getDrawable(R.drawable.iap_plan_selected) else resources.getDrawable(R.drawable.iap_plan_unselected)
        binding.poffer2.background = if (offer == 2) resources.getDrawable(R.drawable.iap_plan_selected) else resources.getDrawable(R.drawable.iap_plan_unselected)
        binding.poffer3.background = if (offer == 3) resources.getDrawable(R.drawable.iap_plan_selected) else resources.getDrawable(R.drawable.iap_plan_unselected)
        // Pointing the purchase button's up-focus at the selected card lets a D-pad user go back
        // to exactly the plan they picked.
        if (isTV(this) || isTablet(this)) {
            when (offer) {
                1 -> binding.purchaseButton.nextFocusUpId = R.id.offer1
                2 -> binding.purchaseButton.nextFocusUpId = R.id.offer2
                3 -> binding.purchaseButton.nextFocusUpId = R.id.offer3
            }
        } else {
            when (offer) {
                1 -> binding.purchaseButton.nextFocusUpId = R.id.poffer1
                2 -> binding.purchaseButton.nextFocusUpId = R.id.poffer2
                3 -> binding.purchaseButton.nextFocusUpId = R.id.poffer3
            }
        }
        // Index is offer minus one, e.g. offer 3 reads mPackages[2]; cards for missing packages
        // are hidden, so the index stays inside the list.
        mPackages?.let {
            val selectedPackage = it[_selectedOffer - 1]
            binding.smallPrint.text = getSmallprint(selectedPackage.product.id)
            binding.purchaseButton.text = getButtonLabel(selectedPackage.product.id)

        }
    }

    /**
     * Starts the store purchase for the selected package. Every exit from the purchase flow clears
     * _purchaseActive again in the error or success callback, so a repeated tap during a running
     * flow is ignored.
     */
    fun purchaseMainOffer() {
        if (_purchaseActive) {
            return
        }
        _purchaseActive = true

        Analytics.logEvent("iap_purchase_button")
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // iap_attempts counts purchase-button presses; sendRestore later includes it in every
        // report.
        var i = prefs.getInt("iap_attempts", 0) + 1
        val editor = prefs.edit()
        editor.putInt("iap_attempts", i)
        editor.apply()

        mPackages?.let {
            val selectedPackage = it[_selectedOffer - 1]
            // slideLoaded is only checked for Google Play builds and is always false on Amazon
            // builds; it picks the error branch below.
            val slideLoaded = !SharedConstants.AMAZON_STORE && GooglePlay.isSlideload(this)
            Logger.log("Purchasing: " + selectedPackage)
            Logger.log("Packages: " + mPackages)
            Logger.log("Rooted: " + SharedConstants.ROOTED)
            Logger.log("Sideload: " + slideLoaded)
            Logger.log("Update available: " + GooglePlay.UPDATE_AVAILABLE)
            // purchaseWith takes the error callback written inline here and the success callback
            // built by purchaseSuccess for the same package.
            Purchases.sharedInstance.purchaseWith(
                PurchaseParams.Builder(this, selectedPackage).build(),
                { error, userCancelled ->

                    if (!userCancelled) {
                        var msg = getString(R.string.error_on_purchase)
                        // msg holds the numeric error code and message, plus any underlying store
                        // message; the text-matching branches below test this string.
                        msg = "\n\nCode: " + error.code.code + "\n" + error.message
                        if (error.underlyingErrorMessage != null) {
                            msg += "\n\n" + error.underlyingErrorMessage
                        }

                        Analytics.logEvent("iap_purchase_failed")
                        val editor = prefs.edit()
                        // iap_errors counts failed purchases that the user did not cancel.
                        editor.putInt("iap_errors", prefs.getInt("iap_errors", 0) + 1)
                        editor.apply()
                        Logger.log("IAP purchase failed: " + msg, Throwable("Purchase failed " + msg))
                        if (!SharedConstants.AMAZON_STORE) {
                            Logger.log("IAP Google Play status " + GooglePlay.storeStatus(this))
                        }
                        // Errors are classified in order and the first match wins: network error
                        // code, device offline, pending app update, pending payment code, then
                        // slideLoaded, then a list of message-text checks.
                        if (error.code == PurchasesErrorCode.NetworkError || msg.contains("Unable to resolve host")) {
                            try {
                                Analytics.logEvent("iap_purchase_failed_connection")
                                val dialog = MaterialDialog.Builder(this)
                                    .content(R.string.iap_connection)
                                    .positiveText(R.string.ok)
                                    .positiveFocus(true)
                                    .autoDismiss(true)
                                    .dismissListener { dialog -> }
                                    .build()
                                SharedConstants.roundCorners(dialog)
                                dialog.show()
                            } catch (t: Throwable) {
                                Logger.log(t)
                            }
                        } else if (!isConnected(this)) {
                            try {
                                Analytics.logEvent("iap_purchase_failed_nointernet")
                                val dialog = MaterialDialog.Builder(this)
                                    .content(R.string.error_no_internet_available)
                                    .positiveText(R.string.ok)
                                    .positiveFocus(true)
                                    .autoDismiss(true)
                                    .dismissListener { dialog -> }
                                    .build()
                                SharedConstants.roundCorners(dialog)
                                dialog.show()
                            } catch (t: Throwable) {
                            }
                        } else if (GooglePlay.UPDATE_AVAILABLE) {
                            try {
                                Analytics.logEvent("iap_purchase_failed_update")
                                val dialog = MaterialDialog.Builder(this)
                                    .title(R.string.error_title)
                                    .content(R.string.update_needed)
                                    .positiveText(R.string.ok)
                                    .positiveFocus(true)
                                    .onPositive { dialog, which ->
                                        ReviewUtils.openAppStore(this, false)
                                    }
                                    .autoDismiss(true)
                                    .dismissListener { dialog ->
                                        finish()
                                    }
                                    .build()
                                dialog.show()
                            } catch (t: Throwable) {
                                Logger.log(t)
                            }
                        } else if (error.code == PurchasesErrorCode.PaymentPendingError) {
                            Analytics.logEvent("iap_purchase_pending")
                            try {
                                val editor = prefs.edit()
                                // The time of a pending payment is stored so the wait can be
                                // checked later; the dialog closes the paywall on dismiss.
                                editor.putLong("iap_payment_pending", System.currentTimeMillis())
                                editor.apply()
                                val content = resources.getString(R.string.payment_pending_desc)

                                val dialog = MaterialDialog.Builder(this)
                                    .title(R.string.payment_pending)
                                    .content(content)
                                    .positiveText(R.string.ok)
                                    .positiveFocus(true)
                                    .autoDismiss(true)
                                    .dismissListener { _ -> finish() }
                                    .build()
                                dialog.show()

                            } catch (t: Throwable) {
                                Logger.log(t)
                            }
                        } else {
                            // In the slideLoaded case the report carries the full error text, and
                            // the user is pointed to the trouble link.
                            if (slideLoaded) {
                                try {
                                    val user = prefs.getString("crashlyticsUserId", null) ?: "unknown"
                                    Thread {
                                        sendRestore(this, user + "sideloaded " + msg)
                                    }.start()
                                    val content = resources.getString(R.string.trouble_purchasing_store, resources.getString(R.string.trouble_url))
                                    val dialog = MaterialDialog.Builder(this)
                                        .content(content)
                                        .positiveText(R.string.ok)
                                        .positiveFocus(true)
                                        .autoDismiss(true)
                                        .dismissListener { dialog -> }
                                        .build()
                                    SharedConstants.roundCorners(dialog)
                                    dialog.show()
                                } catch (t: Throwable) {
                                    Logger.log(t)
                                }
                            } else {
                                // Expired product details trigger a reload of the offerings
                                // through IAP.loadOfferings, so a later attempt can use fresh
                                // product data.
                                if (msg.lowercase(Locale.getDefault()).contains("expired product details")) {
                                    IAP.loadOfferings(this)
                                    Analytics.logEvent("iap_trouble_expired")
                                    val user = prefs.getString("crashlyticsUserId", null) ?: "unknown"
                                    Thread {
                                        sendRestore(this, user + " " + msg)
                                    }.start()
                                    try {
                                        val content = resources.getString(R.string.trouble_purchasing_store, resources.getString(R.string.trouble_url))
                                        val dialog = MaterialDialog.Builder(this)
                                            .title(R.string.error_title)
                                            .content(content)
                                            .positiveText(R.string.ok)
                                            .positiveFocus(true)
                                            .autoDismiss(true)
                                            .dismissListener { dialog -> finish() }
                                            .build()
                                        dialog.show()
                                    } catch (t: Throwable) {
                                        Logger.log(t)
                                    }
                                } else if (error.code == PurchasesErrorCode.OperationAlreadyInProgressError) {
                                    // OperationAlreadyInProgressError gets its own dialog, whose
                                    // text is formatted with the user id.
                                    Analytics.logEvent("iap_trouble_inprogress")
                                    val user = prefs.getString("crashlyticsUserId", null) ?: "unknown"
                                    Thread {
                                        sendRestore(this, user + " " + msg)
                                    }.start()
                                    try {
                                        val content = resources.getString(R.string.inprogress, user)
                                        val dialog = MaterialDialog.Builder(this)
                                            .title(R.string.error_title)
                                            .content(content)
                                            .positiveText(R.string.ok)
                                            .positiveFocus(true)
                                            .autoDismiss(true)
                                            .dismissListener { dialog -> finish() }
                                            .build()
                                        dialog.show()
                                    } catch (t: Throwable) {
                                        Logger.log(t)
                                    }
                                } else if (Locale.getDefault().country == "RU") {
                                    // Any other failure on a device whose default locale country
                                    // is "RU" gets the no-billing dialog and a report tagged
                                    // "Russia" instead of the error text.
                                    Analytics.logEvent("iap_trouble_russia")
                                    val user = prefs.getString("crashlyticsUserId", null) ?: "unknown"
                                    Thread {
                                        sendRestore(this, user + " Russia")
                                    }.start()
                                    try {
                                        val content = resources.getString(R.string.nobilling, resources.getString(R.string.trouble_url))
                                        val dialog = MaterialDialog.Builder(this)
                                            .title(R.string.error_title)
                                            .content(content)
                                            .positiveText(R.string.ok)
                                            .positiveFocus(true)
                                            .autoDismiss(true)
                                            .dismissListener { dialog -> finish() }
                                            .build()
                                        SharedConstants.roundCorners(dialog)
                                        dialog.show()
                                    } catch (t: Throwable) {
                                        Logger.log(t)
                                    }
                                } else if (msg.contains("There is already a pending purchase for the requested item") || msg.contains("The payment is pending")) {
                                    // Pending-purchase messages are matched by text here, in
                                    // addition to the PaymentPendingError code that was checked
                                    // earlier.
                                    Analytics.logEvent("iap_trouble_pending")
                                    val user = prefs.getString("crashlyticsUserId", null) ?: "unknown"
                                    Thread {
                                        sendRestore(this, user + " " + msg)
                                    }.start()
                                    try {
                                        val content = resources.getString(R.string.trouble_purchasing_pending, user)
                                        val dialog = MaterialDialog.Builder(this)
                                            .title(R.string.error_title)
                                            .content(content)
                                            .positiveText(R.string.ok)
                                            .positiveFocus(true)
                                            .autoDismiss(true)
                                            .dismissListener { dialog -> finish() }
                                            .build()
                                        SharedConstants.roundCorners(dialog)
                                        dialog.show()
                                    } catch (t: Throwable) {
                                        Logger.log(t)
                                    }
                                } else if (msg.contains("Problem communicating with the Store when trying to validate the receipt")) {
                                    // Checked before the shorter "Problem communicating with the
                                    // Store" test below, which would also match this text. A
                                    // restore is started 250 ms later on a worker thread.
                                    Thread {
                                        Thread.sleep(250)
                                        restorePurchases(this)
                                    }.start()

                                    Analytics.logEvent("iap_trouble_receipt")
                                    val user = prefs.getString("crashlyticsUserId", null) ?: "unknown"
                                    Thread {
                                        sendRestore(this, user + " " + msg)
                                    }.start()
                                    try {
                                        val content = resources.getString(R.string.trouble_purchasing_receipt, user)
                                        val dialog = MaterialDialog.Builder(this)
                                            .title(R.string.error_title)
                                            .content(content)
                                            .positiveText(R.string.ok)
                                            .positiveFocus(true)
                                            .autoDismiss(true)
                                            .dismissListener { dialog -> finish() }
                                            .build()
                                        SharedConstants.roundCorners(dialog)
                                        dialog.show()
                                    } catch (t: Throwable) {
                                        Logger.log(t)
                                    }
                                } else if (msg.contains("Problem communicating with the Store")) {
                                    // General store communication problems share the trouble-link
                                    // dialog with the slideLoaded and expired-details cases.
                                    Analytics.logEvent("iap_trouble_store")
                                    val user = prefs.getString("crashlyticsUserId", null) ?: "unknown"
                                    Thread {
                                        sendRestore(this, user + " " + msg)
                                    }.start()
                                    try {
                                        val content = resources.getString(R.string.trouble_purchasing_store, resources.getString(R.string.trouble_url))
                                        val dialog = MaterialDialog.Builder(this)
                                            .title(R.string.error_title)
                                            .content(content)
                                            .positiveText(R.string.ok)
                                            .positiveFocus(true)
                                            .autoDismiss(true)
                                            .dismissListener { dialog -> finish() }
                                            .build()
                                        SharedConstants.roundCorners(dialog)
                                        dialog.show()
                                    } catch (t: Throwable) {
                                        Logger.log(t)
                                    }
                                } else if (msg.contains("SERVICE_UNAVAILABLE") && msg.contains("There was a problem with the store")) {
                                        // Both markers must be present here; a message with only
                                        // one of them falls to the broader BILLING/SERVICE test
                                        // further down.
                                        Analytics.logEvent("iap_trouble_storeproblem")
                                        val user = prefs.getString("crashlyticsUserId", null) ?: "unknown"
                                        Thread {
                                            sendRestore(this, user + " " + msg)
                                        }.start()
                                        try {
                                            val content = resources.getString(R.string.trouble_purchasing_store, resources.getString(R.string.trouble_url))
                                            val dialog = MaterialDialog.Builder(this)
                                                .title(R.string.error_title)
                                                .content(content)
                                                .positiveText(R.string.ok)
                                                .positiveFocus(true)
                                                .autoDismiss(true)
                                                .dismissListener { dialog -> finish() }
                                                .build()
                                            SharedConstants.roundCorners(dialog)
                                            dialog.show()
                                        } catch (t: Throwable) {
                                            Logger.log(t)
                                        }
                                    }
                                else if (msg.contains("BILLING_UNAVAILABLE") && !SharedConstants.AMAZON_STORE) {
                                    // On Google Play builds BILLING_UNAVAILABLE gets the billing
                                    // dialog; on Amazon builds the same text falls through to the
                                    // no-billing branch below.
                                    Analytics.logEvent("iap_trouble_billing")
                                    val user = prefs.getString("crashlyticsUserId", null) ?: "unknown"
                                    Thread {
                                        sendRestore(this, user + " " + msg)
                                    }.start()
                                    try {
                                        val content = resources.getString(R.string.billing_unavailable, resources.getString(R.string.trouble_url))
                                        val dialog = MaterialDialog.Builder(this)
                                            .title(R.string.error_title)
                                            .content(content)
                                            .positiveText(R.string.ok)
                                            .positiveFocus(true)
                                            .autoDismiss(true)
                                            .dismissListener { dialog -> finish() }
                                            .build()
                                        SharedConstants.roundCorners(dialog)
                                        dialog.show()
                                    } catch (t: Throwable) {
                                        Logger.log(t)
                                    }
                                } else if (msg.contains("BILLING_UNAVAILABLE") || msg.contains("SERVICE_UNAVAILABLE") || msg.contains("There was a problem with the store")) {
                                    // Catches the remaining unavailable-store messages that the
                                    // more specific tests above did not match.
                                    Analytics.logEvent("iap_trouble_unavailable")
                                    val user = prefs.getString("crashlyticsUserId", null) ?: "unknown"
                                    Thread {
                                        sendRestore(this, user + " " + msg)
                                    }.start()
                                    try {
                                        val content = resources.getString(R.string.nobilling, resources.getString(R.string.trouble_url))
                                        val dialog = MaterialDialog.Builder(this)
                                            .title(R.string.error_title)
                                            .content(content)
                                            .positiveText(R.string.ok)
                                            .positiveFocus(true)
                                            .autoDismiss(true)
                                            .dismissListener { dialog -> finish() }
                                            .build()
                                        SharedConstants.roundCorners(dialog)
                                        dialog.show()
                                    } catch (t: Throwable) {
                                        Logger.log(t)
                                    }
                                } else if (msg.contains("same receipt") || msg.contains("product is already active") || msg.contains("ITEM_ALREADY_OWNED")){
                                    // For already-owned errors the cached entitlement keys are
                                    // removed from preferences, so the next IAP check rebuilds
                                    // them; showedKenBurns is set as well.
                                    Analytics.logEvent("iap_trouble_owned")
                                    val editor = prefs.edit()
                                    editor.putBoolean("showedKenBurns", true)
                                    editor.remove(IAP.ENTITLEMENT_STANDARD)
                                    editor.remove(IAP.ENTITLEMENT_BUSINESS)
                                    editor.remove(IAP.ENTITLEMENT_TRIAL)
                                    editor.remove(IAP.IAP_ACTIVE_SUBSCRIPTION)
                                    editor.apply()

                                    try {
                                        val dialog = MaterialDialog.Builder(this)
                                            .title(R.string.error_title)
                                            .content(R.string.trouble_purchasing_owned)
                                            .positiveText(R.string.ok)
                                            .positiveFocus(true)
                                            .autoDismiss(true)
                                            .dismissListener { dialog -> finish() }
                                            .build()
                                        SharedConstants.roundCorners(dialog)
                                        dialog.show()
                                    } catch (t: Throwable) {
                                        Logger.log(t)
                                    }

                                } else if (SharedConstants.ROOTED) {
                                    // On rooted devices the report carries only the tag "rooted",
                                    // not the error text.
                                    Analytics.logEvent("iap_trouble_rooted")
                                    try {
                                        val user = prefs.getString("crashlyticsUserId", null) ?: "unknown"
                                        Thread {
                                            sendRestore(this, user + " rooted")
                                        }.start()
                                        val content = resources.getString(R.string.trouble_purchasing_cancelled, resources.getString(R.string.trouble_url))
                                        val dialog = MaterialDialog.Builder(this)
                                            .title(R.string.error_title)
                                            .content(content)
                                            .positiveText(R.string.ok)
                                            .positiveFocus(true)
                                            .autoDismiss(true)
                                            .dismissListener { dialog -> finish() }
                                            .build()
                                        dialog.show()
                                    } catch (t: Throwable) {
                                        Logger.log(t)
                                    }
                                } else {
                                    // Fallback for every unmatched error: the full error text is
                                    // reported and the generic trouble dialog is shown.
                                    Analytics.logEvent("iap_trouble_error")
                                    val user = prefs.getString("crashlyticsUserId", null) ?: "unknown"
                                    Thread {
                                        sendRestore(this, user + " " + msg)
                                    }.start()
                                    try {
                                        val content = resources.getString(R.string.trouble_purchasing_cancelled, resources.getString(R.string.trouble_url))
                                        val dialog = MaterialDialog.Builder(this)
                                            .title(R.string.error_title)
                                            .content(content)
                                            .positiveText(R.string.ok)
                                            .positiveFocus(true)
                                            .autoDismiss(true)
                                            .dismissListener { dialog -> finish() }
                                            .build()
                                        SharedConstants.roundCorners(dialog)
                                        dialog.show()
                                    } catch (t: Throwable) {
                                        Logger.log(t)
                                    }
                                }
                            }
                        }
                    } else {
                        // The user-cancelled path is also reported, tagged with the cancelled
                        // product id. Its dialog has no dismiss listener, so the paywall stays
                        // open for another try.
                        Logger.log("IAP purchase cancelled by user")
                        Analytics.logEvent("iap_purchase_cancelled")
                        var user: String? = prefs.getString("crashlyticsUserId", null) ?: "unknown"
                        user += " cancelled " + selectedPackage.product.id
                        // Unless the error's numeric code is 1, the code and messages are appended
                        // to the report as well.
                        if (error.code.code != 1) {
                            var msg = "\n\nCode: " + error.code.code + "\n" + error.message
                            if (error.underlyingErrorMessage != null) {
                                msg += "\n\n" + error.underlyingErrorMessage
                            }
                            user += msg
                        }
                        Thread {
                            sendRestore(this, user!!)
                        }.start()
                        try {
                            val content = resources.getString(R.string.trouble_purchasing_cancelled, resources.getString(R.string.trouble_url))
                            val dialog = MaterialDialog.Builder(this)
                                .title(R.string.trouble_purchasing)
                                .content(content)
                                .positiveText(R.string.ok)
                                .positiveFocus(true)
                                .autoDismiss(true)
                                .build()
                            SharedConstants.roundCorners(dialog)
                            dialog.show()
                        } catch (t: Throwable) {
                            Logger.log(t)
                        }

                    }
                    // Reached after every error branch, so the purchase button works again even
                    // while an error dialog is still open.
                    _purchaseActive = false
                },
                purchaseSuccess(selectedPackage, this, prefs))
        }
    }

    /** After a purchase the entitlement is read from the store's answer and the offer closes. */
    fun purchaseSuccess(selectedPackage: Package, context: Context, prefs: SharedPreferences): (StoreTransaction?, CustomerInfo) -> Unit {
        // The returned lambda captures the package and prefs of this attempt; the store
        // transaction is ignored and only customerInfo is used.
        return { _, customerInfo ->
            Analytics.logEvent("iap_purchase_success")
            Logger.log("IAP purchased " + selectedPackage.product.id)
            // The sync time is stamped before inspectPurchases so the fresh store answer counts as
            // the latest sync.
            prefs.edit().putLong(IAP_LAST_SYNC, System.currentTimeMillis()).apply()
            IAP.inspectPurchases(context, customerInfo)
            _purchaseActive = false
            finish()
        }
    }

    /**
     * The label depends only on the iap_upgrade_now remote flag, so it is the same for every
     * package.
     */
    fun getButtonLabel(packageId: String) : String {
        return if (RemoteConfig.bool("iap_upgrade_now")) {
            getString(R.string.upgrade_now)
        } else {
            getString(R.string.iap_purchase)
        }
    }

    fun purchaseBusiness() {

    }

    /**
     * Handles the restore panel's submit button. Input that fails the email check is ignored
     * silently: no dialog appears and the panel stays open.
     */
    fun purchaseRestore() {
        val email = binding.restoreEmail.text
        if (email.contains("@") && email.contains(".") && email.length > 6) {
            // Amazon builds, and Google Play builds without remote submission, accept the email
            // immediately. Only showedKenBurns and analytics are written here, not an entitlement.
            if (SharedConstants.AMAZON_STORE || !RemoteConfig.bool("iap_restore_submission")) {
                var prefs = PreferenceManager.getDefaultSharedPreferences(this)
                var editor = prefs.edit()
                editor.putBoolean("showedKenBurns", true)
                editor.apply()
                var bundle = Bundle()
                // The email goes into analytics and the log Base64-encoded rather than as plain
                // text.
                bundle.putString("user", Base64Utils.encode(email.toString().toByteArray()))
                Analytics.logEvent("iap_purchased_restored", bundle)
                Logger.log("IAP restored " + Base64Utils.encode(email.toString().toByteArray()), Exception("IAP Restored"))

                val dialog = MaterialDialog.Builder(this)
                    .title(R.string.restore_success_title)
                    .content(R.string.restore_success)
                    .positiveText(R.string.ok)
                    .positiveFocus(true)
                    .autoDismiss(true)
                    .dismissListener { dialog -> finish() }
                    .build()
                SharedConstants.roundCorners(dialog)
                dialog.show()
            } else {
                // Submission mode needs a connection; offline it only shows a notice, and the
                // panel stays open for a retry.
                if (!isConnected(this)) {
                    SharedConstants.okDialog(this, resources.getString(R.string.googleplay_restore_title), resources.getString(R.string.error_no_internet_available))
                } else {
                    Thread {
                        // The application context is passed so the background report does not
                        // depend on this activity.
                        sendRestore(applicationContext, email.toString())
                    }.start()
                    val dialog = MaterialDialog.Builder(this)
                        .title(R.string.googleplay_restore_title)
                        .content(R.string.restore_submitted)
                        .positiveText(R.string.ok)
                        .positiveFocus(true)
                        .autoDismiss(true)
                        .dismissListener { dialog -> finish() }
                        .build()
                    roundCorners(dialog)
                    dialog.show()
                }
            }
        }
    }

    /**
     * BUSINESS_UPGRADE is tested before BUSINESS because an id containing "business_upgrade" also
     * contains "business"; ids matching no keyword get an empty title.
     */
    fun getTitle(packageId: String) : String {
        if (packageId.contains(BUSINESS_UPGRADE))
            return getString(R.string.iap_business_upgrade)
        if (packageId.contains(BUSINESS))
            return getString(R.string.iap_business)
        if (packageId.contains(LIFETIME))
            return getString(R.string.iap_lifetime)
        if (packageId.contains(YEARLY))
            return getString(R.string.iap_yearly)
        if (packageId.contains(MONTHLY))
            return getString(R.string.iap_monthly)
        return ""
    }

    /**
     * Chooses benefit text by the same keyword order as getTitle. Monthly plans on TV and yearly
     * plans below API 24 fall through to an empty string.
     */
    fun getBenefits(packageId: String, price: Price) : String {
        if (packageId.contains(BUSINESS_UPGRADE)) {
            if (RemoteConfig.bool("benefits_light"))
                return getString(R.string.iap_business_benefits_light)
            else if (SharedConstants.isPixfolio())
                return getString(R.string.iap_business_benefits_pixfolio)
            return getString(R.string.iap_business_upgrade_benefits)
        }
        if (packageId.contains(BUSINESS)) {
            if (RemoteConfig.bool("benefits_light"))
                return getString(R.string.iap_business_benefits_light)
            else if (SharedConstants.isPixfolio())
                return getString(R.string.iap_business_benefits_pixfolio)
            return getString(R.string.iap_business_benefits)
        }
        if (packageId.contains(LIFETIME))
            return getString(R.string.iap_lifetime_benefits)
        if (packageId.contains(MONTHLY)) {
            if (!SharedConstants.isTV(this))
                return getString(R.string.cancel_anytime)
        } else if (packageId.contains(YEARLY)) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                var p = getString(R.string.iap_yearly_benefits)
                // Example: a yearly price of 29.99 is 29,990,000 micros; divided by 12 and by
                // 1,000,000 that is about 2.499, which a two-decimal currency like USD formats as
                // 2.50.
                var d = (price.amountMicros / 12.0 / 1000000.0)
                var nf = NumberFormat.getCurrencyInstance()
                val currency = Currency.getInstance(price.currencyCode)
                nf.setCurrency(currency)
                // The fraction digits follow the price's own currency, e.g. 0 for JPY and 2 for
                // USD, whatever the device locale's default currency is.
                nf.maximumFractionDigits = currency.defaultFractionDigits;
                val formatted = nf.format(d)
                // The yearly benefits string is used as a format pattern, with the formatted
                // monthly amount as its only argument.
                return p.format(formatted)
            }
        }
        return ""
    }

    /**
     * Returns the legal note shown under the purchase button; an empty string means no note.
     */
    fun getSmallprint(packageId: String) : String {
        // Monthly plans on non-TV Google Play builds always get the subscription terms, whatever
        // the iap_small_print flag says.
        if (!isTV(this) && !SharedConstants.AMAZON_STORE && packageId.contains(MONTHLY)) {
            return getString(R.string.pixfolio_sub_terms)
        }
        // Only Amazon builds with iap_small_print enabled get past this check to the per-product
        // notes below.
        if (!RemoteConfig.bool("iap_small_print") || !SharedConstants.AMAZON_STORE)
            return ""
        if (packageId.contains(BUSINESS_UPGRADE)) {
            if (isSubscription(this))
                return getString(R.string.iap_smallprint_purchase_business_on_subscription)
            if (SharedConstants.AMAZON_STORE)
                return getString(R.string.iap_smallprint_amazon)
            return getString(R.string.iap_smallprint_googleplay)
        }
        if (packageId.contains(BUSINESS)) {
            if (SharedConstants.AMAZON_STORE)
                return getString(R.string.iap_smallprint_amazon)
            return getString(R.string.iap_smallprint_googleplay)
        }
        if (packageId.contains(LIFETIME)) {
            if (SharedConstants.AMAZON_STORE)
                return getString(R.string.iap_smallprint_amazon)
            return getString(R.string.iap_smallprint_googleplay)
        }
        if (packageId.contains(YEARLY)) {
            if (SharedConstants.AMAZON_STORE)
                return getString(R.string.iap_smallprint_subscription_amazon)
            return getString(R.string.iap_smallprint_googleplay)
        }
        if (packageId.contains(MONTHLY)) {
            if (SharedConstants.AMAZON_STORE)
                return getString(R.string.iap_smallprint_subscription_amazon)
            return getString(R.string.iap_smallprint_googleplay)
        }
        return ""
    }

    override fun onBackPressed() {
        if (binding.businessOffer.visibility == View.VISIBLE) {
            showMainOffer()
        } else if (binding.restoreOffer.visibility == View.VISIBLE) {
            showMainOffer()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Blocking network call, so every caller runs it on a separate thread. It looks up the public
     * IP address first and falls back to sending the report without one.
     */
    fun sendRestore(context: Context, email: String) {
        try {
            val request = Request.Builder().url("https://api.ipify.org").build()
            val response = HttpUtils.client.newCall(request).execute()
            if (response.code == 200) {

                // Only a 200 response supplies the IP text; any other code or an exception leads
                // to the send with a null address below.
                sendRestore(context, email, response.body?.string())
                return
            }
        } catch (t: Throwable) {
            Logger.log(t)
        }
        sendRestore(context, email, null)
    }

    /**
     * Posts one diagnostic form response with the given text and device details. Any failure is
     * only logged, so callers never see an error.
     */
    fun sendRestore(context: Context, email: String, ipaddress: String?) {
        try {
            val languageCode = Locale.getDefault().language + "-" + Locale.getDefault().country

            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val attempts = prefs.getInt("iap_attempts", 0)

            // The user id falls back from the registered email, to currentUser, to baseUser, to an
            // empty string, so the id field is never null.
            var id = prefs.getString(IAP.IAP_REGISTERED_EMAIL, null);
            if (id == null) {
                id = prefs.getString("currentUser", "");
                if (id == null || id == "") {
                    id = prefs.getString("baseUser", "")
                    if (id == null)
                        id = ""
                }
            }

            val registered = IAP.registered(context)

            val expired = if (isEntitled(context)) false else true

            // Device type is 2 for TV, 1 for tablet and 0 otherwise; TV is tested first, so a
            // device that is both counts as 2.
            var deviceType = 0
            if (SharedConstants.isTV(context)) {
                deviceType = 2
            } else if (SharedConstants.isTablet(context)) {
                deviceType = 1
            }

            val store = if (SharedConstants.AMAZON_STORE) { "A" } else { "G" }

            val shows = prefs.getLong("iap_shows", 0)

            // Form fields, in order: log tag plus store letter and device type (e.g. "G1"); the
            // submitted text; user id and IP; attempts, shows, expired flag and language tag (e.g.
            // "3 5 true en-US"); and the registration value.
            val requestBody = FormBody.Builder()
                .add("entry.185645324", SharedConstants.LOG_TAG + " " + store + deviceType)
                .add("entry.1687797290", email)
                .add("entry.2045213975", id + " " + (ipaddress ?: ""))
                .add("entry.59753466", attempts.toString() + " " + shows  + " " + expired + " " + languageCode)
                .add("entry.1808555034", registered)
                .build()
            val request = Request.Builder().url("https://docs.google.com/forms/d/e/FORM_ID_PLACEHOLDER/formResponse").post(requestBody).build()
            // Runs synchronously on the caller's thread; only the status is logged, and the
            // response is closed afterwards.
            val response = HttpUtils.client.newCall(request).execute()
            Logger.log("send request status: " + response.code + " " + response.message)
            response.close()
        } catch (t: Throwable) {
            // Any exception while building or sending the form is logged here and not thrown on to
            // the caller.
            Logger.log("Exception during send restore", t)
        }
    }
}
