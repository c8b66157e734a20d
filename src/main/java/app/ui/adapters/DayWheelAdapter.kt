package app.ui.adapters

import android.content.Context
import android.text.format.DateUtils
import app.notification.LanguageHandler
import kankan.wheel.widget.WheelView
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The day of [start] and the [maxDays] days after it. The first two read "Today"/"Tomorrow" (in
 * the system's words) when they are; the others show the date, with the day of the week and the
 * full month name when asked.
 */
class DayWheelAdapter(
    context: Context,
    start: Calendar,
    private val maxDays: Int,
    private val showDayOfWeek: Boolean,
    private val showFullMonthName: Boolean,
) : AbstractWheelTextAdapter(context) {

    private val start: Calendar = start.clone() as Calendar

    /** A copy of the first day (with its time), safe to change. */
    fun getStartCalendar(): Calendar = start.clone() as Calendar

    /** The wheel showing these days; its description follows the selected day. */
    fun attachTo(wheel: WheelView) {
        wheel.addChangingListener { view, _, newValue -> view.contentDescription = getItemText(newValue) }
    }

    override fun getItemsCount(): Int = maxDays + 1

    override fun getItemText(index: Int): CharSequence? {
        if (index !in 0 until getItemsCount()) return null
        val day = getStartCalendar().apply { add(Calendar.DAY_OF_YEAR, index) }
        val now = System.currentTimeMillis()
        if (DateUtils.isToday(day.timeInMillis) || DateUtils.isToday(day.timeInMillis - DateUtils.DAY_IN_MILLIS)) {
            return DateUtils.getRelativeTimeSpanString(day.timeInMillis, now, DateUtils.DAY_IN_MILLIS)
        }
        val pattern = buildString {
            if (showDayOfWeek) append("EEE, ")
            append(if (showFullMonthName) "d MMMM" else "d MMM")
        }
        val locale = LanguageHandler.getInstance().currentLocale ?: Locale.getDefault()
        return SimpleDateFormat(pattern, locale).apply { timeZone = start.timeZone }.format(day.time)
    }
}
