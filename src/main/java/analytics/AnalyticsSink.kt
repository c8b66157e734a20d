/*
 * Defines the three ways callers send a named event to an analytics destination.
 */
package analytics

interface AnalyticsSink {
    fun trackEvent(name: String)
    fun trackEventWithParams(name: String, params: Map<String, String>?)
    fun trackEventParam(name: String, paramName: String, paramValue: String?)
}
