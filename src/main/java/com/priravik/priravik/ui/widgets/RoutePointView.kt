/*
 * Shows one route point as a tappable row: an address icon that can swap to a rotating loader, a
 * title, subtitle, hint, remaining-trip line, two end icons and a comment chip. XML attributes set
 * the first state in init, and the public setters change it later. Each setter that can change the
 * row's height first calls preLayoutChangesListener, so the owner hears of it before layout. Title
 * changes go through updateTitleTextSize, which runs after the next layout and shrinks or restores
 * the text size. TextSizeRestoreListener does the same work when the view has not been laid out
 * yet.
 */
package com.priravik.priravik.ui.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.google.android.material.chip.Chip
import com.priravik.base.R
import app.databinding.RoutePointViewBinding
import extensions.getDrawable
import extensions.hide
import extensions.invisible
import extensions.isDisplayed
import extensions.setVisible
import extensions.show
import extensions.DpToPx
import app.notification.LanguageHandler
import app.notification.UiUtils

class RoutePointView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttrs: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttrs) {

    /**
     * Inflated with attachToRoot true, so the layout's views become children of this FrameLayout.
     */
    internal val binding = RoutePointViewBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * Defaults to a no-op, so setters can call it without a null check.
     */
    internal var preLayoutChangesListener: () -> Unit = {}
    /**
     * Text size in pixels as inflated from the layout. It is the fixed base for both shrinking and
     * restoring, so repeated wraps never shrink the title more than once.
     */
    internal var defaultTitleTextSize: Float? = binding.tvTitle.textSize
    internal var buttonTitleAutoSize = true

    init {
        if (attributeSet != null) {
            // Attributes are read only when inflated from XML. A view built in code keeps the
            // layout's own defaults.
            with(context.obtainStyledAttributes(attributeSet, R.styleable.RoutePointView, defStyleAttrs, 0)) {

                buttonTitleAutoSize = getBoolean(R.styleable.RoutePointView_buttonTitleAutoSize, true)

                val iconSrc = getDrawable(context, R.styleable.RoutePointView_iconSrc)
                if (iconSrc != null) {
                    binding.ivIcon.setImageDrawable(iconSrc)
                    binding.ivIcon.show()
                } else {
                    binding.ivIcon.hide()
                }

                val iconLoaderSrc = getDrawable(context, R.styleable.RoutePointView_iconLoaderSrc)
                if (iconLoaderSrc != null) {
                    binding.ivIconLoader.setImageDrawable(iconLoaderSrc)
                    binding.ivIconLoader.show()
                } else {
                    binding.ivIconLoader.hide()
                }

                // One tint is shared by the address icon and its loader, so the swap in
                // setAddressLoadingVisible keeps the same color.
                val iconTint = getColor(R.styleable.RoutePointView_iconTint, Color.BLACK)
                binding.ivIcon.setColorFilter(iconTint)
                binding.ivIconLoader.setColorFilter(iconTint)
                binding.buttonBackground.setBackgroundColor(getColor(R.styleable.RoutePointView_buttonBackgroundColor, Color.WHITE))

                setButtonHint(getString(R.styleable.RoutePointView_buttonHintText))

                val buttonTitleText = getString(R.styleable.RoutePointView_buttonTitleText)
                // Called before the new text is set, but its work is posted, so lineCount is
                // measured on the new title.
                updateTitleTextSize(binding.tvTitle.text.toString(), buttonTitleText ?: "")
                binding.tvTitle.text = buttonTitleText
                val titleMaxLines = getInteger(R.styleable.RoutePointView_buttonTitleMaxLines, 1)
                binding.tvTitle.maxLines = titleMaxLines
                // The title color is changed only when the attribute is present. Otherwise the
                // layout's own color stays.
                if (hasValue(R.styleable.RoutePointView_buttonTitleTextColor)) {
                    setButtonTitleColor(getColor(R.styleable.RoutePointView_buttonTitleTextColor, Color.BLACK))
                }

                binding.tvSubtitle.text = getString(R.styleable.RoutePointView_buttonSubtitleText)

                val endFirstIconSrc = getDrawable(context, R.styleable.RoutePointView_buttonEndFirstIconSrc)
                if (endFirstIconSrc != null) {
                    binding.ivEndFirstIcon.setImageDrawable(endFirstIconSrc)
                    binding.ivEndFirstIcon.show()
                } else {
                    binding.ivEndFirstIcon.hide()
                }
                binding.ivEndFirstIcon.setColorFilter(getColor(R.styleable.RoutePointView_buttonEndFirstIconTint, Color.BLACK))

                val endSecondIconSrc = getDrawable(context, R.styleable.RoutePointView_buttonEndSecondIconSrc)
                if (endSecondIconSrc != null) {
                    binding.ivEndSecondIcon.setImageDrawable(endSecondIconSrc)
                    binding.ivEndSecondIcon.show()
                } else {
                    binding.ivEndSecondIcon.hide()
                }
                binding.ivEndSecondIcon.setColorFilter(getColor(R.styleable.RoutePointView_buttonEndSecondIconTint, Color.BLACK))
                recycle()
            }
        }
        // The loader always starts hidden, even when iconLoaderSrc gave it a drawable and showed
        // it above.
        binding.ivIconLoader.invisible()

        (binding.ivEndFirstIcon.parent as? View)?.let { parentView ->
            parentView.post { expandFirstIconTouchArea(binding, parentView) }
        }
        (binding.ivEndSecondIcon.parent as? View)?.let { parentView ->
            parentView.post { expandSecondIconTouchArea(binding, parentView) }
        }
    }

