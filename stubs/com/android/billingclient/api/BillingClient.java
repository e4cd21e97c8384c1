// Part of a stand-in for Play Billing, a billing service that no registry here serves.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

public class BillingClient {
    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    // Process-wide purchases; filled only by tests through addPurchaseForTest.
    private static final List<Purchase> STORE = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * This stub ignores the context. Its build() never throws for a missing listener or for
     * pending purchases not being enabled, both of which Play Billing rejects.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static Purchase addPurchaseForTest(String productId) {
        Purchase purchase = new Purchase(productId, UUID.randomUUID().toString(), Purchase.PurchaseState.PURCHASED);
        synchronized (STORE) {
            STORE.add(purchase);
        }
        return purchase;
    }

    public static void clearPurchasesForTest() {
        synchronized (STORE) {
            STORE.clear();
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Once connected, this stub reports every feature as supported.
     */
    public BillingResult isFeatureSupported(String feature) {
        return ready
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
    }

    /**
     * This stub always connects with OK on the main looper and never calls
     * onBillingServiceDisconnected. Play Billing binds to the store service and can fail.
     */
    public void startConnection(BillingClientStateListener listener) {
        post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    /**
     * Only in-app purchases added by addPurchaseForTest are returned. A subscription query always
     * gives an empty list.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> result = new ArrayList<>();
        if (ProductType.INAPP.equals(params.productType)) {
            synchronized (STORE) {
                result.addAll(STORE);
            }
        }
        post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), result));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase found = findPurchase(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
        BillingResult result;
        if (found != null) {
            found.setAcknowledged();
            result = new BillingResult(BillingResponseCode.OK, "");
        } else {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token");
        }
        post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    /**
     * No purchase screen is shown. A product already added by addPurchaseForTest counts as bought,
     * and any other product gives BILLING_UNAVAILABLE. Unlike Play Billing, the same result is
     * both returned and posted to the listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails details = params.productDetailsParamsList.isEmpty()
                ? null : params.productDetailsParamsList.get(0).productDetails;
        Purchase found = details == null
                ? null : findPurchase(purchase -> purchase.getProducts().contains(details.getProductId()));
        final BillingResult result;
        final List<Purchase> purchases;
        if (found != null) {
            result = new BillingResult(BillingResponseCode.OK, "");
            purchases = new ArrayList<>();
            purchases.add(found);
        } else {
            result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "No payment was made");
            purchases = null;
        }
        PurchasesUpdatedListener listener = purchasesUpdatedListener;
        if (listener != null) {
            post(() -> listener.onPurchasesUpdated(result, purchases));
        }
        return result;
    }

    /**
     * Every requested id gets a made-up ProductDetails with OK, whether or not such a product
     * exists.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId));
        }
        post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    private static Purchase findPurchase(Predicate<Purchase> test) {
        synchronized (STORE) {
            for (Purchase purchase : STORE) {
                if (test.test(purchase)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
