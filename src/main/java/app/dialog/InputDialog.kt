/*
 * Builds a single-field text dialog whose settings all travel in the arguments Bundle, while the
 * listener lives only in a field that create sets. newInstance and create are factories that
 * accept pairs of fallback parameters. onCreateDialog builds the EditText from the arguments and
 * installs its own positive-button handler once the dialog is shown. That handler runs validate
 * over the stored validator names. It either puts the message on the field, or notifies the
 * listener and dismisses, after which onDismiss notifies again.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.util.Patterns
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog

/**
 * A dialog with one text field. The entered text is checked by the named validators ("notEmpty",
 * "validEmail") before it is handed to the listener; a failed check keeps the dialog open and
 * shows the reason on the field.
 */
class InputDialog : BaseDialogFragment() {

    interface Listener {
        fun onTextAction(text: String) {}
        fun onConfirm(value: String) {}
        fun onSave(value: String) {}
        fun onDismiss() {}
    }

    interface Callback : Listener

    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_TEXT = "text"
        private const val EXTRA_HINT = "hint"
        private const val EXTRA_INPUT_TYPE = "input_type"
        private const val EXTRA_VALIDATORS = "validators"
        private const val EXTRA_CANCELABLE = "cancelable"
        private const val EXTRA_POSITIVE = "positive"
        private const val EXTRA_MAX_LINES = "max_lines"
        private const val EXTRA_MAX_LENGTH = "max_length"
        private const val EXTRA_SHOW_KEYBOARD = "show_keyboard"

        /**
         * Wraps create and writes showKeyboard into the arguments afterwards, because create never
         * stores it. Dialogs built directly by create therefore read it as false and open without
         * forcing the keyboard.
         */
        fun newInstance(
            text: String? = null,
            title: String? = null,
            inputType: Int? = null,
            validators: List<String>? = null,
            showKeyboard: Boolean = true,
            buttonText: String? = null,
            listener: Listener? = null,
            lines: Int? = null,
        ): InputDialog = create(
            title = title, text = text, inputType = inputType, validators = validators,
            positive = buttonText, listener = listener, maxLines = lines,
        ).apply { arguments?.putBoolean(EXTRA_SHOW_KEYBOARD, showKeyboard) }

        fun create(
            title: String? = null,
            text: String? = null,
            hint: String? = null,
            inputType: Int? = null,
            validators: List<String>? = null,
            hints: List<String>? = null,
            cancelable: Boolean = true,
            positive: String? = null,
            listener: Listener? = null,
            maxLines: Int? = null,
            maxLength: Int? = null,
            recyclerPosition: Int? = null,
            initValue: String? = null,
            inputTitle: String? = null,
            recyclerMode: Boolean = false,
            saveText: String? = null,
            dimmed: Boolean = false,
            validateOn: List<String>? = null,
        ): InputDialog = InputDialog().apply {
            this.listener = listener
            arguments = Bundle().apply {
                // Each of these pairs takes the first non-null alias: title over inputTitle, text
                // over initValue, hint over the first entry of hints, validators over validateOn
                // and positive over saveText.
                putString(EXTRA_TITLE, title ?: inputTitle)
                putString(EXTRA_TEXT, text ?: initValue)
                putString(EXTRA_HINT, hint ?: hints?.firstOrNull())
                putInt(EXTRA_INPUT_TYPE, inputType ?: InputType.TYPE_CLASS_TEXT)
                putStringArrayList(EXTRA_VALIDATORS, ArrayList(validators ?: validateOn ?: emptyList()))
                putBoolean(EXTRA_CANCELABLE, cancelable)
                putString(EXTRA_POSITIVE, positive ?: saveText)
                // Zero stands for no limit, since onCreateDialog only applies values above zero.
                putInt(EXTRA_MAX_LINES, maxLines ?: 0)
                putInt(EXTRA_MAX_LENGTH, maxLength ?: 0)
            }
        }
    }

    private var listener: Listener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val input = EditText(requireContext()).apply {
            inputType = args.getInt(EXTRA_INPUT_TYPE, InputType.TYPE_CLASS_TEXT)
            hint = args.getString(EXTRA_HINT)
            args.getInt(EXTRA_MAX_LINES).takeIf { it > 0 }?.let { maxLines = it }
            args.getInt(EXTRA_MAX_LENGTH).takeIf { it > 0 }?.let { filters = arrayOf(InputFilter.LengthFilter(it)) }
            setText(args.getString(EXTRA_TEXT))
            // Places the cursor after the preset text, so typing appends to it.
            setSelection(text.length)
        }
        val container = FrameLayout(requireContext()).apply {
            // This is 16dp in pixels: at density 2.0 it gives 32px on the sides and 16px on top.
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding / 2, padding, 0)
            addView(input)
        }
        isCancelable = args.getBoolean(EXTRA_CANCELABLE, true)
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(args.getString(EXTRA_TITLE))
            .setView(container)
            .setPositiveButton(args.getString(EXTRA_POSITIVE) ?: getString(android.R.string.ok), null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        if (args.getBoolean(EXTRA_SHOW_KEYBOARD, false)) {
            input.requestFocus()
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
        // getButton returns the button only once the dialog is shown, so the click handler is
        // swapped in here. It replaces the default handler, which would close the dialog even when
        // validation fails.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val value = input.text.toString()
                val error = validate(value, args.getStringArrayList(EXTRA_VALIDATORS).orEmpty())
                if (error != null) {
                    input.error = error
                } else {
                    // All three listener callbacks get the same value, in this order, before the
                    // dialog is dismissed.
                    listener?.onTextAction(value)
                    listener?.onConfirm(value)
                    listener?.onSave(value)
                    dismiss()
                }
            }
        }
        return dialog
    }

    /**
     * Checks the validators in list order and returns the message of the first one that fails, or
     * null when all pass; unknown names are skipped. validEmail lets an empty value through, so
     * with ["validEmail", "notEmpty"] an empty entry gets EmptyFields and "abc" gets FillEmail.
     */
    private fun validate(value: String, validators: List<String>): String? {
        for (validator in validators) {
            when (validator) {
                "notEmpty" -> if (value.isBlank()) return getString(com.priravik.base.R.string.EmptyFields)
                "validEmail" -> if (value.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                    return getString(com.priravik.base.R.string.FillEmail)
                }
            }
        }
        return null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Fires on every close, including after a confirmed value and after Cancel.
        listener?.onDismiss()
    }
}
