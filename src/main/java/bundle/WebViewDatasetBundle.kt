/*
 * Stores a WebViewDataset's fields in a Bundle under fixed keys and reads them back, with the
 * header and query maps carried as nested Bundles of strings.
 */
package bundle

import android.os.Bundle
import model.WebViewDataset

/** Keeps a WebViewDataset in a Bundle (fragment arguments, intent extras). */
object WebViewDatasetBundle {
    private const val URL = "webViewDatasetUrl"
    private const val TITLE = "webViewDatasetTitle"
    private const val HEADERS = "webViewDatasetHeaders"
    private const val QUERY = "webViewDatasetQuery"
    private const val POST = "webViewDatasetPostParams"

    fun put(dataset: WebViewDataset, bundle: Bundle): Bundle = bundle.apply {
        putString(URL, dataset.url)
        putString(TITLE, dataset.title)
        putBundle(HEADERS, toBundle(dataset.headers))
        putBundle(QUERY, toBundle(dataset.query))
        putString(POST, dataset.postParams)
    }

    fun get(bundle: Bundle?): WebViewDataset? {
        // A null bundle, or a missing or blank URL, yields null, so no dataset is rebuilt without
        // a URL.
        val url = bundle?.getString(URL)?.takeIf { it.isNotBlank() } ?: return null
        return WebViewDataset(
            url = url,
            title = bundle.getString(TITLE),
            headers = toMap(bundle.getBundle(HEADERS)),
            query = toMap(bundle.getBundle(QUERY)),
            postParams = bundle.getString(POST).orEmpty(),
        )
    }

    private fun toBundle(map: Map<String, String>) = Bundle().apply { map.forEach { (k, v) -> putString(k, v) } }

    /**
     * Entries whose value is not a String are dropped, and a missing nested Bundle gives an empty
     * map.
     */
    private fun toMap(bundle: Bundle?): Map<String, String> =
        bundle?.keySet()?.mapNotNull { key -> bundle.getString(key)?.let { key to it } }?.toMap().orEmpty()
}
