/*
 * For the events "bOrder" and "DEVICE_INFO", this builds a new map when the sink is neither
 * FirebaseAnalyticsTracker nor SessionAnalytics; all other events pass through unchanged. An empty
 * name gives null. The strings in excludeEvents are used as parameter keys, not as event names.
 */
package analytics

import androidx.core.util.Pair
import com.google.gson.Gson

/**
 * Wraps the parameters of selected events into a single JSON "parameters" value,
 * keeping the listed keys as separate parameters.
 */
class ParamsFilter(
    private val excludeEvents: Collection<String>?
) : EventProcessor {

    private val gson: Gson = Gson()

    override fun process(analytics: AnalyticsSink, name: String?, params: Map<String, String>?): Pair<String?, Map<String, String>?>? {
        if (name?.isEmpty() == true) {
            return null
        }

        if (isJsonWrappedEvent(name) && isFilterable(analytics)) {
            // Both maps keep insertion order, so "parameters" comes first, followed by the
            // excluded keys in excludeEvents order.
            val result: MutableMap<String, String> = LinkedHashMap()
            val excluded: MutableMap<String, String> = LinkedHashMap()

            if (excludeEvents != null) {
                for (key in excludeEvents) {
                    // Empty keys are skipped. A key present with a null value is copied as "".
                    if (key.isNotEmpty() && params != null && params.containsKey(key)) {
                        excluded[key] = params[key] ?: ""
                        (params as? MutableMap<String, String>)?.remove(key)
                    }
                }
            }

            if (params != null) {
                try {
                    // The JSON is built after the removals above, so for {a=1, b=2} with "b"
                    // listed the result is {parameters={"a":"1"}, b=2}.
                    result["parameters"] = gson.toJson(params)
                } catch (e: Throwable) {
                    // The "parameters" entry is left out when serialization fails
                }
            }

            if (excluded.isNotEmpty()) {
                result.putAll(excluded)
            }

            // When params is null the returned map is empty, since both the JSON and the excluded
            // keys need params.
            return Pair.create(name, result)
        }

        return Pair.create(name, params)
    }

    private fun isFilterable(analytics: AnalyticsSink): Boolean {
        return analytics !is FirebaseAnalyticsTracker && analytics !is SessionAnalytics
    }

    private fun isJsonWrappedEvent(name: String?): Boolean {
        return name == "bOrder" || name == "DEVICE_INFO"
    }
}
