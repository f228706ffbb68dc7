// Replacement for the maker's core stats SDK (not in this repository): it keeps what the library
// reports, in order, so that the example and the tests can read it back. See README.
package com.pelririx.android.stats

import android.content.Context
import android.content.pm.ApplicationInfo
import com.pelririx.android.stats.billing.AndroidBillingClientProvider
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.logging.logd
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

object PelririxStats {
    class Event(val key: InternalEventKey, val data: JSONObject, val finalBatch: Boolean)

    var context: Context? = null
    var acId: String? = null
    var apId: String? = null
    val events = CopyOnWriteArrayList<Event>()
    val billingEvents = CopyOnWriteArrayList<AndroidBillingClientProvider>()

    /** True when the app is debuggable. */
    val isDebug: Boolean
        get() = (context?.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE != 0

    fun initialise(context: Context, acId: String?, apId: String?) {
        this.context = context.applicationContext
        this.acId = acId
        this.apId = apId
    }

    fun dispatchEvent(context: Context, key: InternalEventKey, data: Map<String, Any?>, finalBatch: Boolean = false) {
        val event = Event(key, JSONObject(data), finalBatch)
        events += event
        logd { "event $key${if (finalBatch) " (final batch)" else ""}: ${event.data}" }
    }

    fun dispatchBillingEvent(event: AndroidBillingClientProvider) {
        billingEvents += event
        logd { "billing event: $event" }
    }
}
