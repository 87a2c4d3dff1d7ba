package com.android.billingclient.api;

/**
 * Stand-in for the billing library's product details (see {@link BillingClient}).
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    /**
     * Built from two values here; the library's constructor parses JSON.
     */
    SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
