/*
 * ExampleApp and HostTest both call start before PelririxBillingStats.initialise.
 */
package com.pelririx.android.billing

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.concurrent.Executor
import org.robolectric.shadows.ShadowSystem

/**
 * The host's part of an app's start that androidx.startup does on a device and Robolectric does
 * not: WorkManager (running work inline, on Robolectric's clock) and ProcessLifecycleOwner.
 */
object Host {
    fun start(context: Context) {
        // Running inline keeps work and its bookkeeping on the calling thread.
        val inline = Executor { it.run() }
        val config = Configuration.Builder()
            .setExecutor(inline)
            .setTaskExecutor(inline)
            .setClock { ShadowSystem.currentTimeMillis() }
            .build()
        // Reflection reaches WorkManager's internal createTestWorkManager, which builds an
        // instance from this configuration.
        val workManager = Class.forName("androidx.work.impl.WorkManagerImplExtKt")
            .getMethod("createTestWorkManager", Context::class.java, Configuration::class.java, TaskExecutor::class.java)
            .invoke(null, context, config, WorkManagerTaskExecutor(config.taskExecutor))
        // WorkManager.getInstance then returns this instance until HostTest.stopHost clears the
        // delegate.
        WorkManagerImpl.setDelegate(workManager as WorkManagerImpl)
        // Kotlin mangles the name of an internal function with its module name, so reflection must
        // use the full name.
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java)
            .invoke(null, context)
    }
}
