/*
 * Checks how CompositeAnalytics fans one event out to several sinks through a chain of event
 * processors. In this setup, each sink receives the event after the processors have run for that
 * sink. A null from a processor stops the event for that sink only. Recorder funnels all three
 * tracking calls into one list, so a single assertion sees every arrival.
 */
package analytics

import androidx.core.util.Pair
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompositeAnalyticsTest {
    private class Recorder : AnalyticsSink {
        val events = mutableListOf<Pair<String, Map<String, String>?>>()
        /**
         * Both shortcuts route to trackEventWithParams; a null paramValue is stored as an empty
         * string.
         */
        override fun trackEvent(name: String) = trackEventWithParams(name, null)
        override fun trackEventWithParams(name: String, params: Map<String, String>?) {
            events += Pair(name, params)
        }
        override fun trackEventParam(name: String, paramName: String, paramValue: String?) =
            trackEventWithParams(name, mapOf(paramName to (paramValue ?: "")))
    }

    @Test
    fun eachSinkGetsTheEventThroughItsOwnChainAndDroppedEventsStayUnsent() {
        val first = Recorder()
        val second = Recorder()
        val upper = object : EventProcessor {
            override fun process(analytics: AnalyticsSink, name: String?, params: Map<String, String>?) =
                Pair(name?.uppercase(), params)
        }
        val dropForSecond = object : EventProcessor {
            override fun process(analytics: AnalyticsSink, name: String?, params: Map<String, String>?) =
                if (analytics === second) null else Pair(name, params)
        }
        val same = object : EventProcessor {
            override fun process(analytics: AnalyticsSink, name: String?, params: Map<String, String>?) =
                Pair(name, params)
        }
        // linkedSetOf keeps first ahead of second; same, passed twice, leaves the event unchanged
        // through the extra steps.
        val composite = CompositeAnalytics(linkedSetOf(first, second), upper, dropForSecond, same, same)

        composite.trackEventParam("order_created", "tariff", null)

        assertEquals(1, first.events.size)
        assertEquals("ORDER_CREATED", first.events[0].first)
        assertEquals(mapOf("tariff" to ""), first.events[0].second)
        // second records nothing because dropForSecond returned null for it.
        assertEquals(0, second.events.size)
    }
}
