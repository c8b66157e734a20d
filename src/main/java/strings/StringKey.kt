package strings

import androidx.annotation.StringRes

/** A string to show: a resource, or text that is already final. */
sealed class StringKey {
    data class Resource(@StringRes val id: Int) : StringKey()
    data class Text(val value: String) : StringKey()
    /** A resource read as plain text, reported as [ResolvedString.StringResultText]. */
    data class StringKeyResId(@StringRes val id: Int) : StringKey()
}
