package com.android.billingclient.api;

/**
 * Stand-in for the billing library's listener (see {@link BillingClient}).
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
