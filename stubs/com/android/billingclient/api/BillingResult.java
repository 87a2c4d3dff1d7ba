/*
 * Holds a response code and debug message set at construction; only this package can create one,
 * unlike the library, whose public newBuilder() builds results.
 */
package com.android.billingclient.api;

/**
 * Stand-in for the billing library's result (see {@link BillingClient}).
 */
public class BillingResult {
    private final int mResponseCode;
    private final String mDebugMessage;

    BillingResult(int responseCode, String debugMessage) {
        mResponseCode = responseCode;
        mDebugMessage = debugMessage;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getDebugMessage() {
        return mDebugMessage;
    }
}
