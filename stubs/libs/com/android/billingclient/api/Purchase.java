// Plain stand-in for Google Play Billing (com.android.billingclient.api), written from the app's calls.
// It answers unpaid: no products and no purchases exist until a test adds them through TestStore.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Made only by TestStore.completePurchase. */
public class Purchase {
    private final String mProductId;
    private final String mProductType;
    private final String mPurchaseToken;

    Purchase(String productId, String productType, String purchaseToken) {
        mProductId = productId;
        mProductType = productType;
        mPurchaseToken = purchaseToken;
    }

    public int getPurchaseState() {
        // Always PURCHASED here; Play Billing can also report PENDING.
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        products.add(mProductId);
        return products;
    }

    /** {"productId":"..","purchaseToken":".."} */
    public String getOriginalJson() {
        return "{\"productId\":" + JSONObject.quote(mProductId)
                + ",\"purchaseToken\":" + JSONObject.quote(mPurchaseToken) + "}";
    }

    public String getSignature() {
        // Empty here; Play Billing returns a signature.
        return "";
    }

    /** Nothing here acknowledges purchases (consuming is what the app does). */
    public boolean isAcknowledged() {
        return false;
    }

    String getProductType() {
        return mProductType;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + getOriginalJson();
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }
}
