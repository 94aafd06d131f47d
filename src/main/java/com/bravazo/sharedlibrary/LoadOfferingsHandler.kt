/*
 * Caches offerings for later use without showing anything. It fills IAP.sPackages,
 * IAP.sBusinessPackages and the three discount lists. Each list is taken from its offering only if
 * that offering exists and has at least one package; otherwise the previous value stays. Plan and
 * business selection follow the same remote-config rules as the show handlers, using either an A/B
 * offering ID or the default.
 */
package com.bravazo.sharedlibrary

import com.revenuecat.purchases.Offerings

object LoadOfferingsHandler : (Offerings) -> Unit {

    override fun invoke(offerings: Offerings) {
        Logger.log("IAP loaded offerings")
        // Plans come from the offering named by iap_ab_plan1 when the A/B flag is on, and from the
        // current offering otherwise.
        if (RemoteConfig.bool("iap_ab_plans")) {
            //abtesting
            val abId = RemoteConfig.string("iap_ab_plan1")
            offerings.all[abId]?.availablePackages
                    ?.takeIf { it.isNotEmpty() }
                    ?.also {
                        IAP.sPackages = it
                    }
        } else {
            //base
            offerings.current?.availablePackages
                    ?.takeIf { it.isNotEmpty() }
                    ?.also {
                        IAP.sPackages = it
                    }
        }
        // Business packages come from the offering named by iap_ab_business1 when its flag is on,
        // and from business_upgrade otherwise.
        if (RemoteConfig.bool("iap_ab_business")) {
            //abtesting
            val abId = RemoteConfig.string("iap_ab_business1")
            offerings.all[abId]?.availablePackages
                    ?.takeIf { it.isNotEmpty() }
                    ?.also {
                        IAP.sBusinessPackages = it
                    }
        } else {
            //base
            offerings.all["business_upgrade"]?.availablePackages
                    ?.takeIf { it.isNotEmpty() }
                    ?.also {
                        IAP.sBusinessPackages = it
                    }
        }
        // Discount lists always use fixed offering IDs, whatever the remote-config flags say.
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
    }
}
