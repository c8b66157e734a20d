/*
 * Builds a form in code with three text inputs, one per FieldState, and validates it when the
 * positive button is pressed. The fields list and the inputs share one order (name, surname,
 * patronymic), which also fixes the hint for each index and the order of onConfirm's arguments. A
 * valid press first dismisses the dialog and then hands the trimmed values to the listener.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import android.text.InputFilter
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import app.dialog.BaseDialogFragment
import app.model.FieldState
import com.priravik.base.R

/**
 * Asks for the passenger's name, surname and patronymic. A field that cannot be edited is not
 * shown; a required field must be filled before the dialog confirms.
 */
class PersonalInfoDialog : BaseDialogFragment() {

    interface Listener {
        fun onConfirm(name: String?, surname: String?, patronymic: String?)
    }

    private var listener: Listener? = null
    /**
     * newInstance sets this to three entries, and onCreateDialog indexes hints and values by that
     * position.
     */
    private var fields: List<FieldState> = emptyList()

    companion object {
        private const val EXTRA_TITLE = "extraTitle"
        private const val EXTRA_BUTTON = "extraButton"
        private const val EXTRA_CANCELABLE = "extraCancelable"

        fun newInstance(
            title: String?,
            name: FieldState,
            surname: FieldState,
            patronymic: FieldState,
            cancelable: Boolean,
            buttonText: String?,
            listener: Listener?
        ): PersonalInfoDialog = PersonalInfoDialog().apply {
            this.listener = listener
            this.fields = listOf(name, surname, patronymic)
            arguments = Bundle().apply {
                putString(EXTRA_TITLE, title)
                putString(EXTRA_BUTTON, buttonText)
                putBoolean(EXTRA_CANCELABLE, cancelable)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Its listener and fields live only in memory: one that the system recreates closes.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val args = requireArguments()
        isCancelable = args.getBoolean(EXTRA_CANCELABLE, true)
        // 16dp in pixels, for example 32 at density 2.0; the top padding is half of that.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, 0)
        }
        val hints = listOf(R.string.personal_info_name, R.string.personal_info_surname, R.string.personal_info_patronymic)
        val inputs = fields.mapIndexed { index, field ->
            EditText(context).apply {
                hint = getString(hints[index])
                setText(field.value)
                if (field.maxLength > 0) filters = arrayOf(InputFilter.LengthFilter(field.maxLength))
                // An input is built for every field even when it is hidden, so indexes stay
                // aligned. A hidden field's preset value is still returned on confirm.
                if (field.isEditable) container.addView(this)
            }
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle(args.getString(EXTRA_TITLE))
            .setView(container)
            .setPositiveButton(args.getString(EXTRA_BUTTON) ?: getString(android.R.string.ok), null)
            .create()
        // The click handler is attached once the dialog shows and replaces the builder's default,
        // so a failed check keeps the dialog open instead of closing it.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                var valid = true
                fields.forEachIndexed { index, field ->
                    val input = inputs[index]
                    // Only fields that are both editable and required are checked; blank text,
                    // including spaces only, fails.
                    if (field.isEditable && field.isRequired && input.text.isNullOrBlank()) {
                        input.error = getString(R.string.personal_info_required)
                        valid = false
                    }
                }
                if (!valid) return@setOnClickListener
                // Trimmed text, or null when nothing is left.
                val values = inputs.map { it.text?.toString()?.trim()?.takeIf { text -> text.isNotEmpty() } }
                dismissAllowingStateLoss()
                // Runs after dismissal; with no listener the values are dropped.
                listener?.onConfirm(values[0], values[1], values[2])
            }
        }
        return dialog
    }
}
