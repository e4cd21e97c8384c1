/*
 * Runs as a waiter for a connected BillingClient. It builds purchase parameters for one
 * ProductDetails and opens Google Play's purchase screen over the given Activity. If the
 * connection fails instead, it logs the error and passes the three error strings to
 * subscriptions.endCurrentPurchase.
 */
package allaza;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Once a client is connected, opens the purchase screen for a single product.
 */
class BillingFlowLauncher implements GCSubscriptions.ConnectedClientCallback {
    final GCSubscriptions subscriptions;
    final ProductDetails details;
    final Activity activity;

    BillingFlowLauncher(GCSubscriptions subscriptions, ProductDetails details, Activity activity) {
        this.subscriptions = subscriptions;
        this.details = details;
        this.activity = activity;
    }

    @Override
    public void onConnected(BillingClient client) {
        // A one-element list with no offer token set, so the flow buys exactly this one product.
        final List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();
        productDetailsParams.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details).build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParams)
                .build();

        GCSubscriptions.log.info("launching billing flow");
        // The returned result is ignored. The outcome arrives through onPurchasesUpdated.
        subscriptions.billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    @Override
    public void onError(String billingResultError, String debugMessage, String err) {
        GCSubscriptions.log.info("billing flow onError" + billingResultError + ", " + debugMessage);
        // The strings keep the order the connection listener supplies them in: mapped code, debug
        // message, then the text meant for the user.
        subscriptions.endCurrentPurchase(billingResultError, debugMessage, err);
    }
}
