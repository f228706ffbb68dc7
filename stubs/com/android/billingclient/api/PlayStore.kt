// Stand-in for the Google Play Billing library: the store behind it. It starts unpaid (no products,
// purchases or history, every connection set up); only a test's own calls change it.
package com.android.billingclient.api

import java.util.concurrent.CopyOnWriteArraySet

object PlayStore {
    val products = mutableListOf<ProductDetails>()
    /** Owned purchases, each with its product type. */
    val owned = mutableListOf<Pair<String, Purchase>>()
    /** Purchase history, each record with its product type. */
    val history = mutableListOf<Pair<String, PurchaseHistoryRecord>>()
    /** What a connection's setup answers. */
    var setupResponseCode = BillingClient.BillingResponseCode.OK
    var connectionAttempts = 0
    /** Each client that has started a connection, once however often it reconnects. */
    internal val clients = CopyOnWriteArraySet<BillingClient>()

    /** A purchase made in the Play UI: every connected client built with a listener hears of it. */
    fun completePurchase(vararg purchases: Purchase, responseCode: Int = BillingClient.BillingResponseCode.OK) {
        val result = BillingResult(responseCode)
        clients.filter { it.isReady && it.listener != null }.forEach { client ->
            client.answer { client.listener?.onPurchasesUpdated(result, purchases.toMutableList()) }
        }
    }

    /** The Play service drops every connection. */
    fun disconnect() {
        clients.filter { it.isReady }.forEach { it.disconnect() }
    }

    fun reset() {
        products.clear()
        owned.clear()
        history.clear()
        setupResponseCode = BillingClient.BillingResponseCode.OK
        connectionAttempts = 0
        clients.clear()
    }
}
