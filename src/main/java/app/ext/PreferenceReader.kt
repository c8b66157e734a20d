package app.ext

import android.net.Uri
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView

/** Text and link helpers for server-given content. */
object PreferenceReader {

    /** Shows [html] in [textView] with its links clickable. */
    @JvmStatic
    fun setText(textView: TextView, html: String) {
        textView.text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /** [url] with the query parameter [name] set to [value] (replacing an existing one); null when [url] is. */
    @JvmStatic
    fun getString(url: String?, name: String, value: String?): String? {
        url ?: return null
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return url
        val builder = uri.buildUpon().clearQuery()
        uri.queryParameterNames.filter { it != name }.forEach { key ->
            uri.getQueryParameters(key).forEach { builder.appendQueryParameter(key, it) }
        }
        if (value != null) builder.appendQueryParameter(name, value)
        return builder.build().toString()
    }

    /** The code of the identity item stored under the upload [key], null for any other key. */
    @JvmStatic
    fun readValue(key: String): Int? = app.model.AuthResponse.FormSection.ItemStatus.fromKey(key)?.code
}
