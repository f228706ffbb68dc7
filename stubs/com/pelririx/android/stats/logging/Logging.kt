// Replacement for the maker's core stats SDK: its log calls, written to android.util.Log.
package com.pelririx.android.stats.logging

import android.util.Log

private const val TAG = "PelririxStats"

fun logd(message: () -> String) {
    Log.d(TAG, message())
}

fun loge(e: Throwable? = null, message: () -> String) {
    Log.e(TAG, message(), e)
}
