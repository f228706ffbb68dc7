/*
 * Starts the host's WorkManager and ProcessLifecycleOwner through Host.start before
 * PelririxBillingStats.initialise, so both exist once the library is set up.
 */
package example

import android.app.Application
import com.pelririx.android.billing.Host
import com.pelririx.android.billing.PelririxBillingStats

/** An app that uses the library: it initialises it once, at its start. */
class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Host.start(this)
        PelririxBillingStats.initialise(this)
    }
}
