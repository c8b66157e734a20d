package com.priravik.tools.web

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebViewClient for the app's web pages: http(s) pages load in place; links the web view can't
 * open itself (tel:, mailto:, sms:, geo:, market:, intent:) go to the app that handles them.
 */
open class WebClientEx : WebViewClient() {

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val scheme = Uri.parse(url).scheme?.lowercase() ?: return false
        if (scheme !in EXTERNAL_SCHEMES) return false
        val intent = if (scheme == "intent") {
            runCatching { Intent.parseUri(url, Intent.URI_INTENT_SCHEME) }.getOrNull()?.apply {
                // A page's link goes to an app that takes browsable links, never to a named component.
                addCategory(Intent.CATEGORY_BROWSABLE)
                component = null
                selector = null
            } ?: return true
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            view.context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
        } catch (_: SecurityException) {
        }
        return true
    }

    companion object {
        private val EXTERNAL_SCHEMES = setOf("tel", "mailto", "sms", "smsto", "geo", "market", "intent", "whatsapp", "tg")
    }
}
