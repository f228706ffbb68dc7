/*
 * Turns product details and order data into one AndroidBillingClientProvider event and hands it to
 * PelririxStats. One-time purchases use the one-time offer price, and subscriptions use the
 * cheapest pricing phase of the first offer. Null details, a subscription without offers, or any
 * other action dispatch nothing.
 */
package app.billing.purchase

import com.android.billingclient.api.ProductDetails
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.billing.AndroidBillingClientProvider
import com.pelririx.android.stats.billing.BillingAction

internal class PurchaseEvent(
    private val details: ProductDetails?,
    private val orderId: String,
    private val country: String,
    private val action: BillingAction,
) {
    fun dispatch() {
        details ?: return
        when (action) {
            is BillingAction.Purchase -> {
                with(details.oneTimePurchaseOfferDetails) {
                    // Without a one-time offer the event still goes out, with price 0 and no
                    // currency code.
                    val event = AndroidBillingClientProvider(
                        productId = details.productId,
                        orderId = orderId,
                        price = this?.priceAmountMicros ?: 0,
                        currency = this?.priceCurrencyCode.orEmpty(),
                        country = country,
                        action = action
                    )
                    PelririxStats.dispatchBillingEvent(event)
                }
            }
            else -> {
                val detailsList = details.subscriptionOfferDetails
                if (action is BillingAction.Subscription && detailsList != null) {
                        // first() throws NoSuchElementException on an empty offer list, and minBy
                        // does the same on an empty phase list.
                        val phases = detailsList.first()
                            .pricingPhases
                            .pricingPhaseList
                        // The lowest price wins: phases at 0 and 4990000 micros report 0 micros,
                        // with that phase's currency.
                        phases.minBy { it.priceAmountMicros }
                            .also {
                                val event = AndroidBillingClientProvider(
                                    productId = details.productId,
                                    orderId = orderId,
                                    price = it.priceAmountMicros,
                                    currency = it.priceCurrencyCode,
                                    country = country,
                                    action = action
                                )
                                PelririxStats.dispatchBillingEvent(event)
                            }
                }
            }
        }
    }
}
