package views

import android.view.View

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

/** Visible on screen: shown itself and within shown parents. */
fun View.isDisplayed(): Boolean = isShown
