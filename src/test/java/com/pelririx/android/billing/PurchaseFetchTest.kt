/*
 * Checks that a poll reports purchase history and owned purchases, and that the stored billing
 * country goes out with events. reported picks the events of one key and gives, for each, the
 * product id under the given entry together with its finalBatch flag.
 */
package com.pelririx.android.billing

import app.billing.core.AppSupport
import billing.BillingTracker
import com.android.billingclient.api.BillingClient.ProductType.INAPP
import com.android.billingclient.api.BillingClient.ProductType.SUBS
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.PurchaseHistoryRecord
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.events.SubEvent
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PurchaseFetchTest : HostTest() {
    private fun reported(key: InternalEventKey, entry: String) = PelririxStats.events.filter { it.key == key }
        .map { it.data.getJSONObject(entry).getJSONObject("purchase").getString("productId") to it.finalBatch }

    @Test
    fun historyAndOwnedPurchasesAreReportedWhenDue() {
        product("premium", SUBS, """"subscriptionOfferDetails":[{"pricingPhases":[{"priceAmountMicros":4990000,"priceCurrencyCode":"USD"}]}]""")
        product("coins", INAPP, coinsOffer)
        product("gems", INAPP, coinsOffer)
        PlayStore.owned += listOf(INAPP to purchase("GPA.2", "coins"), SUBS to purchase("GPA.1", "premium"))
        PlayStore.history += listOf("coins", "premium", "gems").map { id ->
            (if (id == "premium") SUBS else INAPP) to PurchaseHistoryRecord("""{"productId":"$id","purchaseTime":1}""")
        }
        // These entries for GPA.1 and GPA.2 let the test check that the fetch marks purchases it
        // finds: seenAgain for the subscription, and true for the in-app one.
        StatsUtils.subEvents["GPA.1"] = SubEvent("GPA.1")
        StatsUtils.inAppEvents["GPA.2"] = false
        PelririxBillingStats.initialise(app)

        passPollInterval()
        // Five events: one history record per product, three in all, plus two owned purchases.
        idleUntil { PelririxStats.events.size == 5 }
        // Subscriptions are reported before in-app items, which keep store order, and only the
        // last event of each key has finalBatch set.
        assertEquals(listOf("premium" to false, "coins" to false, "gems" to true), reported(InternalEventKey.PURCHASE_HISTORY, "record"))
        assertEquals(listOf("premium" to false, "coins" to true), reported(InternalEventKey.PURCHASE_CURRENT, "purchase-current"))
        assertTrue(StatsUtils.subEvents.getValue("GPA.1").seenAgain)
        assertTrue(StatsUtils.inAppEvents.getValue("GPA.2"))

        // A fetch right after the poll must add nothing, so the count stays at five.
        BillingTracker.fetchPurchasesIfDue()
        looper.idle()
        assertEquals(5, PelririxStats.events.size)
    }

    @Test
    fun billingCountryGoesOutWithLaterEvents() {
        val locale = Locale.getDefault()
        // With the default locale set to Germany, getBillingConfigAsync answers DE.
        Locale.setDefault(Locale.GERMANY)
        try {
            product("coins", INAPP, coinsOffer)
            PlayStore.owned += INAPP to purchase("GPA.2", "coins")
            PelririxBillingStats.initialise(app)
            passPollInterval()
            idleUntil { PelririxStats.events.isNotEmpty() }
            assertEquals("DE", AppSupport.localPrefs.billingCountryCode)
            assertEquals("DE", PelririxStats.events.single().data.getString("gp-country"))
        } finally {
            Locale.setDefault(locale)
        }
    }
}
