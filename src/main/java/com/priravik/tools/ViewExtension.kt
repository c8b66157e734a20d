/*
 * View helpers that ignore a null view; setVisibility writes only when the value changes.
 */
package com.priravik.tools

import android.graphics.drawable.Drawable
import android.view.View

object ViewExtension {

    @JvmStatic
    fun setVisibility(view: View?, visibility: Int) {
        if (view != null && view.visibility != visibility) view.visibility = visibility
    }

    @JvmStatic
    fun setBackground(view: View?, drawable: Drawable?) {
        view?.background = drawable
    }
}
