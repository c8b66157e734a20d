/*
 * Maps each connectivity callback onto one named event in the injected AnalyticsSink, passing the
 * screen under key "p" and, where given, a "type" value. No method reads or writes shared state,
 * so the calls are independent and may come in any order. The two context-shown callbacks send
 * nothing.
 */
package app.analytics

import android.content.Context
import android.content.pm.PackageManager
import analytics.AnalyticsSink
import analytics.EventParams

class ConnectivityAnalyticsImpl(private val analytics: AnalyticsSink) : ConnectivityAnalytics {
    private val handledEvents = linkedSetOf<String>()

    override fun onNetRestored(screen: String) {
        analytics.trackEventParam("sNetRestored", "p", screen)
    }

    override fun onPermissionResult(permissions: Array<String>, grantResults: IntArray, screen: String) {
        // Only the first permission and the first grant result are reported. An empty permissions
        // array gives type "?", and an empty or denied grant array gives button "no"; for example,
        // grantResults [PERMISSION_GRANTED] yields "yes".
        val params = EventParams.withParams(
            linkedMapOf<String, String>(),
            "type" to (permissions.firstOrNull() ?: "?"),
            "button" to if (grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED) "yes" else "no",
            "name" to screen,
        )
        analytics.trackEventWithParams("bPermission", params)
    }

    override fun onChatCome() {
        analytics.trackEvent("sChatCome")
    }

    override fun onNoNetClose(screen: String) {
        analytics.trackEventParam("wNoNetClose", "p", screen)
    }

    override fun onRetryNet(screen: String, type: String) {
        analytics.trackEventWithParams("bRetryNet", mapOf("p" to screen, "type" to type))
    }

    /**
     * Records no event for this callback; onOperatorContextShown behaves the same way.
     */
    override fun onNoNetContextShown(context: Context) = Unit

    override fun onNoNetTap(screen: String) {
        analytics.trackEventParam("wNoNetTap", "p", screen)
    }

    override fun onNoNetShown(screen: String, type: String) {
        analytics.trackEventWithParams("wNoNet", mapOf("p" to screen, "type" to type))
    }

    override fun onOperatorShown(screen: String, type: String) {
        analytics.trackEventWithParams("bOperator", mapOf("p" to screen, "type" to type))
    }

    override fun onOperatorContextShown(context: Context) = Unit
}
