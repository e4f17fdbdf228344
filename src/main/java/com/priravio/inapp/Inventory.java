package com.priravio.inapp;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the products owned, and the details the store gave for them.
 */
public class Inventory {
    /**
     * Both maps are keyed by sku; get methods return null for an unknown sku.
     */
    Map<String,String> mSkuMap = new HashMap<String,String>();
    Map<String,Purchase> mPurchaseMap = new HashMap<String,Purchase>();

    public String getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
    public boolean hasDetails(String sku) { return mSkuMap.containsKey(sku); }

    void addSkuDetails(String sku, String details) { mSkuMap.put(sku, details); }
    /**
     * A later purchase of the same sku replaces the earlier one.
     */
    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
