/*
 * Drives purchases through the purchases listener of a foreground client. A completed subscription
 * must give one PURCHASE_UPDATE event and one Subscription revenue event at 0 USD. The update
 * event carries the billing SDK version, the US country, the order id and the product's JSON as
 * details. A coin purchase adds one of each, with revenue at 990 000 EUR micros. A USER_CANCELED
 * result adds nothing and leaves GPA.3 out of inAppEvents.
 */
package com.pelririx.android.billing

import android.app.Activity
import billing.BillingTracker
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStore
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.billing.AndroidBillingClientProvider
import com.pelririx.android.stats.billing.BillingAction
import com.pelririx.android.stats.events.InternalEventKey
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class PurchaseUpdateTest : HostTest() {
    @Test
    fun purchaseUpdatesAreReported() {
        val premiumOffer = """"subscriptionOfferDetails":[{"pricingPhases":[{"priceAmountMicros":0,"priceCurrencyCode":"USD"},{"priceAmountMicros":4990000,"priceCurrencyCode":"USD"}]}]"""
        product("premium", BillingClient.ProductType.SUBS, premiumOffer)
        product("coins", BillingClient.ProductType.INAPP, coinsOffer)
        PelririxBillingStats.initialise(app)
        // The activity brings the app to the foreground, and PlayStore.completePurchase reaches
        // only ready clients that were built with a purchases listener.
        Robolectric.buildActivity(Activity::class.java).setup()
        idleUntil { BillingTracker.billingClient?.isReady == true }
        looper.idle()

        PlayStore.completePurchase(purchase("GPA.1", "premium"))
        // Subscriptions are awaited in StatsUtils.subEvents, and in-app purchases in inAppEvents.
        idleUntil { "GPA.1" in StatsUtils.subEvents }
        val event = PelririxStats.events.single()
        assertEquals(InternalEventKey.PURCHASE_UPDATE, event.key)
        assertEquals(StatsUtils.BILLING_SDK_VERSION, event.data.getString("billing-sdk"))
        assertEquals("US", event.data.getString("gp-country"))
        val update = event.data.getJSONObject("purchase-update")
        assertEquals("GPA.1", update.getJSONObject("purchase").getString("orderId"))
        // Both sides go through JSONObject, so the same keys print in the same order and the
        // strings can be compared.
        assertEquals(JSONObject("""{"productId":"premium","type":"subs",$premiumOffer}""").toString(), update.getJSONObject("details").toString())
        assertEquals(AndroidBillingClientProvider("premium", "GPA.1", 0, "USD", "US", BillingAction.Subscription), PelririxStats.billingEvents.single())

        PlayStore.completePurchase(purchase("GPA.2", "coins"))
        idleUntil { "GPA.2" in StatsUtils.inAppEvents }
        assertEquals("coins", PelririxStats.events.last().data.getJSONObject("purchase-update").getJSONObject("details").getString("productId"))
        assertEquals(AndroidBillingClientProvider("coins", "GPA.2", 990000, "EUR", "US", BillingAction.Purchase), PelririxStats.billingEvents.last())

        PlayStore.completePurchase(purchase("GPA.3", "coins"), responseCode = BillingClient.BillingResponseCode.USER_CANCELED)
        // One idle is enough to deliver the cancelled result, after which the count must still be
        // two.
        looper.idle()
        assertEquals(2, PelririxStats.events.size)
        assertTrue("GPA.3" !in StatsUtils.inAppEvents)
    }
}
