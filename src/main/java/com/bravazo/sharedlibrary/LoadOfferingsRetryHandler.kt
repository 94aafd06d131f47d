/*
 * Reacts to an offerings load error by retrying with the next attempt number until attempts is
 * reached, then reports the error with an exception. Retries only happen when the device is not
 * rooted, not sideloaded and the locale country is not RU. Otherwise the error is logged once
 * without an exception.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.os.Build

import com.revenuecat.purchases.PurchasesError

import java.util.Locale

class LoadOfferingsRetryHandler(private val attempt: Int, private val attempts: Int, val context: Context) : (PurchasesError) -> Unit {

    override fun invoke(error: PurchasesError) {
        if (!SharedConstants.ROOTED && !SharedConstants.SIDELOAD && Locale.getDefault().country != "RU") {
            // For example, attempt 1 of 3 sleeps 250 ms on the calling thread and calls
            // loadOfferings with 2. At attempt 3 there is no retry and the error is reported
            // instead.
            if (attempt < attempts) {
                try {
                    Thread.sleep(250)
                } catch (t: Throwable) {
                }
                Logger.log("IAP retrying load offerings...")
                IAP.loadOfferings(context, attempt + 1)
            } else {
                // load offerings errors are not reported on older Amazon devices
                if (!SharedConstants.AMAZON_DEVICE || Build.VERSION.SDK_INT >= 23) {
                    Logger.log("IAP error $error", Exception("IAP error $error"))
                }
            }
        } else {
            if (!SharedConstants.AMAZON_DEVICE || Build.VERSION.SDK_INT >= 23) {
                Logger.log("IAP error $error")
            }
        }
    }
}
