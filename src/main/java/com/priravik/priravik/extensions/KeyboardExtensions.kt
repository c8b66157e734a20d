/*
 * Fragment helpers that show or hide the soft keyboard through the system input service; with no
 * such service, either call does nothing.
 */
package com.priravik.priravik.extensions

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

fun Fragment.showKeyboard(view: View?) {
    view ?: return
    view.requestFocus()
    (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

fun Fragment.hideKeyboard(view: View?) {
    // With no view given, the activity's focused view supplies the window token; with neither,
    // nothing happens.
    val target = view ?: activity?.currentFocus ?: return
    (target.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(target.windowToken, 0)
}
