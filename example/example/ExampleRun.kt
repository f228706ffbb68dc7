/*
 * Drives the example app through one foreground session and only prints the outcome, asserting
 * nothing. idleFor advances the main looper's virtual clock without any real waiting. The report
 * then reads, in turn, the log tag, the unique polling work, PelririxStats and the stored
 * preferences.
 */
package example

import android.app.Activity
import android.os.Looper
import android.text.format.DateUtils
import androidx.work.WorkManager
import app.billing.core.AppSupport
import com.pelririx.android.stats.PelririxStats
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * Runs [ExampleApp] under Robolectric: the app starts, comes to the foreground, stays there past
 * one poll interval, goes to the background; then prints what the library logged, what the core
 * stats SDK received and the billing country that the library stored.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ExampleRun {
    @Test
    fun run() {
        val looper = shadowOf(Looper.getMainLooper())
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Eight hours and one minute is just beyond one 8-hour poll interval, the same step that
        // HostTest.passPollInterval takes.
        looper.idleFor(Duration.ofHours(8).plusMinutes(1))
        // The poll goes on on an IO thread; Play's answers come on the main looper.
        Thread.sleep(500)
        looper.idle()
        activity.pause().stop()
        // ProcessLifecycleOwner reports ON_STOP 700 ms after the last activity stops, so one
        // second of idling covers it.
        looper.idleFor(Duration.ofSeconds(1))

        println("Library log:")
        ShadowLog.getLogsForTag("PelririxStats").forEach { println("  ${it.msg}") }
        val work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
            .getWorkInfosForUniqueWork("quick_billing_polling").get()
        // Dividing by DateUtils.HOUR_IN_MILLIS prints the period in hours, so 28 800 000 ms prints
        // as 8; a missing periodicity prints null.
        println("Polling work: ${work.map { "${it.state}, every ${it.periodicityInfo?.repeatIntervalMillis?.div(DateUtils.HOUR_IN_MILLIS)} h" }}")
        println("Core stats SDK initialised: ${PelririxStats.context != null}")
        println("Events received: ${PelririxStats.events.size}")
        PelririxStats.events.forEach { println("  ${it.key} final=${it.finalBatch} ${it.data}") }
        println("Billing events received: ${PelririxStats.billingEvents.size}")
        PelririxStats.billingEvents.forEach { println("  $it") }
        println("Billing country stored: '${AppSupport.localPrefs.billingCountryCode}'")
    }
}
