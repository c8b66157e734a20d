package utils

import java.util.Locale

/** The profile's birthday dates: shown and sent as dd.MM.yyyy (ISO yyyy-MM-dd is read too). */
object DateUtils {

    /** The day, month (1-based) and year of [date], or null when it is not a date. */
    @JvmStatic
    fun parseDate(date: String?): IntArray? {
        val text = date?.trim()?.substringBefore('T')?.substringBefore(' ') ?: return null
        val parts = text.split('.', '-', '/').mapNotNull { it.toIntOrNull() }
        if (parts.size < 3) return null
        // yyyy-MM-dd puts the year first.
        val (day, month, year) = if (parts[0] > 31) Triple(parts[2], parts[1], parts[0]) else Triple(parts[0], parts[1], parts[2])
        if (day !in 1..31 || month !in 1..12 || year < 1) return null
        return intArrayOf(day, month, year)
    }

    /** dd.MM.yyyy; [month] is 1-based. */
    @JvmStatic
    fun formatDate(day: Int, month: Int, year: Int): String =
        String.format(Locale.US, "%02d.%02d.%04d", day, month, year)
}
