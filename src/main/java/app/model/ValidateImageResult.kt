/*
 * Pairs face and text validation flags with an overall result flag.
 */
package app.model

data class ValidateImageResult(
    val isFaceValidated: Boolean,
    val isTextValidated: Boolean,
    val result: Boolean
)
