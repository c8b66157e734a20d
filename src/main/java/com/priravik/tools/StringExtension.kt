package com.priravik.tools

import android.text.Html
import android.text.Spanned

object StringExtension {

    /** HTML text as styled text; null gives empty text. */
    @JvmStatic
    fun fromHtml(html: String?): Spanned =
        Html.fromHtml(html.orEmpty(), Html.FROM_HTML_MODE_LEGACY)

    /** The non-blank parts joined with [separator]. */
    @JvmStatic
    fun joinIgnoreIfEmpty(separator: String, vararg parts: String?): String =
        parts.filterNot { it.isNullOrBlank() }.joinToString(separator)
}
