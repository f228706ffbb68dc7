/*
 * Writes the country and a fetch time through one BillingPreferences and reads them through a
 * second, so both must use the same stored preferences.
 */
package com.pelririx.android.billing

import org.junit.Assert.assertEquals
import org.junit.Test
import storage.BillingPreferences

class BillingPreferencesTest : HostTest() {
    @Test
    fun valuesAreKeptAcrossInstances() {
        val first = BillingPreferences(app) {}
        first.billingCountryCode = "DE"
        first.saveLastFetchedPurchases(42L, true)

        val second = BillingPreferences(app) {}
        assertEquals("DE", second.billingCountryCode)
        assertEquals(42L, second.getPreferences().getLong("last_fetched_purchases", -1L))
    }
}
