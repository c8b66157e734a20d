package strings

import androidx.annotation.StringRes

/** Where a message string comes from: a resource or text. */
sealed class StringSource {
    data class Resource(@StringRes val id: Int) : StringSource()
    data class Text(val value: String) : StringSource()
}
