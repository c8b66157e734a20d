/*
 * The Calendar constructor finds a Gregorian date's Julian day and unfolds it into Persian fields
 * within the 2820-year cycle; toGregorian runs the reverse path, from the stored fields to a
 * Julian day to a GregorianCalendar.
 */
package calendar

import java.util.Calendar
import java.util.GregorianCalendar

/**
 * A date in the Persian (Solar Hijri) calendar: year, 1-based month and day, converted from and to
 * Gregorian dates through the Julian day number.
 */
class CalendarFields(private val year: Int, private val month: Int, private val day: Int) {

    constructor(calendar: Calendar) : this(fromJulianDay(julianDay(calendar)))

    private constructor(fields: Triple<Int, Int, Int>) : this(fields.first, fields.second, fields.third)

    fun getYear(): Int = year
    fun getMonth(): Int = month
    fun getDay(): Int = day

    fun toGregorian(): Calendar {
        var l = toJulianDay(year, month, day) + 68569
        val n = 4 * l / 146097
        l -= (146097 * n + 3) / 4
        val i = 4000 * (l + 1) / 1461001
        l = l - 1461 * i / 4 + 31
        val j = 80 * l / 2447
        val gDay = l - 2447 * j / 80
        l = j / 11
        val gMonth = j + 2 - 12 * l
        val gYear = 100 * (n - 49) + i + l
        // gMonth is 1-based and GregorianCalendar takes a 0-based month, hence the minus one.
        return GregorianCalendar(gYear, gMonth - 1, gDay)
    }

    private companion object {
        /** The Julian day number of a Gregorian calendar date. */
        fun julianDay(calendar: Calendar): Int {
            val y = calendar.get(Calendar.YEAR)
            val m = calendar.get(Calendar.MONTH) + 1
            val d = calendar.get(Calendar.DAY_OF_MONTH)
            // (m - 14) / 12 truncates to -1 for January and February and to 0 otherwise, so those
            // two months count with the year before.
            return (1461 * (y + 4800 + (m - 14) / 12)) / 4 +
                (367 * (m - 2 - 12 * ((m - 14) / 12))) / 12 -
                (3 * ((y + 4900 + (m - 14) / 12) / 100)) / 4 + d - 32075
        }

        fun toJulianDay(year: Int, month: Int, day: Int): Int {
            // Negative years shift by 473 rather than 474 because there is no year zero, and
            // floorMod and floorDiv keep the cycle offset non-negative.
            val epBase = year - if (year >= 0) 474 else 473
            val epYear = 474 + Math.floorMod(epBase, 2820)
            // Month 7 starts after 6 * 31 = 186 days and month 8 after 7 * 30 + 6 = 216, so months
            // 1 to 6 have 31 days and month 7 has 30.
            val monthDays = if (month <= 7) (month - 1) * 31 else (month - 1) * 30 + 6
            return day + monthDays + (epYear * 682 - 110) / 2816 + (epYear - 1) * 365 +
                Math.floorDiv(epBase, 2820) * 1029983 + (1948321 - 1)
        }

        fun fromJulianDay(julianDay: Int): Triple<Int, Int, Int> {
            val depoch = julianDay - toJulianDay(475, 1, 1)
            val cycle = Math.floorDiv(depoch, 1029983)
            val cyear = Math.floorMod(depoch, 1029983)
            // The cycle's last day falls in its final year, 2820.
            val ycycle = if (cyear == 1029982) {
                2820
            } else {
                val aux1 = cyear / 366
                val aux2 = cyear % 366
                (2134 * aux1 + 2816 * aux2 + 2815) / 1028522 + aux1 + 1
            }
            var year = ycycle + 2820 * cycle + 474
            if (year <= 0) year -= 1
            val yday = julianDay - toJulianDay(year, 1, 1) + 1
            // Example: yday 187 gives ceil(181 / 30) = 7, the first day of month 7.
            val month = if (yday <= 186) Math.ceil(yday / 31.0).toInt() else Math.ceil((yday - 6) / 30.0).toInt()
            val day = julianDay - toJulianDay(year, month, 1) + 1
            return Triple(year, month, day)
        }
    }
}
