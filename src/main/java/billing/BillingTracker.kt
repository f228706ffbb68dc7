/*
 * Reports Google Play purchases to the stats events: new purchases arrive through
 * onPurchasesUpdated, while purchase history and currently owned purchases are polled once the
 * stored poll time is due. initBillingClient is the entry point; its first call builds
 * BillingPreferences whose callback starts the client, and later calls either reconnect or fetch
 * the country code and run the poll. Each poll queries subs first and then in-app, and every
 * purchase found triggers a product details lookup whose JSON is attached to the event. The
 * client, the two in-progress flags and the preferences held by AppSupport are shared by these
 * paths, and results arrive on billing callbacks.
 */
package billing

import android.content.Context
import android.text.format.DateUtils
import app.billing.core.AppSupport
import app.billing.purchase.PurchaseEvent
import app.json.dsl.JsonBuilder
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.billing.BillingAction
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import storage.BillingPreferences

/**
 * Single shared tracker that reports purchase updates, and periodically reports purchase history
 * and currently owned purchases, to PelririxStats; the state below is shared by every caller.
 */
internal object BillingTracker : PurchasesUpdatedListener {
    /**
     * Built once when the object initialises and reused by every history and current-purchase
     * query, so each query only picks the matching prebuilt params.
     */
    private val productTypeSubs = BillingClient.ProductType.SUBS
    private val productTypeInApp = BillingClient.ProductType.INAPP
    /**
     * Stays null until startBillingClient runs; initBillingClient treats null as the first call
     * and only creates the preferences then.
     */
    var billingClient: BillingClient? = null
    /**
     * Set by queryPurchaseHistory and queryCurrentPurchases and cleared from their callbacks;
     * fetchPurchasesIfDue and the finalBatch flag read them.
     */
    private var historyInProgress = false
    private var currentInProgress = false
    private val inAppHistoryParams = QueryPurchaseHistoryParams.newBuilder().setProductType(productTypeInApp).build()
    private val subsHistoryParams = QueryPurchaseHistoryParams.newBuilder().setProductType(productTypeSubs).build()
    private val inAppCurrentParams = QueryPurchasesParams.newBuilder().setProductType(productTypeInApp).build()
    private val subsCurrentParams = QueryPurchasesParams.newBuilder().setProductType(productTypeSubs).build()
    // The preferences that AppSupport builds at initialise, shared by every path.
    private var localPrefs: BillingPreferences
        get() = AppSupport.localPrefs
        set(value) { AppSupport.localPrefs = value }

