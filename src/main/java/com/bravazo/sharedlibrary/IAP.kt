/*
 * Decides and caches what in-app purchase access the app grants, using the RevenueCat Purchases
 * SDK against either Google Play or the Amazon Appstore, and stores the outcome in default
 * SharedPreferences so the rest of the app can query it synchronously. Startup runs init; a store
 * user id then comes from registerAmazon, registerGooglePlay or registerExisting, and each of
 * these ends in login, which configures Purchases and starts loading offerings, syncing and
 * restoring. Every customer-info result goes through inspectPurchases and then checkEntitlement,
 * which writes a business, standard, trial or no-grant state as preference keys. The is* query
 * methods read those keys back, and show and innerShow gate and open the purchase screen once
 * offerings sit in the shared static package lists.
 */
package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.preference.PreferenceManager
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.UserDataResponse
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.revenuecat.purchases.CacheFetchPolicy
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.Store
import com.revenuecat.purchases.amazon.AmazonConfiguration
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.SyncPurchasesCallback
import com.revenuecat.purchases.logInWith

import java.math.BigInteger
import java.security.MessageDigest
import java.util.Date
import java.util.Locale

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.random.Random

class IAP {
    companion object {
        /**
         * Chooses the Amazon builder in login when true; init assigns it from its amazon argument.
         */
        @JvmField
        var AMAZON = false
        /**
         * Matched by substring in checkEntitlement through contains, so any purchased product id
         * that includes this text counts, including ids such as one containing lifetime_bundle.
         */
        const val LIFETIME = "lifetime"
        const val RANDOM_AB_TEST = "random_upgrade"
        /**
         * First-run timestamp in milliseconds, written once by init and compared against the
         * store's firstSeen date and the trial cutoffs in checkEntitlement.
         */
        const val IAP_START = "iap_start"
        const val IAP_REGISTERED_USER = "iap_registered_user"
        const val IAP_REGISTERED_EMAIL = "iap_registered_email"
        const val IAP_ACTIVE_SUBSCRIPTION = "iap_active_subscription"
        const val IAP_TRIAL_REMAINING = "iap_trial_remaining"
        const val IAP_BUNDLE = "iap_bundle"
        /**
         * The ENTITLEMENT_* strings serve both as preference keys and as the entitlement
         * identifiers looked up in CustomerInfo.entitlements, so renaming one changes both
         * meanings.
         */
        const val ENTITLEMENT_STANDARD = "entitlement_standard"
        const val ENTITLEMENT_BUSINESS = "entitlement_business"
        const val ENTITLEMENT_TRIAL = "entitlement_trial"
        const val IAP_LAST_SYNC = "iap_last_sync"
        /**
         * Durations in milliseconds: MINUTE is 60,000, HOUR is 3,600,000 and DAY is 86,400,000;
         * the refresh windows and trial arithmetic below multiply these.
         */
        const val MINUTE = 1000L * 60L
        const val HOUR = 1000L * 60L * 60L
        const val DAY = HOUR * 24L

        /**
         * Read together with SharedConstants.DEBUG_BUILD; only when both are true does
         * checkEntitlement take the forced-trial branch and inspectPurchaseError return before
         * inspecting the error.
         */
        const val FORCE_TRIAL = false

        /**
         * True while innerShow has an offerings request in flight and cleared in both of that
         * request's callbacks, so repeated calls do not start parallel fetches.
         */
        @JvmStatic
        var REQUESTING = false

        /**
         * Set by login right after configuring Purchases and cleared by logout; refreshPurchases,
         * refreshPurchasesForRestore and forceRefreshPurchases check this flag rather than
         * Purchases.isConfigured.
         */
        @JvmStatic
        var sConfigured = false
        /**
         * Packages of the current offering, filled by loadOfferings or innerShow. Null until a
         * fetch succeeds or when the offering has no current entry; canShow, show and innerShow
         * read null as offerings not loaded.
         */
        @JvmStatic
        var sPackages: List<Package>? = null
        @JvmStatic
        var sBundlePackages: List<Package>? = null
        /**
         * Packages of the offering keyed business; promptBusinessUpgrade and the business path of
         * innerShow both require this to be non-null.
         */
        @JvmStatic
        var sBusinessPackages: List<Package>? = null
        @JvmStatic
        var sDiscountFirstPackages: List<Package>? = null
        @JvmStatic
        var sDiscountSecondPackages: List<Package>? = null
        @JvmStatic
        var sDiscountThirdPackages: List<Package>? = null

        /**
         * Reset at the start of every registerAmazon and set when the Amazon user-data request
         * does not succeed; the waiting dialog in show stops polling once it becomes true.
         */
        @JvmStatic
        var sAmazonFailed = false

        /**
         * Store API key saved by init; login dereferences it with !!, so init has to run before
         * any path that reaches login.
         */
        @JvmField
        var sApiKey: String? = null
        /**
         * Outcome of the background clock check started by show: true means SystemUtils.checkTime
         * returned false. It is written from that background thread.
         */
        @JvmStatic
        var sIncorrectTime = false

        @JvmStatic
        fun init(context: Context, apiKey: String, amazon: Boolean) {
            AMAZON = amazon
            sApiKey = apiKey
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // -1 marks an unset bucket. Random.nextInt(2) yields 0 or 1, and the value is
            // persisted so the install stays in the same A/B bucket on every later launch.
            var abTest = preferences.getInt(RANDOM_AB_TEST, -1)
            if (abTest == -1) {
                abTest = Random.nextInt(2)
                val editor = preferences.edit()
                editor.putInt(RANDOM_AB_TEST, abTest)
                editor.apply()
            }
            Logger.log("IAP using random number "+abTest)

            // Zero means first run: the current time becomes IAP_START and the install is flagged
            // google_play_capable. Later calls leave both untouched, so IAP_START keeps the
            // first-run time.
            if (preferences.getLong(IAP_START, 0L) == 0L) {
                val editor = preferences.edit()
                editor.putLong(IAP_START, System.currentTimeMillis())
                editor.putBoolean("google_play_capable", true)
                editor.apply()
            }
        }

        @JvmStatic
        fun login(context: Context, userId: String, newUser: Boolean) {
            // Both builders pin the app user id, so purchases are tied to the registered id rather
            // than an anonymous one. Each call configures Purchases again before logging in.
            if (AMAZON) {
                Logger.log("IAP login amazon " + userId)
                Purchases.configure(
                        AmazonConfiguration.Builder(context.applicationContext, sApiKey!!).appUserID(
                                userId).build())
            } else {
                Logger.log("IAP login Google Play " + userId)
                Purchases.configure(
                        PurchasesConfiguration.Builder(context.applicationContext, sApiKey!!).appUserID(
                                userId).store(Store.PLAY_STORE).build())
            }
            // Set right after configure and before the login callback arrives, so refresh calls
            // may already use the SDK while the login request is still pending.
            sConfigured = true

            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            val ffid = preferences.getString("crashlyticsUserId", null)

            // Values come from preferences and SharedConstants; cid is null when crashlyticsUserId
            // was never stored.
            Purchases.sharedInstance.setAttributes(mapOf("cid" to ffid,
                                                         "is_tv" to SharedConstants.isTV(context).toString(),
                                                         "app_store" to if (SharedConstants.AMAZON_STORE) "amazon" else "google"))

            // New customers (created) or callers passing newUser start offerings at attempt 0,
            // allowing up to seven requests (attempts 0 to 6). Returning users start at 5 and get
            // at most two (attempts 5 and 6), because retries stop once attempt reaches 6.
            Purchases.sharedInstance.logInWith(userId) { customerInfo, created ->
                if (created || newUser) {
                    loadOfferings(context)
                } else {
                    loadOfferings(context, 5)
                }
                // Entitlements are evaluated from the login result first; syncPurchases and
                // restorePurchases below each run inspectPurchases again when they finish.
                inspectPurchases(context, customerInfo)
                // A user registered through Amazon skips sync and restore unless the install has
                // since been registered as a Google Play user.
                if (isGooglePlayRegistered(context) || !isAmazonUser(context)) {
                    syncPurchases(context)
                    restorePurchases(context)
                }
            }
        }

        /**
         * Starts the retry counter at zero, giving the full seven-request budget.
         */
        @JvmStatic
        fun loadOfferings(context: Context) {
            loadOfferings(context, 0)
        }


        @JvmStatic
        fun loadOfferings(context: Context, attempt: Int) {
            // On Amazon devices below API 23, legacy installs never fetch offerings, so sPackages
            // stays as it was.
            if (SharedConstants.AMAZON_DEVICE && Build.VERSION.SDK_INT < 23) {
                if (isLegacy(context)) {
                    Logger.log("IAP not getting offerings, since legacy install on 5.x Amazon device")
                    return
                }
            }
            // attempt counts earlier tries; any value above 6 ends the chain without a request.
            if (attempt > 6) {
                return
            }
            // Business-entitled installs return without fetching, which leaves both package lists
            // unchanged.
            if (isBusiness(context)) {
                return
            }

            // When offline, nothing is fetched and no retry is scheduled; a later reload in
            // refreshPurchases or the fetch in innerShow can still fill the lists.
            if (SystemUtils.isConnected(context)) {
                val maxAttempts = 6
                // Errors retry at once, with no delay: attempt 4 failing calls attempt 5, and
                // attempt 6 failing stops. On success both lists are replaced, and each becomes
                // null when its offering is absent.
                Purchases.sharedInstance.getOfferingsWith({ error ->
                    Logger.log("IAP error loading offerings " + error.message)
                    if (attempt < maxAttempts) {
                        loadOfferings(context, attempt + 1)
                    }
                }) { offerings ->
                    sPackages = offerings.current?.availablePackages?.toMutableList()
                    sBusinessPackages = offerings["business"]?.availablePackages?.toMutableList()
                }
            } else {
                Logger.log("IAP unable to load offerings since not connected")
            }
        }
        @JvmStatic
        fun syncPurchases(context: Context) {
            // Before configuration, nothing is synced and the call returns silently. After it,
            // local store purchases are sent to the backend, and the returned info is
            // re-evaluated. Errors are only logged.
            if (!Purchases.isConfigured) {
                return
            }

            Purchases.sharedInstance.syncPurchases(object : SyncPurchasesCallback {
                override fun onSuccess(customerInfo: CustomerInfo) {
                    inspectPurchases(context, customerInfo)
                }

                override fun onError(error: PurchasesError) {
                    Logger.log("IAP sync error " + error.message)
                }
            })
        }

        @JvmStatic
        fun restorePurchases(context: Context) {
            // When Purchases is not configured, the stored id is logged with a throwable for crash
            // reporting and registerExisting is tried; its login may call restorePurchases again
            // once the SDK is configured.
            if (!Purchases.isConfigured) {
                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                Logger.log("IAP restorePurchases failed since not configured " + preferences.getString(
                        IAP_REGISTERED_USER, null), Throwable("IAP restorePurchases failed since not configured"))
                registerExisting(context)
                return
            }
            Purchases.sharedInstance.restorePurchases(object : ReceiveCustomerInfoCallback {
                override fun onReceived(customerInfo: CustomerInfo) {
                    inspectPurchases(context, customerInfo)
                }

                override fun onError(error: PurchasesError) {
                    // Restore failures go through inspectPurchaseError, so a receipt already in
                    // use can still grant access.
                    inspectPurchaseError(context, error)
                }
            })
        }

        @JvmStatic
        fun inspectPurchaseError(context: Context, error: PurchasesError) {
            if (SharedConstants.DEBUG_BUILD && FORCE_TRIAL) {
                return
            }
            // Only ReceiptAlreadyInUseError changes state. Setting showedKenBurns makes isLegacy,
            // and so isEntitled, return true, while the stored entitlement, subscription and
            // bundle keys are cleared. Every other error code is ignored.
            if (error.code == PurchasesErrorCode.ReceiptAlreadyInUseError) {
                Logger.log("IAP will not transfer purchases to this install, so granting app access...")
                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                val editor = preferences.edit()
                editor.putBoolean(
                        "showedKenBurns",
                        true
                )
                editor.remove(ENTITLEMENT_STANDARD)
                editor.remove(ENTITLEMENT_BUSINESS)
                editor.remove(ENTITLEMENT_TRIAL)
                editor.remove(IAP_ACTIVE_SUBSCRIPTION)
                editor.remove(IAP_BUNDLE)
                editor.apply()
                Analytics.logEvent("iap_purchased_autorestored")
            }
        }

        @JvmStatic
        fun registered(context: Context): String {
            // Returns the registered store user id, or an empty string when none was written.
            return PreferenceManager.getDefaultSharedPreferences(context).getString(IAP_REGISTERED_USER, "") ?: ""
        }

        /**
         * A missing id and an empty id both count as unregistered.
         */
        @JvmStatic
        fun isRegistered(context: Context): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val user = preferences.getString(IAP_REGISTERED_USER, null)
            return user != null && user != ""
        }

