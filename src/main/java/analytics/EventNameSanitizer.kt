/*
 * Cleans an event before it reaches a sink. Whitespace is removed from the event name and from
 * each parameter name. When the target sink is a FirebaseAnalyticsTracker, names are also cut to
 * 40 characters and values to 100. Parameters whose cleaned key or value is empty are dropped.
 */
package analytics

import androidx.core.util.Pair

// Strips whitespace from event and parameter names; for Firebase also trims names and values to its length limits
class EventNameSanitizer : EventProcessor {
    override fun process(analytics: AnalyticsSink, name: String?, params: Map<String, String>?): Pair<String?, Map<String, String>?>? {
        // A null result rejects the event. That happens for a null or empty name here, and at the
        // return for a name made only of whitespace.
        if (name.isNullOrEmpty()) return null
        val n = sanitizeEventName(name, analytics)
        val newParams = mutableMapOf<String, String>()
        params?.keys?.forEach { key ->
            val k = sanitizeParamName(key, analytics)
            val v = sanitizeParamValue(params[key], analytics)

            // For example, key " a b " with value "x" is kept as "ab"=x, while any key whose value
            // is null or empty is skipped.
            if (!k.isNullOrEmpty() && !v.isNullOrEmpty()) {
                newParams[k] = v
            }
        }
        return if (!n.isNullOrEmpty()) Pair.create<String?, Map<String, String>?>(n, newParams) else null
    }

    private fun sanitizeEventName(eventName: String?, analytics: AnalyticsSink): String? {
        val sanitized = eventName
            ?.filterNot { it.isWhitespace() }
            ?.let { buildString { it.forEach { c -> if (!c.isWhitespace()) append(c) } } }
        return if (analytics is FirebaseAnalyticsTracker) {
            // A 50-character name keeps its first 40 characters for Firebase; other sinks get it
            // uncut.
            if (sanitized.isNullOrEmpty()) sanitized else sanitized.take(40)
        } else sanitized
    }

    private fun sanitizeParamName(paramName: String?, analytics: AnalyticsSink): String? {
        val sanitized = paramName
            ?.filterNot { it.isWhitespace() }
            ?.let { buildString { it.forEach { c -> if (!c.isWhitespace()) append(c) } } }
        return if (analytics is FirebaseAnalyticsTracker) {
            if (sanitized.isNullOrEmpty()) sanitized else sanitized.take(40)
        } else sanitized
    }

    private fun sanitizeParamValue(paramValue: String?, analytics: AnalyticsSink): String? {
        return if (analytics is FirebaseAnalyticsTracker) {
            // A 150-character value keeps its first 100 characters for Firebase and passes
            // unchanged to other sinks.
            if (paramValue.isNullOrEmpty()) paramValue else paramValue.take(100)
        } else paramValue
    }
}
