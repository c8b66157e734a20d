package strings

/** A string looked up by StringManager. */
sealed class ResolvedString {
    /** Plain text. */
    data class Plain(val value: String) : ResolvedString() {
        val text: String get() = value
    }

    /** Text with spans (styled resource text). */
    data class Styled(val value: CharSequence) : ResolvedString() {
        val text: CharSequence get() = value
    }

    /** Text built from a format. */
    data class Formatted(val text: CharSequence) : ResolvedString()

    /** A StringSource resolved to its text. */
    data class StringResultText(val value: String) : ResolvedString() {
        val text: String get() = value
    }

    /** A StringSource that names a resource that could not be read here. */
    data class StringResultResId(val value: Int) : ResolvedString()
}
