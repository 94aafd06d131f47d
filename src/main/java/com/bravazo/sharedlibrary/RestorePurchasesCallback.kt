/*
 * Handles the result of a purchase restore. On success it stores the sync time, inspects the
 * purchases and reloads offerings; on failure it only logs the error.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.content.SharedPreferences

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback

class RestorePurchasesCallback(private val prefs: SharedPreferences, private val context: Context) : ReceiveCustomerInfoCallback {

    override fun onReceived(customerInfo: CustomerInfo) {
        prefs.edit().apply {
            putLong(IAP.IAP_LAST_SYNC, System.currentTimeMillis())
            apply()
        }
        // Purchases are inspected before offerings reload, the same order the refresh callback
        // uses.
        IAP.inspectPurchases(context, customerInfo)
        IAP.loadOfferings(context)
    }

    override fun onError(purchasesError: PurchasesError) {
        Logger.log("IAP error: $purchasesError")
    }

}
