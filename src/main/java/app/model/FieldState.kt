package app.model

/**
 * The state of one editable profile text field: its value, whether it can be edited, whether it
 * must be filled, and its maximum length.
 */
data class FieldState(
    val value: String?,
    val isEditable: Boolean,
    val isRequired: Boolean,
    val maxLength: Int = 0
)
