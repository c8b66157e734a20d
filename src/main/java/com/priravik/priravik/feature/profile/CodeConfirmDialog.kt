/*
 * Shows a dialog that asks for a confirmation code and passes a four-character entry to a
 * listener. newInstance puts the title and message into the fragment arguments, and onCreateDialog
 * reads them back when it builds an AlertDialog from an inflated binding. The send and cancel
 * buttons are wired through AlertDialogs.configureButtons. The listener is not restored from the
 * arguments, so it has to be set with setCallbacks on each instance. onResume focuses the input,
 * and onDestroyView drops the binding.
 */
package com.priravik.priravik.feature.profile

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import app.dialog.BaseDialogFragment
import app.notification.AlertDialogs
import app.notification.DialogButtonListener
import app.analytics.Analytics
import com.priravik.base.R
import com.priravik.priravik.extensions.showKeyboard
import app.databinding.DialogCodeConfirmationBinding

class CodeConfirmDialog: BaseDialogFragment() {

    /**
     * Held only in this field; when null, a valid code still dismisses the dialog but nobody
     * receives it.
     */
    private var callbacks: OnCodeEnteredListener? = null
    /**
     * Set in onCreateDialog and cleared in onDestroyView; every access uses safe calls, so a late
     * call does nothing instead of crashing.
     */
    private var binding: DialogCodeConfirmationBinding? = null

    companion object Factory {

        fun newInstance(title: String?, message: String?): CodeConfirmDialog {
            val bundle = Bundle().apply {
                // These keys must match the ones read in onCreateDialog, or the title and message
                // come out null.
                putString("title_extra", title)
                putString("message_extra", message)
            }

            val dialog = CodeConfirmDialog()
            dialog.arguments = bundle

            return dialog
        }
    }

    private fun focusInput() {
        binding?.codeInput?.requestFocus()
        showKeyboard(binding?.codeInput)
    }

    interface OnCodeEnteredListener {
        fun onCodeEntered(code: String)
    }

    /**
     * Call before the user presses send, because the positive-button handler reads this field only
     * at click time.
     */
    fun setCallbacks(callback: OnCodeEnteredListener?) {
        this.callbacks = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = DialogCodeConfirmationBinding.inflate(LayoutInflater.from(requireActivity()))
        val dialog =
            AlertDialog.Builder(requireActivity(), R.style.PriravikDialogTheme)
                .setView(binding?.root)
                .create()

        // The named callbacks argument is the button listener, not the code listener held in the
        // field.
        AlertDialogs.configureButtons(dialog, binding?.buttons?.root,
            getString(R.string.send), requireContext().getString(R.string.Cancel),
            callbacks = object : DialogButtonListener {

                override fun onNegativeClicked(dialog: DialogInterface?) {
                    dialog?.dismiss()
                }

                override fun onPositiveClicked(dialog: DialogInterface?) {
                    // A cleared binding or null text gives an empty string, which fails the length
                    // check.
                    val code = binding?.codeInput?.text?.toString() ?: ""
                    // Only a complete four-character code is accepted
                    if (code.length == 4) {
                        callbacks?.onCodeEntered(code)
                        // Codes of other lengths, such as "123" or "12345", keep the dialog open
                        // and report nothing.
                        dialog?.dismiss()
                    }
                }
            })

        val title = arguments?.getString("title_extra")

        binding?.title?.apply {
            // A blank title such as " " hides the view, so no empty header space is shown.
            isVisible = !title.isNullOrBlank()
            text = title
        }

        binding?.message?.text = arguments?.getString("message_extra")

        Analytics.trackDialog(dialog)

        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onResume() {
        super.onResume()
        // Posting delays the focus and keyboard request until the view's message queue runs it,
        // after the current resume pass.
        binding?.codeInput?.post { focusInput() }
    }
}
