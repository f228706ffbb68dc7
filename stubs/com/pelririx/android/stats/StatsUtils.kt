// Replacement for the maker's core stats SDK: the sub events and in-app events it keeps by order id.
package com.pelririx.android.stats

import android.content.Context
import com.pelririx.android.stats.events.SubEvent
import java.util.concurrent.ConcurrentHashMap

object StatsUtils {
    const val BILLING_SDK_VERSION = "1.0.0"

    val subEvents: MutableMap<String, SubEvent> = ConcurrentHashMap()
    /** In-app events by order id; the value is true once the purchase is canceled. */
    val inAppEvents: MutableMap<String, Boolean> = ConcurrentHashMap()

    fun makeSubEventFromOrderId(orderId: String) = SubEvent(orderId)

    suspend fun insertSubEvent(context: Context, event: SubEvent) {
        subEvents[event.orderId] = event
    }

    fun insertIapEventFromOrderId(context: Context, orderId: String?) {
        orderId?.let { inAppEvents[it] = false }
    }

    /** Marks a kept subscription as seen again. */
    fun processSubEvent(context: Context, orderId: String?) {
        orderId?.let { subEvents[it]?.seenAgain = true }
    }

    /** Marks the kept events with these order ids as canceled. */
    fun processCanceledPurchases(context: Context, inAppOrderIds: List<String>, subOrderIds: List<String>) {
        inAppOrderIds.filter { it in inAppEvents }.forEach { inAppEvents[it] = true }
        subOrderIds.forEach { subEvents[it]?.canceled = true }
    }
}
