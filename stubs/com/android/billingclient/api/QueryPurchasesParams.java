package com.android.billingclient.api;

/**
 * Stand-in for the billing library's purchases query (see {@link BillingClient}); only in-app
 * products exist here, so the type is not kept.
 */
public class QueryPurchasesParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Ignored here; the billing library queries only that type.
         */
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
