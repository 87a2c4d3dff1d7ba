package com.android.billingclient.api;

/**
 * Stand-in for the billing library's purchase-flow request (see {@link BillingClient}); every
 * flow ends unpaid, so the product is not kept.
 */
public class BillingFlowParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Ignored here; the billing library keeps it to name the product being bought.
         */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
