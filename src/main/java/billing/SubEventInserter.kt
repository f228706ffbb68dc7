package billing

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.SubEvent

/**
 * A class that subsequently inserts a [SubEvent] object into the database
 *
 * @param[context] - the application context from which this function is called.
 */
internal class SubEventInserter(
    private val context: Context,
    private val event: SubEvent
) {
    /**
     * Suspends until StatsUtils.insertSubEvent returns, so it must be called from a coroutine.
     */
    suspend fun insert() {
        StatsUtils.insertSubEvent(context, event)
    }
}
