package analytics

import androidx.core.util.Pair

/**
 * Transforms an event's name and parameters before they are sent to the given analytics.
 */
interface EventProcessor {
    /**
     * Returning null drops the event; both shown implementations drop events with an empty name.
     */
    fun process(analytics: AnalyticsSink, name: String?, params: Map<String, String>?): Pair<String?, Map<String, String>?>?
}
