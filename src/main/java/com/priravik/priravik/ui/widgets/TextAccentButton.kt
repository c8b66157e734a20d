/*
 * Fills each section supplied by the SectionedButton base class with a view inflated from a
 * configurable layout, labels the first two sections from XML attributes, and reports debounced
 * section clicks by index. Attributes are read in init before inflation. Every inflated child gets
 * the same generated id, baseId, so clickSection can find a section's child with findViewById
 * inside that section. clickSection and the text setters look inside a single section, return
 * quietly for indices that have no section, and swallow any thrown errors.
 */
package com.priravik.priravik.ui.widgets

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import com.priravik.base.R
import app.model.ScreenText
import extensions.parse
import listeners.DebouncedClickListener
import ui.setText

open class TextAccentButton(context: Context, attrs: AttributeSet?) : SectionedButton(context, attrs) {

    interface OnSectionClickListener {
        fun onSectionClick(section: Int)
    }

    /** A listener that hears the click of the button's section [index]. */
    interface Callbacks : OnSectionClickListener {
        fun onButtonClick(index: Int)

        /**
         * A default bridge, so implementers only write onButtonClick; the section index passes
         * through unchanged.
         */
        override fun onSectionClick(section: Int) = onButtonClick(section)
    }

    private var callbacks: OnSectionClickListener? = null

    private var buttonLayout: Int = 0
    private var baseId: Int? = null
    private var firstText: String? = null
    private var secondText: String? = null
    private var firstTextColor: Int? = null
    private var secondTextColor: Int? = null

    init {
        readAttributes(context, attrs)
        // One id shared by all children is enough, because each lookup is scoped to a single
        // section view.
        baseId = ViewCompat.generateViewId()
        sections.forEachIndexed { index, parentView ->
            val child = try {
                LayoutInflater.from(context).inflate(buttonLayout, this, false)
            } catch (e: Throwable) {
                null
            }
            if (child != null) {
                baseId?.let {
                    child.id = it
                }
                // Clicks go through DebouncedClickListener with 1000 as its argument, so callbacks
                // hear onDebouncedClick rather than every raw click. The index captured here is
                // the one they receive.
                child.setOnClickListener(object : DebouncedClickListener(1000) {
                    override fun onDebouncedClick(v: View?) {
                        callbacks?.onSectionClick(index)
                    }
                })
                val textView = child.findViewById<TextView>(android.R.id.text1)
                if (textView != null) {
                    textView.apply {
                        // The label is made non-focusable and non-clickable so it does not consume
                        // touches meant for the child's click listener.
                        isFocusable = false
                        isClickable = false
                        // Only sections 0 and 1 take text and color from attributes; any further
                        // section starts with no text.
                        when (index) {
                            0 -> {
                                text = firstText
                                firstTextColor?.let {
                                    setTextColor(it)
                                }
                            }
                            1 -> {
                                text = secondText
                                secondTextColor?.let {
                                    setTextColor(it)
                                }
                            }
                            else -> {
                                text = null
                            }
                        }
                        typeface = ResourcesCompat.getFont(this.context, R.font.medium)
                    }
                }
                (parentView as? ViewGroup)?.addView(child)
            }
        }
    }

    private fun readAttributes(context: Context, attributeSet: AttributeSet?) {
        val attrsAccount = context.theme.obtainStyledAttributes(
                attributeSet,
                R.styleable.TextAccentButton, 0, 0)
        attrsAccount.parse {
            // Without buttonLayout, the section layout defaults to text_accent_section; both text
            // colors default to black.
            buttonLayout = getResourceId(R.styleable.TextAccentButton_buttonLayout, R.layout.text_accent_section)
            firstText = getString(R.styleable.TextAccentButton_buttonTextFirst)
            firstTextColor = getColor(R.styleable.TextAccentButton_buttonTextColorFirst, Color.BLACK)
            secondText = getString(R.styleable.TextAccentButton_buttonTextSecond)
            secondTextColor = getColor(R.styleable.TextAccentButton_buttonTextColorSecond, Color.BLACK)
        }
    }

    fun setCallbacks(callbacks: OnSectionClickListener?) {
        this.callbacks = callbacks
    }

    /**
     * Goes through performClick, so the debounced listener and the callbacks run just as they
     * would for a touch. A missing section or child is ignored.
     */
    open fun clickSection(index: Int) {
        try {
            val id = baseId
            if (id != null) {
                sections.getOrNull(index)?.let {
                    it.findViewById<View>(id)?.performClick()
                }
            }
        } catch (ignored: Throwable) {
        }
    }

    fun setSectionText(index: Int, text: ScreenText?) {
        try {
            val textView = sections.getOrNull(index)?.findViewById<TextView>(android.R.id.text1)
            if (textView != null) {
                textView.setText(text)
            }
        } catch (ignored: Throwable) { }
    }

    fun setSectionCharText(index: Int, text: CharSequence?) {
        try {
            val textView = sections.getOrNull(index)?.findViewById<TextView>(android.R.id.text1)
            textView?.text = text
        } catch (ignored: Throwable) { }
    }

    /**
     * Passes false as the third argument to the base class's overload.
     */
    fun setSectionVisible(index: Int, visible: Boolean) {
        setSectionVisible(index, visible, false)
    }
}
