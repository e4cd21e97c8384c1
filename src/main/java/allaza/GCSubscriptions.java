package allaza;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import np.dcc.protect.EntryPoint;

import allaza.utilities.Log;

/**
 * Wraps a Play Billing client. This object is also the client's listener for purchase updates.
 */
public class GCSubscriptions implements PurchasesUpdatedListener {
    static {
        EntryPoint.stub(52);
    }

    static final Log log = new Log("Subscriptions", true, true, true);
    /**
     * Guards awaitingClient. It is static, so it is shared by every instance.
     */
    static final Object syncLock = new Object();

    String packageName;

    BillingClient billingClient;
    /**
     * Holds callbacks waiting for a connected client. The setup listener runs each waiter once and
     * then resets this to null.
     */
    ArrayList<ConnectedClientCallback> awaitingClient = null;
    /**
     * Null until a product query succeeds, then keyed by product ID.
     */
    HashMap<String, ProductDetails> products = null;

    private PurchaseCallback currentPurchase = null;
    private ArrayList<Object> currentPurchaseArgs;
    private Activity buyActivity;

    /**
     * The first product that passes the check, counting only those after `after` (all of them when
     * it is null).
     */
    public ProductDetails filter(HashMap<String, ProductDetails> products, CheckProduct checker, ProductDetails after) {
        boolean passedAfter = after == null;
        for (ProductDetails details : products.values()) {
            if (passedAfter && checker.checkProduct(details)) {
                return details;
            }
            if (details == after) {
                passedAfter = true;
            }
        }
        return null;
    }

    public GCSubscriptions(Context ctx) {
        packageName = ctx.getPackageName();

        // Registers this object as the purchase listener. Pending purchases must be enabled before
        // build.
        billingClient = BillingClient.newBuilder(ctx).enablePendingPurchases().setListener(this).build();

        // Prefetches products at construction. Both the result and any error are ignored here.
        getProducts(new ProductsCallback() {
            @Override
            public void onProducts(HashMap<String, ProductDetails> products) {}

            @Override
            public void onError(String billingReportErrorCode, String debugMessage, String err) {}
        });
    }

    /**
     * The purchase's key/value pairs for events.
     */
    private ArrayList<Object> buildPurchaseArgsFromSKU(String sku, ProductDetails details, String developerData) {
        ArrayList<Object> args = new ArrayList<>();
        args.add("Product ID");
        args.add(sku);
        args.add("Developer Data");
        args.add(developerData);
        return args;
    }

    public boolean isSubscriptionsSupported() {
        return billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode()
                == BillingClient.BillingResponseCode.OK;
    }

    public void getProducts(ProductsCallback callback) {
        getConnectedClient(new ProductsQuery(this, callback));
    }

    public void buy(Activity activity, ProductDetails details,
                           PurchaseCallback callback, String developerData) {
        buyActivity = activity;
        currentPurchase = callback;
        currentPurchaseArgs = buildPurchaseArgsFromSKU(details.getProductId(), details, developerData);

        callback.onStart();
        Rockstar.events().track("IAP Purchase Started", currentPurchaseArgs.toArray());

        getConnectedClient(new BillingFlowLauncher(this, details, activity));
    }

    public void checkForNewPurchases(boolean onlyManagedProducts, Rockstar.Callback callback) {
        getConnectedClient(new PurchaseRestorer(this, callback));
    }

