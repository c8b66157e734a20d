/*
 * A horizontal button holding two FrameLayout sections for subclasses to fill, the first twice as
 * wide as the second. setSectionVisible shows or hides one section, optionally fading it over 200
 * ms. A hidden section is GONE, so the other one takes its room.
 */
package com.priravik.priravik.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.priravik.base.R

/**
 * A horizontal button split into side-by-side sections; subclasses fill each section. The button as
 * a whole has the accent background, unless its layout gives one, so an empty section is part of it.
 */
open class SectionedButton(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    protected val sections: List<View>

    init {
        orientation = HORIZONTAL
        if (background == null) setBackgroundResource(R.drawable.text_accent_section_bg)
        sections = List(SECTION_COUNT) { index ->
            FrameLayout(context).also {
                // Zero width with weights 2 and 1 splits the width two thirds to one third; for
                // example, 300 px gives 200 and 100.
                addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, if (index == 0) 2f else 1f))
            }
        }
    }

    fun isSectionVisible(index: Int): Boolean = sections.getOrNull(index)?.visibility == View.VISIBLE

    fun setSectionVisible(index: Int, visible: Boolean, animate: Boolean) {
        val section = sections.getOrNull(index) ?: return
        // Stops any fade still running, so the new request starts from the section's current
        // state.
        section.animate().cancel()
        // Fades only when the visibility actually changes. Showing a section that is mid fade-out
        // is still VISIBLE, so it takes the direct path, which restores full alpha.
        if (animate && visible != isSectionVisible(index)) {
            if (visible) {
                section.alpha = 0f
                section.visibility = View.VISIBLE
                section.animate().alpha(1f).setDuration(ANIMATION_MS).start()
            } else {
                section.animate().alpha(0f).setDuration(ANIMATION_MS)
                    .withEndAction { section.visibility = View.GONE; section.alpha = 1f }.start()
            }
        } else {
            section.alpha = 1f
            section.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    private companion object {
        const val SECTION_COUNT = 2
        const val ANIMATION_MS = 200L
    }
}
