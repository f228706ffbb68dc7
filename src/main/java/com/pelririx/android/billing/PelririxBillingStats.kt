/*
 * Sets up the SDK only in the process whose name equals the app's package name: it starts the
 * stats layer and app support, attaches a lifecycle observer to the whole process, then schedules
 * billing polling. The synchronized initialiser and the volatile flag make repeated or concurrent
 * calls do nothing once a first call has finished.
 */
package com.pelririx.android.billing

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import app.billing.core.AppSupport
import app.billing.core.ApplicationObserver
import app.billing.polling.PollScheduler
import com.pelririx.android.billing.workers.BillingPollWorker
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.logging.logd

object PelririxBillingStats {

    const val TAG = "Billing"

    @Volatile
    var isInitialized = false

    /**
     * Initialize Pelririx Billing Stats SDK.
     */
    @Synchronized
    fun initialise(context: Context?, acId: String? = null, apId: String? = null) {
        if (context == null) {
            throw IllegalArgumentException("Context is null")
        }

        val currentProcessName = AppSupport.getProcessName()

        val mainProcessName: String = context.applicationContext.packageName
        if (currentProcessName != mainProcessName) {
            logd { "Not main process, returning" }
            return
        }

        if (isInitialized) return

        PelririxStats.initialise(context, acId, apId)
        AppSupport.initialize(context)
        ProcessLifecycleOwner.get().lifecycle.addObserver(ApplicationObserver(context))
        // Touches the worker class before the polling is scheduled
        BillingPollWorker.pollGeneration
        PollScheduler.schedulePolling(context)

        // Set only after every step succeeds, so a throw in any earlier step lets a later call run
        // the setup again.
        isInitialized = true
    }
}