    /**
     * Null until the products have loaded.
     */
    public ProductDetails getFullGameProduct() {
        if (products == null) {
            return null;
        }
        return filter(products, GCSubscriptions::isFullGameProduct, null);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            ProductDetails fullGame = getFullGameProduct();
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                if (fullGame != null && purchase.getProducts().contains(fullGame.getProductId())) {
                    GCState.setIsGameOwner(true);
                }
                if (!purchase.isAcknowledged()) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build(), new AcknowledgeResultListener(this));
                }
            }
        }

        handlePurchasesUpdated(result);
    }

    /**
     * No error code means success.
     */
    private void callAndClearCurrentPurchaseCallback(String errorCode, String debugMessage,
                                                                   String humanError) {
        PurchaseCallback callback = currentPurchase;
        currentPurchase = null;
        if (callback == null) {
            return;
        }

        if (errorCode == null) {
            callback.onSuccess();
        } else {
            callback.onFailure(errorCode, debugMessage, humanError);
        }
    }

    private void callAndClearCurrentPurchaseCallbackFromUi(String billingReportErrorCode,
                                                           String debugMessage,
                                                           String err) {
        callAndClearCurrentPurchaseCallback(billingReportErrorCode, debugMessage, err);
    }

    private void callAndClearCurrentPurchaseCallbackOnUI(String billingReportErrorCode,
                                                                       String debugMessage,
                                                                       String err) {
        if (buyActivity != null) {
            buyActivity.runOnUiThread(() ->
                    callAndClearCurrentPurchaseCallbackFromUi(billingReportErrorCode, debugMessage, err));
        }
    }

    private static boolean isFullGameProduct(ProductDetails productDetails) {
        // Matches on the suffix only, so any ID ending in ".fullgame" counts.
        return productDetails.getProductId().endsWith(".fullgame");
    }

    private void handlePurchasesUpdated(BillingResult result) {
        // For an existing owner the callback is cleared with no error, whatever the result code.
        if (GCState.isGameOwner()) {
            callAndClearCurrentPurchaseCallbackOnUI(null, null, null);
        } else {
            endCurrentPurchase(getErrorCode(result), result.getDebugMessage(), getHumanError(result));
        }
    }

    final void endCurrentPurchase(String billingReportErrorCode,
                                                  String debugMessage,
                                                  String err) {
        Rockstar.events().track("IAP Purchase Failed", "Error Code", billingReportErrorCode,
                "Error Reason", debugMessage, "Purchase", currentPurchaseArgs);

        callAndClearCurrentPurchaseCallbackOnUI(billingReportErrorCode, debugMessage, err);
    }

    final String getErrorCode(BillingResult result) {
        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.OK: return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED: return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR: return "ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return "ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.NETWORK_ERROR: return "NETWORK_ERROR";
            default: return "UNKNOWN_" + result.getResponseCode();
        }
    }

    private String getHumanError(BillingResult result) {
        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.USER_CANCELED: return "The purchase was cancelled.";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return "Purchases are not available on this device.";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return "This item is not available.";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return "You already own this item.";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.NETWORK_ERROR: return "Could not connect to Google Play. Are you offline?";
            default: return "The purchase could not be completed.";
        }
    }

    final void connect(int retries) {
        billingClient.startConnection(new BillingConnectionListener(this, retries));
    }

    /**
     * Hands over the client at once when it is ready. Otherwise queues the waiter; the first one
     * starts connecting.
     */
    private void getConnectedClient(ConnectedClientCallback callback) {
        if (billingClient.isReady()) {
            callback.onConnected(billingClient);
            return;
        }

        boolean first;
        synchronized (syncLock) {
            first = awaitingClient == null;
            if (first) {
                awaitingClient = new ArrayList<>();
            }
            awaitingClient.add(callback);
        }
        if (first) {
            connect(3);
        }
    }

    /**
     * Receives a connected client through onConnected, or learns through onError that connecting
     * failed.
     */
    interface ConnectedClientCallback {
        public void onConnected(BillingClient client);
        public void onError(String errorCode, String debugMessage, String humanError);
    }

    public interface CheckProduct {
        public boolean checkProduct(ProductDetails details);
    }

    public interface ProductsCallback {
        public void onProducts(HashMap<String, ProductDetails> products);
        public void onError(String errorCode, String debugMessage, String humanError);
    }

    public interface PurchaseCallback {
        public void onStart();
        public void onSuccess();
        public void onFailure(String errorCode, String debugMessage,
                              String humanError);
    }
}
