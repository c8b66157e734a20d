package fields

import app.model.ProfileField

/**
 * One row of the required-profile form: the field's type, whether it must be filled, its title,
 * the current value and the error shown under it ("" for none).
 */
data class FieldItem(
    val type: ProfileField.FieldType,
    val required: Boolean,
    val title: String,
    val value: String,
    val error: String = "",
)

/** The checks the form runs on [field] ("notEmpty", "validEmail"). */
data class FieldValidationResult(
    val field: FieldItem,
    val validators: List<String>,
)

/** Where the required-profile screen goes next. */
sealed class NavigationEvent {
    /** The profile was saved (or nothing needed saving): the screen closes with success. */
    object FinishedEvent : NavigationEvent()

    /** The user continues without filling the optional fields. */
    object ProceedEvent : NavigationEvent()
}
