/*
 * For bOrder and sOrderCancel, removes the REVENUE and CURRENCY params unless the sink is one of
 * four listed tracker types. All other events pass through unchanged.
 */
package analytics

import androidx.core.util.Pair

class OrderEventHandler : EventProcessor {
    private fun isOrderEvent(name: String?): Boolean {
        return name == "bOrder" || name == "sOrderCancel"
    }

    override fun process(
        analytics: AnalyticsSink,
        name: String?,
        params: Map<String, String>?
    ): Pair<String?, Map<String, String>?>? {
        // An empty name drops the event. A null name is passed on unchanged.
        if (name != null && name.isEmpty()) {
            return null
        }
        if (isOrderEvent(name)) {
            // Works on a copy, so removing keys never changes the caller's map.
            val attributes = if (params != null) HashMap(params) else HashMap()
            val currencyParams = listOf("REVENUE", "CURRENCY")
            // For example, bOrder with {REVENUE=5, id=1} sent to CrashlyticsAnalytics becomes
            // {id=1}, while AppsFlyerAnalytics gets both keys.
            if (analytics !is AppsFlyerAnalytics &&
                analytics !is FirebaseAnalyticsTracker &&
                analytics !is MetrixEventTracker &&
                analytics !is DebugAnalyticsTracker) {
                attributes.keys.removeAll(currencyParams)
            }
            return Pair.create(name, attributes)
        }
        return Pair.create(name, params)
    }
}
