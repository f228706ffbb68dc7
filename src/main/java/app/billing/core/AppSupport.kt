/*
 * Holds a shared BillingPreferences and two helpers: one reads the billing poll interval from
 * encrypted preferences, the other finds the current process name. initialize must run before
 * getBillingPollInterval, which reads localPrefs and its context; getProcessName needs no setup.
 * Both helpers log failures and return a fallback value instead of throwing.
 */
package app.billing.core

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.pelririx.android.stats.logging.loge
import java.security.GeneralSecurityException
import storage.BillingPreferences

internal object AppSupport {
    /**
     * Reading this before initialize throws UninitializedPropertyAccessException.
     */
    internal lateinit var localPrefs: BillingPreferences

    internal fun initialize(context: Context) {
        // The guard keeps the first instance, so later calls with another context do nothing.
        if (!this::localPrefs.isInitialized) {
            localPrefs = BillingPreferences(context) {}
        }
    }

    internal fun getBillingPollInterval(): Long {
        val defaultInterval = 8L
        // With no context available, the default of 8 is returned without touching storage.
        val localPrefContext = localPrefs.contextRef.get() ?: return defaultInterval

        // Try to create encrypted SharedPreferences
        return try {
            // Reads the stored int (default 8) from the encrypted "quick_stats" file and widens it
            // to Long; PollScheduler treats the value as hours.
            EncryptedSharedPreferences.create(
                localPrefContext,
                "quick_stats",
                MasterKey.Builder(localPrefContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
                .getInt("billig_poll_interval", defaultInterval.toInt())
                .toLong()
        } catch (e: GeneralSecurityException) {
            // On a crypto failure the whole file is deleted and opened once more, so any stored
            // interval is lost and the fresh file yields the default.
            loge {
                "EncryptedSharedPreferences failed, attempting recovery"
            }

            // Clear corrupted data
            localPrefContext.deleteSharedPreferences("quick_stats")

            // Try again with fresh start
            try {
                EncryptedSharedPreferences.create(
                    localPrefContext,
                    "quick_stats",
                    MasterKey.Builder(localPrefContext)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
                    .getInt("billig_poll_interval", defaultInterval.toInt())
                    .toLong()
            } catch (recoveryException: Exception) {
                loge {
                    "Recovery failed, falling back to unencrypted SharedPreferences"
                }
                // A failed retry also yields the default.
                defaultInterval
            }
        } catch (e: Exception) {
            // Non-crypto failures skip the delete-and-retry path.
            loge { "Failed to get billig poll interval" }
            defaultInterval
        }
    }


    internal fun getProcessName(): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // API 28 and later have a public method; older versions reach a hidden static method
            // by reflection.
            return Application.getProcessName()
        } else {
            // Using reflection since ActivityThread is an internal API
            try {
                val activityThreadClass =
                    Class.forName("android.app.ActivityThread")
                val methodName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    "currentProcessName"
                } else {
                    "currentPackageName"
                }

                val method = activityThreadClass.getDeclaredMethod(methodName)
                // The method is static, so invoke gets null as its receiver; a null result fails
                // the cast and, like any reflection error, ends in the null return below.
                return method.invoke(null) as String
            } catch (e: Exception) {
                loge(e) { e.message ?: "getProcessName: exception" }
            }

        }
        return null
    }
}
