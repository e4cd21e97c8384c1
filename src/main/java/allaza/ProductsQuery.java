/*
 * Runs as a waiter for a connected BillingClient and asks Play for the details of every product ID
 * in GCConfig.C. It checks subscription support, expands each configured ID, and sends one
 * asynchronous query. On success it builds a map keyed by product ID, replaces
 * subscriptions.products with it and hands it to the ProductsCallback. Every failure reaches the
 * same callback's onError: the support check, the connection and the query. Query failures are
 * also tracked as an analytics event.
 */
package allaza;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Once a client is connected, queries the configured products and stores their details in
 * products.
 */
class ProductsQuery implements GCSubscriptions.ConnectedClientCallback {
    final GCSubscriptions subscriptions;
    final GCSubscriptions.ProductsCallback callback;

    ProductsQuery(GCSubscriptions subscriptions, GCSubscriptions.ProductsCallback callback) {
        this.subscriptions = subscriptions;
        this.callback = callback;
    }

    @Override
    public void onConnected(BillingClient client) {
        // This check comes before the query. Without subscription support the call fails even
        // though only one-time products are queried.
        if (!subscriptions.isSubscriptionsSupported()) {
            subscriptions.log.error("Subscriptions are disabled / not supported on this device.", false);
            Rockstar.events().track("IAP Payments Disabled");
            callback.onError("SUBSCRIPTIONS_NOT_ENABLED", "Unable to make subscription payments on this device", "Subscriptions not enabled.");
            return;
        }

        // One entry per configured product, in config order.
        ArrayList<QueryProductDetailsParams.Product> subSkuList = new ArrayList<>();

        for (GCConfig.GooglePlayConfig.Product sku : GCConfig.C.googleplay.products) {
            // Replaces "$package" with the app's package name, so "$package.fullgame" becomes
            // "<package name>.fullgame". Every ID is queried as a one-time product.
            subSkuList.add(QueryProductDetailsParams.Product.newBuilder().setProductType(BillingClient.ProductType.INAPP).setProductId(sku.ProductID.replace("$package", subscriptions.packageName)).build());
        }
        subscriptions.log.debug("IAP looking for SKUs =" + Arrays.toString(subSkuList.toArray()));
        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
        builder.setProductList(subSkuList);

        // query product details
        subscriptions.billingClient.queryProductDetailsAsync(builder.build(),
                (BillingResult billingResult, List<ProductDetails> skuDetails) -> {
                    // Logs the mapped code and how many details came back, or NULL, before
                    // deciding anything.
                    subscriptions.log.debug("IAP: Response: " + subscriptions.getErrorCode(billingResult) + ": " + billingResult.getDebugMessage() + " - Got " + (skuDetails == null ? "NULL" : skuDetails.size()) + " subscription SKU details");

                    // Process the result.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK ||
                            skuDetails == null) {
                        // A null list counts as failure even with an OK code, so onProducts never
                        // receives null.
                        callback.onError(subscriptions.getErrorCode(billingResult), billingResult.getDebugMessage(), "Network error. Are you offline?");

                        // Tracked after the callback, with the raw numeric response code rather
                        // than the mapped name, plus the IDs that were asked for.
                        Rockstar.events().track("IAP Products Failed", "Error Code", billingResult.getResponseCode(), "Error Reason", billingResult.getDebugMessage(), "Products", Arrays.toString(subSkuList.toArray()));
                        return;
                    }

                    // Keyed by product ID. A repeated ID keeps its last entry.
                    HashMap<String, ProductDetails> prods = new HashMap<>();

                    for (int x = 0; x < skuDetails.size(); x++) {
                        ProductDetails details = skuDetails.get(x);
                        prods.put(details.getProductId(), details);
                    }

                    // Replaces the map wholesale, so products missing from this response are
                    // dropped.
                    subscriptions.products = prods;

                    // Hands over the shared map object itself, so the callback and later readers
                    // of products see the same instance.
                    callback.onProducts(subscriptions.products);
                });
    }

    @Override
    public void onError(String errorCode, String debugMessage, String humanError) {
        // A failed connection is passed through unchanged, so callers have one onError path for
        // both connection and query failures.
        callback.onError(errorCode, debugMessage, humanError);
    }
}
