/*
 * Builds a UTC time-of-day stamp both as text and as a packed number.
 */
package com.priravik.priravik.api

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class Timestamp(str: String, time: Long) {

    val formatted: String = str
    private val millis: Long = time

    companion object {
        private val UTC: TimeZone = TimeZone.getTimeZone("UTC")

        // UTC time of day as HHmmss.SSS
        fun now(): Timestamp? {
            val calendar = Calendar.getInstance(UTC)
            val hours = calendar[Calendar.HOUR_OF_DAY]
            val minutes = calendar[Calendar.MINUTE]
            val seconds = calendar[Calendar.SECOND]

            // Packs the clock digits: 14:05:09.042 gives time 140509, text "140509.042" and millis
            // 140509042, not milliseconds since midnight; %06d pads 00:03:07 to 000307.
            val time = hours * 10000 + minutes * 100 + seconds
            val millis = calendar[Calendar.MILLISECOND]

            val formatted = String.format(Locale.ENGLISH, "%06d.%03d", time, millis)

            return Timestamp(formatted, time * 1000L + millis)
        }
    }

}
