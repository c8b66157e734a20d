/*
 * Sends one event to every sink in the set. For each sink separately, the event first goes through
 * four EventProcessors in a fixed order: format, global, currency and JSON params. This lets a
 * processor rewrite or drop the event for one destination while the other sinks are unaffected.
 */
package analytics

import androidx.core.util.Pair

class CompositeAnalytics(
    analytics: Set<AnalyticsSink>,
    formatEventHandler: EventProcessor,
    globalEventHandler: EventProcessor,
    currencyAttrHandler: EventProcessor,
    jsonParamsAttrHandler: EventProcessor
) : AnalyticsSink {
    private val trackers: Set<AnalyticsSink> = analytics
    /**
     * The order matters because each processor gets the previous one's output, so later processors
     * see renamed or filtered events.
     */
    private val handlers: List<EventProcessor> = listOf<EventProcessor>(
        formatEventHandler,
        globalEventHandler,
        currencyAttrHandler,
        jsonParamsAttrHandler
    )

    override fun trackEvent(name: String) {
        trackEventWithParams(name, null)
    }

    override fun trackEventWithParams(name: String, params: Map<String, String>?) {
        for (tracker in this.trackers) {
            var eventData: Pair<String?, Map<String, String>?>? =
                Pair.create(name, params)

            // Each handler may rewrite or drop the event for this tracker
            for (eventToProcess in this.handlers) {
                // After a processor returns null, the processors after it still run, receiving a
                // null name and null params.
                eventData = eventToProcess.process(
                    tracker,
                    eventData?.first,
                    eventData?.second
                )
            }

            // A null pair, a null name or an empty name skips the event for this sink only, and
            // the remaining sinks still get it.
            if (eventData != null && eventData.first != null) {
                if (eventData.first!!.isNotEmpty()) {
                    tracker.trackEventWithParams(eventData.first!!, eventData.second)
                }
            }
        }
    }

    override fun trackEventParam(name: String, paramName: String, paramValue: String?) {
        trackEventWithParams(name, mapOf(paramName to (paramValue ?: "")))
    }
}
