/*
 * Builds dialogs from a custom layout with a title, a message and up to three buttons, and sends
 * button clicks and dismissal to a DialogButtonListener. createDialog and configureButtons fill
 * the bPositive, bNegative and bNeutral buttons in the same way and fall back to a single OK
 * positive button when no text is given. Both then call fitButtonsToWidth before
 * shrinkMultiLineButtons. The first caps button widths from their unconstrained measurements; the
 * second then shrinks the text of visible buttons whose text breaks inside a word. Small reader
 * objects return 0 for null, hidden or empty-text buttons, so those buttons add nothing to the
 * width sums.
 */
package app.notification

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.view.MarginLayoutParamsCompat

import app.ext.ViewUtils

import com.priravik.base.R

/**
 * Has no instance state; every member lives in the companion object and is called through the
 * class name.
 */
class AlertDialogs

{
    companion object {

        /**
         * Builds the dialog but does not show it; returns null only when context is null. Buttons
         * are views from the inflated layout, not builder buttons, so a click runs only the
         * callback and the dialog stays open unless the callback dismisses it.
         */
        fun createDialog(
            context: Context? = null,
            title: CharSequence? = null,
            message: CharSequence? = null,
            cancelable: Boolean? = null,
            positiveButtonText: CharSequence? = null,
            negativeButtonText: CharSequence? = null,
            neutralButtonText: CharSequence? = null,
            callbacks: DialogButtonListener? = null
        ): AlertDialog ?{
            if (context == null) return null

            val builder = AlertDialog.Builder(context, R.style.PriravikDialogTheme)

            val dialogCV  = LayoutInflater.from(context).inflate(R.layout.dialog_default, null)
            val tvTitle = dialogCV?.findViewById<TextView>(R.id.title)
            val tvMessage = dialogCV?.findViewById<TextView>(R.id.message)
            tvTitle?.apply {
                // A blank title such as "  " hides the view, but the text is still assigned.
                visibility = if ((title != null && !title.isBlank())) View.VISIBLE else View.GONE
                text = title
            }

            // Unlike the title, an empty or blank non-null message still makes the message view
            // shown.
            if (message != null) {
                ViewUtils.show(tvMessage)
                tvMessage?.text = message
            }

            builder.setView(dialogCV)
            // Fires on every dismissal, so onDismiss gets the DialogInterface even when the dialog
            // was cancelled by back or an outside touch.
            builder.setOnDismissListener {
                callbacks?.onDismiss(it)

            }
            // A null cancelable counts as true.
            builder.setCancelable(cancelable ?: true)
            // The dialog is created before the button listeners are attached so that each click
            // lambda can pass this instance to its callback.
            val dialog = builder.create()

            val llDialogButtons = dialogCV?.findViewById<ViewGroup>(R.id.llDialogButtons)
            val bPositive  = dialogCV?.findViewById<Button>(R.id.bPositive)
            val bNegative = dialogCV?.findViewById<Button>(R.id.bNegative)
            val bNeutral = dialogCV?.findViewById<Button>(R.id.bNeutral)
            ViewUtils.show(llDialogButtons)

            // Once any text is non-blank, only buttons with non-blank text are filled and shown;
            // the other buttons are left as the layout defines them.
            if ((positiveButtonText != null && positiveButtonText.isNotBlank()) ||
                (negativeButtonText != null && negativeButtonText.isNotBlank()) ||
                (neutralButtonText != null && neutralButtonText.isNotBlank())
            ) {
                if (positiveButtonText?.isNotBlank() == true && bPositive != null) {
                    bPositive.text = positiveButtonText
                    bPositive.setOnClickListener { callbacks?.onPositiveClick(dialog) }
                    ViewUtils.show(bPositive)
                }
                if (negativeButtonText?.isNotBlank() == true && bNegative != null) {
                    bNegative.text = negativeButtonText
                    bNegative.setOnClickListener { callbacks?.onNegativeClick(dialog) }
                    ViewUtils.show(bNegative)
                }
                if (neutralButtonText?.isNotBlank() == true && bNeutral != null) {
                    bNeutral.text = neutralButtonText
                    bNeutral.setOnClickListener { callbacks?.onNeutralClick(dialog) }
                    ViewUtils.show(bNeutral)
                }
            } else {
                // With no usable text at all, the positive button becomes an OK button wired to
                // onPositiveClick.
                bPositive?.let {
                    it.text = context.getString(R.string.Ok)
                    it.setOnClickListener { callbacks?.onPositiveClick(dialog) }
                    ViewUtils.show(it)
                }
            }

            // Widths are capped first, so the multi-line check in shrinkMultiLineButtons works on
            // the capped buttons.
            fitButtonsToWidth(llDialogButtons)
            shrinkMultiLineButtons(llDialogButtons)

            return dialog
        }

        /**
         * Shrinks text by 15% for a visible button that matches the predicate. Unit 0 is pixels
         * and textSize is in pixels, so 40px becomes 34px; each further call shrinks it again.
         */
        private class ButtonTextShrinker(private val predicate: (Button) -> Boolean) {
            fun shrinkText(button: Button?) {
                if (button == null || !ViewUtils.isVisible(button)) return
                if (predicate(button)) {
                    button.setTextSize(0, button.textSize * 0.85f)
                }
            }
        }

        // True when the button's text is wrapped inside a word, i.e. the lines hold more pieces than the text has words.
        private object MultiLineChecker {
            /**
             * Yields false for a null or single-line button, and for any exception while reading
             * the layout. Example: "Download now" has 2 words; shown as "Downlo" / "ad now" it
             * gives 3 pieces, so the result is true. Shown as "Download" / "now" it gives 2
             * pieces, so the result is false.
             */
            operator fun invoke(button: Button?): Boolean = runCatching {
                button != null && button.lineCount > 1 && run {
                    val normalizedText = button.text
                        .split("\\s+".toRegex())
                        .filter { it.isNotEmpty() }
                    val visibleText = buildList {
                        for (i in 0 until button.lineCount) {
                            val lineText = button.text
                                .subSequence(button.layout.getLineStart(i), button.layout.getLineEnd(i))
                                .toString()
                            addAll(lineText.split("\\s+".toRegex()).filter { it.isNotEmpty() })
                        }
                    }
                    normalizedText.size != visibleText.size
                }
            }.getOrElse { false }
        }

        private object ButtonStartMarginReader {
            /**
             * Returns 0 for a null, hidden or empty-text button, or when the layout params carry
             * no margins.
             */
            operator fun invoke(button: Button?): Int = if (button != null && ViewUtils.isVisible(button) && !button.text.isNullOrEmpty()) {
                val layoutParams = button.layoutParams
                if (layoutParams is ViewGroup.MarginLayoutParams) MarginLayoutParamsCompat.getMarginStart(layoutParams) else 0
            } else {
                0
            }
        }

        private object ButtonEndMarginReader {
            /**
             * Same as the start reader but for the end margin; the two together give a button's
             * horizontal margins.
             */
            operator fun invoke(button: Button?): Int = if (button != null && ViewUtils.isVisible(button) && !button.text.isNullOrEmpty()) {
                val layoutParams = button.layoutParams
                if (layoutParams is ViewGroup.MarginLayoutParams) MarginLayoutParamsCompat.getMarginEnd(layoutParams) else 0
            } else {
                0
            }
        }

        private object ButtonMeasuredWidthReader {
            /**
             * Gives the last measured width; it is only meaningful after the button was measured,
             * as fitButtonsToWidth does.
             */
            operator fun invoke(button: Button?): Int = if (button != null && ViewUtils.isVisible(button) && !button.text.isNullOrEmpty()) {
                button.measuredWidth
            } else {
                0
            }
        }

        /**
         * Fills the buttons of an existing layout instead of building a dialog. Returns true only
         * when the buttons were fitted and the layout has a non-zero measured size; otherwise the
         * layout is hidden. Here only null or empty text hides a button, so a blank text such as "
         * " still shows it.
         */
        fun configureButtons(
            dialog: DialogInterface? = null,
            customButtonsLayout: ViewGroup? = null,
            positiveButtonText: CharSequence? = null,
            negativeButtonText: CharSequence? = null,
            neutralButtonText: CharSequence? = null,
            callbacks: DialogButtonListener? = null
        ): Boolean {
            // A null layout changes nothing and reports false.
            if (customButtonsLayout == null) return false
            return runCatching {
                ViewUtils.show(customButtonsLayout)

                val positiveButton = customButtonsLayout.findViewById<Button?>(R.id.bPositive)
                positiveButton?.let {
                    if (positiveButtonText.isNullOrEmpty()) {
                        ViewUtils.hide(it)
                    } else {
                        it.text = positiveButtonText
                        it.setOnClickListener { callbacks?.onPositiveClick(dialog) }
                        ViewUtils.show(it)
                    }
                }

                val negativeButton = customButtonsLayout.findViewById<Button?>(R.id.bNegative)
                negativeButton?.let {
                    if (negativeButtonText.isNullOrEmpty()) {
                        ViewUtils.hide(it)
                    } else {
                        it.text = negativeButtonText
                        it.setOnClickListener { callbacks?.onNegativeClick(dialog) }
                        ViewUtils.show(it)
                    }
                }

                val neutralButton = customButtonsLayout.findViewById<Button?>(R.id.bNeutral)
                neutralButton?.let {
                    if (neutralButtonText.isNullOrEmpty()) {
                        ViewUtils.hide(it)
                    } else {
                        it.text = neutralButtonText
                        it.setOnClickListener { callbacks?.onNeutralClick(dialog) }
                        ViewUtils.show(it)
                    }
                }

                // Same OK fallback as createDialog, applied only when all three texts are null or
                // empty.
                if (positiveButtonText.isNullOrEmpty() && negativeButtonText.isNullOrEmpty() && neutralButtonText.isNullOrEmpty()) {
                    customButtonsLayout.findViewById<Button?>(R.id.bPositive)?.let {
                        it.text = it.context.getString(R.string.Ok)
                        it.setOnClickListener { callbacks?.onPositiveClick(dialog) }
                        ViewUtils.show(it)
                    }
                }

                val buttonsFitted = fitButtonsToWidth(customButtonsLayout)
                shrinkMultiLineButtons(customButtonsLayout)

                // fitButtonsToWidth measures the layout only on success, so these sizes reflect
                // the capped buttons.
                val hasMeasuredButtons = buttonsFitted &&
                    ViewUtils.isVisible(customButtonsLayout) &&
                    customButtonsLayout.measuredWidth > 0 &&
                    customButtonsLayout.measuredHeight > 0

                // Hidden so that a layout without measurable buttons takes no space.
                if (!hasMeasuredButtons) {
                    ViewUtils.hide(customButtonsLayout)
                }

                hasMeasuredButtons
            }.getOrElse { false }
        }

        /**
         * Does nothing unless at least two buttons are visible; a lone button keeps its text size
         * even when it wraps.
         */
        private fun shrinkMultiLineButtons(customButtonsLayout: ViewGroup?) {
            customButtonsLayout ?: return
            val positiveButton = customButtonsLayout.findViewById<Button?>(R.id.bPositive)
            val negativeButton = customButtonsLayout.findViewById<Button?>(R.id.bNegative)
            val neutralButton = customButtonsLayout.findViewById<Button?>(R.id.bNeutral)

            val visibleButtons = listOf(positiveButton, negativeButton, neutralButton).count { it != null && ViewUtils.isVisible(it) }
            if (visibleButtons <= 1) return

            val shrinkMultiLineText = ButtonTextShrinker(MultiLineChecker::invoke)
            shrinkMultiLineText.shrinkText(positiveButton)
            shrinkMultiLineText.shrinkText(negativeButton)
            shrinkMultiLineText.shrinkText(neutralButton)
        }

        // Limits the button widths so that all buttons fit into 90% of the screen width.
        private fun fitButtonsToWidth(customButtonsLayout: ViewGroup?): Boolean {
            customButtonsLayout ?: return false
            return runCatching {
                val bPositive = customButtonsLayout.findViewById<Button?>(R.id.bPositive)
                val bNegative = customButtonsLayout.findViewById<Button?>(R.id.bNegative)
                val bNeutral = customButtonsLayout.findViewById<Button?>(R.id.bNeutral)

                // A spec of 0 means UNSPECIFIED with size 0, so each button reports its natural
                // width, whatever its parent's size.
                bPositive?.measure(0, 0)
                bNegative?.measure(0, 0)
                bNeutral?.measure(0, 0)

                val getWidth = ButtonMeasuredWidthReader::invoke
                val getEnd = ButtonEndMarginReader::invoke
                val getStart = ButtonStartMarginReader::invoke

                val screenWidth = customButtonsLayout.context.resources.displayMetrics.widthPixels
                // Divides before multiplying, so 1080 and 1085 pixels both give 900.
                val maxTotalWidth = (screenWidth / 100) * 90

                val buttonsWidth = getWidth(bPositive) + getWidth(bNegative) + getWidth(bNeutral)
                val totalMargin = getEnd(bPositive) + getEnd(bNegative) + getEnd(bNeutral) + getStart(bPositive) + getStart(bNegative) + getStart(bNeutral)
                val totalWidth = buttonsWidth + totalMargin

                // Button widths under the limit leave every maxWidth untouched.
                if (totalWidth > maxTotalWidth) {
                    // maxW is the width left for the negative and neutral buttons after the
                    // positive button and both of its margins. The start margin is read straight
                    // from the layout params, so it counts even when the positive button is
                    // hidden.
                    val remainingSpacePositive = maxTotalWidth - getWidth(bPositive) - getEnd(bPositive)
                    var maxW = remainingSpacePositive - (bPositive?.layoutParams?.let {
                        if (it is ViewGroup.MarginLayoutParams) MarginLayoutParamsCompat.getMarginStart(it) else 0
                    } ?: 0)

                    // Integer percentage of the limit: with a limit of 900 and a positive width of
                    // 500, 500 / 9 = 55 > 50. The positive button is then capped at 450, and maxW
                    // becomes that same 450.
                    if (getWidth(bPositive) / (maxTotalWidth / 100) > 50) {
                        bPositive?.maxWidth = ((maxTotalWidth / 100) * 50)
                        maxW = bPositive?.maxWidth ?: 0
                    }

                    // Caps are set only when the other two buttons together exceed maxW; the
                    // fallback caps split maxW in half, each half minus that button's margins.
                    if (maxW < getWidth(bNegative) + getWidth(bNeutral)) {
                        val maxWithNegative = maxW / 2 - getEnd(bNegative) - getStart(bNegative)
                        val maxWithNeutral = maxW / 2 - getEnd(bNeutral) - getStart(bNeutral)

                        when {
                            // The wider negative button gets what neutral leaves, and neutral
                            // stays uncapped. Example without margins: maxW 400, negative 250,
                            // neutral 210 gives a negative cap of 190. If neutral were 100, the
                            // cap would be 300, which is above half, so both fall back to 200.
                            getWidth(bNegative) > getWidth(bNeutral) -> {
                                bNegative?.maxWidth = maxW - getWidth(bNeutral) - getEnd(bNegative) - getStart(bNegative)
                                if (bNegative == null || bNegative.maxWidth <= 0 || (bNegative.maxWidth > maxW / 2)) {
                                    bNegative?.maxWidth = maxWithNegative
                                    bNeutral?.maxWidth = maxWithNeutral
                                }
                            }

                            getWidth(bNeutral) > getWidth(bNegative) -> {
                                // Mirrors the negative branch, but reads neutral's start margin
                                // straight from its layout params, so the margin counts even when
                                // neutral is hidden or empty.
                                bNeutral?.maxWidth = maxW - getWidth(bNegative) - getEnd(bNeutral) - (bNeutral?.layoutParams?.let {
                                    if (it is ViewGroup.MarginLayoutParams) MarginLayoutParamsCompat.getMarginStart(it) else 0
                                } ?: 0)
                                if (bNeutral == null || bNeutral.maxWidth <= 0 || (bNeutral.maxWidth > maxW / 2)) {
                                    bNegative?.maxWidth = maxWithNegative
                                    bNeutral?.maxWidth = maxWithNeutral
                                }
                            }

                            else -> {
                                // With equal widths, both buttons get the half split.
                                bNeutral?.maxWidth = maxWithNeutral
                                bNegative?.maxWidth = maxWithNegative
                            }
                        }
                    }
                }

                // Success needs a visible button and a measured width and height above zero. Any
                // exception here or above, including from the !! dereferences, is turned into
                // false by runCatching.
                if ((ViewUtils.isVisible(bPositive) || ViewUtils.isVisible(bNegative) || ViewUtils.isVisible(bNeutral)) &&
                    (bPositive!!.measuredWidth > 0 || bNegative!!.measuredWidth > 0 || bNeutral!!.measuredWidth > 0) &&
                    (bPositive!!.measuredHeight > 0 || bNegative!!.measuredHeight > 0 || bNeutral!!.measuredHeight > 0)) {
                    // Re-measures the layout so that its measured size, which configureButtons
                    // checks, reflects the new caps.
                    customButtonsLayout.measure(0, 0)
                    true
                } else {
                    false
                }
            }.getOrElse { false }
        }
    }
}
