/*
 * Receives the Play Billing response to a single acknowledgePurchase call. It keeps a reference to
 * the GCSubscriptions instance that created it, which the constructor sets once.
 */
package allaza;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

/**
 * Ignores the acknowledgement result, so a failed acknowledgement is never reported.
 */
class AcknowledgeResultListener implements AcknowledgePurchaseResponseListener {
    final GCSubscriptions subscriptions;
    AcknowledgeResultListener(GCSubscriptions subscriptions) {
        this.subscriptions = subscriptions;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult result) {

    }
}
