/*
 * Runs as a waiter for a connected BillingClient and queries the user's existing one-time
 * purchases. If a completed purchase contains the full-game product, it marks the game owned, and
 * it acknowledges completed purchases that are not yet acknowledged. Ownership is stored in
 * GCState. The full-game product comes from subscriptions.getFullGameProduct, so product details
 * must already be loaded for anything to match. The optional Rockstar.Callback fires once, either
 * after the query or as soon as the connection fails.
 */
package allaza;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

/**
 * Once a client is connected, restores ownership from existing in-app purchases. The callback runs
 * in every outcome.
 */
class PurchaseRestorer implements GCSubscriptions.ConnectedClientCallback {
    final GCSubscriptions subscriptions;
    /**
     * May be null; both call sites check it before invoking.
     */
    final Rockstar.Callback callback;

    PurchaseRestorer(GCSubscriptions subscriptions, Rockstar.Callback callback) {
        this.subscriptions = subscriptions;
        this.callback = callback;
    }

    @Override
    public void onConnected(BillingClient client) {
        client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                (billingResult, purchases) -> {
                    // On a failed query the ownership flag is left as it was, so a previous owner
                    // stays owned.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The scan is skipped for existing owners, so their purchases are not
                        // acknowledged here.
                        if (!GCState.isGameOwner()) {
                            // Pending purchases are passed over, so they are neither granted nor
                            // acknowledged until a later check finds them PURCHASED.
                            for (Purchase purchase : purchases) {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    ProductDetails fullGame = subscriptions.getFullGameProduct();
                                    // Without full-game details loaded, nothing is matched or
                                    // acknowledged, not even purchased items.
                                    if (fullGame != null) {
                                        // One purchase can cover several product IDs, and any
                                        // match is enough: a purchase of [extra, fullgame] grants
                                        // ownership.
                                        for (String purchaseSku : purchase.getProducts()) {
                                            // Any product ID equal to the full-game ID grants
                                            // ownership. Other purchased items are still
                                            // acknowledged below.
                                            if (purchaseSku.equals(fullGame.getProductId())) {
                                                // Saved at once. The rest of this loop still runs,
                                                // but the next run of a restorer skips the scan
                                                // entirely.
                                                GCState.setIsGameOwner(true);
                                            }
                                        }

                                        // Play Billing refunds purchases that are left
                                        // unacknowledged.
                                        if (!purchase.isAcknowledged()) {
                                            // The purchase token alone identifies the purchase to
                                            // Play for acknowledgement.
                                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                    AcknowledgePurchaseParams.newBuilder()
                                                            .setPurchaseToken(purchase.getPurchaseToken())
                                                            .build();

                                            // The acknowledgement result is ignored. A failed
                                            // acknowledgement stays unacknowledged and is
                                            // attempted again on a later check.
                                            subscriptions.billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                                @Override
                                                public void onAcknowledgePurchaseResponse(BillingResult acknowledgeResult) {

                                                }
                                            });
                                        }


                                    }
                                }
                            }
                        }
                    }

                    // Runs whether or not the query succeeded, so the caller cannot tell the two
                    // apart.
                    if (callback != null) {
                        callback.callback();
                    }
                });
    }

    @Override
    public void onError(String billingResultError, String debugMessage, String err) {
        if (callback != null) {
            // A failed connection still completes the caller, without passing on any error
            // details.
            callback.callback();
        }
    }
}
