/*
 * Edit text that, when Back is released, hides the soft keyboard and drops focus. It does this in
 * onKeyPreIme, before the key reaches the input method, then returns the default handling's
 * result.
 */
package com.priravik.priravik.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import errors.ErrorHandler

class ClearFocusEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent) : Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            hideKeyboardAndClearFocus()
        }
        return super.onKeyPreIme(keyCode, event)
    }

    private fun hideKeyboardAndClearFocus() {
        // Failures are logged instead of thrown, so the key event still reaches super.
        runCatching {
            (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(windowToken, 0)
            clearFocus()
        }.onFailure {
            ErrorHandler.log(this, it)
        }
    }
}
