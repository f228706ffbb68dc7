// Stand-in for the Google Play Billing library (not served here): it plays the Play Store on this
// device, answering from PlayStore, which only a test's own calls fill. See README.
package com.android.billingclient.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Locale

class BillingClient private constructor(internal val listener: PurchasesUpdatedListener?) {

    var connectionState = ConnectionState.DISCONNECTED
        private set
    val isReady: Boolean get() = connectionState == ConnectionState.CONNECTED
    private var stateListener: BillingClientStateListener? = null

    fun startConnection(listener: BillingClientStateListener) {
        stateListener = listener
        connectionState = ConnectionState.CONNECTING
        PlayStore.connectionAttempts++
        PlayStore.clients += this
        val code = PlayStore.setupResponseCode
        answer {
            connectionState = if (code == BillingResponseCode.OK) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED
            listener.onBillingSetupFinished(BillingResult(code))
        }
    }

    fun endConnection() {
        // Only the state changes here; the Play Billing library also unbinds from the Play
        // service.
        connectionState = ConnectionState.CLOSED
    }

    internal fun disconnect() {
        connectionState = ConnectionState.DISCONNECTED
        stateListener?.let { answer { it.onBillingServiceDisconnected() } }
    }

    fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener) {
        val result = result()
        // The country comes from the default locale here, whereas Play reports the user's Play
        // billing country.
        answer { listener.onBillingConfigResponse(result, BillingConfig(Locale.getDefault().country)) }
    }

    fun queryPurchaseHistoryAsync(params: QueryPurchaseHistoryParams, listener: PurchaseHistoryResponseListener) {
        val result = result()
        val records = PlayStore.history.filter { it.first == params.productType }.map { it.second }
        answer { listener.onPurchaseHistoryResponse(result, records.toMutableList()) }
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val result = result()
        val purchases = PlayStore.owned.filter { it.first == params.productType }.map { it.second }
        answer { listener.onQueryPurchasesResponse(result, purchases.toMutableList()) }
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val result = result()
        val details = PlayStore.products.filter { product ->
            params.productList.any { it.productId == product.productId && it.productType == product.productType }
        }
        answer { listener.onProductDetailsResponse(result, details.toMutableList()) }
    }

    private fun result() =
        BillingResult(if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED)

    /** Play answers on the main thread, after the call has returned. */
    internal fun answer(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        /**
         * Pending purchases are neither enabled nor required here; the library's build throws
         * IllegalArgumentException when they were not enabled.
         */
        fun enablePendingPurchases() = this

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener)
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ERROR = 6
    }

    object ConnectionState {
        const val DISCONNECTED = 0
        const val CONNECTING = 1
        const val CONNECTED = 2
        const val CLOSED = 3
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
