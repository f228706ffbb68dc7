// Stand-in for the Google Play Billing library: a product's details, read from its JSON.
package com.android.billingclient.api

import org.json.JSONArray
import org.json.JSONObject

class ProductDetails(private val jsonString: String) {
    /**
     * Only ids, type and prices are read here; the library's ProductDetails also gives name,
     * title, description and formatted prices.
     */
    private val parsedJson = JSONObject(jsonString)
    val productId: String = parsedJson.getString("productId")
    val productType: String = parsedJson.getString("type")
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? =
        parsedJson.optJSONObject("oneTimePurchaseOfferDetails")?.let { OneTimePurchaseOfferDetails(it) }
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? =
        parsedJson.optJSONArray("subscriptionOfferDetails")?.objects()?.map { SubscriptionOfferDetails(it) }

    override fun toString() =
        "ProductDetails{jsonString='$jsonString', parsedJson=$parsedJson, productId='$productId', productType='$productType'}"

    class OneTimePurchaseOfferDetails internal constructor(json: JSONObject) {
        val priceAmountMicros: Long = json.getLong("priceAmountMicros")
        val priceCurrencyCode: String = json.getString("priceCurrencyCode")
    }

    class SubscriptionOfferDetails internal constructor(json: JSONObject) {
        val pricingPhases = PricingPhases(json.getJSONArray("pricingPhases").objects().map { PricingPhase(it) })
    }

    class PricingPhases internal constructor(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase internal constructor(json: JSONObject) {
        val priceAmountMicros: Long = json.getLong("priceAmountMicros")
        val priceCurrencyCode: String = json.getString("priceCurrencyCode")
    }
}

private fun JSONArray.objects() = List(length()) { getJSONObject(it) }
