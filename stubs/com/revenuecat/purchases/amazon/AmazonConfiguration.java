// Stands in for RevenueCat purchases-store-amazon's AmazonConfiguration (not served).
package com.revenuecat.purchases.amazon;

import android.content.Context;

import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.Store;

/** A PurchasesConfiguration for the Amazon Appstore. */
public class AmazonConfiguration extends PurchasesConfiguration {
	public AmazonConfiguration(Builder builder) {
		super(builder);
	}

	public static class Builder extends PurchasesConfiguration.Builder {
		public Builder(Context context, String apiKey) {
			super(context, apiKey);
			store(Store.AMAZON);
		}

		@Override
		public PurchasesConfiguration build() {
			return new AmazonConfiguration(this);
		}
	}
}
