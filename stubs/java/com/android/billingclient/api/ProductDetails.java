/*
 * Stand-in for Google Play Billing Library's ProductDetails (see BillingClient): none is ever made.
 */
package com.android.billingclient.api;

public final class ProductDetails {
}
