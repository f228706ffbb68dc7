/*
 * Ties the billing client to the app's start and stop: onStart connects it through BillingTracker
 * with a listener, and onStop ends the connection. Only the application context is held, weakly,
 * and both callbacks log exceptions rather than rethrow them.
 */
package app.billing.core

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import billing.BillingTracker
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge
import java.lang.ref.WeakReference

class ApplicationObserver
internal constructor(
    context: Context
) : DefaultLifecycleObserver {

    private val contextRef = WeakReference(context.applicationContext)

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // If the context has been collected, the start is skipped and only a debug line is logged.
        val context = contextRef.get()
        if (context != null) {
            try {
                BillingTracker.startBillingClient(context = context, withListener = true)
            } catch (e: Exception) {
                loge(e) { e.message ?: "ApplicationObserver onStart: exception" }
            }
        } else {
            logd { "onStart: no context. Not starting billingclient" }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        try {
            // The safe call does nothing when no client exists.
            BillingTracker.billingClient?.endConnection()
        } catch (e: Exception) {
            loge(e) { e.message ?: "ApplicationObserver onStop: exception" }
        }
        super.onStop(owner)
    }
}
