/*
 * A dialog fragment that asks for a contact name and phone number, with an end icon on the phone
 * field that opens the device contact picker to fill them in. newInstance stores the texts in
 * arguments, onCreate reads them back, and onCreateDialog builds the view, fills in the initial
 * values and wires the buttons. The picker launcher is registered in onAttach and unregistered in
 * onDetach, and its result goes to onContactPicked. The positive button checks that both fields
 * are non-blank before it reports the name and interPhone through Listener. The listener and
 * formatter come only from setter calls and are not saved with the instance state.
 */
package app.phones

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import app.analytics.Analytics
import app.contract.PickContactContract
import app.dialog.BaseDialogFragment
import app.notification.AlertDialogs
import app.notification.AppIdProvider
import app.notification.DialogButtonListener
import app.notification.UiUtils
import debug.DebugManager
import javax.inject.Inject
import com.google.android.material.textfield.TextInputLayout
import com.priravik.base.R
import com.priravik.priravik.feature.phones.PhoneEditText
import com.priravik.priravik.feature.phones.PhoneFormatter

/**
 * Add contact dialog
 */
internal class AddContactDialog : BaseDialogFragment() {

    /**
     * Listener for callback
     */
    private var listener: Listener? = null

    /**
     * Dialog message
     */
    private var message: String? = null

    /**
     * Contact name
     */
    private var name: String? = null

    /**
     * Contact phone
     */
    private var phone: String? = null

    /**
     * Text for positive button
     */
    private var positiveButton: String? = null

    /**
     * Text for negative button
     */
    private var negativeButton: String? = null

    /**
     * Input view for contact name
     */
    private lateinit var etNameContact: EditText

    /**
     * Input view for contact phone
     */
    private lateinit var etPhoneContact: PhoneEditText

    /**
     * Phone formatter
     */
    private var phoneFormatter: PhoneFormatter? = null

    /**
     * Stays null until onAttach registers it, and onPickContactClick launches only when it is
     * non-null.
     */
    private var contactPicker: ActivityResultLauncher<Intent>? = null

    /**
     * Used only in onCreateDialog, to build a fallback PhoneFormatter when setPhoneFormatter was
     * never called.
     */
    @Inject
    lateinit var debugManager: DebugManager

    /**
     * Held only in memory, so after the fragment is recreated it is null until set again; every
     * call on it is null-safe.
     */
    fun setCallbacks(_callbacks: Listener) {
        listener = _callbacks
    }

