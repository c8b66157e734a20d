/*
 * Sends feature events to the analytics sink, using the call without parameters when an event
 * carries none.
 */
package tracking

import analytics.AnalyticsSink
import javax.inject.Inject

/** Tracks feature events through the app's analytics. */
interface Analytics {
    fun track(event: Event)
}

class AnalyticsImpl @Inject constructor(private val sink: AnalyticsSink) : Analytics {
    override fun track(event: Event) {
        if (event.params.isEmpty()) sink.trackEvent(event.name) else sink.trackEventWithParams(event.name, event.params)
    }
}
