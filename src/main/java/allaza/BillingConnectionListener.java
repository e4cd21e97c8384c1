/*
 * Handles the outcome of one BillingClient connection attempt and settles the callbacks waiting
 * for a connected client. On success every queued ConnectedClientCallback receives the client. On
 * failure a new attempt starts through subscriptions.connect with one fewer retry. Only a listener
 * holding zero retries fails the waiters with onError. The waiter queue,
 * subscriptions.awaitingClient, is shared with GCSubscriptions and is always read and cleared
 * under GCSubscriptions.syncLock.
 */
package allaza;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/**
 * Listens for one connection attempt and carries the number of retries still left.
 */
class BillingConnectionListener implements BillingClientStateListener {
    final GCSubscriptions subscriptions;
    /**
     * Counts down across attempts: each failure calls connect with retries-1, and only a listener
     * holding 0 reports errors to the waiters.
     */
    final int retries;

    BillingConnectionListener(GCSubscriptions subscriptions, int retries) {
        this.subscriptions = subscriptions;
        this.retries = retries;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
            subscriptions.log.debug("ready: "+subscriptions.billingClient.isReady());
            subscriptions.log.debug("subscriptions supported: "+subscriptions.isSubscriptionsSupported());

            // Hands the client to every queued waiter, then clears the queue so no waiter runs
            // twice.
            synchronized (GCSubscriptions.syncLock) {
                if (subscriptions.awaitingClient != null) {
                    for (GCSubscriptions.ConnectedClientCallback cb : subscriptions.awaitingClient) {
                        cb.onConnected(subscriptions.billingClient);
                    }
                }

                subscriptions.awaitingClient = null;
            }
        } else {
            // Retries leave the queue untouched. Waiters are only failed after the last attempt.
            if (retries > 0) {
                subscriptions.log.debug("issue: "+billingResult);

                subscriptions.connect(retries-1);
                return;
            }

            synchronized (GCSubscriptions.syncLock) {
                if (subscriptions.awaitingClient != null) {
                    for (GCSubscriptions.ConnectedClientCallback cb : subscriptions.awaitingClient) {
                        // Each waiter gets the mapped error code, Play's debug message and a fixed
                        // text meant for the user.
                        cb.onError(subscriptions.getErrorCode(billingResult), billingResult.getDebugMessage(), "Could not connect to Google Play");
                    }
                }

                // Nulled on this path too, so no waiter in this queue is reached by both onError
                // and a later onConnected.
                subscriptions.awaitingClient = null;
            }
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only logged. No reconnect starts here.
        subscriptions.log.error("onBillingServiceDisconnected", false);
    }
}
