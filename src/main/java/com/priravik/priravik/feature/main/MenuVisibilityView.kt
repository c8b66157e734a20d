/*
 * Declares one operation that shows or hides the menu, with or without animation.
 */
package com.priravik.priravik.feature.main

interface MenuVisibilityView {
    fun setMenuVisible(visible: Boolean, animate: Boolean)
}
