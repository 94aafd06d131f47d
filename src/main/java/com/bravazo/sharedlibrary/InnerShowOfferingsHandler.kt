/*
 * Stores the three discount package lists and the main plan list from loaded offerings, then shows
 * the purchase screen and clears IAP.REQUESTING. Each list is written only when its offering
 * exists and has at least one package, so otherwise the earlier value is kept. The screen is shown
 * only once a non-empty main plan list is found.
 */
package com.bravazo.sharedlibrary

import android.app.Activity

import com.revenuecat.purchases.Offerings

class InnerShowOfferingsHandler(private val activity: Activity, private val business: Boolean) : (Offerings) -> Unit {

    override fun invoke(offerings: Offerings) {
        // Discount lists are stored first, so they are already set by the time IAP.show runs
        // below.
        offerings.all["discount_third"]?.availablePackages
                ?.takeIf { it.isNotEmpty() }
                ?.also {
                    IAP.sDiscountThirdPackages = it
                }
        offerings.all["discount"]?.availablePackages
                ?.takeIf { it.isNotEmpty() }
                ?.also {
                    IAP.sDiscountSecondPackages = it
                }
        offerings.all["discount_ten"]?.availablePackages
                ?.takeIf { it.isNotEmpty() }
                ?.also {
                    IAP.sDiscountFirstPackages = it
                }
        // With iap_ab_plans on, the plan offering's ID is read from iap_ab_plan1; otherwise the
        // current offering supplies the plans.
        if (RemoteConfig.bool("iap_ab_plans")) {
            //abtesting
            val abId = RemoteConfig.string("iap_ab_plan1")
            offerings.all[abId]?.availablePackages
                    ?.takeIf { it.isNotEmpty() }
                    ?.also {
                        IAP.sPackages = it
                        IAP.show(activity, business)
                        IAP.REQUESTING = false
                    }
        } else {
            //base
            offerings.current?.availablePackages
                    ?.takeIf { it.isNotEmpty() }
                    ?.also {
                        IAP.sPackages = it
                        IAP.show(activity, business)
                        IAP.REQUESTING = false
                    }
        }
    }
}
