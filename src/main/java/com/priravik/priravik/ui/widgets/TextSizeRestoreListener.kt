/*
 * A one-time layout listener that applies the title shrink-or-restore rule from
 * updateTitleTextSize once the RoutePointView has been laid out. It reads the view's binding,
 * auto-size flag, default size and pre-layout listener directly.
 */
package com.priravik.priravik.ui.widgets

import android.util.TypedValue
import android.view.View

class TextSizeRestoreListener(private val routePointView: RoutePointView, private val oldTitle: String, private val newValue: String) : View.OnLayoutChangeListener {

    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // It removes itself first, so it runs only once, and the layout caused by setTextSize does
        // not call it again.
        view.removeOnLayoutChangeListener(this)
        with(routePointView) {
            if (binding.tvTitle.lineCount > 1) {
                if (buttonTitleAutoSize) preLayoutChangesListener.invoke()
                defaultTitleTextSize?.takeIf { buttonTitleAutoSize }?.also {
                    // The size is shrunk from the stored default, for example 40px to 32px, and
                    // only when auto-size is on.
                    binding.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, it / 5 * 4)
                }
            } else if (oldTitle != newValue) {
                if (defaultTitleTextSize != binding.tvTitle.textSize) {
                    preLayoutChangesListener.invoke()
                }
                defaultTitleTextSize?.also {
                    binding.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, it)
                }
            }
        }
    }
}
