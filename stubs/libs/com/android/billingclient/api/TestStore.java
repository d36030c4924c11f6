// Plain stand-in for Google Play Billing (com.android.billingclient.api), written from the app's calls.
// Test-only entry point of the stand-in: the app's code never calls this class. The store starts
// empty (no products, no purchases); only a test's own calls add products and complete purchases.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class TestStore {
    private static final Map<String, ProductDetails> sProducts = new LinkedHashMap<>();
    /** Owned (not yet consumed) purchases by token. */
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<>();
    private static BillingClient sFlowClient;
    private static String sFlowProductId;

    private TestStore() {
    }

    /** Adds (or replaces) an in-app product that queryProductDetailsAsync can then return. */
    public static synchronized void addProduct(String productId, String title, String description,
                                               String formattedPrice, long priceAmountMicros) {
        sProducts.put(productId, new ProductDetails(productId, BillingClient.ProductType.INAPP,
                title, description, formattedPrice, priceAmountMicros));
    }

    /**
     * Completes the open purchase flow (launchBillingFlow) for productId: makes a Purchase with a
     * fresh token, records it as owned and delivers it (response OK) to the PurchasesUpdatedListener
     * of the client that opened the flow, on the main looper. Throws IllegalStateException when no
     * flow is open for that product.
     */
    public static synchronized Purchase completePurchase(String productId) {
        if (sFlowClient == null || !sFlowProductId.equals(productId)) {
            throw new IllegalStateException("No purchase flow is open for " + productId
                    + (sFlowProductId != null ? " (open: " + sFlowProductId + ")" : ""));
        }
        BillingClient client = sFlowClient;
        sFlowClient = null;
        sFlowProductId = null;

        ProductDetails details = sProducts.get(productId);
        String type = details != null ? details.getProductType() : BillingClient.ProductType.INAPP;
        Purchase purchase = new Purchase(productId, type, "test-purchase-" + UUID.randomUUID());
        sOwned.put(purchase.getPurchaseToken(), purchase);

        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        client.deliverPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""), purchases);
        return purchase;
    }

    /**
     * The user backs out of the open flow: delivers USER_CANCELED with a null purchase list to its
     * client, on the main looper. Throws IllegalStateException when no flow is open.
     */
    public static synchronized void cancelPurchase() {
        if (sFlowClient == null) {
            throw new IllegalStateException("No purchase flow is open");
        }
        BillingClient client = sFlowClient;
        sFlowClient = null;
        sFlowProductId = null;
        client.deliverPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED,
                "User canceled"), null);
    }

    /** The product id of the open purchase flow, or null. */
    public static synchronized String getOpenFlowProductId() {
        return sFlowProductId;
    }

    /** The owned (not yet consumed) purchases, oldest first. */
    public static synchronized List<Purchase> getOwnedPurchases() {
        return new ArrayList<>(sOwned.values());
    }

    /** Forgets all products, purchases and the open flow. */
    public static synchronized void reset() {
        sProducts.clear();
        sOwned.clear();
        sFlowClient = null;
        sFlowProductId = null;
    }

    static synchronized ProductDetails findProduct(String productId) {
        return sProducts.get(productId);
    }

    static synchronized boolean isOwned(String productId) {
        for (Purchase purchase : sOwned.values()) {
            if (purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    static synchronized void openFlow(BillingClient client, String productId) {
        sFlowClient = client;
        sFlowProductId = productId;
    }

    static synchronized void clientEnded(BillingClient client) {
        if (sFlowClient == client) {
            sFlowClient = null;
            sFlowProductId = null;
        }
    }

    static synchronized List<Purchase> ownedPurchases(String productType) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : sOwned.values()) {
            if (productType == null || productType.equals(purchase.getProductType())) {
                list.add(purchase);
            }
        }
        return list;
    }

    static synchronized boolean consume(String purchaseToken) {
        return purchaseToken != null && sOwned.remove(purchaseToken) != null;
    }
}