        /**
         * Set true by registerAmazon on success and false by registerGooglePlay.
         */
        @JvmStatic
        fun isAmazonUser(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_amazon_user", false)
        }

        /**
         * Written true by init on first run; the methods here only read it.
         */
        @JvmStatic
        fun isGooglePlayCapable(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("google_play_capable", false)
        }

        /**
         * Set by switchToGooglePlay and cleared by registerGooglePlay. While it is set,
         * registerExisting and refreshPurchases do not start Amazon registration.
         */
        @JvmStatic
        fun needsGooglePlayRegistration(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("register_google_play", false)
        }

        /**
         * Set by registerGooglePlay and removed by logout; when true, login syncs and restores
         * even for a former Amazon user.
         */
        @JvmStatic
        fun isGooglePlayRegistered(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("google_play_registered", false)
        }

        /**
         * Only the first account string is kept: later calls with another user are ignored until
         * logout removes google_play_user. commit writes synchronously on the calling thread.
         */
        @JvmStatic
        fun saveGooglePlayUser(context: Context, user: String) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            val googlePlayUser = preferences.getString("google_play_user", null)
            if (googlePlayUser == null) {
                val editor = preferences.edit()
                editor.putString("google_play_user", user)
                Logger.log("IAP google play user " + user)
                editor.commit()
            }
        }

        @JvmStatic
        fun registerExisting(context: Context) {
            // Recovers a store session without user input. On the Amazon store with no
            // registration of any kind and no pending Google Play switch, it asks Amazon for the
            // user id.
            if (SharedConstants.AMAZON_STORE && !isRegistered(context) && !isGooglePlayRegistered(context) && !needsGooglePlayRegistration(context)) {
                registerAmazon(context)
            } else {
                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                val registered = preferences.getString(IAP_REGISTERED_USER, null)
                Logger.log("IAP register existing " + registered)

                // Otherwise login runs with the stored id and newUser false, which gives the
                // shorter offerings retry budget. When the id is missing or empty, nothing
                // happens.
                if (registered != null && registered != "") {
                    login(context, registered, false)
                }
            }
        }

        @JvmStatic
        fun registerAmazon(context: Context) {
            registerAmazon(context, false)
        }

        @JvmStatic
        fun registerAmazon(context: Context, retry: Boolean) {
            Logger.log("IAP registerAmazon")
            sAmazonFailed = false
            // Only onUserDataResponse acts. On success, the Amazon user id becomes the registered
            // id, the install is marked as an Amazon user, and login runs with newUser true, so
            // offerings load from attempt 0.
            PurchasingService.registerListener(context, object : PurchasingListener {
                override fun onUserDataResponse(response: UserDataResponse) {
                    if (response.requestStatus == UserDataResponse.RequestStatus.SUCCESSFUL) {
                        val userId = response.userData.userId
                        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                        editor.putBoolean("is_amazon_user", true)
                        editor.apply()
                        writeRegistered(context, userId)
                        login(context, userId, true)
                    } else {
                        sAmazonFailed = true
                    }
                }

                override fun onProductDataResponse(response: ProductDataResponse) {
                }

                override fun onPurchaseResponse(response: PurchaseResponse) {
                }

                override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
                }
            })
            // The answer arrives through the listener registered just above, so registration must
            // come before this request.
            PurchasingService.getUserData()
        }

        @JvmStatic
        fun switchToGooglePlay(context: Context) {
            // Clears every cached grant and sets register_google_play. That flag keeps
            // registerExisting and refreshPurchases from registering with Amazon again while no
            // Google Play registration has happened.
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            Logger.log("IAP switching to google play user")
            val editor = preferences.edit()
            editor.putBoolean("register_google_play", true)
            editor.remove(ENTITLEMENT_STANDARD)
            editor.remove(ENTITLEMENT_BUSINESS)
            editor.remove(ENTITLEMENT_TRIAL)
            editor.remove(IAP_ACTIVE_SUBSCRIPTION)
            editor.remove(IAP_TRIAL_REMAINING)
            editor.remove(IAP_BUNDLE)
            editor.apply()

            val googlePlayUser = preferences.getString("google_play_user", null)
            // Registration runs now only if saveGooglePlayUser has stored an account; otherwise
            // the flag stays set until registerGooglePlay is called some other way.
            if (googlePlayUser != null) {
                Logger.log("IAP switching amazon user to google play user " + googlePlayUser)
                registerGooglePlay(context, googlePlayUser)
            }
        }

        @JvmStatic
        fun registerGooglePlay(context: Context, userId: String) {
            // The store user id is the reversed MD5 hex of the Google Play account
            val hex2 = md5(userId)
            val reversedId = hex2.reversed()
            Logger.log("IAP register GooglePlay " + reversedId)

            Analytics.logEvent("iap_register_googleplay")

            // These three flags switch the install from Amazon to Google Play mode; with
            // google_play_registered set, login's callback will also sync and restore.
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            editor.putBoolean("is_amazon_user", false)
            editor.putBoolean("register_google_play", false)
            editor.putBoolean("google_play_registered", true)

            editor.apply()

            // The raw account string is stored as the registered email, while the derived reversed
            // hash is stored and used as the store user id.
            writeRegisteredEmail(context, userId)
            writeRegistered(context, reversedId)

            // newUser true makes login load offerings starting from attempt 0.
            login(context, reversedId, true)

            // Blocks the calling thread for 7.5 seconds after login has been started; any
            // interruption during the sleep is swallowed.
            try {
                Thread.sleep(7500)
            } catch (t: Throwable) {
            }
        }

        @JvmStatic
        fun writeRegistered(context: Context, name: String) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            // apply updates the in-memory preferences at once, so a registered call right
            // afterwards already returns the new id.
            editor.putString(IAP_REGISTERED_USER, name)
            editor.apply()
        }

        @JvmStatic
        fun writeRegisteredEmail(context: Context, email: String) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putString(IAP_REGISTERED_EMAIL, email)
            editor.apply()
        }

        @JvmStatic
        fun logout(context: Context) {
            // Forgets the registered identity, every cached grant and the last sync time, then
            // logs the SDK out. is_amazon_user, register_google_play, showedKenBurns, IAP_START
            // and the A/B bucket are left in place.
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            Logger.log("IAP logout")
            val editor = preferences.edit()
            editor.remove("google_play_user")
            editor.remove("google_play_registered")
            editor.remove(IAP_REGISTERED_USER)
            editor.remove(IAP_REGISTERED_EMAIL)
            editor.remove(ENTITLEMENT_STANDARD)
            editor.remove(ENTITLEMENT_BUSINESS)
            editor.remove(ENTITLEMENT_TRIAL)
            editor.remove(IAP_ACTIVE_SUBSCRIPTION)
            editor.remove(IAP_TRIAL_REMAINING)
            editor.remove(IAP_BUNDLE)
            editor.remove(IAP_LAST_SYNC)
            editor.apply()
            // With sConfigured false, refreshPurchases falls back to its registration branch
            // instead of querying the SDK.
            sConfigured = false
            Purchases.sharedInstance.logOut()
        }

        @JvmStatic
        fun inspectPurchases(context: Context, customerInfo: CustomerInfo) {
            // Records the active subscription id and then derives entitlements from the same info.
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            val subscriptions: Set<String> = customerInfo.activeSubscriptions
            val count = subscriptions.size
            Logger.log("IAP subscriptions " + subscriptions)
            Logger.log("IAP purchases " + customerInfo.allPurchasedProductIds)
            if (count > 0) {
                // With several active subscriptions, only the one the set yields first is stored.
                // Ids starting with rc_promo are not stored as a subscription and do not set
                // has_been_subscriber.
                val productId = subscriptions.first()
                if (!productId.startsWith("rc_promo")) {
                    editor.putString(
                            IAP_ACTIVE_SUBSCRIPTION,
                            productId
                    )
                    editor.putBoolean("has_been_subscriber", true)
                } else {
                    editor.remove(IAP_ACTIVE_SUBSCRIPTION)
                }
            } else {
                editor.remove(IAP_ACTIVE_SUBSCRIPTION)
            }
            // Applied before checkEntitlement so that isSubscription, which reads
            // IAP_ACTIVE_SUBSCRIPTION, sees the value from this call rather than the previous one.
            editor.apply()

            checkEntitlement(context, customerInfo)

            CrashlyticUtils.recomputeIAP(context)
        }

        @JvmStatic
        fun refreshPurchasesForRestore(context: Context) {
            // Does nothing before login. Otherwise it bypasses the SDK cache with FETCH_CURRENT.
            if (sConfigured) {
                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                Purchases.sharedInstance.getCustomerInfo(
                        CacheFetchPolicy.FETCH_CURRENT,
                        object : ReceiveCustomerInfoCallback {
                            override fun onReceived(customerInfo: CustomerInfo) {
                                val editor = preferences.edit()
                                // The sync time is stamped only after a successful fetch; failures
                                // go to inspectPurchaseError instead.
                                editor.putLong(IAP_LAST_SYNC, System.currentTimeMillis())
                                editor.apply()
                                inspectPurchases(context, customerInfo)
                            }

                            override fun onError(error: PurchasesError) {
                                inspectPurchaseError(context, error)
                            }
                        })
            }
        }

        @JvmStatic
        fun refreshPurchases(context: Context) {
            if (sConfigured) {
                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                // Example for the check below: an entitled, non-trial, non-pending, non-legacy
                // user last synced 20 minutes ago skips the server. At 31 minutes the server is
                // queried again. Trial, pending or unentitled users always query.
                val entitled = isEntitled(context)
                // Skip the server only for settled paid users that are legacy or synced within the last 30 minutes
                var loadFromServer = !(entitled && !isTrial(context) && !isPending(context) && (isLegacy(context) || System.currentTimeMillis() <= preferences.getLong(IAP_LAST_SYNC, 0L) + MINUTE *30))
                // reload is decided before the request, from the previous IAP_LAST_SYNC. A trial
                // user with no cached packages always reloads. Otherwise, unentitled, trial or
                // pending users reload only when the last sync is over 60 minutes old, so a
                // never-synced install (stored 0) reloads.
                var reload = false
                if (sPackages == null && isTrial(context)) {
                    reload = true
                } else {
                    if (!isEntitled(context) || isTrial(context) || isPending(context)) {
                        reload = System.currentTimeMillis() > preferences.getLong(IAP_LAST_SYNC, 0L) + MINUTE *60
                    }
                }
                // CACHED_OR_FETCHED may answer from the SDK cache, yet the sync time is still
                // stamped as if the server had been reached.
                if (loadFromServer) {
                    Purchases.sharedInstance.getCustomerInfo(
                            CacheFetchPolicy.CACHED_OR_FETCHED,
                            object : ReceiveCustomerInfoCallback {
                                override fun onReceived(customerInfo: CustomerInfo) {
                                    val editor = preferences.edit()
                                    editor.putLong(IAP_LAST_SYNC, System.currentTimeMillis())
                                    editor.apply()
                                    inspectPurchases(context, customerInfo)
                                    if (reload) {
                                        loadOfferings(context)
                                    }
                                }

                                override fun onError(error: PurchasesError) {
                                    Logger.log("IAP refresh error " + error.message)
                                }
                            })
                }
            } else {
                // When the SDK is not configured, the Amazon store starts registration, unless a
                // Google Play registration exists or is pending; other stores do nothing here.
                if (SharedConstants.AMAZON_STORE && !isGooglePlayRegistered(context) && !needsGooglePlayRegistration(context)) {
                    registerAmazon(context)
                }
            }
        }

        @JvmStatic
        fun forceRefreshPurchases(context: Context) {
            if (sConfigured) {
                val editor =
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                // The sync time is stamped before the request. Even a failed fetch therefore
                // resets the 30-minute skip window for settled paid users and the 60-minute reload
                // window in refreshPurchases.
                editor.putLong(IAP_LAST_SYNC, System.currentTimeMillis())
                editor.apply()

                Purchases.sharedInstance.getCustomerInfo(
                        CacheFetchPolicy.FETCH_CURRENT,
                        object : ReceiveCustomerInfoCallback {
                            override fun onReceived(customerInfo: CustomerInfo) {
                                inspectPurchases(context, customerInfo)
                            }

                            override fun onError(error: PurchasesError) {
                                Logger.log("IAP refresh error " + error.message)
                            }
                        })
            }
        }

        @JvmStatic
        fun isPending(context: Context): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Any positive iap_payment_pending timestamp counts. Unlike isLegacy, this does not
            // expire the value after a day, so it stays true until the key is removed.
            return preferences.getLong("iap_payment_pending", 0L) > 0L
        }

        @JvmStatic
        fun isLegacy(context: Context): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // showedKenBurns alone makes the install legacy.
            if (preferences.getBoolean("showedKenBurns", false)) {
                return true
            } else {
                // A pending-payment timestamp under a day old also counts as legacy. An older one
                // is removed as a side effect: set 25 hours ago, the key is deleted and false is
                // returned; set 23 hours ago, true is returned.
                val ts = preferences.getLong("iap_payment_pending", 0L)
                if (ts > 0L) {
                    if (System.currentTimeMillis() - ts > DAY) {
                        val editor = preferences.edit()
                        editor.remove("iap_payment_pending")
                        editor.apply()
                    } else {
                        return true
                    }
                }
            }
            return false
        }

        @JvmStatic
        fun checkEntitlement(context: Context, customerInfo: CustomerInfo) {
            // Turns customer info and local dates into one grant state. Branches are tried in
            // order (forced trial, business, standard, trial counted from firstSeen, trial counted
            // from IAP_START, no grant), and each branch clears the keys the others write.
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            val forceTrial = SharedConstants.DEBUG_BUILD && FORCE_TRIAL
            // A stored trialdays value overrides the remote trial_days; zero means nothing is
            // stored.
            val trialDays = preferences.getLong("trialdays", 0)
            val trialTime = if (trialDays == 0L) {
                RemoteConfig.number("trial_days")
            } else {
                trialDays
            }
            // remainingTs is the earliest firstSeen still inside the trial, moved 10 minutes
            // later. With 7 trial days and firstSeen 2 days ago, firstSeen - remainingTs is 5 days
            // minus 10 minutes of trial left.
            val remainingTs = System.currentTimeMillis() - (trialTime * DAY) + (10L * MINUTE)
            val twoWeeksTs = System.currentTimeMillis() - (DAY * 14)
            // twoWeeksTs and extendCutoff are likewise points in the past; a user first seen
            // before them gets the two_weeks or extend_cutoff flag in the no-grant branch.
            val extendCutoff = System.currentTimeMillis() - (RemoteConfig.number("extend_cutoff") * DAY)
            val extendTrial = preferences.getBoolean("extend_trial", false)
            val iapStart = preferences.getLong(IAP_START, 0L)
            // Remote cutoffs are read as seconds and multiplied by 1000 into Date milliseconds.
            val cutoffDateStd = if (SharedConstants.AMAZON_STORE) {
                Date(RemoteConfig.number("cutoff_amazon") * 1000L)
            } else {
                Date(RemoteConfig.number("cutoff_google_play") * 1000L)
            }

            Logger.log("IAP first seen " + customerInfo.firstSeen + " < " + cutoffDateStd)

            // A not-yet-legacy install becomes legacy when the store first saw the user before
            // this install's IAP_START and before the store cutoff. Setting showedKenBurns then
            // keeps isLegacy true on every later call. Calling isLegacy here may also expire an
            // old pending timestamp.
            if (!isLegacy(context)) {
                if (customerInfo.firstSeen.time < iapStart && customerInfo.firstSeen.time < cutoffDateStd.time && !forceTrial && !preferences.getBoolean(
                                "showedKenBurns",
                                false
                        )
                ) {
                    Analytics.logEvent("iap_restore_legacy")
                    val editor = preferences.edit()
                    editor.putBoolean("showedKenBurns", true)
                    editor.apply()
                }
            }

            // firstSeen more than a day ahead of the device clock blocks both trial branches and
            // the two_weeks and extend flags.
            val future = customerInfo.firstSeen.time > System.currentTimeMillis() + DAY

            val newLongPress = preferences.getBoolean("newlongpress", false)

            val cutoffBusiness = if (SharedConstants.AMAZON_STORE) {
                Date(RemoteConfig.number("iap_limited_business_cutoff_amazon") * 1000L)
            } else {
                Date(RemoteConfig.number("iap_limited_business_cutoff_google") * 1000L)
            }

            // limited_business is set for newlongpress installs or for users first seen before
            // both IAP_START and the business cutoff. Within this method, only the business branch
            // removes it again.
            if (newLongPress || (customerInfo.firstSeen.time < iapStart && customerInfo.firstSeen.time < cutoffBusiness.time)) {
                if (!preferences.getBoolean("limited_business", false)) {
                    val editor = preferences.edit()
                    editor.putBoolean("limited_business", true)
                    editor.apply()
                }
            }

            // Compared below with business and standard to grant a tier by bundle.
            val bundle = queryBundlePurchase(context)

            if (forceTrial) {
                val editor = preferences.edit()
                editor.putBoolean(
                        ENTITLEMENT_TRIAL,
                        true
                )
                // Stored remaining time equals now - remainingTs, which is trialTime days minus 10
                // minutes; for 7 days that is 7 days less 10 minutes.
                editor.putLong(
                        IAP_TRIAL_REMAINING,
                        System.currentTimeMillis() - remainingTs
                )
                editor.remove(ENTITLEMENT_STANDARD)
                editor.remove(ENTITLEMENT_BUSINESS)
                editor.remove(IAP_ACTIVE_SUBSCRIPTION)
                editor.remove(IAP_BUNDLE)
                editor.apply()
            } else if (customerInfo.entitlements[ENTITLEMENT_BUSINESS]?.isActive == true || "business" == bundle) {
                Logger.log("IAP granting business")
                val editor = preferences.edit()
                editor.putBoolean(
                        ENTITLEMENT_BUSINESS,
                        true
                )
                editor.remove(ENTITLEMENT_TRIAL)
                editor.remove(IAP_TRIAL_REMAINING)
                editor.remove("limited_business")
                // On Pixfolio, a purchased id containing business_bundle records the bundle tier
                // together with an upgrade prompt date; without one, the stored bundle is removed.
                if (SharedConstants.isPixfolio()) {
                    if (contains(
                                    customerInfo.allPurchasedProductIds,
                                    "business_bundle"
                            )
                    ) {
                        editor.putString(
                                IAP_BUNDLE,
                                "business"
                        )
                        editor.putBoolean(
                                "prompted_upgrade",
                                true
                        )
                        editor.putLong(
                                "prompted_upgrade_date",
                                System.currentTimeMillis()
                        )
                    } else {
                        editor.remove(IAP_BUNDLE)
                    }
                }
                editor.apply()
            } else if ("standard" == bundle ||
                    (isFree() && customerInfo.entitlements[ENTITLEMENT_STANDARD]?.isActive == true && (contains(
                            customerInfo.allPurchasedProductIds,
                            LIFETIME
                    ) || (isSubscription(context))))
            ) {
                // Reached for a standard bundle, or when iap_free holds and an active standard
                // entitlement is backed by a lifetime product id or a stored subscription.
                // isSubscription reads the value inspectPurchases applied just before.
                // resetBusinessSettings runs on every standard grant.
                Logger.log("IAP granting standard")
                resetBusinessSettings(context)
                val editor = preferences.edit()
                editor.putBoolean(
                        ENTITLEMENT_STANDARD,
                        true
                )
                editor.remove(ENTITLEMENT_BUSINESS)
                editor.remove(ENTITLEMENT_TRIAL)
                editor.remove(IAP_TRIAL_REMAINING)
                // On Pixfolio, the bundle tier is recorded for a lifetime_bundle purchase or any
                // stored subscription, and the upgrade prompt date is refreshed.
                if (SharedConstants.isPixfolio()) {
                    if (contains(
                                    customerInfo.allPurchasedProductIds,
                                    "lifetime_bundle"
                            ) || isSubscription(
                                    context
                            )
                    ) {
                        editor.putString(
                                IAP_BUNDLE,
                                "standard"
                        )
                        editor.putBoolean(
                                "prompted_upgrade",
                                true
                        )
                        editor.putLong(
                                "prompted_upgrade_date",
                                System.currentTimeMillis()
                        )
                    } else {
                        editor.remove(IAP_BUNDLE)
                    }
                }
                editor.apply()
            } else if (isFree() && customerInfo.firstSeen.time > remainingTs && !future) {
                val remainingMs = customerInfo.firstSeen.time - remainingTs
                Logger.log("IAP user in trial for " + remainingMs)
                val editor = preferences.edit()
                editor.putBoolean(
                        ENTITLEMENT_TRIAL,
                        true
                )
                editor.putLong(
                        IAP_TRIAL_REMAINING,
                        remainingMs
                )
                editor.remove(ENTITLEMENT_STANDARD)
                editor.remove(ENTITLEMENT_BUSINESS)
                editor.remove(IAP_BUNDLE)
                editor.apply()
            } else if (isFree() && extendTrial && (iapStart > remainingTs) && !future) {
                val remainingMs = iapStart - remainingTs
                Logger.log("IAP user in trial for " + remainingMs)
                val editor = preferences.edit()
                editor.putBoolean(
                        ENTITLEMENT_TRIAL,
                        true
                )
                editor.putLong(
                        IAP_TRIAL_REMAINING,
                        remainingMs
                )
                editor.remove(ENTITLEMENT_STANDARD)
                editor.remove(ENTITLEMENT_BUSINESS)
                editor.remove(IAP_BUNDLE)
                editor.apply()
            } else {
                Logger.log("IAP no grant")
                Logger.log("IAP limited_business: " + isLimitedBusiness(context))
                Logger.log(
                        "IAP entitlement_business: " + customerInfo.entitlements[ENTITLEMENT_BUSINESS]?.isActive + " " + customerInfo.entitlements[ENTITLEMENT_BUSINESS]?.originalPurchaseDate
                )
                Logger.log(
                        "IAP entitlement_standard: " + customerInfo.entitlements[ENTITLEMENT_STANDARD]?.isActive + " " + customerInfo.entitlements[ENTITLEMENT_STANDARD]?.originalPurchaseDate
                )

                // The flags written here are only ever set and never cleared by this method, so
                // once reached they persist across later calls.
                val editor = preferences.edit()
                if (!future && !isLegacy(context)) {
                    if (customerInfo.firstSeen.time < twoWeeksTs) {
                        editor.putBoolean(
                                "two_weeks",
                                true
                        )
                    }
                    // extend_cutoff marks users first seen before the remote cutoff.
                    if (customerInfo.firstSeen.time < extendCutoff) {
                        editor.putBoolean(
                                "extend_cutoff",
                                true
                        )

                        // allow_extend_trial2 also needs the install itself to predate the cutoff
                        // and fewer than three trial_extensions: a count of 2 allows it, and 3
                        // does not.
                        if (iapStart < extendCutoff && preferences.getInt("trial_extensions",0) < 3) {
                            editor.putBoolean("allow_extend_trial2", true)
                        }
                    }
                }
                // All grant keys are cleared, so isEntitled now depends on isFree and isLegacy
                // alone.
                editor.remove(ENTITLEMENT_STANDARD)
                editor.remove(ENTITLEMENT_BUSINESS)
                editor.remove(ENTITLEMENT_TRIAL)
                editor.remove(IAP_ACTIVE_SUBSCRIPTION)
                editor.remove(IAP_TRIAL_REMAINING)
                editor.remove(IAP_BUNDLE)
                editor.apply()
            }
        }

        @JvmStatic
        fun contains(products: Set<String>, id: String): Boolean {
            // Substring match rather than equality, so an id containing lifetime_bundle also
            // matches lifetime. Returns false for an empty set.
            for (skuCheck in products) {
                if (skuCheck.contains(id)) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun resetBusinessSettings(context: Context) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            // Turns off the sleep and startOnBootNew settings and sets rotatetv to "0";
            // checkEntitlement calls this on every standard grant.
            editor.putBoolean("sleep", false)
            editor.putBoolean("startOnBootNew", false)
            editor.putString("rotatetv", "0")
            editor.apply()
        }
        @JvmStatic
        fun isSubscription(context: Context): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            // Requires iap_free, so this returns false whenever the remote flag is off, even with
            // a stored subscription id.
            return isFree() && preferences.getString(IAP_ACTIVE_SUBSCRIPTION, null) != null
        }
        @JvmStatic
        fun subscription(context: Context): String? {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            return preferences.getString(IAP_ACTIVE_SUBSCRIPTION, null)
        }

        @JvmStatic
        fun isEntitled(context: Context): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            // The gates run in order: with iap_free off everything is granted, then legacy, trial,
            // standard and business each grant. isLegacy may delete an expired pending timestamp,
            // so this query can write preferences.
            if (!isFree()) {
                return true
            }

            if (isLegacy(context)) {
                return true
            }

            if (isTrial(context)) {
                return true
            }

            if (preferences.getBoolean(ENTITLEMENT_STANDARD, false)) {
                return true
            }

            if (preferences.getBoolean(ENTITLEMENT_BUSINESS, false)) {
                return true
            }

            return false
        }

        @JvmStatic
        fun isTrial(context: Context): Boolean {
            if (!isFree()) {
                return false
            }

            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            // A stored trial flag counts only when nothing stronger applies: legacy, lifetime,
            // subscription or business each override it.
            return preferences.getBoolean(ENTITLEMENT_TRIAL, false) && !isLegacy(context) && !isLifetime(context) && !isSubscription(context) && !isBusiness(context)
        }
        @JvmStatic
        fun trialRemaining(context: Context): Long {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Milliseconds left as computed at the last checkEntitlement; the value does not count
            // down between evaluations, and it is 0 when unset.
            return preferences.getLong(IAP_TRIAL_REMAINING, 0)
        }

        @JvmStatic
        fun isBusiness(context: Context): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            if (preferences.getBoolean(ENTITLEMENT_BUSINESS, false)) {
                return true
            }
            return false
        }

        @JvmStatic
        fun incrementSlideshow(context: Context) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            var slideshows = preferences.getLong("num_slideshows", 0L)
            slideshows += 1L
            val editor = preferences.edit()
            editor.putLong("num_slideshows", slideshows)
            // Feeds the more-than-five-slideshows gate in promptBusinessUpgrade; commit writes
            // synchronously.
            editor.commit()
        }

        @JvmStatic
        fun promptBusinessUpgrade(context: Context): Boolean {
            // Decides whether to auto-show the business upgrade and, when it does, records the
            // prompt. Every gate below returns false early.
            if (isTrial(context)) {
                return false
            }

            if (!isEntitled(context)) {
                return false
            }

            if (isBusiness(context)) {
                return false
            }

            var enabled = RemoteConfig.bool("iap_prompt_business")

            // On the Amazon store, the Amazon-specific remote flag replaces the general one rather
            // than combining with it.
            if (SharedConstants.AMAZON_STORE) {
                enabled = RemoteConfig.bool("iap_prompt_business_amazon")
            }

            if (!enabled) {
                return false
            }

            if (!SystemUtils.isConnected(context)) {
                return false
            }

            // The business purchase screen needs cached business packages, so no prompt is offered
            // before they load.
            if (sBusinessPackages == null) {
                return false
            }

            // Only TVs and tablets are prompted.
            if (!SharedConstants.isTV(context) && !SharedConstants.isTablet(context)) {
                return false
            }

            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            val counts = preferences.getLong("num_slideshows", 0L)
            // More than five slideshows are required; a count of exactly 5 still returns false.
            if (counts <= 5L) {
                return false
            }

            // An earlier prompt, including the date recorded by a Pixfolio bundle grant,
            // suppresses another for 120 days: prompted 100 days ago returns false, 121 days ago
            // continues.
            if (preferences.getBoolean("prompted_upgrade", false) && System.currentTimeMillis() - preferences.getLong(
                            "prompted_upgrade_date",
                            0L
                    ) <= DAY * 120
            ) {
                return false
            }

            val useCount = preferences.getInt("usecount", 0)
            val prompts = preferences.getInt("upgrade_prompts", 0)

            // Recording the prompt here starts the next 120-day quiet period and increments
            // upgrade_prompts.
            if (useCount >= RemoteConfig.number("iap_prompt_business_after_uses")) {

                val editor = preferences.edit()
                editor.putBoolean(
                        "prompted_upgrade",
                        true
                )
                editor.putLong(
                        "prompted_upgrade_date",
                        System.currentTimeMillis()
                )
                editor.putInt("upgrade_prompts", prompts + 1)
                editor.apply()

                Analytics.logEvent("iap_autoshow_business_upgrade")

                return true
            }

            return false
        }

        @JvmStatic
        fun isFree(): Boolean {
            // Read from remote config on every call; when false, isEntitled returns true, while
            // isTrial and isSubscription return false.
            return RemoteConfig.bool("iap_free")
        }

        @JvmStatic
        fun isLimitedBusiness(context: Context): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            return preferences.getBoolean("limited_business", false)
        }
        @JvmStatic
        fun isLifetime(context: Context): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            // Standard access without a stored subscription counts as lifetime.
            return preferences.getBoolean(ENTITLEMENT_STANDARD, false) && !isSubscription(context)
        }
        @JvmStatic
        fun getFormattedLicenseCode(context: Context): String {
            var registered = registered(context)
            // Ids longer than 8 characters are split into groups of 4, joined with dashes and
            // upper-cased: abcdef0123456789 becomes ABCD-EF01-2345-6789. Shorter ids are returned
            // as stored.
            if (registered.length > 8) {
                registered = registered.chunked(4).joinToString("-").uppercase(Locale.US)
            }
            return registered
        }

        @JvmStatic
        fun getCurrentLicense(context: Context): String {
            val bundle = isBundle(context)

            // Labels are picked by priority: business, then legacy or limited business when no
            // payment is pending, lifetime, subscription, pending payment, and finally the
            // purchase description.
            if (isBusiness(context)) {
                return if (bundle) {
                    context.resources.getString(R.string.iap_business_bundle)
                } else {
                    context.resources.getString(R.string.iap_business)
                }
            } else if (!isPending(context) && (isLegacy(context) || isLimitedBusiness(context))) {
                return context.resources.getString(R.string.iap_legacy)
            } else if (!isTrial(context) && isLifetime(context)) {
                return if (bundle) {
                    context.resources.getString(R.string.iap_lifetime_bundle)
                } else {
                    context.resources.getString(R.string.iap_lifetime)
                }
            } else if (isSubscription(context)) {
                val sub = subscription(context)
                // isSubscription has just confirmed the stored id is non-null. Any id containing
                // month is labelled monthly; every other id is labelled yearly.
                if (sub!!.contains("month")) {
                    return if (bundle) {
                        context.resources.getString(R.string.iap_monthly_bundle)
                    } else {
                        context.resources.getString(R.string.settings_current_monthly)
                    }
                } else {
                    return if (bundle) {
                        context.resources.getString(R.string.iap_yearly_bundle)
                    } else {
                        context.resources.getString(R.string.settings_current_yearly)
                    }
                }
            } else if (isPending(context)) {
                return context.resources.getString(R.string.payment_pending)
            } else {
                return context.resources.getString(R.string.settings_purchase_description)
            }
        }

        @JvmStatic
        fun isBundle(context: Context): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            var bundle: String? = null
            // Pixfolio builds read the tier stored by checkEntitlement; other builds ask
            // queryBundlePurchase.
            if (SharedConstants.isPixfolio()) {
                bundle = preferences.getString(IAP_BUNDLE, null)
            } else {
                bundle = queryBundlePurchase(context)
            }

            // Only the values business and standard count as a bundle.
            if (bundle != null) {
                if (bundle == "business" || bundle == "standard") {
                    return true
                }
            }

            return false
        }
        @JvmStatic
        fun queryBundlePurchase(context: Context): String {
            return ""
        }
        @JvmStatic
        fun md5(input: String): String {
            val md = MessageDigest.getInstance("MD5")
            // BigInteger drops leading zero digits, so padStart restores the full 32 lowercase hex
            // characters; a digest whose first byte is 0x0f would otherwise print only 31.
            // toByteArray encodes as UTF-8.
            return BigInteger(1, md.digest(input.toByteArray())).toString(16).padStart(32, '0')
        }

        @JvmStatic
        fun canShow(): Boolean {
            // True only after configuration and a successful offerings load.
            return Purchases.isConfigured && sPackages != null
        }

        @JvmStatic
        fun show(activity: Activity) {
            show(activity, false)
        }

        @JvmStatic
        fun show(activity: Activity, business: Boolean) {
            // The clock check runs only when offerings are missing and the device is online.
            // sIncorrectTime is reset first and then updated from a background thread, so readers
            // may still see false for a while.
            if (sPackages == null) {
                if (SystemUtils.isConnected(activity)) {
                    sIncorrectTime = false
                    Thread {
                        sIncorrectTime = !SystemUtils.checkTime()
                    }.start()
                }
            }

            if (Purchases.isConfigured) {
                Logger.log("IAP isConfigured true")
            } else {
                Logger.log("IAP isConfigured false")
            }

            // An unentitled Amazon install still waiting for configuration gets a dialog that
            // cannot be cancelled and keeps polling while neither condition holds.
            if (SharedConstants.AMAZON_STORE && !isEntitled(activity) && !Purchases.isConfigured) {
                val dialog = MaterialDialog.Builder(activity)
                        .content(R.string.checking_store).autoDismiss(false).cancelable(false).build()
                SharedConstants.roundCorners(dialog)
                dialog.show()
                // Handler() binds to the calling thread's Looper, so each poll runs on the thread
                // that called show.
                val handler = Handler()
                // Polls every second until the store is configured or the Amazon lookup failed
                var r: () -> Unit = {}
                // r refers to itself through the var, so every run can reschedule itself on the
                // same handler until it finally calls innerShow.
                r = {
                    if (Purchases.isConfigured || sAmazonFailed) {
                        try {
                            dialog.dismiss()
                        } catch (ignored: Throwable) {
                        }
                        innerShow(activity, business)
                    } else {
                        handler.postDelayed(r, 1000)
                    }
                }
                handler.postDelayed(r, 1000)

            } else if (!SharedConstants.AMAZON_STORE && sPackages == null) {
                // Google Play installs with no offerings first verify Play services. Any result
                // other than SUCCESS returns without reaching innerShow, unless a later resolution
                // succeeds. Exceptions from the check are logged and fall through to innerShow.
                try {
                    val googleAPI = GoogleApiAvailability.getInstance()
                    val result = googleAPI.isGooglePlayServicesAvailable(activity)
                    if (result != ConnectionResult.SUCCESS) {
                        Logger.log("No google play connection " + result)
                        Analytics.logEvent("iap_no_google_play_connection")
                        // User-resolvable errors start the platform resolution flow; its
                        // completion listener is tied to the activity.
                        if (googleAPI.isUserResolvableError(result)) {
                            googleAPI.makeGooglePlayServicesAvailable(activity)
                                    .addOnCompleteListener(activity) { task ->
                                        if (task.isSuccessful) {
                                            Analytics.logEvent("iap_no_google_play_connection_recovered")
                                            innerShow(activity, business)
                                        } else {
                                            Analytics.logEvent("iap_no_google_play_connection2")
                                            Logger.log("No Google Play Connection Recovery", Throwable("No Google Play Connection Recovery"))
                                            val ffid = PreferenceManager.getDefaultSharedPreferences(
                                                    activity).getString("crashlyticsUserId", null)
                                            // The help message embeds the trouble_url string
                                            // inside trouble_purchasing_store.
                                            val message = activity.resources.getString(
                                                    R.string.trouble_purchasing_store,
                                                    activity.resources.getString(
                                                            R.string.trouble_url
                                                    )
                                            )
                                            try {
                                                val dialog = MaterialDialog.Builder(activity)
                                                        .content(message)
                                                        .positiveText(R.string.ok).positiveFocus(
                                                                true).autoDismiss(true).build()
                                                SharedConstants.roundCorners(dialog)
                                                dialog.show()
                                            } catch (ignored: Throwable) {
                                            }
                                        }
                                    }
                        } else {
                            // Errors that are not resolvable only show the help dialog; the return
                            // below then skips innerShow.
                            Analytics.logEvent("iap_no_google_play_connection3")
                            Logger.log("No Google Play Connection", Throwable("No Google Play Connection"))
                            val ffid = PreferenceManager.getDefaultSharedPreferences(activity).getString("crashlyticsUserId", null)
                            val message = activity.resources.getString(
                                    R.string.trouble_purchasing_store,
                                    activity.resources.getString(R.string.trouble_url)
                            )
                            try {
                                val dialog = MaterialDialog.Builder(activity).content(message)
                                        .positiveText(R.string.ok).positiveFocus(true).autoDismiss(
                                                true).build()
                                SharedConstants.roundCorners(dialog)
                                dialog.show()
                            } catch (ignored: Throwable) {
                            }
                        }
                        return
                    }
                } catch (t: Throwable) {
                    Logger.log(t)
                }

                innerShow(activity, business)
            } else {
                innerShow(activity, business)
            }
        }

        @JvmStatic
        fun innerShow(activity: Activity, business: Boolean) {
            // Stops when Amazon.checkLicense rejects the activity, before any connectivity or
            // package checks.
            if (!Amazon.checkLicense(activity)) {
                return
            }

            if (!SystemUtils.isConnected(activity)) {
                Analytics.logEvent("iap_show_no_internet")
                Toast.makeText(activity, R.string.error_no_internet_available, Toast.LENGTH_LONG).show()
                return
            }

            // Expired users are only logged here; they still reach the purchase screen.
            if (!isEntitled(activity)) {
                Analytics.logEvent("iap_show_trial_expired")
            }

            if (business) {
                // Business requests need sBusinessPackages; the standard path below needs
                // sPackages instead.
                if (sBusinessPackages != null) {
                    Analytics.logEvent("iap_show_business")
                    val iap = Intent()
                    iap.setClass(activity, IAPActivity::class.java)
                    iap.putExtra("business", business)
                    activity.startActivity(iap)
                } else {
                    if (!SystemUtils.isConnected(activity)) {
                        Toast.makeText(
                                activity,
                                R.string.error_no_internet_available,
                                Toast.LENGTH_LONG
                        ).show()
                    } else {
                        // While a fetch is pending, repeat calls are dropped with only a log line
                        // and no feedback to the user.
                        if (REQUESTING) {
                            Logger.log("IAP no packages, already retrieving...")
                        } else {
                            // Without a configured SDK no fetch is possible, so registration is
                            // retried. login then loads offerings but does not call innerShow, so
                            // the screen has to be requested again.
                            if (!Purchases.isConfigured) {
                                val preferences = PreferenceManager.getDefaultSharedPreferences(
                                        activity)
                                val registered = preferences.getString(IAP_REGISTERED_USER, null)
                                Logger.log("IAP user not registered " + registered)
                                Logger.log(
                                        "IAP no packages, but not configured... reissuing register " + registered,
                                        Throwable("IAP no packages, but not configured... reissuing register")
                                )
                                registerExisting(activity)
                            } else {
                                REQUESTING = true
                                Logger.log("IAP no packages, so retrieving...")
                                // Both callbacks clear REQUESTING. On error the SDK message is
                                // shown as a toast. On success the lists are replaced, and
                                // innerShow re-enters only when the business list is now non-null,
                                // so a missing business offering ends silently.
                                Purchases.sharedInstance.getOfferingsWith({ error ->
                                    REQUESTING = false
                                    Logger.log("IAP error retrieving packages " + error.message)
                                    Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show()
                                }) { offerings ->
                                    REQUESTING = false
                                    sPackages = offerings.current?.availablePackages?.toMutableList()
                                    sBusinessPackages = offerings["business"]?.availablePackages?.toMutableList()
                                    if (sBusinessPackages != null) {
                                        innerShow(activity, business)
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (sPackages != null) {
                // The IAPActivity is opened with the business extra set to false on this path.
                Analytics.logEvent("iap_show")
                if (!isEntitled(activity)) {
                    Analytics.logEvent("iap_show_expired")
                }

                // two_weeks comes from the no-grant branch of checkEntitlement.
                if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("two_weeks", false)) {
                    Analytics.logEvent("iap_show_two_weeks")
                }

                val iap = Intent()
                iap.setClass(activity, IAPActivity::class.java)
                iap.putExtra("business", business)
                activity.startActivity(iap)
            } else {
                if (!SystemUtils.isConnected(activity)) {
                    Toast.makeText(
                            activity,
                            R.string.error_no_internet_available,
                            Toast.LENGTH_LONG
                    ).show()
                } else {
                    if (REQUESTING) {
                        Logger.log("IAP no packages, already retrieving...")
                    } else {
                        // Same recovery as the business path: registration is retried without
                        // reopening the screen afterwards.
                        if (!Purchases.isConfigured) {
                            Analytics.logEvent("iap_show_notconfigured")
                            val preferences = PreferenceManager.getDefaultSharedPreferences(
                                    activity)
                            val registered = preferences.getString(IAP_REGISTERED_USER, null)
                            Logger.log("IAP user not registered " + registered)
                            Logger.log(
                                    "IAP no packages and not configured... reissuing register for " + registered,
                                    Throwable("IAP no packages, but not configured... reissuing register")
                            )
                            registerExisting(activity)
                        } else {
                            REQUESTING = true
                            Logger.log("IAP no packages, so retrieving...")
                            // On success, innerShow re-enters only when sPackages became non-null,
                            // which prevents a loop when the current offering is absent.
                            Purchases.sharedInstance.getOfferingsWith({ error ->
                                REQUESTING = false
                                Logger.log("IAP error retrieving packages " + error.message)
                                Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show()
                            }) { offerings ->
                                REQUESTING = false
                                sPackages = offerings.current?.availablePackages?.toMutableList()
                                sBusinessPackages = offerings["business"]?.availablePackages?.toMutableList()
                                if (sPackages != null) {
                                    innerShow(activity, business)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
