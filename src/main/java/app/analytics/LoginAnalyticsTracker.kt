/*
 * Reports login events to the AnalyticsSink, tagging each login tap with source "support".
 */
package app.analytics

import analytics.AnalyticsSink

class LoginAnalyticsTracker(
        private val analytics: AnalyticsSink
): LoginAnalytics {

    override fun onLoginClick() {
        analytics.trackEventParam("bLogin", "source", "support")
    }

    override fun onAddSupport(key: String) {
        // A blank key is sent as a null id.
        analytics.trackEventParam("bAddSupport", "id", key.takeIf { it.isNotBlank() })
    }

}
