package com.priravik.feature.webview.ui

/**
 * How the web view screen ends: with a message for the caller, or plainly. The fragment asks to
 * close the web view (optionally with the text to return) or the app.
 */
interface WebViewListener {
    fun onExitMessage(text: String)

    fun onClose()

    fun onCloseWebView(returnTo: String? = null) {
        if (returnTo.isNullOrBlank()) onClose() else onExitMessage(returnTo)
    }

    fun onCloseApp() {
        onClose()
    }
}
