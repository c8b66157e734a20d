package app.analytics

/** WebView analytics callback */
interface WebViewCallbacks {
    /**
     * Called when the web view screen opens; it takes no data.
     */
    fun logWebViewOpen()
}
