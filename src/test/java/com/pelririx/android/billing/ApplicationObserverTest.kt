/*
 * Checks the foreground path with one owned coin purchase in the store. Starting an activity must
 * leave a connected client whose purchases listener is BillingTracker, the country stored, and
 * exactly one PURCHASE_CURRENT event sent. Stopping the activity must then close that client.
 */
package com.pelririx.android.billing

import android.app.Activity
import app.billing.core.AppSupport
import billing.BillingTracker
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStore
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.events.InternalEventKey
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric

class ApplicationObserverTest : HostTest() {
    @Test
    fun foregroundConnectsAndFetchesAndBackgroundEndsTheConnection() {
        product("coins", BillingClient.ProductType.INAPP, coinsOffer)
        PlayStore.owned += BillingClient.ProductType.INAPP to purchase("GPA.1", "coins")
        PelririxBillingStats.initialise(app)

        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        idleUntil { PelririxStats.events.isNotEmpty() }
        val client = BillingTracker.billingClient!!
        assertEquals(BillingClient.ConnectionState.CONNECTED, client.connectionState)
        assertSame(BillingTracker, client.listener)
        // US is what getBillingConfigAsync builds from the default locale, which Robolectric sets
        // to en_US.
        assertEquals("US", AppSupport.localPrefs.billingCountryCode)
        assertEquals(InternalEventKey.PURCHASE_CURRENT, PelririxStats.events.single().key)

        activity.pause().stop()
        // One second covers ProcessLifecycleOwner's 700 ms delay before it reports the app as
        // stopped.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(BillingClient.ConnectionState.CLOSED, client.connectionState)
    }
}
