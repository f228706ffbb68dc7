/*
 * Checks the guards and effects of initialise, and the shape of the polling work. initialise must
 * reject a null context and do nothing in a secondary process. In the main process it must hand
 * the app and ids to PelririxStats, bind the preferences to the app, add one process-lifecycle
 * observer and enqueue one polling work. A second call with other ids changes none of this.
 * Polling must be a single unique periodic work, tagged with its name and worker class, running
 * every 8 hours, or every 15 minutes in a debuggable app.
 */
package com.pelririx.android.billing

import android.content.pm.ApplicationInfo
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkManager
import app.billing.core.AppSupport
import app.billing.polling.PollScheduler
import com.pelririx.android.stats.PelririxStats
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowApplication

class PelririxBillingStatsTest : HostTest() {
    /**
     * The observer count on the process lifecycle shows how many observers initialise registered.
     */
    private val observerCount get() = (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).observerCount

    private fun pollingWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("quick_billing_polling").get()

    @Test
    fun initialiseSetsUpTheLibraryOnceInTheMainProcess() {
        assertThrows(IllegalArgumentException::class.java) { PelririxBillingStats.initialise(null) }

        ShadowApplication.setProcessName("${app.packageName}:remote")
        PelririxBillingStats.initialise(app, "ac", "ap")
        assertFalse(PelririxBillingStats.isInitialized)
        assertNull(PelririxStats.context)

        ShadowApplication.setProcessName(app.packageName)
        val observersBefore = observerCount
        PelririxBillingStats.initialise(app, "ac", "ap")
        assertTrue(PelririxBillingStats.isInitialized)
        assertEquals(listOf(app, "ac", "ap"), listOf(PelririxStats.context, PelririxStats.acId, PelririxStats.apId))
        assertSame(app, AppSupport.localPrefs.contextRef.get())
        assertEquals(observersBefore + 1, observerCount)
        assertEquals(1, pollingWork().size)

        PelririxBillingStats.initialise(app, "other", "ids")
        assertEquals("ac", PelririxStats.acId)
        assertEquals(observersBefore + 1, observerCount)
    }

    @Test
    fun pollingIsOneUniquePeriodicWork() {
        PelririxBillingStats.initialise(app)
        PollScheduler.schedulePolling(app)
        val work = pollingWork().single()
        assertEquals(Duration.ofHours(8).toMillis(), work.periodicityInfo!!.repeatIntervalMillis)
        assertTrue(work.tags.containsAll(listOf("quick_billing_polling", "com.pelririx.android.billing.workers.BillingPollWorker")))

        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // Rescheduling with FLAG_DEBUGGABLE set must replace the work rather than add a second
        // one.
        PollScheduler.schedulePolling(app)
        // 15 minutes is the shortest period WorkManager accepts for periodic work.
        assertEquals(Duration.ofMinutes(15).toMillis(), pollingWork().single().periodicityInfo!!.repeatIntervalMillis)
    }
}
