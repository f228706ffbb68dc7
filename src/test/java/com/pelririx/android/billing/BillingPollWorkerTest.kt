/*
 * Covers the background path, where no activity is started. The first test lets the periodic poll
 * run twice. The first run builds a client without a purchases listener and stores the country but
 * reports nothing. The second run comes after the store gains an owned purchase: it reuses that
 * client, reports the purchase and leaves the unique work enqueued for later. The second test
 * counts connection attempts to show that a failed setup or a drop leads to one reconnect and no
 * more.
 */
package com.pelririx.android.billing

import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.billing.core.AppSupport
import billing.BillingTracker
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStore
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.events.InternalEventKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowSystem

class BillingPollWorkerTest : HostTest() {
    @Test
    fun pollStartsTheClientThenRefreshesItAndSchedulesTheNext() {
        PelririxBillingStats.initialise(app)
        passPollInterval()
        val client = BillingTracker.billingClient!!
        assertNull(client.listener)
        idleUntil { AppSupport.localPrefs.billingCountryCode == "US" }
        assertTrue(PelririxStats.events.isEmpty())

        product("coins", BillingClient.ProductType.INAPP, coinsOffer)
        PlayStore.owned += BillingClient.ProductType.INAPP to purchase("GPA.1", "coins")
        passPollInterval()
        idleUntil { PelririxStats.events.isNotEmpty() }
        assertSame(client, BillingTracker.billingClient)
        assertEquals(InternalEventKey.PURCHASE_CURRENT, PelririxStats.events.single().key)

        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("quick_billing_polling").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertTrue(work.nextScheduleTimeMillis > ShadowSystem.currentTimeMillis())
    }

    @Test
    fun aFailedSetupOrADisconnectReconnectsOnce() {
        PelririxBillingStats.initialise(app)
        PlayStore.setupResponseCode = BillingClient.BillingResponseCode.ERROR
        BillingTracker.startBillingClient(app, false)
        looper.idle()
        // Two attempts: the first setup and its one retry, both answered with ERROR.
        assertEquals(2, PlayStore.connectionAttempts)

        PlayStore.setupResponseCode = BillingClient.BillingResponseCode.OK
        BillingTracker.startBillingClient(app, false)
        looper.idle()
        PlayStore.disconnect()
        looper.idle()
        PlayStore.disconnect()
        looper.idle()
        // The count is the two above, one new start and one reconnect after the first drop. The
        // second drop gets no retry, so the client stays DISCONNECTED.
        assertEquals(4, PlayStore.connectionAttempts)
        assertEquals(BillingClient.ConnectionState.DISCONNECTED, BillingTracker.billingClient!!.connectionState)
    }
}
