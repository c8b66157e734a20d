/*
 * Writes analytics events to the Crashlytics log as breadcrumbs: the event name, then its
 * non-empty params as key=value pairs.
 */
package analytics

import android.os.Bundle
import com.google.firebase.crashlytics.FirebaseCrashlytics

class CrashlyticsAnalytics : AnalyticsSink {
    override fun trackEvent(name: String) {
        trackEventWithParams(name, null)
    }

    override fun trackEventWithParams(name: String, params: Map<String, String>?) {
        val bundle = Bundle()
        if (params != null) {
            for (entry in params.entries) {
                // A pair with an empty key or an empty value is dropped. When none remain, only
                // the name is logged, e.g. {a=1, b=""} gives "evt a=1".
                if (entry.key.isNotEmpty() && entry.value.isNotEmpty()) {
                    bundle.putString(entry.key, entry.value)
                }
            }
        }
        // A failure while getting Crashlytics or logging is swallowed, so this sink does not
        // throw.
        runCatching {
            val message = if (bundle.isEmpty) name else name + " " + bundle.keySet().joinToString(", ") { "$it=${bundle.getString(it)}" }
            FirebaseCrashlytics.getInstance().log(message)
        }
    }

    override fun trackEventParam(name: String, paramName: String, paramValue: String?) {
        trackEventWithParams(name, mapOf(paramName to (paramValue ?: "")))
    }
}
