// Plain stand-in for Google Play Billing (com.android.billingclient.api), written from the app's calls.
// It answers unpaid: no products and no purchases exist until a test adds them through TestStore.
package com.android.billingclient.api;

/** Made only by TestStore.addProduct. */
public class ProductDetails {
    private final String mProductId;
    private final String mProductType;
    private final String mTitle;
    private final String mDescription;
    private final OneTimePurchaseOfferDetails mOneTimePurchaseOfferDetails;

    ProductDetails(String productId, String productType, String title, String description,
                   String formattedPrice, long priceAmountMicros) {
        mProductId = productId;
        mProductType = productType;
        mTitle = title;
        mDescription = description;
        // Offer details are never null in this stub, whereas the library gives null for a product
        // without a one-time offer, such as a subscription.
        mOneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros);
    }

    public String getProductId() {
        return mProductId;
    }

    public String getProductType() {
        return mProductType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return mOneTimePurchaseOfferDetails;
    }

    public static class OneTimePurchaseOfferDetails {
        private final String mFormattedPrice;
        private final long mPriceAmountMicros;

        OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros) {
            mFormattedPrice = formattedPrice;
            mPriceAmountMicros = priceAmountMicros;
        }

        public String getFormattedPrice() {
            return mFormattedPrice;
        }

        public long getPriceAmountMicros() {
            return mPriceAmountMicros;
        }
    }
}
