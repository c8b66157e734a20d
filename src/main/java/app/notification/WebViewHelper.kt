package app.notification

import android.content.Context
import android.webkit.WebView

object WebViewHelper {
    /** Whether a system WebView provider is installed and enabled, so a WebView can be created. */
    fun isAvailable(context: Context): Boolean = runCatching {
        WebView.getCurrentWebViewPackage()?.applicationInfo?.enabled ?: false
    }.getOrDefault(false)
}
