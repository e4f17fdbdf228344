package com.priravio.inapp;

/**
 * A purchase as the store reports it: the product, when it was bought, and the developer payload
 * the app sent with the purchase flow.
 */
public class Purchase {
    String mSku;
    long mPurchaseTime;
    String mDeveloperPayload;

    /**
     * Values are kept as given; nothing here checks or converts them.
     */
    public Purchase(String sku, long purchaseTime, String developerPayload) {
        mSku = sku;
        mPurchaseTime = purchaseTime;
        mDeveloperPayload = developerPayload;
    }
    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
}