    /**
     * Other response codes, and a null list, are dropped here, so cancelled or failed purchase
     * flows produce no event.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        logd(message = { "onPurchasesUpdated" })
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        }
    }

    /**
     * The try only covers the synchronous part; the details callbacks run later, outside it.
     */
    private fun handlePurchase(purchase: Purchase) {
        try {
            val eventKey = InternalEventKey.PURCHASE_UPDATE
            val jsonObject = JSONObject(purchase.originalJson)
            // Stats
            val productId = jsonObject.getString("productId")
            // Asks for subs details first; an empty answer falls through to an in-app lookup, so a
            // product is reported once as whichever type knows its id.
            queryProductDetails(productId, productTypeSubs) { productDetailsList, productDetails ->
                // Null means the query failed; empty means it was not a sub but an in-app
                if (productDetailsList == null) return@queryProductDetails
                if (productDetailsList.isEmpty()) {
                    // Check if its in-app
                    queryProductDetails(productId, productTypeInApp) { productDetailsList, productDetails ->
                        if (productDetailsList == null) return@queryProductDetails
                        // Several matching details objects are sent as a JSON array, and a single
                        // one as the object itself.
                        val details = if (productDetailsList.size > 1) {
                            val distinctList = productDetailsList.distinct()
                            JSONArray(distinctList)
                        } else {
                            productDetailsList.distinct().first()
                        }

                        val purchaseBuilder = JsonBuilder {
                            put("purchase", jsonObject)
                            put("details", details)
                        }
                        // Dispatch event
                        localPrefs.contextRef.get()?.let {
                            logd(message = { "onPurchasesUpdated: in app purchase" })
                            PelririxStats.dispatchEvent(it, eventKey, mapOf("billing-sdk" to StatsUtils.BILLING_SDK_VERSION, "gp-country" to localPrefs.billingCountryCode, "purchase-update" to purchaseBuilder, ))
                            // The in-app path tags its PurchaseEvent as Purchase, and the subs
                            // path below tags it as Subscription; a missing order id is sent as an
                            // empty string.
                            PurchaseEvent(productDetails, purchase.orderId.orEmpty(), localPrefs.billingCountryCode, BillingAction.Purchase).dispatch()
                            StatsUtils.insertIapEventFromOrderId(it, purchase.orderId)
                        }
                    }
                } else {
                    val details = if (productDetailsList.size > 1) {
                        val distinctList = productDetailsList.distinct()
                        JSONArray(distinctList)
                    } else {
                        productDetailsList.distinct().first()
                    }

                    val purchaseBuilder = JsonBuilder {
                        put("purchase", jsonObject)
                        put("details", details)
                    }
                    // Dispatch event
                    localPrefs.contextRef.get()?.let {
                        logd(message = { "onPurchasesUpdated: sub purchased" })
                        PelririxStats.dispatchEvent(it, eventKey, mapOf( "billing-sdk" to StatsUtils.BILLING_SDK_VERSION, "gp-country" to localPrefs.billingCountryCode, "purchase-update" to purchaseBuilder, ))
                        PurchaseEvent(productDetails, purchase.orderId.orEmpty(), localPrefs.billingCountryCode, BillingAction.Subscription).dispatch()

                        // A sub event is built and inserted only for a non-blank order id, and the
                        // insert runs on an IO coroutine so the billing callback is not held up.
                        val orderId = purchase.orderId
                        if (!orderId.isNullOrBlank()) {
                            val subEvent = StatsUtils.makeSubEventFromOrderId(orderId)
                            CoroutineScope(Dispatchers.IO).launch {
                                SubEventInserter(it, subEvent).insert()
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            loge(e) { e.message ?: "onPurchasesUpdated: exception" }
        }
    }

    /**
     * With withListener the client routes new purchases to onPurchasesUpdated; without it only the
     * polling queries report anything.
     */
    fun startBillingClient(context: Context, withListener: Boolean) {
        billingClient = if (withListener) {
            BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build()
        } else {
            BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .build()
        }

        // Connection runs asynchronously; isReady and connectionState are what initBillingClient
        // checks on later calls.
        billingClient?.startConnection(BillingReconnectListener(true))
    }

    fun restartBillingClient(context: Context, withListener: Boolean, prefs: BillingPreferences) {
        startBillingClient(context, withListener)
    }

    /**
     * On success the country code is stored in the preferences and sent as gp-country by every
     * later event; on failure the previous value stays.
     */
    fun requestBillingConfig(billingClient: BillingClient?) {
        if (billingClient == null) return

        val billingConfigParams = GetBillingConfigParams.newBuilder().build()

        billingClient.getBillingConfigAsync(billingConfigParams) { billingResult, billingConfig ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && billingConfig != null) {
                localPrefs.billingCountryCode = billingConfig.countryCode
            }
        }
    }

    fun fetchPurchasesIfDue() {
        val now = System.currentTimeMillis()
        val pollIntervalHours = AppSupport.getBillingPollInterval()
        // A -1 default means never polled, so now minus -1 yields a huge number of hours and the
        // first check is always due.
        val lastPolled = localPrefs.getPreferences().getLong("last_fetched_purchases", -1L)
        // Whole hours since the last poll: 5 hours gives 5, and 26 hours gives 26.
        val timeInterval = (now - lastPolled) / DateUtils.HOUR_IN_MILLIS // difference in hours

        // With a 24 hour interval, 26 elapsed hours passes and 5 does not.
        if (timeInterval >= pollIntervalHours) {
            // The poll time is saved before the queries are issued, so a failed query waits a full
            // interval before the next try.
            localPrefs.saveLastFetchedPurchases(System.currentTimeMillis(), false)
            if (!historyInProgress || !currentInProgress) {
                // Only the subs queries start here; each chains to its in-app counterpart from its
                // own callback.
                queryPurchaseHistory(productTypeSubs)
                queryCurrentPurchases(productTypeSubs)
            } else {
                logd { "Currently fetching purchase items, skipping" }
            }
        } else {
            logd { "Currently not time to fetch current & historic purchases, skipping" }
        }
    }

    fun initBillingClient(context: Context, withListener: Boolean) {
        if (billingClient == null) {
            // The first call only creates the preferences; the client is started from their
            // callback, and config and purchase polling happen on a later call.
            localPrefs = BillingPreferences(context) { prefs ->
                restartBillingClient(context, withListener, prefs)
            }
        } else {
            // Ready and CONNECTED both move on to the config request and the poll, while
            // CONNECTING only logs and waits for a later call.
            if (billingClient!!.isReady) {
                // BillingClient is ready
                requestBillingConfig(billingClient)
                fetchPurchasesIfDue()
            } else when (billingClient!!.connectionState) {
                // Disconnected, closed and unknown states all rebuild the client through
                // startBillingClient, replacing the previous instance.
                BillingClient.ConnectionState.DISCONNECTED -> {
                    logd { "initBillingClient: disconnected from client" }
                    startBillingClient(context, withListener)
                }
                BillingClient.ConnectionState.CONNECTING -> logd { "initBillingClient: connecting to client" }
                BillingClient.ConnectionState.CONNECTED -> {
                    // BillingClient is ready
                    requestBillingConfig(billingClient)
                    fetchPurchasesIfDue()
                }
                BillingClient.ConnectionState.CLOSED -> {
                    logd { "initBillingClient: client closed" }
                    startBillingClient(context, withListener)
                }
                else -> {
                    logd { "initBillingClient: unknown state" }
                    startBillingClient(context, withListener)
                }
            }
        }
    }

    private fun queryPurchaseHistory(productType: String) {
        // Set before the query; cleared when it answers and after each product details callback
        // for a history record, so a query that answers with nothing does not block later fetches.
        historyInProgress = true
        val eventKey = InternalEventKey.PURCHASE_HISTORY

        // Any type other than subs or in-app returns without querying, leaving historyInProgress
        // set.
        val paramsToUse = when (productType) {
            productTypeSubs -> subsHistoryParams
            productTypeInApp -> inAppHistoryParams
            else -> return
        }

        billingClient?.queryPurchaseHistoryAsync(paramsToUse) { billingResult, list ->
            logd { "queryPurchaseHistoryAsync, billingResult.responseCode = ${billingResult.responseCode}" }
            logd { "queryPurchaseHistoryAsync, purchaseHistoryRecord list = $list" }
            historyInProgress = false

            // A failed answer stops the chain, so the in-app history is not queried either.
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return@queryPurchaseHistoryAsync

            // If empty there are no subs, fetch in-app purchases
            if (list != null && list.isEmpty() && productType == productTypeSubs) {
                queryPurchaseHistory(productTypeInApp)
                return@queryPurchaseHistoryAsync
            }

            // Each record starts its own details lookup, so events go out in the order the lookups
            // answer, not the order of the list.
            list?.forEach { purchaseHistoryRecord ->
                val jsonObject = JSONObject(purchaseHistoryRecord.originalJson)
                val productId = jsonObject.getString("productId")
                queryProductDetails(productId, productType) { productDetailsList, productDetails ->
                    val details = if (productDetailsList?.size ?: 0 > 1) {
                        val distinctList = productDetailsList?.distinct()
                        JSONArray(distinctList)
                    } else {
                        productDetailsList?.distinct()?.first()
                    }

                    val recordBuilder = JsonBuilder {
                        put("billing-sdk", StatsUtils.BILLING_SDK_VERSION)
                        put("purchase", jsonObject)
                        put("details", details)
                    }
                    // True for the final record: with three records, the third has last index 2,
                    // which equals size minus 1.
                    val isLastRecord = list.lastIndexOf(purchaseHistoryRecord) == list.size - 1

                    // Only the last in-app record is marked as the final batch, since in-app is
                    // the end of the subs-then-in-app chain.
                    val finalBatch = (productType == productTypeInApp) && isLastRecord // inapp
                    // Stats
                    localPrefs.contextRef.get()?.let {
                        PelririxStats.dispatchEvent(
                            it,
                            eventKey,
                            mapOf(
                                "record" to recordBuilder,
                                "gp-country" to localPrefs.billingCountryCode
                            ),
                            finalBatch
                        )
                    }

                    historyInProgress = false

                    // Check if sub
                    if (productType == productTypeSubs && isLastRecord) {
                        // If sub, check in-app
                        queryPurchaseHistory(productTypeInApp)
                    }
                }
            }
        }
    }

    private fun queryCurrentPurchases(productType: String) {
        // Same subs-then-in-app chain as queryPurchaseHistory, but over purchases the account
        // currently owns.
        currentInProgress = true
        val eventKey = InternalEventKey.PURCHASE_CURRENT

        val paramsToUse = when (productType) {
            productTypeSubs -> subsCurrentParams
            productTypeInApp -> inAppCurrentParams
            else -> return
        }

        billingClient?.queryPurchasesAsync(paramsToUse) { billingResult, purchaseActive ->
            logd { "queryPurchasesAsync, billingResult.responseCode = ${billingResult.responseCode}" }
            logd { "queryPurchasesAsync, purchaseActive list = $purchaseActive" }
            currentInProgress = false

            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return@queryPurchasesAsync

            // For in-app, the returned order ids are handed to processCanceledPurchases; the sub
            // order id list stays empty in this branch because productType is in-app here.
            if (productType == productTypeInApp) {
                localPrefs.contextRef.get()?.let { context ->
                    // Collect the order ids of the returned purchases
                    val deactivatedSubEventsOrderIds = mutableListOf<String>()
                    val deactivatedPurchasesOrderIds = mutableListOf<String>()
                    // Purchases without an order id are left out of both lists.
                    purchaseActive.forEach { purchase ->
                        purchase.orderId?.let { orderId ->
                            when (productType) {
                                productTypeInApp -> deactivatedPurchasesOrderIds.add(orderId)
                                productTypeSubs -> {
                                    val subEvent = StatsUtils.makeSubEventFromOrderId(orderId)
                                    deactivatedSubEventsOrderIds.add(subEvent.orderId)
                                }
                            }
                        }
                    }
                    StatsUtils.processCanceledPurchases(context, deactivatedPurchasesOrderIds, deactivatedSubEventsOrderIds)
                }
            }

            // If empty there are no subs, fetch in-app purchases
            if (purchaseActive.isEmpty() && productType == productTypeSubs) {
                // No owned subs skips straight to the in-app query.
                queryCurrentPurchases(productTypeInApp)
                return@queryPurchasesAsync
            }

            purchaseActive.forEach { purchase ->
                val jsonObject = JSONObject(purchase.originalJson)
                val productId = jsonObject.getString("productId")
                queryProductDetails(productId, productType) { productDetailsList, productDetails ->
                    val details = if (productDetailsList?.size ?: 0 > 1) {
                        val distinctList = productDetailsList?.distinct()
                        JSONArray(distinctList)
                    } else {
                        productDetailsList?.distinct()?.first()
                    }

                    val purchaseBuilder = JsonBuilder {
                        put("billing-sdk", StatsUtils.BILLING_SDK_VERSION)
                        put("purchase", jsonObject)
                        put("details", details)
                    }
                    // Same last-record test as in the history query, over the owned purchases
                    // list.
                    val isLastRecord = purchaseActive.lastIndexOf(purchase) == purchaseActive.size - 1

                    // The last sub purchase's callback starts the in-app query, which sets
                    // currentInProgress again; any other callback clears it.
                    if (productType == productTypeSubs && isLastRecord) {
                        // If sub, check in-app
                        queryCurrentPurchases(productTypeInApp)
                    } else currentInProgress = false

                    // True only for the last in-app purchase and only when at least one of the two
                    // in-progress flags is clear.
                    val finalBatch = (productType == productTypeInApp) && isLastRecord && (!historyInProgress || !currentInProgress) // inapp
                    // Stats
                    localPrefs.contextRef.get()?.let { context ->
                        PelririxStats.dispatchEvent(
                            context,
                            eventKey,
                            mapOf(
                                "purchase-current" to purchaseBuilder,
                                "gp-country" to localPrefs.billingCountryCode
                            ),
                            finalBatch
                        )
                        // Sub purchases also pass their order id to processSubEvent so the stored
                        // sub event can be updated.
                        if (productType == productTypeSubs) {
                            // Check for sub event update
                            StatsUtils.processSubEvent(context, purchase.orderId)
                        }
                    }
                }
            }
        }
    }

    /**
     * The callback receives null on blank input or a failed query, and an empty list when no
     * details match the id; handlePurchase relies on this split.
     */
    private fun queryProductDetails(productId: String, productType: String, result: (List<JSONObject>?, ProductDetails?) -> Unit) {
        // Blank input answers synchronously, before any billing call.
        if (productId.isBlank() || productType.isBlank()) {
            logd { "fetchProductsItems product id or type is blank" }
            result.invoke(null, null)
            return
        }

        val productDetailsList = mutableListOf<JSONObject>()
        var productDetails: ProductDetails? = null

        // With no client the callback is never invoked, so callers get neither result.
        billingClient?.let { client ->
            val queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                    .setProductList(
                        listOf(
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(productType)
                                .build()
                        )
                    )
                    .build()

            client.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, listOfProductDetails ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    listOfProductDetails.forEach { productDetailsItem ->
                        logd { "fetchProductsItems: listOfProductDetails $listOfProductDetails" }
                        // Keeps the last details object whose product id matches, which is what
                        // PurchaseEvent later receives.
                        if (productDetailsItem.productId == productId) {
                            productDetails = productDetailsItem
                        }
                        try {
                            val detailsString = productDetailsItem.toString()
                            // Takes the text between the parsedJson marker and the productId
                            // marker of the details string and strips non-breaking spaces, so the
                            // remainder can be parsed as a JSON object.
                            val jsonDetails = detailsString.substringAfter("', parsedJson=").substringBefore(", productId='").replace("\u00a0", "")
                            val jsonObject = JSONObject(jsonDetails)
                            // Only parsed objects for the requested product id are kept; a parse
                            // failure is logged and that item is skipped.
                            if (jsonObject.getString("productId") == productId) {
                                productDetailsList.add(jsonObject)
                            }
                        } catch (e: Exception) {
                            loge(e) { e.message ?: "fetchProductDetails: exception" }
                        }
                    }
                    // Duplicates are removed before the list is handed back.
                    result.invoke(productDetailsList.distinct(), productDetails)
                } else {
                    result.invoke(null, null)
                }
            }
        }
    }
}