    // Shrinks the title to 4/5 of its default size when it wraps, restores the default size otherwise
    private fun updateTitleTextSize(oldTitle: String, newValue: String) {
        // Posted so that the text set just after this call has been applied first. runCatching
        // means any failure inside is dropped and nothing is thrown to the caller.
        binding.tvTitle.post {
            runCatching {
                // If the view has not been laid out, or a layout is still pending, lineCount
                // cannot be trusted, so the decision waits for TextSizeRestoreListener.
                if (ViewCompat.isLaidOut(this) && !this.isLayoutRequested) {
                    if (binding.tvTitle.lineCount > 1) {
                        if (buttonTitleAutoSize) {
                            preLayoutChangesListener.invoke()
                        }
                        defaultTitleTextSize?.takeIf { buttonTitleAutoSize }?.let {
                            // Four fifths of the default size, always taken from the default and
                            // never from the current size. For example, 40px becomes 32px.
                            binding.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, it / 5 * 4)
                        }
                    } else if (oldTitle != newValue) {
                        // The listener is called only when the size will actually change.
                        if (defaultTitleTextSize != binding.tvTitle.textSize) {
                            preLayoutChangesListener.invoke()
                        }
                        defaultTitleTextSize?.let {
                            binding.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, it)
                        }
                    }
                } else {
                    this.addOnLayoutChangeListener(TextSizeRestoreListener(this, oldTitle, newValue))
                }
            }
        }
    }

    fun updateRemainingTrip(timeToArrival: Int, distance: Float) {
        // The line is hidden when the time is zero or the distance is below 0.01. For example, (5,
        // 0.005f) hides it, and (5, 0.01f) shows it.
        if (timeToArrival == 0 || distance < 0.01f) {
            binding.tvRemainingTrip.visibility = View.GONE
        } else {
            binding.tvRemainingTrip.visibility = View.VISIBLE
            // The format uses the locale from LanguageHandler, not the device default. The time is
            // passed first and the distance second.
            binding.tvRemainingTrip.text = String.format(
                LanguageHandler.getInstance().formatLocale,
                context.getString(R.string.RemainingRouteInfo),
                timeToArrival, distance
            )
        }

    }

    /** The trip's time and distance under the destination. */
    fun setRouteInfo(timeToArrival: Int, distance: Float) = updateRemainingTrip(timeToArrival, distance)

    /** While the client's position is looked up, the address shows a loading state. */
    fun setDetectingLocation(detecting: Boolean) = setAddressLoadingVisible(detecting)

    /** Opens the meeting point choice through the comment chip; false when the chip is not shown. */
    fun openMeetingPointSelection(): Boolean = performCommentClick()

    fun setAddressLoadingVisible(visible: Boolean) {
        if (visible) {
            // The loader animation starts only when isDisplayed() reports the loader as not shown,
            // so repeated true calls do not restart the rotation.
            binding.ivIcon.invisible()
            if (!binding.ivIconLoader.isDisplayed()) {
                binding.ivIconLoader.clearAnimation()
                binding.ivIconLoader.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate))
            }
        } else {
            binding.ivIcon.show()
            // Hiding the loader also clears its animation, so no rotation keeps running while it
            // is invisible.
            binding.ivIconLoader.invisible()
            binding.ivIconLoader.clearAnimation()
        }
    }

    fun setEndFirstIconVisible(visible: Boolean) {
        binding.ivEndFirstIcon.setVisible(visible)
    }

    fun setEndSecondIconVisible(visible: Boolean) {
        binding.ivEndSecondIcon.setVisible(visible)
    }

    fun setCommentChipEnabled(enable: Boolean) {
        // When the chip is disabled, its chip icon, checked icon and close icon are all hidden.
        // Enabling it shows all three again.
        binding.cComment.isEnabled = enable
        binding.cComment.isChipIconVisible = enable
        binding.cComment.isCheckedIconVisible = enable
        binding.cComment.isCloseIconVisible = enable
    }

    fun setCommentVisible(visible: Boolean) {
        preLayoutChangesListener()
        binding.cComment.setVisible(visible)
    }

    val commentView: Chip
        get() = binding.cComment

    fun isButtonHintVisible(): Boolean = binding.tvHint.isDisplayed()

    fun performButtonClick() {
        binding.button.performClick()
    }

    /**
     * Returns true only when the chip is displayed and the click was performed.
     */
    fun performCommentClick(): Boolean {
        if (binding.cComment.isDisplayed()) {
            binding.cComment.performClick()
            return true
        }
        return false
    }

    fun setAddressIcon(drawable: Drawable?) {
        binding.ivIcon.setImageDrawable(drawable)
    }

    fun setAddressIconResource(resId: Int) {
        binding.ivIcon.setImageResource(resId)
    }

    fun setAddressIconTint(color: Int) {
        binding.ivIcon.setColorFilter(color)
        binding.ivIconLoader.setColorFilter(color)
    }

    fun setButtonClickListener(listener: OnClickListener?) {
        // isEnabled is checked when the click happens, not when the listener is set. A disabled
        // view, or a null listener, swallows the click.
        binding.button.setOnClickListener { view -> if (this.isEnabled) listener?.onClick(view) }
    }

    fun setButtonEndFirstIconClickListener(listener: OnClickListener?) {
        // The icon is enabled only while it has a listener. Passing null disables it.
        binding.ivEndFirstIcon.isEnabled = listener != null
        binding.ivEndFirstIcon.setOnClickListener { listener?.onClick(it) }
    }

    fun setButtonEndFirstIconResource(resId: Int) {
        binding.ivEndFirstIcon.setImageResource(resId)
    }

    fun setButtonEndSecondIconClickListener(listener: OnClickListener?) {
        binding.ivEndSecondIcon.isEnabled = listener != null
        binding.ivEndSecondIcon.setOnClickListener { listener?.onClick(it) }
    }

    fun setButtonEndSecondIconResource(resId: Int) {
        binding.ivEndSecondIcon.setImageResource(resId)
    }

    fun setButtonHint(text: CharSequence?) {
        preLayoutChangesListener()
        binding.tvHint.text = text
        // Null or empty text hides the hint. Any other text shows it.
        binding.tvHint.setVisible(!text.isNullOrEmpty())
    }

    fun setButtonSubtitle(text: CharSequence?) {
        preLayoutChangesListener()
        binding.tvSubtitle.text = text
        binding.tvSubtitle.setVisible(!text.isNullOrEmpty())
    }

    fun setButtonTitle(text: CharSequence?) {
        preLayoutChangesListener()
        // A null title is treated as empty text, and the title view is then hidden.
        updateTitleTextSize(binding.tvTitle.text.toString(), text?.toString() ?: "")
        binding.tvTitle.text = text
        binding.tvTitle.setVisible(!text.isNullOrEmpty())
    }

    fun setButtonTitleColor(color: Int) {
        binding.tvTitle.setTextColor(color)
    }

    fun setPreLayoutChangesListener(listener: (() -> Unit)?) {
        // A null listener is replaced by a no-op, which keeps preLayoutChangesListener non-null.
        preLayoutChangesListener = listener ?: {}
    }

    fun setCommentClickListeners(listener: OnClickListener?, closeButtonListener: OnClickListener?) {
        binding.cComment.setOnClickListener { view -> listener?.onClick(view) }
        binding.cComment.setOnCloseIconClickListener {
            closeButtonListener?.onClick(it)
        }
    }

    fun setCommentText(text: CharSequence?, hint: Boolean = false) {
        preLayoutChangesListener()
        binding.cComment.text = text
        // In hint mode the chip has no close icon, uses the secondary chip color and has 12dp of
        // end padding. Otherwise it has the clear icon, the accent color and 8dp of padding. In
        // each mode a color resource is passed to getThemeColorResource as the fallback.
        if (hint) {
            with(binding.cComment) {
                closeIcon = null
                isCloseIconVisible = false
                setTextColor(
                    UiUtils.getThemeColorResource(
                        this.context,
                        R.attr.SecondaryChipColor,
                        ContextCompat.getColor(this.context, R.color.BlackColorTrans54)
                    )
                )
                textEndPadding = this.context.DpToPx(12).toFloat()
            }
        } else {
            with(binding.cComment) {
                setCloseIconResource(R.drawable.ic_clear)
                isCloseIconVisible = true
                setTextColor(
                    UiUtils.getThemeColorResource(
                        this.context,
                        R.attr.AccentChipColor,
                        ContextCompat.getColor(this.context, R.color.BlackColorTrans87)
                    )
                )
                textEndPadding = this.context.DpToPx(8).toFloat()
            }
        }
    }

    companion object {
        // Enlarges the touch area of the end icon by 16dp on each side
        private fun expandFirstIconTouchArea(binding: RoutePointViewBinding, parent: View) = runCatching {
            val delegateArea = Rect()
            val expandPx = binding.ivEndFirstIcon.context.DpToPx(16)
            binding.ivEndFirstIcon.getHitRect(delegateArea)
            with(delegateArea) {
                top -= expandPx
                left -= expandPx
                right += expandPx
                bottom += expandPx
            }
            parent.touchDelegate = TouchDelegate(delegateArea, binding.ivEndFirstIcon)
        }

        /**
         * Same expansion as for the first icon, but the touches are routed to the second end icon.
         */
        private fun expandSecondIconTouchArea(binding: RoutePointViewBinding, parent: View) = runCatching {
            val delegateArea = Rect()
            val expandPx = binding.ivEndSecondIcon.context.DpToPx(16)
            binding.ivEndSecondIcon.getHitRect(delegateArea)
            with(delegateArea) {
                top -= expandPx
                left -= expandPx
                right += expandPx
                bottom += expandPx
            }
            parent.touchDelegate = TouchDelegate(delegateArea, binding.ivEndSecondIcon)
        }
    }
}
