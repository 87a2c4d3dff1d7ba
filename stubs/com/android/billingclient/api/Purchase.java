package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the billing library's purchase (see {@link BillingClient}); only made by
 * {@link BillingClient#addOwnedPurchaseForTest(String)}.
 */
public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String mOriginalJson;
    private final String mPurchaseToken;
    private boolean mAcknowledged;

    Purchase(String productId) {
        mPurchaseToken = "test-token-" + productId;
        Map<String, Object> json = new HashMap<>();
        json.put("productId", productId);
        json.put("purchaseToken", mPurchaseToken);
        json.put("purchaseState", 0);
        mOriginalJson = new JSONObject(json).toString();
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    /**
     * Fixed here; the library reads the state from the purchase JSON.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    /**
     * Changed in place here, so later queries see the change; the library's Purchase reads
     * acknowledgement from its JSON.
     */
    void setAcknowledged() {
        mAcknowledged = true;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }
}
