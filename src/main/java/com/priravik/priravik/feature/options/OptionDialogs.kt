/*
 * Two dialog fragments edit an Option. TextOptionDialog puts the typed text into the option's
 * value and hands that same object to Callbacks on OK. ListOptionDialog lists the option's choices
 * and passes the tapped choice's key to a lambda. Each is built through its companion's
 * newInstance, which sets the private fields that onCreateDialog reads later. Cancel in either one
 * closes the dialog without any call.
 */
package com.priravik.priravik.feature.options

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.model.Option
import com.priravik.base.R

/** Edits the text (or number) value of an option; the edited copy goes to [Callbacks]. */
class TextOptionDialog : DialogFragment() {

    interface Callbacks {
        fun onOptionSelected(item: Option)
    }

    private var option: Option? = null
    private var highlightEmpty = false
    private var callbacks: Callbacks? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val current = option
        val input = EditText(requireContext()).apply {
            setText(current?.value)
            hint = current?.hint ?: current?.name
            // Only a type of exactly "number" gives the numeric keyboard; any other type, or no
            // option at all, gives plain text.
            inputType = if (current?.type == "number") InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
            // The empty-field error shows only when the caller asked for highlighting and the
            // current value is null or empty.
            if (highlightEmpty && current?.value.isNullOrEmpty()) error = getString(R.string.field_empty)
        }
        return AlertDialog.Builder(requireContext())
            .setTitle(current?.name)
            .setView(input)
            .setPositiveButton(R.string.Ok) { _, _ ->
                current?.let {
                    // The option is changed in place before the callback, so the receiver gets the
                    // same Option object that was passed to newInstance.
                    it.value = input.text?.toString()
                    callbacks?.onOptionSelected(it)
                }
            }
            .setNegativeButton(R.string.Cancel, null)
            .create()
    }

    companion object {
        fun newInstance(option: Option, highlightEmpty: Boolean, callbacks: Callbacks?): TextOptionDialog =
            TextOptionDialog().apply {
                this.option = option
                this.highlightEmpty = highlightEmpty
                this.callbacks = callbacks
            }
    }
}

/** Picks one of an option's choices; the chosen key goes to the callback. */
class ListOptionDialog : DialogFragment() {

    private var option: Option? = null
    private var onSelected: ((String?) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val choices = option?.list.orEmpty()
        // indexOfFirst gives -1 when no choice carries the current value as its key, and -1 leaves
        // no item checked.
        val checked = choices.indexOfFirst { it.key == option?.value }
        return AlertDialog.Builder(requireContext())
            .setTitle(option?.name)
            .setSingleChoiceItems(choices.map { it.value ?: it.key.orEmpty() }.toTypedArray(), checked) { dialog, which ->
                onSelected?.invoke(choices.getOrNull(which)?.key)
                // Dismissing right after the report makes one tap the whole choice, so there is no
                // OK button. An index outside the list reports null.
                dialog.dismiss()
            }
            .setNegativeButton(R.string.Cancel, null)
            .create()
    }

    companion object {
        fun newInstance(option: Option, onSelected: (String?) -> Unit): ListOptionDialog =
            ListOptionDialog().apply {
                this.option = option
                this.onSelected = onSelected
            }
    }
}
