/*
 * Stand-in for the Play Store's in-app billing helper (IabHelper), which needs Google Play: setup
 * succeeds; an inventory query fails while the phone has no network (the app then reads the
 * purchases it stored) and otherwise finds only the products a test marked as bought; a purchase
 * flow is cancelled, as if the user left the payment screen, unless a test marked the product.
 * Nothing in the app calls markBought.
 */
package com.priravio.inapp;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;

    static final Set<String> bought = new HashSet<String>();

    /** For tests only: the store reports exactly these products as bought from now on. */
    public static void markBought(String... skus) {
        bought.clear();
        bought.addAll(Arrays.asList(skus));
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    Context mContext;

    /**
     * The key is ignored here; the real IabHelper keeps it to check purchase signatures.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // The listener runs before startSetup returns; the real helper calls it only once the
        // billing service is bound.
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnected()) {
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, "Billing service unavailable."), null);
            return;
        }
        Inventory inv = new Inventory();
        for (String sku : bought) {
            inv.addPurchase(new Purchase(sku, System.currentTimeMillis(), now()));
            inv.addSkuDetails(sku, sku);
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        if (bought.contains(sku))
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku, System.currentTimeMillis(), extraData));
        else
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, requestCode, listener, extraData);
    }

    public void flagEndAsync() {
    }

    public void dispose() {
    }

    /** The developer payload the app sends with a purchase: its time, as InAppManager writes it. */
    static String now() {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
    }
}
