/*
 * Declares the two modes: AUTO and WITH_DIALOG.
 */
package app.model

enum class ConfirmationMode {
    AUTO,
    WITH_DIALOG
}
