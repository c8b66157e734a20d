/*
 * Turns string keys and sources into ResolvedString values, reading resources through the injected
 * context. A resource key keeps its spans when the text is Spanned. The resource-id key and
 * resource sources fall back to the bare id when the lookup throws.
 */
package strings

import android.content.Context
import android.text.Spanned
import javax.inject.Inject

/** Looks strings up in the app's resources (in the current locale of the context). */
class StringManager @Inject constructor(private val context: Context) {

    fun resolve(key: StringKey): ResolvedString = when (key) {
        is StringKey.Text -> ResolvedString.Plain(key.value)
        is StringKey.Resource -> {
            // getText rather than getString, so styled markup comes back as a Spanned and is kept
            // in Styled.
            val text = context.resources.getText(key.id)
            if (text is Spanned) ResolvedString.Styled(text) else ResolvedString.Plain(text.toString())
        }
        is StringKey.StringKeyResId -> runCatching { ResolvedString.StringResultText(context.getString(key.id)) }
            .getOrElse { ResolvedString.StringResultResId(key.id) }
    }

    /**
     * Same result as resolve(key).
     */
    fun string(key: StringKey): ResolvedString = resolve(key)

    /**
     * Same result as resolve(key).
     */
    fun getString(key: StringKey): ResolvedString = resolve(key)

    /**
     * Text sources still become StringResultText, not Plain.
     */
    fun resolve(source: StringSource): ResolvedString = when (source) {
        is StringSource.Text -> ResolvedString.StringResultText(source.value)
        is StringSource.Resource -> runCatching { ResolvedString.StringResultText(context.getString(source.id)) }
            .getOrElse { ResolvedString.StringResultResId(source.id) }
    }
}
