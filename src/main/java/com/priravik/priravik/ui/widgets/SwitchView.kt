/*
 * Builds a two-label switch: a FrameLayout that inflates a layout holding a left label, a right
 * label and a switch, then styles them from XML attributes. Attributes are read into the fields
 * first and inflation then applies them, so readAttributes must run before inflateLayout. The
 * checked state means the right side is active. Every checked change restyles both labels and
 * passes left = !isChecked to the listener. After the first layout pass, the switch, its thumb and
 * its track are resized to fill the container.
 */
package com.priravik.priravik.ui.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.View.OnLayoutChangeListener
import android.widget.FrameLayout
import androidx.core.content.res.ResourcesCompat
import com.priravik.base.R
import app.databinding.SwitchViewBinding
import extensions.dpToPx
import extensions.parse
import kotlin.math.roundToInt

class SwitchView @JvmOverloads constructor(context: Context,
                                           attributeSet: AttributeSet? = null,
                                           defStyleAttrs: Int = 0): FrameLayout(context, attributeSet, defStyleAttrs) {

    interface OnStateChangeListener {
        /**
         * Receives true when the left side becomes active, which is when the switch turns
         * unchecked. It is called for user toggles, and also for turnOn and turnOff when they
         * actually change the state.
         */
        fun onStateChanged(left: Boolean)
    }

    private var leftText: String? = null
    private var rightText: String? = null
    private var activeTextColor: Int? = null
    private var inactiveTextColor: Int? = null
    private var leftTextSize: Int? = null
    private var rightTextSize: Int? = null
    private var thumbColor: Int? = null
    private var trackColor: Int? = null
    private var leftActive: Boolean? = null
    private var rightActive: Boolean? = null
    private lateinit var binding: SwitchViewBinding
    private var stateChangeListener: OnStateChangeListener? = null

    init {
        readAttributes(context, attributeSet, defStyleAttrs)
        inflateLayout(context)
    }

    private fun readAttributes(context: Context, attributeSet: AttributeSet?, defStyleAttrs: Int) {
        val attrsAccount = context.theme.obtainStyledAttributes(
                attributeSet,
                R.styleable.SwitchView, defStyleAttrs, 0)
        attrsAccount.parse {
            leftActive = getBoolean(R.styleable.SwitchView_leftActive, false)
            leftText = getString(R.styleable.SwitchView_leftText)
            // Text sizes default to 16dp converted to pixels and are stored as rounded pixels,
            // which is why inflateLayout applies them with COMPLEX_UNIT_PX.
            val defaultLeftTextSize = dpToPx(context, 16)
            leftTextSize = getDimension(R.styleable.SwitchView_leftTextSize, defaultLeftTextSize.toFloat()).roundToInt()
            rightActive = getBoolean(R.styleable.SwitchView_rightActive, false)
            rightText = getString(R.styleable.SwitchView_rightText)
            val defaultRightTextSize = dpToPx(context, 16)
            rightTextSize = getDimension(R.styleable.SwitchView_rightTextSize, defaultRightTextSize.toFloat()).roundToInt()
            // Every color falls back to black when its attribute is absent, so these color fields
            // are non-null once this method has run.
            activeTextColor = getColor(R.styleable.SwitchView_activeTextColor, Color.BLACK)
            inactiveTextColor = getColor(R.styleable.SwitchView_inactiveTextColor, Color.BLACK)
            thumbColor = getColor(R.styleable.SwitchView_thumbColor, Color.BLACK)
            trackColor = getColor(R.styleable.SwitchView_trackColor, Color.BLACK)
        }
    }

    private fun inflateLayout(context: Context) {
        val view = View.inflate(context, R.layout.view_switch, null)
        binding = SwitchViewBinding.bind(view)
        binding.tvLeft.apply {
            text = leftText
            leftTextSize?.let {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, it.toFloat())
            }
        }
        binding.tvRight.apply {
            text = rightText
            rightTextSize?.let {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, it.toFloat())
            }
        }
        binding.sSwitch.apply {
            thumbColor?.let {
                thumbTintList = ColorStateList.valueOf(it)
            }
            trackColor?.let {
                trackTintList = ColorStateList.valueOf(it)
            }
            // Only rightActive decides the starting state. The checked value is set before the
            // listener is attached, so no listener hears the initial state, and updateTextStyles
            // is called directly instead.
            isChecked = rightActive ?: false
            updateTextStyles(isChecked)
            setOnCheckedChangeListener { _, isChecked ->
                updateTextStyles(isChecked)
                stateChangeListener?.onStateChanged(!isChecked)
            }
            // Sizes the switch to its container once the view has been laid out
            this@SwitchView.addOnLayoutChangeListener(object: OnLayoutChangeListener {
                override fun onLayoutChange(view: View?,
                                            left: Int,
                                            top: Int,
                                            right: Int,
                                            bottom: Int,
                                            oldLeft: Int,
                                            oldTop: Int,
                                            oldRight: Int,
                                            oldBottom: Int) {
                    // Removing itself first makes the resize run once, after the first layout,
                    // when the container's measured size is known. The requestLayout inside
                    // resizeSwitch therefore triggers no second resize.
                    this@SwitchView.removeOnLayoutChangeListener(this)
                    resizeSwitch(binding.switchContainer.measuredWidth, binding.switchContainer.measuredHeight)
                }
            })
        }
        addView(view)
    }

    /**
     * Colors the active label with activeTextColor in the medium font, and the other label with
     * inactiveTextColor in the regular font. Checked means the right label is the active one.
     */
    private fun updateTextStyles(isChecked: Boolean) {
        if (isChecked) {
            activeTextColor?.let { binding.tvRight.setTextColor(it) }
            inactiveTextColor?.let { binding.tvLeft.setTextColor(it) }
            binding.tvRight.typeface = ResourcesCompat.getFont(binding.tvRight.context, R.font.medium)
            binding.tvLeft.typeface = ResourcesCompat.getFont(binding.tvLeft.context, R.font.regular)
        } else {
            activeTextColor?.let { binding.tvLeft.setTextColor(it) }
            inactiveTextColor?.let { binding.tvRight.setTextColor(it) }
            binding.tvLeft.typeface = ResourcesCompat.getFont(binding.tvLeft.context, R.font.medium)
            binding.tvRight.typeface = ResourcesCompat.getFont(binding.tvRight.context, R.font.regular)
        }
    }

    private fun resizeSwitch(width: Int, height: Int) {
        binding.sSwitch.apply {
            // Example: a 200px-wide container with 8px start and end padding on llSwitchText gives
            // a 184px switch, a 92px-wide thumb and a 184px track, both as tall as the container.
            switchMinWidth = width - binding.llSwitchText.paddingStart - binding.llSwitchText.paddingEnd
            layoutParams.width = switchMinWidth
            // mutate() is called before setSize so the size change stays on this switch's
            // drawables and does not alter state shared with other users of the same drawable
            // resource.
            thumbDrawable = (thumbDrawable.mutate() as? GradientDrawable)?.apply {
                setSize(switchMinWidth / 2, height)
            }
            trackDrawable = (trackDrawable.mutate() as? GradientDrawable)?.apply {
                setSize(switchMinWidth, height)
            }
            requestLayout()
        }
    }

    fun turnOff() {
        // Setting isChecked fires the switch listener only when the state changes. The explicit
        // restyle covers the case where the switch was already off.
        binding.sSwitch.isChecked = false
        updateTextStyles(false)
    }

    fun turnOn() {
        binding.sSwitch.isChecked = true
        updateTextStyles(true)
    }

    /**
     * Forwards the enabled state to the inner switch so it stops toggling as well.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        binding.sSwitch.isEnabled = enabled
    }

    /**
     * Keeps the field in step with the label, though the field is only read during inflation.
     */
    fun setLeftText(string: String?) {
        leftText = string
        binding.tvLeft.text = string
    }

    fun setRightText(string: String?) {
        rightText = string
        binding.tvRight.text = string
    }

    fun setStateChangeListener(stateChangeListener: OnStateChangeListener?) {
        this.stateChangeListener = stateChangeListener
    }
}
