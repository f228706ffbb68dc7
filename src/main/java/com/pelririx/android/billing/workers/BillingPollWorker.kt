package com.pelririx.android.billing.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.billing.polling.PollScheduler
import billing.BillingTracker
import com.pelririx.android.stats.logging.loge
import com.pelririx.android.stats.logging.logd
import storage.BillingPreferences

/**
 * A Worker class that fulfills the polling mechanism for getting billing library updates.
 */
class BillingPollWorker(
    private val appContext: Context,

    workerParams: WorkerParameters

) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        logd { pollingLogMessage() }
        // The callback runs on an IO coroutine, and may finish after doWork returns: the client
        // is polled there, once the last-fetched time is reset, so that its fetch is due.
        BillingPreferences(appContext) { preferences ->
            resetLastFetchedPurchases(preferences)
            try {
                BillingTracker.initBillingClient(appContext, false)
            } catch (e: Exception) {
                loge(e) {
                    describePollError(e)
                }
            }
        }
        // Each run schedules the next, keeping polling going.
        PollScheduler.schedulePolling(appContext)
        // Always success, even when initBillingClient throws; failures are only logged.
        return Result.success()
    }

    override fun onStopped() {
        BillingTracker.billingClient?.endConnection()
        super.onStopped()
    }

    companion object {

        var pollGeneration: Int = 0

        internal fun pollingLogMessage() = "Doing polling on billing client"

        internal fun resetLastFetchedPurchases(preferences: BillingPreferences) {
            preferences.saveLastFetchedPurchases(-1, true)
        }

        /**
         * Falls back to fixed text when the exception has no message.
         */
        internal fun describePollError(e: Exception) = e.message ?: "BillingWorker doWork: exception"
    }

}
