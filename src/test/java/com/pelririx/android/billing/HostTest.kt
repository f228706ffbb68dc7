/*
 * Test classes inherit the reset and host start from startHost. stopHost closes the work database
 * and drops the delegated WorkManager, so the next test builds its own. idleUntil interleaves
 * main-looper drains with short real sleeps, so results posted from IO threads are seen.
 * passPollInterval pairs a virtual jump past the poll period with a wait for the client to become
 * ready. product and purchase build store fixtures from JSON, and product also adds its details to
 * PlayStore.products.
 */
package com.pelririx.android.billing

import android.app.Application
import android.os.Looper
import androidx.work.impl.WorkManagerImpl
import app.billing.core.AppSupport
import billing.BillingTracker
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Each test starts as a new app process would: the library's objects, the Play stand-in and the
 * stats SDK replacement cleared, then the host started. Surefire gives each test class its own
 * JVM, as ProcessLifecycleOwner stays process-wide; so a class starts at most one activity.
 */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    val app: Application = RuntimeEnvironment.getApplication()
    val looper = shadowOf(Looper.getMainLooper())

    @Before
    fun startHost() {
        PelririxBillingStats.isInitialized = false
        // AppSupport.localPrefs is nulled through its static field, so no preferences object from
        // an earlier test remains.
        AppSupport::class.java.getDeclaredField("localPrefs").set(null, null)
        BillingTracker.billingClient = null
        for (flag in listOf("historyInProgress", "currentInProgress")) {
            // The in-progress flags are private, so they are made accessible before being reset to
            // false.
            BillingTracker::class.java.getDeclaredField(flag).apply { isAccessible = true }.set(null, false)
        }
        PlayStore.reset()
        PelririxStats.context = null
        PelririxStats.events.clear()
        PelririxStats.billingEvents.clear()
        StatsUtils.subEvents.clear()
        StatsUtils.inAppEvents.clear()
        Host.start(app)
    }

    @After
    fun stopHost() {
        WorkManagerImpl.getInstance()?.workDatabase?.close()
        WorkManagerImpl.setDelegate(null)
    }

    /** Runs the main looper, and lets the library's IO work finish, until [done] holds. */
    fun idleUntil(done: () -> Boolean) {
        // 1000 rounds with a sleep of at least 10 ms each give about ten seconds before the test
        // fails.
        repeat(1000) {
            looper.idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Time passes beyond one 8-hour poll interval, and the poll's connection is answered. */
    fun passPollInterval() {
        looper.idleFor(Duration.ofHours(8).plusMinutes(1))
        idleUntil { BillingTracker.billingClient?.isReady == true }
        // A final idle runs whatever was posted once the client became ready.
        looper.idle()
    }

    /** A one-time product's offer: 0.99 EUR. */
    val coinsOffer = """"oneTimePurchaseOfferDetails":{"priceAmountMicros":990000,"priceCurrencyCode":"EUR"}"""

    fun product(id: String, type: String, offer: String) =
        ProductDetails("""{"productId":"$id","type":"$type",$offer}""").also { PlayStore.products += it }

    fun purchase(orderId: String, productId: String) =
        Purchase("""{"orderId":"$orderId","productId":"$productId","purchaseTime":1}""")
}
