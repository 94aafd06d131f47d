/*
 * Handles a customer-info refresh: it records the sync time, inspects purchases and, when
 * syncOfferings is set, reloads offerings. Errors are logged only when syncOfferings is set and
 * are silent otherwise.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.content.SharedPreferences

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback

class RefreshPurchasesCallback(private val prefs: SharedPreferences, private val context: Context, private val syncOfferings: Boolean) : ReceiveCustomerInfoCallback {
    override fun onReceived(customerInfo: CustomerInfo) {
        prefs.edit().apply {
            // The sync time is written in epoch milliseconds and only on success, so a failed
            // refresh leaves the previous value.
            putLong(IAP.IAP_LAST_SYNC, System.currentTimeMillis())
            apply()
        }
        IAP.inspectPurchases(context, customerInfo)
        if (syncOfferings) {
            IAP.loadOfferings(context)
        }
    }

    override fun onError(purchasesError: PurchasesError) {
        if (syncOfferings) {
            Logger.log("IAP error: $purchasesError")
        }
    }
}
