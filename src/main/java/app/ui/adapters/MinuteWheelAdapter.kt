package app.ui.adapters

import android.content.Context
import app.notification.DigitConverter
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter
import java.util.Calendar
import java.util.Locale

/**
 * Minutes in steps of [step], from [minMinute] to [maxMinute]. [minValue] counts steps: with step
 * 5, minValue 8 is minute 40.
 */
class MinuteWheelAdapter(
    context: Context,
    minMinute: Int,
    maxMinute: Int,
    private val step: Int,
) : AbstractWheelTextAdapter(context) {

    var minValue: Int = minMinute / step
        private set

    var maxValue: Int = maxMinute / step
        private set

    /** The range in minutes. */
    fun setRange(minMinute: Int, maxMinute: Int) {
        minValue = minMinute / step
        maxValue = maxMinute / step
    }

    /** From the minute of [from] up to [maxMinute]. */
    fun setRangeFrom(from: Calendar, maxMinute: Int) = setRange(from[Calendar.MINUTE], maxMinute)

    override fun getItemsCount(): Int = (maxValue - minValue + 1).coerceAtLeast(0)

    override fun getItemText(index: Int): CharSequence? =
        if (index in 0 until getItemsCount()) DigitConverter.toLocalDigits(String.format(Locale.US, "%02d", (minValue + index) * step)) else null
}
