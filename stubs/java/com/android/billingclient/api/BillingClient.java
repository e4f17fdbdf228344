/*
 * Stand-in for Google Play Billing Library's BillingClient (com.android.billingclient:billing,
 * which no registry here serves): the members BillingImpl uses. The connection is set up at once
 * and product queries find no products, so nothing is ever bought.
 */
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;

public class BillingClient {
	public static final class ProductType {
		public static final String SUBS = "subs";
	}

	public static final class Builder {
		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			return this;
		}

		public BillingClient build() {
			return new BillingClient();
		}
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	/**
	 * Answers at once; the real client connects and answers asynchronously.
	 */
	public void startConnection(BillingClientStateListener listener) {
		listener.onBillingSetupFinished(new BillingResult());
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
		listener.onProductDetailsResponse(new BillingResult(), new ArrayList<ProductDetails>());
	}
}
