/*
 * Schedules the periodic BillingPollWorker with WorkManager under one unique name. It uses the
 * AppSupport interval in hours, or a fixed 15 minutes when PelririxStats.isDebug is set.
 * AppSupport must be initialized before this runs.
 */
package app.billing.polling

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import app.billing.core.AppSupport
import com.pelririx.android.billing.workers.BillingPollWorker
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.logging.logd
import java.util.concurrent.TimeUnit

object PollScheduler {

    fun schedulePolling(context: Context) {
        val workManager = WorkManager.getInstance(context)
        val pollingInterval: Long = AppSupport.getBillingPollInterval()

        logd {
            "Interval that polling (billing-poll-worker) is running is $pollingInterval hours"
        }

        if (PelririxStats.isDebug) {
            val debugInterval = 15L
            // The UPDATE policy makes repeated calls change the existing schedule instead of
            // adding a second job; 15 minutes is the WorkManager minimum period.
            workManager.enqueueUniquePeriodicWork(
                /* uniqueWorkName = */ "quick_billing_polling",
                /* existingPeriodicWorkPolicy = */ ExistingPeriodicWorkPolicy.UPDATE,
                /* periodicWork = */ PeriodicWorkRequestBuilder<BillingPollWorker>(/* interval = */ debugInterval, TimeUnit.MINUTES)
                    .addTag("quick_billing_polling")
                    .setInitialDelay(debugInterval, timeUnit = TimeUnit.MINUTES)
                    .build()
            )
        } else {
            // The initial delay equals the period, so with the default of 8 the first run comes
            // about 8 hours after scheduling and then every 8 hours.
            workManager.enqueueUniquePeriodicWork(
                /* uniqueWorkName = */ "quick_billing_polling",
                /* existingPeriodicWorkPolicy = */ ExistingPeriodicWorkPolicy.UPDATE,
                /* periodicWork = */ PeriodicWorkRequestBuilder<BillingPollWorker>(pollingInterval, TimeUnit.HOURS)
                    .addTag("quick_billing_polling")
                    .setInitialDelay(pollingInterval, timeUnit = TimeUnit.HOURS)
                    .build()
            )
        }
    }
}
