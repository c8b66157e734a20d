package app.analytics

import analytics.AnalyticsSink

/** WebView analytics — logs pWebView screen open event */
class WebViewAnalytics(
    private val analytics: AnalyticsSink,
) : WebViewCallbacks {

    override fun logWebViewOpen() {
        // Sent with no parameters each time the web view opens.
        analytics.trackEvent("pWebView")
    }
}
