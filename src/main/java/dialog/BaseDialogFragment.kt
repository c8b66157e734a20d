/*
 * Exposes app.dialog.BaseDialogFragment in this package under the same name.
 */
package dialog

typealias BaseDialogFragment = app.dialog.BaseDialogFragment
