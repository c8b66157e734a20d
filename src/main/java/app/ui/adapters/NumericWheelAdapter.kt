/*
 * Wheel of consecutive whole numbers whose range can be reset with setRange.
 */
package app.ui.adapters

import android.content.Context
import app.notification.DigitConverter
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter

/** Whole numbers from [minValue] to [maxValue] in the language's digits; [textGravity] aligns them. */
class NumericWheelAdapter(
    minValue: Int,
    maxValue: Int,
    val textGravity: Int,
    context: Context,
) : AbstractWheelTextAdapter(context) {

    var minValue: Int = minValue
        private set

    var maxValue: Int = maxValue
        private set

    /**
     * The bounds are not checked, so max below min gives an empty wheel.
     */
    fun setRange(min: Int, max: Int) {
        minValue = min
        maxValue = max
    }

    /**
     * 5..8 gives 4 items.
     */
    override fun getItemsCount(): Int = (maxValue - minValue + 1).coerceAtLeast(0)

    /**
     * With minValue 5, index 2 is 7, converted to the language's digits.
     */
    override fun getItemText(index: Int): CharSequence? =
        if (index in 0 until getItemsCount()) DigitConverter.toLocalDigits((minValue + index).toString()) else null
}
