/*
 * Runs after login to the purchases backend. It inspects the user's purchases, logs the resulting
 * state, and then either moves an Amazon user to Google Play or syncs and loads offerings. A new
 * user also gets a purchase sync before offerings load.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.content.SharedPreferences

import com.revenuecat.purchases.CustomerInfo

class LoginHandler(private val userId: String, private val context: Context, private val prefs: SharedPreferences, private val newUser: Boolean) :
        (CustomerInfo, Boolean) -> Unit {

    override fun invoke(customerInfo: CustomerInfo, created: Boolean) {
        Logger.log("IAP inspecting purchases on $userId")
        IAP.inspectPurchases(context, customerInfo)
        Logger.log("IAP isTrial ${IAP.isTrial(context)}")
        Logger.log("IAP entitled ${IAP.isEntitled(context)}")
        Logger.log("IAP isAmazonUser ${IAP.isAmazonUser(context)}")
        Logger.log("IAP isGooglePlayCapable ${IAP.isGooglePlayCapable(context)}")
        // Only trial or unentitled users can be switched. Entitled users sync (if new) and then
        // load offerings.
        if (IAP.isTrial(context) || !IAP.isEntitled(context)) {
            // The switch needs all three: an Amazon user, Google Play capability, and the
            // googleplay_fallback flag. This branch loads no offerings itself.
            if (IAP.isAmazonUser(context) && IAP.isGooglePlayCapable(context) && RemoteConfig.bool("googleplay_fallback")) {
                Logger.log("IAP will be registering google play user")
                prefs.edit().apply {
                    // The flag is saved even when no google_play_user is stored. In that case no
                    // registerGooglePlay call is made here.
                    putBoolean("register_google_play", true)
                    apply()
                }
                prefs.getString("google_play_user", null)?.let {
                    Logger.log("IAP switching amazon user to google play user $it")
                    IAP.registerGooglePlay(context, it)
                }
            } else {
                if (newUser) {
                    IAP.syncPurchases(context)
                }
                IAP.loadOfferings(context)
            }
        } else {
            if (newUser) {
                IAP.syncPurchases(context)
            }
            IAP.loadOfferings(context)
        }
    }
}
