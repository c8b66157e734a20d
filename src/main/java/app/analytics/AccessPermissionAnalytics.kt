/*
 * Reports the access-permission window to the analytics sink: one event when it is shown, one when
 * access is requested and one when it is skipped, each tagged with the caller's type string.
 */
package app.analytics

import analytics.AnalyticsSink
import analytics.EventParams
import com.priravik.base.R

class AccessPermissionAnalytics(
    private val analytics: AnalyticsSink
) : AccessPermissionTracker {

    override fun trackAccessWindowShown(type: String) {
        analytics.trackEventParam("wAccess", "type", type)
    }

    override fun trackAccessRequested(type: String, textResId: Int) {
        // Turns the button's text resource into a short code, so the continue button sends "1" and
        // any other id sends an empty bname.
        val bname = when (textResId) {
            R.string.continue_btn -> "1"
            R.string.AskPermission -> "2"
            R.string.Preferences -> "3"
            else -> ""
        }

        analytics.trackEventWithParams(
            "bRequestAccess",
            EventParams.withParams(
                LinkedHashMap(),
                "type" to type,
                "bname" to bname
            )
        )
    }

    override fun trackAccessSkipped(type: String) {
        analytics.trackEventParam("bSkipAccess", "type", type)
    }
}
