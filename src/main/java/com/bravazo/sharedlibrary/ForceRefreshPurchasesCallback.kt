/*
 * Fetches customer info and hands it to IAP for inspection, then reloads offerings; on failure it
 * only logs the error.
 */
package com.bravazo.sharedlibrary

import android.content.Context

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback

class ForceRefreshPurchasesCallback(private val context: Context) : ReceiveCustomerInfoCallback {
    override fun onReceived(customerInfo: CustomerInfo) {
        // Purchases are inspected before offerings load, and offerings are only reloaded after a
        // successful fetch.
        IAP.inspectPurchases(context, customerInfo)
        IAP.loadOfferings(context)
    }

    override fun onError(purchasesError: PurchasesError) {
        Logger.log("IAP error: $purchasesError")
    }

}
