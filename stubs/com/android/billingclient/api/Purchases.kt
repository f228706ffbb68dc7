// Stand-in for the Google Play Billing library: results, purchases and the billing config.
package com.android.billingclient.api

import org.json.JSONObject

/**
 * The library's BillingResult also carries a debug message.
 */
class BillingResult(val responseCode: Int)

class BillingConfig(val countryCode: String)

/** A purchase as Play describes it in JSON; its order id is read from there. */
class Purchase(val originalJson: String) {
    val orderId: String? = JSONObject(originalJson).optString("orderId").ifEmpty { null }
}

class PurchaseHistoryRecord(val originalJson: String)
