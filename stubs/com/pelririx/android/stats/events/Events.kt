// Replacement for the maker's core stats SDK: event keys and the subscription event.
package com.pelririx.android.stats.events

enum class InternalEventKey {
    PURCHASE_UPDATE,
    PURCHASE_HISTORY,
    PURCHASE_CURRENT,
}

class SubEvent(val orderId: String) {
    var seenAgain = false
    var canceled = false
}
