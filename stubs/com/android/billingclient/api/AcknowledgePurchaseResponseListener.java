package com.android.billingclient.api;

/**
 * Stand-in for the billing library's listener (see {@link BillingClient}).
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
