/*
 * Stand-in for Google Play Billing Library's PurchasesUpdatedListener (see BillingClient): never
 * called, as the stand-in sells nothing.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(BillingResult billingResult, List purchases);
}
