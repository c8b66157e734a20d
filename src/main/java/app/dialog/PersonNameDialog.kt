/*
 * Collects up to three name parts in a dialog built from FieldState objects. These are held in
 * fields which, like the callbacks, only create sets; the title, button text and cancelability go
 * in the arguments. onCreateDialog adds one EditText per shown part to a vertical layout, then
 * replaces the positive button's handler after show. That handler trims the entries and either
 * reports the first required part left empty without closing, or passes all three values on and
 * dismisses.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import app.model.FieldState
import com.priravik.base.R

/**
 * Edits the user's full name: name, surname and patronymic, each shown only when editable. OK
 * checks that the required parts are filled (reporting the first empty one) and hands back all
 * three values.
 */
class PersonNameDialog : BaseDialogFragment() {

    interface PersonNameCallbacks {
        /** A required part ([field]) was left empty; the dialog stays open. */
        fun onFieldEmpty(field: FieldState?)

        fun onConfirmed(name: String?, surname: String?, patronymic: String?)

        fun onDismiss() {}
    }

    private var callbacks: PersonNameCallbacks? = null
    /**
     * A null FieldState gives an empty, enabled field that is never treated as required.
     */
    private var nameField: FieldState? = null
    private var surnameField: FieldState? = null
    private var patronymicField: FieldState? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Its callbacks and fields live only in memory: one that the system recreates closes.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val args = arguments
        val padding = (16 * resources.displayMetrics.density).toInt()
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, 0)
        }
        // Returns null and adds nothing for a read-only part with no value. Otherwise it creates
        // the field, adds it to the container in call order and returns it.
        fun input(field: FieldState?, hint: Int): EditText? {
            if (field != null && !field.isEditable && field.value.isNullOrEmpty()) return null
            return EditText(context).apply {
                setHint(hint)
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                setSingleLine()
                setText(field?.value)
                // The field is disabled only when the state says it is not editable. A null state
                // keeps it enabled, so a read-only part that has a value is shown greyed out.
                isEnabled = field?.isEditable != false
                // A maxLength of 0 or less sets no length filter.
                field?.maxLength?.takeIf { it > 0 }?.let { filters = arrayOf(InputFilter.LengthFilter(it)) }
                container.addView(this)
            }
        }
        val nameInput = input(nameField, R.string.Name)
        val surnameInput = input(surnameField, R.string.h5_surname)
        val patronymicInput = input(patronymicField, R.string.h5_patronymic)

        val dialog = AlertDialog.Builder(context)
            .setTitle(args?.getString(EXTRA_TITLE))
            .setView(container)
            .setPositiveButton(args?.getString(EXTRA_OK) ?: getString(R.string.Ok), null)
            .setNegativeButton(R.string.Cancel, null)
            .create()
        // Falls back to cancelable when the arguments or the key are missing.
        isCancelable = args?.getBoolean(EXTRA_CANCELABLE, true) ?: true
        dialog.setOnShowListener {
            // Set here so a missing part keeps the dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Trimming makes an entry of only spaces count as empty. A part with no input
                // gives null here and is passed on as null.
                val name = nameInput?.text?.toString()?.trim()
                val surname = surnameInput?.text?.toString()?.trim()
                val patronymic = patronymicInput?.text?.toString()?.trim()
                // Checked in name, surname, patronymic order: if name is filled and both surname
                // and patronymic are required and empty, only surnameField is reported.
                val empty = listOf(nameField to name, surnameField to surname, patronymicField to patronymic)
                    .firstOrNull { (field, value) -> field?.isRequired == true && value.isNullOrEmpty() }
                if (empty != null) {
                    callbacks?.onFieldEmpty(empty.first)
                    return@setOnClickListener
                }
                // Receives the trimmed values; the dialog is dismissed only after the callback
                // returns.
                callbacks?.onConfirmed(name, surname, patronymic)
                dismiss()
            }
        }
        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        callbacks?.onDismiss()
    }

    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_OK = "ok"
        private const val EXTRA_CANCELABLE = "cancelable"

        @JvmStatic
        fun create(
            title: String?,
            nameField: FieldState?,
            surnameField: FieldState?,
            patronymicField: FieldState?,
            cancelable: Boolean,
            okText: String?,
            callbacks: PersonNameCallbacks?,
        ): PersonNameDialog = PersonNameDialog().apply {
            this.callbacks = callbacks
            this.nameField = nameField
            this.surnameField = surnameField
            this.patronymicField = patronymicField
            arguments = Bundle().apply {
                putString(EXTRA_TITLE, title)
                putString(EXTRA_OK, okText)
                putBoolean(EXTRA_CANCELABLE, cancelable)
            }
        }
    }
}
