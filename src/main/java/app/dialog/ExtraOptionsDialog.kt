/*
 * A dialog fragment shows an optional title and message, one editable view per order option, and
 * up to three buttons, and it reports clicks, cancel and dismiss to a Listener tagged with an
 * integer listenerId. newInstance packs every setting into the arguments bundle. onCreate reads
 * them back, preferring saved state, and clones the options. The option views report edits through
 * onOptionValueChanged, which writes into those clones. onSaveInstanceState writes the same keys,
 * so a recreated dialog keeps the edited values, and callers read the result from options inside
 * their button callbacks.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.analytics.Analytics
import app.model.OrderOption
import app.notification.AlertDialogs
import app.notification.DialogButtonListener
import app.ext.ViewUtils
import com.priravik.base.R
import com.priravik.priravik.feature.options.OptionViewFactory
import com.priravik.priravik.feature.options.OptionViewFactory.OptionValueListener

class ExtraOptionsDialog : BaseDialogFragment(), OptionValueListener {

    private var title : String? = null
    private var message: String? = null
    private var dismissMessage: String? = null
    private var positiveText: String? = null
    private var negativeText: String? = null
    private var neutralText: String? = null
    private var listenerId: Int = 0
    /**
     * Holds the cloned options that the views edit in place, and is saved as-is on state save.
     */
    var options : ArrayList<OrderOption> = ArrayList()
        private set

    /**
     * Not stored in any bundle, so after the fragment is recreated this stays null until a caller
     * assigns it again.
     */
    var listener: Listener? = null

    override fun onOptionValueChanged(option: OrderOption, newValue: String?) {
        // Blank-to-blank changes are ignored, so null becoming "" leaves the stored value as it
        // is.
        if(newValue.isNullOrBlank() && option.value.isNullOrBlank()) return
        // Past the first check, a blank newValue means the current value is non-blank, so it is
        // cleared: for example "3" becomes "". Any other value is written only when it differs.
        if(newValue.isNullOrBlank() || newValue != option.value) {
            option.value = newValue
        }
    }

    fun getDismissMessage(): String? = dismissMessage

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        listener?.onCancelled(listenerId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state wins over arguments so that edited option values survive recreation instead
        // of being reset. If both are missing, the !! throws.
        val bundle = savedInstanceState ?: arguments!!

        title = bundle.getString(TITLE)
        message = bundle.getString(MESSAGE)
        dismissMessage = bundle.getString(DISMISS_MESSAGE)
        positiveText = bundle.getString(POSITIVE_TEXT)
        negativeText = bundle.getString(NEGATIVE_TEXT)
        neutralText = bundle.getString(NEUTRAL_TEXT)

        // Returns null when the key is absent, which leads to the shared empty list below.
        val list = bundle.getParcelableArrayList<OrderOption>(OPTIONS)

        // Work on copies so edits don't touch the caller's options
        this.options = list?.let { ArrayList(it.map { option -> option.clone() }) } ?: EMPTY_OPTIONS
        listenerId = bundle.getInt(LISTENER_ID)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity(), R.style.PriravikDialogTheme)

        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_extra_options, null, false)
        builder.setView(dialogView)

        val messageText = dialogView.findViewById<TextView>(R.id.options_message)
        val optionsLayout = dialogView.findViewById<ViewGroup>(R.id.options_container)


        if(!title.isNullOrBlank()) builder.setTitle(title)
        // With a blank message the text view is hidden instead of left empty.
        if(!message.isNullOrBlank()) messageText.text = message else ViewUtils.hide(messageText)

        val context = requireContext()
        val optionFactory = OptionViewFactory(context, inflater, this)

        options.forEach {
            // This fragment is passed as the value listener, so edits made in each view land in
            // the cloned option it was built from.
            val optionView = optionFactory.createOptionView(optionsLayout, it, false, true, true)
            optionsLayout.addView(optionView)
        }
        OptionViewFactory.hideLastDivider(optionsLayout)

        val dialog = builder.create()
        // Captured so the anonymous button listener passes the fragment to callers rather than
        // itself.
        val instance = this@ExtraOptionsDialog
        AlertDialogs.configureButtons(dialog, dialogView.findViewById(R.id.llDialogButtons), positiveText, negativeText, neutralText, object: DialogButtonListener {
            override fun onPositiveClick(di: DialogInterface?) {
                listener?.onPositiveClick(instance, listenerId)
            }

            override fun onNegativeClick(di: DialogInterface?) {
                listener?.onNegativeClick(instance, listenerId)
            }

            override fun onNeutralClick(di: DialogInterface?) {
                listener?.onNeutralClick(instance, listenerId)
            }
        })

        // Asks for the soft keyboard to be shown as soon as the dialog window appears, since the
        // options can take typed input.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        Analytics.trackDialogShown(dialog)

        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // A cancel normally reaches the listener twice: first as onCancelled, then here as
        // onDismissed.
        listener?.onDismissed(listenerId)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(TITLE, title)
        outState.putString(MESSAGE, message)
        outState.putString(DISMISS_MESSAGE, dismissMessage)
        outState.putString(POSITIVE_TEXT, positiveText)
        outState.putString(NEGATIVE_TEXT, negativeText)
        outState.putString(NEUTRAL_TEXT, neutralText)

        // Saves the current, possibly edited, clones rather than the caller's original values.
        outState.putParcelableArrayList(OPTIONS, options)
        outState.putInt(LISTENER_ID, listenerId)
    }

    /**
     * listenerId lets one listener tell apart several dialogs that it owns.
     */
    interface Listener {
        fun onPositiveClick(instance: ExtraOptionsDialog, listenerId: Int)
        fun onNegativeClick(instance: ExtraOptionsDialog, listenerId: Int)
        fun onNeutralClick(instance: ExtraOptionsDialog, listenerId:Int)
        fun onCancelled(listenerId: Int)
        fun onDismissed(listenerId: Int)
    }

    /**
     * Gives empty cancel and dismiss callbacks, so subclasses only need to implement the three
     * click methods.
     */
    abstract class ListenerAdapter: Listener {
        override fun onCancelled(listenerId: Int) { }
        override fun onDismissed(listenerId: Int) { }
    }

    companion object {
        /**
         * A single list shared by every dialog that has no options.
         */
        private val EMPTY_OPTIONS = ArrayList<OrderOption>()

        /**
         * Only listener is set directly on the fragment. Everything else goes through the
         * arguments bundle so it can be read back in onCreate.
         */
        fun newInstance(listener: Listener?,
                        title: String?,
                        message: String?,
                        dismissMessage: String?,
                        positive: String?,
                        negative: String?,
                        neutral: String?,
                        options: ArrayList<OrderOption>,
                        listenerId: Int): ExtraOptionsDialog {
            val args = Bundle()
            args.putString(TITLE, title)
            args.putString(MESSAGE, message)
            args.putString(DISMISS_MESSAGE, dismissMessage)
            args.putString(POSITIVE_TEXT, positive)
            args.putString(NEGATIVE_TEXT, negative)
            args.putString(NEUTRAL_TEXT, neutral)
            args.putParcelableArrayList(OPTIONS, options)
            args.putInt(LISTENER_ID, listenerId)

            return ExtraOptionsDialog().apply{
                this.listener = listener
                arguments = args
            }
        }

        /**
         * These keys are shared by the arguments and the saved state, which is what lets onCreate
         * read either bundle the same way.
         */
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val DISMISS_MESSAGE = "dismissMessage"
        private const val POSITIVE_TEXT = "positive"
        private const val NEGATIVE_TEXT = "negative"
        private const val NEUTRAL_TEXT = "neutral"
        private const val LISTENER_ID = "listener_id"
        private const val OPTIONS = "options"
    }
}
