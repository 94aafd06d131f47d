/*
 * Picks the business package list from loaded offerings, stores it in IAP.sBusinessPackages, shows
 * the purchase screen and clears IAP.REQUESTING. If the chosen offering is missing or has no
 * packages, nothing is stored or shown and the flag is left unchanged.
 */
package com.bravazo.sharedlibrary

import android.app.Activity

import com.revenuecat.purchases.Offerings

class InnerShowBusinessOfferingsHandler(private val activity: Activity, private val business: Boolean) : (Offerings) -> Unit {

    override fun invoke(offerings: Offerings) {
        // The iap_ab_business flag chooses the offering: with it on, the ID comes from
        // iap_ab_business1, otherwise the fixed business_upgrade offering is used.
        if (RemoteConfig.bool("iap_ab_business")) {
            //abtesting
            val abId = RemoteConfig.string("iap_ab_business1")
            offerings.all[abId]?.availablePackages
                    ?.takeIf { it.isNotEmpty() }
                    ?.also {
                        IAP.sBusinessPackages = it
                        IAP.show(activity, business)
                        IAP.REQUESTING = false
                    }
        } else {
            //base
            offerings.all["business_upgrade"]?.availablePackages
                    ?.takeIf { it.isNotEmpty() }
                    ?.also {
                        IAP.sBusinessPackages = it
                        IAP.show(activity, business)
                        IAP.REQUESTING = false
                    }
        }
    }
}
