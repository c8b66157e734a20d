/*
 * Phone EditText that reformats its text after every change through the current PhoneFormatter. It
 * then writes the result back with the cursor at the end, using a guard flag so its own `setText`
 * does not re-enter the watcher. `interPhone` ignores the formatting and rebuilds the number from
 * the digits alone. Without a formatter the text stays exactly as typed.
 */
package com.priravik.priravik.ui.widgets

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.priravik.priravik.feature.phones.PhoneFormatter

/**
 * A phone field that formats what is typed with the country's phone formats and gives the
 * number in international form ([interPhone]: a plus and the digits).
 */
class PhoneInputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatEditText(context, attrs) {

    private var formatter: PhoneFormatter? = null
    /**
     * Set around the `setText` below. That call fires `afterTextChanged` again, and without the
     * flag it would recurse.
     */
    private var formatting = false

    val interPhone: String
        get() {
            // Every non-digit is dropped. For example, "+7 (912) 345-67" gives "+791234567", and a
            // field with no digits gives "".
            val digits = text?.toString().orEmpty().filter { it.isDigit() }
            return if (digits.isEmpty()) "" else "+$digits"
        }

    init {
        inputType = InputType.TYPE_CLASS_PHONE
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val phoneFormatter = formatter ?: return
                if (formatting || s == null) return
                val formatted = phoneFormatter.formatPhone(s.toString())
                // Rewriting only when the text changes avoids a `setText` loop and cursor jumps on
                // text that is already formatted.
                if (formatted != s.toString()) {
                    formatting = true
                    setText(formatted)
                    // The cursor goes to the end, because the formatted length can differ from
                    // what was typed.
                    setSelection(formatted.length)
                    formatting = false
                }
            }
        })
    }

    fun setCountry(formatter: PhoneFormatter?) {
        this.formatter = formatter
        // Setting the same text again triggers the watcher, so text already entered is reformatted
        // for the new country. A null formatter leaves it as it is.
        text?.let { setText(it.toString()) }
    }
}
