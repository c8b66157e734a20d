/*
 * Sets a view's bottom margin to a base bottom padding plus the system-bar bottom inset, then
 * returns the insets unchanged so they can still be used after this listener runs.
 */
package com.priravik.priravik.feature.splash

import android.graphics.Rect
import android.view.View
import androidx.core.view.WindowInsetsCompat
import com.priravik.priravik.app.ext.setMargin

internal object BottomInsetsListener : (View, WindowInsetsCompat, Rect) -> WindowInsetsCompat {
    override fun invoke(
        view: View,
        insets: WindowInsetsCompat,
        padding: Rect
    ): WindowInsetsCompat {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // For example, padding.bottom 24 with a 48 px navigation bar gives a 72 px margin.
        view.setMargin(bottom = padding.bottom + systemBars.bottom)
        return insets
    }
}
