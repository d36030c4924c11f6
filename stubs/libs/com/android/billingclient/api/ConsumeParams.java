// Plain stand-in for Google Play Billing (com.android.billingclient.api), written from the app's calls.
// It answers unpaid: no products and no purchases exist until a test adds them through TestStore.
package com.android.billingclient.api;

public class ConsumeParams {
    private final String mPurchaseToken;

    private ConsumeParams(String purchaseToken) {
        mPurchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return mPurchaseToken;
    }

    public static class Builder {
        private String mPurchaseToken;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            mPurchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            // Null token builds here; Play Billing's build() throws.
            return new ConsumeParams(mPurchaseToken);
        }
    }
}
