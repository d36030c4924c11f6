// Plain stand-in for Google Play Billing (com.android.billingclient.api), written from the app's calls.
// It answers unpaid: no products and no purchases exist until a test adds them through TestStore.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** All callbacks arrive on the main looper. */
public class BillingClient {
    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected;
    private boolean mEnded;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /**
     * The context is ignored here and no connection to Google Play is bound, unlike the public
     * client.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mEnded) {
                    listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED,
                            "Client was ended"));
                    return;
                }
                mConnected = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        mConnected = false;
        mEnded = true;
        TestStore.clientEnded(this);
    }

    /** Returns only the added products that were asked for, with the asked type. */
    public void queryProductDetailsAsync(final QueryProductDetailsParams params,
                                         final ProductDetailsResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ProductDetails> found = new ArrayList<>();
                if (!mConnected) {
                    listener.onProductDetailsResponse(disconnected(), found);
                    return;
                }
                for (QueryProductDetailsParams.Product product : params.getProductList()) {
                    ProductDetails details = TestStore.findProduct(product.getProductId());
                    if (details != null && details.getProductType().equals(product.getProductType())
                            && !found.contains(details)) {
                        found.add(details);
                    }
                }
                listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
            }
        });
    }

    /**
     * Opens the purchase flow of the first product and returns OK. Nothing is bought until a test
     * calls TestStore.completePurchase (or TestStore.cancelPurchase).
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity argument goes unused and no purchase screen is shown, whereas the public
        // library launches Google Play's purchase UI from that activity.
        if (!mConnected) {
            return disconnected();
        }
        List<BillingFlowParams.ProductDetailsParams> list = params.getProductDetailsParamsList();
        if (list == null || list.isEmpty() || list.get(0).getProductDetails() == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No product details given");
        }
        String productId = list.get(0).getProductDetails().getProductId();
        if (TestStore.findProduct(productId) == null) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product " + productId);
        }
        if (TestStore.isOwned(productId)) {
            return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned");
        }
        TestStore.openFlow(this, productId);
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /** Returns the owned (not consumed) purchases of the asked type. */
    public void queryPurchasesAsync(final QueryPurchasesParams params, final PurchasesResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnected) {
                    listener.onQueryPurchasesResponse(disconnected(), new ArrayList<Purchase>());
                    return;
                }
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""),
                        TestStore.ownedPurchases(params.getProductType()));
            }
        });
    }

    /** Removes the owned purchase with the given token. */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                if (!mConnected) {
                    result = disconnected();
                } else if (TestStore.consume(params.getPurchaseToken())) {
                    result = new BillingResult(BillingResponseCode.OK, "");
                } else {
                    result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
                }
                if (listener != null) {
                    listener.onConsumeResponse(result, params.getPurchaseToken());
                }
            }
        });
    }

    /** Delivers a purchase update on the main looper, unless this client has been ended by then. */
    void deliverPurchasesUpdated(final BillingResult result, final List<Purchase> purchases) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mEnded && mListener != null) {
                    mListener.onPurchasesUpdated(result, purchases);
                }
            }
        });
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected");
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * This does nothing in this stub, whereas the public builder records that pending
         * purchases are supported.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    /**
     * Only INAPP is defined here, while the public class also has SUBS.
     */
    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }
}
