/*
 * Makes a chip's label render in the chip's current typeface by wrapping the whole text in a
 * CustomTypefaceSpan before passing it to Chip.setText.
 */
package com.priravik.priravik.ui.widgets

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import com.google.android.material.chip.Chip
import spans.CustomTypefaceSpan

class TypefacedChip @JvmOverloads constructor(context: Context,
                                              attr: AttributeSet? = null,
                                              defStyleAttr: Int = 0) : Chip(context, attr, defStyleAttr) {

    override fun setText(text: CharSequence?, type: BufferType?) {
        // With no typeface or no text, nothing is wrapped. Any error while building the span falls
        // back to setting the plain text.
        if (this.typeface == null || text == null || text.length == 0) {
            super.setText(text, type)
            return
        }

        try {
            val spannableString = SpannableStringBuilder(text)
            val typefaceSpan = CustomTypefaceSpan("sans-serif", this.typeface)
            spannableString.setSpan(typefaceSpan, 0, text.length, 0)

            super.setText(spannableString, type)
        } catch (ex : Throwable) {
            super.setText(text, type)
        }
    }
}