    /**
     * Takes effect only if called before onCreateDialog reads it.
     */
    fun setPhoneFormatter(_phoneFormatter: PhoneFormatter) {
        phoneFormatter = _phoneFormatter
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // AndroidX requires result launchers to be registered before the fragment is created,
        // which is why this happens in onAttach.
        contactPicker = registerForActivityResult(PickContactContract(), ::onContactPicked)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state takes precedence over arguments, so edits made before recreation win over
        // the initial values. Without saved state, arguments must be set, as newInstance does, or
        // the !! throws.
        with(savedInstanceState ?: arguments!!) {
            message = getString(EXTRA_MESSAGE)
            name = getString(EXTRA_NAME)
            phone = getString(EXTRA_PHONE)
            positiveButton = getString(EXTRA_POSITIVE_BUTTON)
            negativeButton = getString(EXTRA_NEGATIVE_BUTTON)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity(), R.style.PriravikDialogTheme)
        val contentView = requireActivity().layoutInflater.inflate(R.layout.dialog_add_contact, null, false)

        etNameContact = contentView.findViewById(R.id.etContactName)
        etPhoneContact = contentView.findViewById(R.id.etContactPhone)
        // An injected formatter is preferred; otherwise one is built from the context and
        // debugManager.
        etPhoneContact.setPhoneFormatter(phoneFormatter ?: PhoneFormatter(AppIdProvider(requireContext(), debugManager)))

        val nameInputLayout = contentView.findViewById<TextInputLayout>(R.id.tilContactName)
        val phoneInputLayout = contentView.findViewById<TextInputLayout>(R.id.tilContactPhone)
        // The end icon of the phone field opens the contact picker.
        phoneInputLayout.setEndIconOnClickListener(::onPickContactClick)


        // Setup content
        builder.setView(contentView)

        // Setup initial values
        if (!name.isNullOrBlank()) {
            // With the hint animation off, the label goes straight to its collapsed place when
            // prefilled text is set, instead of animating.
            nameInputLayout.isHintAnimationEnabled = false
            etNameContact.setText(name)
            // This puts the cursor after the text. If the shown text is shorter than name,
            // setSelection throws, and runCatching drops the error.
            runCatching {
                etNameContact.setSelection(name?.length?: 0)
            }
        }
        if (!phone.isNullOrBlank()) {
            phoneInputLayout.isHintAnimationEnabled = false
            etPhoneContact.setText(phone)
            // The phone view may show text of a different length than the stored string, so a
            // failing setSelection is ignored here as well.
            runCatching {
                etPhoneContact.setSelection(phone?.length?: 0)
            }
        }

        // Setup message
        message?.let { m ->
            builder.setMessage(m)
        }

        val dialog = builder.create()
        // The buttons live in the layout's own llDialogButtons row, and there is no neutral text,
        // so onNeutralClick only dismisses.
        AlertDialogs.configureButtons(dialog, contentView.findViewById<ViewGroup>(R.id.llDialogButtons), positiveButton, negativeButton, null, object : DialogButtonListener {
            override fun onPositiveClick(dialog: DialogInterface?) {
                // The name is checked before the phone, and only the first blank field gets an
                // error and focus while the dialog stays open. For example, name "Ann" with a
                // blank phone sets the error on the phone field and sends no callback.
                if (etNameContact.text.isNullOrBlank()) {
                    etNameContact.error = getString(R.string.field_empty)
                    etNameContact.requestFocus()
                } else {
                    if (etPhoneContact.text.isNullOrBlank()) {
                        etPhoneContact.error = getString(R.string.field_empty)
                        etPhoneContact.requestFocus()
                    } else {
                        dialog?.dismiss()
                        // The callback gets interPhone from the phone view, not its raw text.
                        listener?.onConfirmed(etNameContact.text.toString(), etPhoneContact.interPhone)
                    }
                }
            }

            override fun onNeutralClick(dialog: DialogInterface?) {
                dialog?.dismiss()
            }

            override fun onNegativeClick(dialog: DialogInterface?) {
                dialog?.dismiss()
                // Back press or touching outside goes to onCancel, which does not call
                // onCancelled. Only this button does.
                listener?.onCancelled()
            }
        })

        return dialog.apply {
            Analytics.trackDialog(this)
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Releases the launcher. The next onAttach registers a new one.
        this.contactPicker?.unregister()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // This runs however the dialog closes, so confirm and negative clicks are followed by
        // onDismiss too.
        listener?.onDismiss()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The current field text is saved instead of the initial name and phone, so user edits
        // survive recreation. The phone is saved as the displayed text, not interPhone.
        outState.apply {
            putString(EXTRA_MESSAGE, message)
            putString(EXTRA_NAME, etNameContact.text.toString())
            putString(EXTRA_PHONE, etPhoneContact.text.toString())
            putString(EXTRA_POSITIVE_BUTTON, positiveButton)
            putString(EXTRA_NEGATIVE_BUTTON, negativeButton)
        }
    }

    private fun onPickContactClick(@Suppress("UNUSED_PARAMETER") v: View) {
        // Launch failures are swallowed, for example ActivityNotFoundException when no app handles
        // ACTION_PICK.
        runCatching {
            this.contactPicker?.let { it.launch(Intent(Intent.ACTION_PICK).apply {
                // This type limits the picker to phone number entries.
                type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
            })}
        }
    }

    private fun onContactPicked(result: ActivityResult) {
        // A cancelled pick changes nothing. The pair's first is the phone and second the name. A
        // non-blank phone always replaces the field, but the name fills only an empty field. For
        // example, with the name field "Mom" and a pick of ("555", "Alice"), the phone becomes
        // "555" and the name stays "Mom".
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.let {
                UiUtils.helpers.readContactPair(requireContext(), it)?.let { contact ->
                    if (!contact.first.isNullOrBlank()) {
                        etPhoneContact.setText(contact.first)
                    }
                    if (!contact.second.isNullOrBlank()) {
                        if (etNameContact.text.isNullOrBlank()) {
                            etNameContact.setText(contact.second)
                        }
                    }
                }
            }
        }
    }

    /**
     * Callback for contact input dialog
     */
    interface Listener {
        /**
         * User cancelled dialog
         */
        fun onCancelled()

        /**
         * User confirmed input
         * @param name The input name
         * @param phone The input phone
         */
        fun onConfirmed(name: String, phone: String)

        /**
         * The dialog was dismissed
         */
        fun onDismiss()
    }

    companion object {

        /**
         * Any argument may be null. A null or blank name or phone leaves that field empty, and a
         * null message shows no message.
         */
        fun newInstance(
            message: String?,
            name: String?,
            phone: String?,
            positiveButton: String?,
            negativeButton: String?
        ): AddContactDialog {
            val fragment = AddContactDialog()
            fragment.arguments = bundleOf(
                EXTRA_MESSAGE to message,
                EXTRA_NAME to name,
                EXTRA_PHONE to phone,
                EXTRA_POSITIVE_BUTTON to positiveButton,
                EXTRA_NEGATIVE_BUTTON to negativeButton
            )
            return fragment
        }

        /**
         * The same keys serve the arguments and the saved instance state.
         */
        private const val EXTRA_MESSAGE = "extra_message"
        private const val EXTRA_NAME = "extra_name"
        private const val EXTRA_PHONE = "extra_phone"
        private const val EXTRA_POSITIVE_BUTTON = "extra_positive_button"
        private const val EXTRA_NEGATIVE_BUTTON = "extra_negative_button"
    }
}
