package model

import android.net.Uri

/**
 * What the web view opens: the url with its query parameters, the request headers, an optional
 * POST body (postParams; blank means GET) and the title for the toolbar.
 */
data class WebViewDataset(
    val url: String,
    val title: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val query: Map<String, String> = emptyMap(),
    val postParams: String = "",
)

/** The url with the dataset's query parameters appended. */
fun WebViewDataset.toUrl(): String {
    if (query.isEmpty()) return url
    val builder = Uri.parse(url).buildUpon()
    query.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
    return builder.build().toString()
}
