/*
 * A phone number input that reformats its own text through a PhoneFormatter after each edit. The
 * watcher writes the formatted text back and moves the cursor to the end. setPhoneFormatter
 * reapplies the current text, so text typed earlier is formatted as soon as a formatter arrives.
 */
package com.priravik.priravik.feature.phones

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** A phone field that shows the number in its country's format as it is typed. */
class PhoneEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    private var formatter: PhoneFormatter? = null
    private var formatting = false

    init {
        inputType = InputType.TYPE_CLASS_PHONE
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val phoneFormatter = formatter ?: return
                // The formatting flag stops the setText below from running this watcher again in a
                // loop.
                if (formatting || s == null) return
                val formatted = phoneFormatter.formatPhone(s.toString())
                if (formatted != s.toString()) {
                    formatting = true
                    setText(formatted)
                    // After a reformat the cursor always goes to the end, even when the edit was
                    // made in the middle of the number.
                    setSelection(formatted.length)
                    formatting = false
                }
            }
        })
    }

    fun setPhoneFormatter(formatter: PhoneFormatter?) {
        this.formatter = formatter
        // Setting the same text again fires the watcher, which formats what was typed before the
        // formatter was set.
        text?.let { setText(it.toString()) }
    }

    /** The number in international form: "+" and its digits. */
    val interPhone: String
        get() = "+" + text?.toString().orEmpty().filter { it.isDigit() }
}
