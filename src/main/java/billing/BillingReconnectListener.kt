package billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

/**
 * A class that attempts to make reconnections to the Google billing client when it experiences
 * a prior outage/disconnection
 *
 * @param[retryOnFailure] - used to control whether the reconnection process aborts if the current
 * reconnection cycle fails, used to prevent indefinite retries
 */
internal class BillingReconnectListener(
    private val retryOnFailure: Boolean
): BillingClientStateListener {
    /**
     * Success requests the config and fetches purchases; failure retries at most once, since the
     * new listener never retries.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            BillingTracker.requestBillingConfig(BillingTracker.billingClient)
            BillingTracker.fetchPurchasesIfDue()
        } else if (retryOnFailure) {
            BillingTracker.billingClient?.startConnection(
                BillingReconnectListener(
                    retryOnFailure = false
                )
            )
        }
    }

    /**
     * A disconnect reconnects once under the same one-retry limit.
     */
    override fun onBillingServiceDisconnected() {
        if (retryOnFailure) {
            // No reconnect happens while billingClient is null.
            BillingTracker.billingClient?.startConnection(
                BillingReconnectListener(
                    retryOnFailure = false
                )
            )
        }
    }
}
