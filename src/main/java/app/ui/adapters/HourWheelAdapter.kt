package app.ui.adapters

import android.content.Context
import app.notification.DigitConverter
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter
import java.util.Calendar
import java.util.Locale

/** Hours of the day from [minValue] to [maxValue], two digits each. */
class HourWheelAdapter(
    context: Context,
    minValue: Int,
    maxValue: Int,
) : AbstractWheelTextAdapter(context) {

    var minValue: Int = minValue
        private set

    var maxValue: Int = maxValue
        private set

    fun setRange(min: Int, max: Int) {
        minValue = min
        maxValue = max
    }

    /** From the hour of [from] up to [max]. */
    fun setRangeFrom(from: Calendar, max: Int) = setRange(from[Calendar.HOUR_OF_DAY], max)

    override fun getItemsCount(): Int = (maxValue - minValue + 1).coerceAtLeast(0)

    override fun getItemText(index: Int): CharSequence? =
        if (index in 0 until getItemsCount()) DigitConverter.toLocalDigits(String.format(Locale.US, "%02d", minValue + index)) else null
}
