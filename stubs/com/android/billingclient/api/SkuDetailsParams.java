package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the billing library's product query (see {@link BillingClient}).
 */
public class SkuDetailsParams {
    private String mType;
    private List<String> mSkusList;

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * The billing library names this getSkuType and makes it public.
     */
    String getType() {
        return mType;
    }

    List<String> getSkusList() {
        return mSkusList;
    }

    public static class Builder {
        private final SkuDetailsParams mParams = new SkuDetailsParams();

        public Builder setType(String type) {
            mParams.mType = type;
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            mParams.mSkusList = skusList;
            return this;
        }

        public SkuDetailsParams build() {
            return mParams;
        }
    }
}
