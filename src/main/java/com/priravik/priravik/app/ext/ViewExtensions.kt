/*
 * View helpers that show a view, hide it while it keeps its layout space, or change some of its
 * margins.
 */
package com.priravik.priravik.app.ext

import android.view.View
import android.view.ViewGroup

fun View.setVisible() {
    visibility = View.VISIBLE
}

fun View.setInvisible() {
    visibility = View.INVISIBLE
}

/** Sets the given margins; the others keep their values. */
fun View.setMargin(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    // A view whose layout params carry no margins is left unchanged.
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.setMargins(
        left ?: params.leftMargin,
        top ?: params.topMargin,
        right ?: params.rightMargin,
        bottom ?: params.bottomMargin,
    )
    // Reassigning layoutParams requests a new layout, so the new margins take effect.
    layoutParams = params
}
