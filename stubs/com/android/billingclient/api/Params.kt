// Stand-in for the Google Play Billing library: the query parameters and their builders.
package com.android.billingclient.api

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Builder internal constructor() {
        private var productList = listOf<Product>()

        fun setProductList(productList: List<Product>) = apply { this.productList = productList }

        /**
         * No check is made here; the library's build throws IllegalArgumentException on an empty
         * product list or mixed product types.
         */
        fun build() = QueryProductDetailsParams(productList)
    }

    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var productId = ""
            private var productType = ""

            fun setProductId(productId: String) = apply { this.productId = productId }

            fun setProductType(productType: String) = apply { this.productType = productType }

            /**
             * A missing id or type builds here as an empty string, where the library's build
             * throws IllegalArgumentException.
             */
            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchaseHistoryParams private constructor(val productType: String) {
    companion object {
        @JvmStatic
        fun newBuilder() = ProductTypeParamsBuilder(::QueryPurchaseHistoryParams)
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    companion object {
        @JvmStatic
        fun newBuilder() = ProductTypeParamsBuilder(::QueryPurchasesParams)
    }
}

/** Builds the params of a query for one product type. */
class ProductTypeParamsBuilder<T> internal constructor(private val make: (String) -> T) {
    private var productType = ""

    fun setProductType(productType: String) = apply { this.productType = productType }

    fun build() = make(productType)
}

class GetBillingConfigParams private constructor() {
    class Builder internal constructor() {
        fun build() = GetBillingConfigParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
