/*
 * Tracks the chosen time preset for analytics, then updates the trip date from the calendar and
 * date.
 */
package com.priravik.priravik.feature.edittrip

import java.util.Calendar
import java.util.Date

suspend fun selectDateCoroutine(
    activity: EditTripActivity,
    date: Date?,
    calendar: Calendar,
) {
    activity.analytics.trackTimePreset(date)
    activity.editTripViewModel.updateDate(calendar, date)
}
