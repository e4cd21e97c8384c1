package allaza;

import android.app.Activity;
import android.content.Context;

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

    /**
     * Guards awaitingClient. It is static, so it is shared by every instance.
     */
    static final Log log = new Log("Subscriptions", true, true, true);
    static final Object syncLock = new Object();

    String packageName;

    BillingClient billingClient;
    /**
     * Holds callbacks waiting for a connected client. The setup listener runs each waiter once and
     * then resets this to null.
     */
    ArrayList<g> awaitingClient = null;
    /**
     * Null until a product query succeeds, then keyed by product ID.
     */
    HashMap<String, ProductDetails> products = null;

    private PurchaseCallback currentPurchase = null;
    private ArrayList<Object> currentPurchaseArgs;
    private Activity buyActivity;

    public native ProductDetails filter(HashMap<String, ProductDetails> products, CheckProduct checker, ProductDetails after);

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

    private native ArrayList buildPurchaseArgsFromSKU(String sku, ProductDetails details, String developerData);

    public native boolean isSubscriptionsSupported();

    public native void getProducts(ProductsCallback callback);

    public native void buy(Activity activity, ProductDetails details,
                           PurchaseCallback callback, String developerData);

    public native void checkForNewPurchases(boolean onlyManagedProducts, Rockstar.Callback callback);

    public native ProductDetails getFullGameProduct();

    @Override
    public native void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);

    private native void callAndClearCurrentPurchaseCallback(String debugMessage, String err,
                                                                   String billingReportErrorCode);

    private void callAndClearCurrentPurchaseCallbackFromUi(String billingReportErrorCode,
                                                           String debugMessage,
                                                           String err) {
        callAndClearCurrentPurchaseCallback(billingReportErrorCode, debugMessage, err);
    }

    private native void callAndClearCurrentPurchaseCallbackOnUI(String billingReportErrorCode,
                                                                       String debugMessage,
                                                                       String err);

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

    final native void endCurrentPurchase(String billingReportErrorCode,
                                                  String debugMessage,
                                                  String err);

    final native String getErrorCode(BillingResult result);
    private native String getHumanError(BillingResult result);

    final native void connect(int retries);
    private native void getConnectedClient(g callback);

    /**
     * Receives a connected client through a, or learns through onError that connecting failed.
     */
    interface g {
        public void a(BillingClient client);
        public void onError(String debugError, String errorCode, String humanError);
    }

    public interface CheckProduct {
        public boolean checkProduct(ProductDetails details);
    }

    public interface ProductsCallback {
        public void onProducts(HashMap<String, ProductDetails> products);
        public void onError(String debugError, String errorCode, String humanError);
    }

    public interface PurchaseCallback {
        public void onStart();
        public void onSuccess();
        public void onFailure(String debugError, String errorCode,
                              String humanError);
    }
}
