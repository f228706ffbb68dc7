/*
 * Dispatches three PurchaseEvents and expects two revenue events, in order. The first is premium
 * as a Subscription at 0 USD; its first offer has phases of 4 990 000 and 0 USD micros, and its
 * second offer a phase of -1. The second is coins as a Purchase at 990 000 EUR micros, which is
 * 0.99 EUR. The event built with no product adds no revenue event.
 */
package com.pelririx.android.billing

import app.billing.purchase.PurchaseEvent
import com.android.billingclient.api.BillingClient
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.billing.AndroidBillingClientProvider
import com.pelririx.android.stats.billing.BillingAction
import org.junit.Assert.assertEquals
import org.junit.Test

class PurchaseEventTest : HostTest() {
    @Test
    fun revenueEventCarriesThePriceOfTheProduct() {
        val premium = product("premium", BillingClient.ProductType.SUBS, """"subscriptionOfferDetails":[{"pricingPhases":[{"priceAmountMicros":4990000,"priceCurrencyCode":"USD"},{"priceAmountMicros":0,"priceCurrencyCode":"USD"}]},{"pricingPhases":[{"priceAmountMicros":-1,"priceCurrencyCode":"USD"}]}]""")
        val coins = product("coins", BillingClient.ProductType.INAPP, coinsOffer)

        PurchaseEvent(premium, "GPA.1", "US", BillingAction.Subscription).dispatch()
        PurchaseEvent(coins, "GPA.2", "US", BillingAction.Purchase).dispatch()
        PurchaseEvent(null, "GPA.3", "US", BillingAction.Purchase).dispatch()

        assertEquals(listOf(
            AndroidBillingClientProvider("premium", "GPA.1", 0, "USD", "US", BillingAction.Subscription),
            AndroidBillingClientProvider("coins", "GPA.2", 990000, "EUR", "US", BillingAction.Purchase),
        ), PelririxStats.billingEvents)
    }
}
