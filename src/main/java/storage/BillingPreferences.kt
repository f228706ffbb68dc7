/*
 * Wraps the library's key-value store, which opens lazily on first access. It first tries
 * encrypted preferences. On a security error it deletes the encrypted file and tries once more,
 * and if that also fails it falls back to a separate plain file. Construction launches an IO
 * coroutine that opens the store and then passes this instance to the callback, so work placed in
 * the callback runs off the calling thread with the store already open.
 */
package storage

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.pelririx.android.stats.logging.loge
import java.lang.ref.WeakReference
import java.security.GeneralSecurityException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Class represents Shared preferences used by the library to store pertinent information
 * across app sessions
 *
 * Uses encrypted SharedPreferences, falling back to plain ones if they cannot be opened.
 */
internal class BillingPreferences(context: Context, callback: (BillingPreferences) -> Unit) {

    val contextRef = WeakReference(context.applicationContext)

    /**
     * Kotlin's default lazy is synchronized, so concurrent first accesses open the store only once
     * and share the result.
     */
    private val preferences: Lazy<SharedPreferences> = lazy {
        openEncryptedPreferences(context)
    }

    init {
        CoroutineScope(Dispatchers.IO).launch {
            // Forces the lazy store to open on the IO thread before the callback runs; the value
            // read is discarded.
            getPreferences().getLong("", 0)
            callback.invoke(this@BillingPreferences)
        }
    }

    /**
     * Reads yield an empty string when the key is absent or null; the setter uses the KTX edit
     * helper, which applies asynchronously by default.
     */
    var billingCountryCode: String
        get() = getPreferences().getString(KEY_BILLING_COUNTRY_CODE, "")  ?: ""

        set(value) = getPreferences().edit {
            putString(KEY_BILLING_COUNTRY_CODE, value)
        }

    fun saveLastFetchedPurchases(lastFetchedPurchases: Long, commit: Boolean) {
        // Commit blocks until the value is written and reports success; apply updates memory at
        // once and writes to disk in the background, so a caller that needs the value persisted
        // before its next step passes true.
        if (commit) {
            // Writes synchronously
            getPreferences().edit().putLong(KEY_LAST_FETCHED_PURCHASES, lastFetchedPurchases).commit()
        } else {
            getPreferences().edit().putLong(KEY_LAST_FETCHED_PURCHASES, lastFetchedPurchases).apply()
        }
    }

    fun getPreferences(): SharedPreferences = preferences.value

    companion object {

        private const val PREFS_NAME = "quick_billing"
        private const val PLAIN_PREFS_NAME = "quick_billing_plain"

        private const val KEY_BILLING_COUNTRY_CODE = "user_billing_country_code"
        private const val KEY_LAST_FETCHED_PURCHASES = "last_fetched_purchases"

        /**
         * Any exception other than GeneralSecurityException from the first attempt is not caught
         * here and propagates through the lazy to whichever caller first reads the store.
         */
        private fun openEncryptedPreferences(context: Context): SharedPreferences {
            return try {
                val masterKey = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()

                EncryptedSharedPreferences.create(
                    context,
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            } catch (e: GeneralSecurityException) {
                // Clear the stored preferences and try once more
                loge { "EncryptedSharedPreferences failed, attempting recovery" }
                // Deleting the file drops all previously stored values, so they return to their
                // defaults after recovery.
                context.deleteSharedPreferences(PREFS_NAME)
                try {
                    val masterKey = MasterKey.Builder(context)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build()
                    EncryptedSharedPreferences.create(
                        context,
                        PREFS_NAME,
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                    )
                } catch (e2: Exception) {
                    loge { "Recovery failed, falling back to unencrypted SharedPreferences" }
                    // Values are stored unencrypted in a file of their own, which the recovery
                    // above does not delete, so they are kept across instances.
                    context.getSharedPreferences(PLAIN_PREFS_NAME, Context.MODE_PRIVATE)
                }
            }
        }
    }
}
