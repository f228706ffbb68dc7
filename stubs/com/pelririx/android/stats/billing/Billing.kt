// Replacement for the maker's core stats SDK: a billing (revenue) event and its action.
package com.pelririx.android.stats.billing

sealed class BillingAction {
    object Purchase : BillingAction()

    object Subscription : BillingAction()
}

data class AndroidBillingClientProvider(
    val productId: String,
    val orderId: String,
    val price: Long,
    val currency: String,
    val country: String,
    val action: BillingAction,
)
