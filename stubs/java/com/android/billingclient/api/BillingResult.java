/*
 * Stand-in for Google Play Billing Library's BillingResult (see BillingClient): always OK.
 */
package com.android.billingclient.api;

/**
 * Has no response code or debug message, unlike the real class.
 */
public final class BillingResult {
}
